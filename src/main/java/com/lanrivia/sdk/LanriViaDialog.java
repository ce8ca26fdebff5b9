/*
 * Shows an ad as a dialog whose whole content is one image view. createDialog stores the image and
 * target links in the fragment arguments, and onCreateView reads them back. The view is returned
 * at once and stays empty until an asynchronous HTTP download of the image finishes and sets the
 * bitmap on the main thread. A tap opens the target link with ACTION_VIEW and closes the dialog.
 */
package com.lanrivia.sdk;

import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class LanriViaDialog extends DialogFragment {

    /**
     * Argument keys shared by createDialog and onCreateView, so both sides must use the same
     * constants when either changes.
     */
    private static final String IMAGELINK="image_url";
    private static final String APPLINK="app_url";

    private OkHttpClient client= new OkHttpClient();

    public static LanriViaDialog createDialog(String imageLink, String appLink){
        LanriViaDialog dialog = new LanriViaDialog();
        Bundle args = new Bundle();
        args.putString(IMAGELINK, imageLink);
        args.putString(APPLINK, appLink);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView image = new ImageView(getActivity());
        // The link is read once here and captured by the click lambda, so it is fixed for the life
        // of this view.
        String applink = getArguments().getString(APPLINK);
        image.setOnClickListener(v -> {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(applink)));
            dismiss();
        });

        Request request = new Request.Builder().url(getArguments().getString(IMAGELINK)).get().build();
        // enqueue runs the request on OkHttp's own threads, so neither callback may touch the view
        // directly; on failure the trace is printed and the image simply stays blank.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // BitmapFactory returns null for bytes it cannot decode, in which case
                // setImageBitmap below clears the image rather than failing.
                Bitmap bitmap = BitmapFactory.decodeStream(response.body().byteStream());
                response.close();
                // post moves the view update back to the UI thread, because views may only be
                // changed there.
                image.post(() -> image.setImageBitmap(bitmap));
            }
        });
        return image;
    }
}

/*
 * Fetches an interstitial ad description over HTTP and shows it in a dialog. The four-argument
 * constructor sets the context, registration id, base URL and listener. load() sends an
 * asynchronous GET and, on success, stores the ad's app link and image link before raising the
 * loaded flag. displayInterstitialAdWithRegistrationID only builds and shows the dialog once that
 * flag is set, so load() must complete first. The optional listener is told about errors,
 * successful loads and each dialog shown.
 */
package com.lanrivia.sdk;

import android.app.FragmentManager;
import android.content.Context;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class LanriVia {

    LanriViaListener fetchListener = null;
    private Context appcontext= null;
    private String regid=null;
    private String applink=null;
    private String appimagelink=null;
    /**
     * Written from OkHttp's callback thread and read by the display method on the caller's thread,
     * hence volatile.
     */
    private volatile Boolean isloaded=false;
    private String URL="";
    private final String INTERSTITIALAPIID ="1";
    private final String APIname="func_id";
    private final String REGNAME="interstitial_registration_id";
    private final String APPNAME="app_url";
    private final String ADIMAGE="image_url";
    private final String TAG="LanriViaRequest";

    //init fetch with context
    public LanriVia(Context p_appcontext, String p_regid){
        setAppcontext(p_appcontext);
        setRegid(p_regid);
    }

    public LanriVia(Context appcontext, String regid, String URL, LanriViaListener listen){
        setAppcontext(appcontext);
        setRegid(regid);
        setURL(URL);
        setListener(listen);

    }

    private OkHttpClient client= new OkHttpClient();


    // 请求广告api
    public void load() {
        // The function id is fixed, so with base "B" and regid "r7" the result is
        // "B?func_id=1&interstitial_registration_id=r7".
        String requestURL = getURL()+"?"+APIname+"="+INTERSTITIALAPIID+"&"+REGNAME+"=" + regid;

        Request request = new Request.Builder().tag(TAG).url(requestURL).get().build();
        // 不在主线程中运行，也就是发什么请求，都要开异步
        client.newCall(request).enqueue(new Callback() { // 发送异步请求
            // Reached for network-level failures and for cancelled calls, not for HTTP error
            // statuses.
            @Override
            public void onFailure(Call call, IOException e) {
                // 请求失败
                setIsloaded(false);
                if(fetchListener !=null) {
                    fetchListener.onError(e);
                }
                e.printStackTrace();
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // These callbacks run on an OkHttp worker thread, so listener methods are not
                // called on the main thread.
                try {
                    // 读取响应内容
                    String responsedat=response.body().string();
                    JSONObject json = new JSONObject(responsedat);
                    // json.get throws if the key is absent; concatenating with "" turns any
                    // present value, such as the number 42, into "42".
                    setApplink(""+json.get(APPNAME));
                    setAppimagelink(""+json.get(ADIMAGE));
                    // Set only after both links are stored, so a true flag means this response
                    // supplied both.
                    setIsloaded(true);
                    if (fetchListener != null) {
                        fetchListener.onLoaded(json);
                    }

                } catch (Exception e) {
                    // A non-JSON body or a missing key lands here and is reported the same way as
                    // a network failure.
                    setIsloaded(false);
                    if (fetchListener != null) {
                        fetchListener.onError(e);
                    }
                    e.printStackTrace();

                }

            }
        });




    }
    // each cancelled request ends in onError
    public void cancel(){
        // Cancels every queued and running call on this client, not just the latest load.
        client.dispatcher().cancelAll();
    }

    //show block
    public void displayInterstitialAdWithRegistrationID(Context viewcontext, FragmentManager fm){
        // Before a successful load this does nothing and fires no callback.
        if(isloaded==true){

            if (fetchListener != null) {
                fetchListener.onStarted(applink);
            }
            LanriViaDialog houseDialog = LanriViaDialog.createDialog(appimagelink,applink);
            // Shown under the fragment tag "lanrivia".
            houseDialog.show(fm, "lanrivia");
        }


    }




    public Context getAppcontext() {
        return appcontext;
    }

    public void setAppcontext(Context appcontext) {
        this.appcontext = appcontext;
    }

    public String getRegid() {
        return regid;
    }

    public void setRegid(String regid) {
        this.regid = regid;
    }
    public String getApplink() {
        return applink;
    }

    public void setApplink(String applink) {
        this.applink = applink;
    }

    public String getAppimagelink() {
        return appimagelink;
    }

    public void setAppimagelink(String appimagelink) {
        this.appimagelink = appimagelink;
    }

    public Boolean getIsloaded() {
        return isloaded;
    }

    private void setIsloaded(Boolean isloaded) {
        this.isloaded = isloaded;
    }



    public String getURL() {
        return URL;
    }

    public void setURL(String URL) {
        this.URL = URL;
    }

    public void setListener(LanriViaListener listener){
        this.fetchListener = listener;
    }


}

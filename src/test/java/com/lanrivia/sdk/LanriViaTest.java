/*
 * Robolectric tests that drive the ad loader against a local MockWebServer and record what it
 * reports. The test class is itself the listener: onLoaded and onError release a one-shot latch,
 * so await blocks until an asynchronous load ends. idle drains the main looper so that posted
 * work, such as showing the dialog or setting its bitmap, actually runs. Each test queues server
 * responses in the order the code will request them: the ad JSON first, then the image.
 */
package com.lanrivia.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import com.meldetro.best1.Manifest;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.*;
import java.util.concurrent.*;
import javax.imageio.ImageIO;
import okhttp3.mockwebserver.*;
import okio.Buffer;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class LanriViaTest implements LanriViaListener {

    static final String APP = "https://apps.example/game";
    MockWebServer server = new MockWebServer();
    Activity activity = Robolectric.setupActivity(Activity.class);
    FragmentManager fm = activity.getFragmentManager();
    LanriVia ad = new LanriVia(activity, "abc", server.url("/ads").toString(), this);
    /**
     * Count of one, so either load callback ends the wait; onStarted does not count down because
     * it belongs to display, not load.
     */
    CountDownLatch done = new CountDownLatch(1);
    JSONObject loaded;
    Exception error;
    String started;

    public void onLoaded(JSONObject json) { loaded = json; done.countDown(); }
    public void onError(Exception e) { error = e; done.countDown(); }
    public void onStarted(String applink) { started = applink; }

    void await() throws InterruptedException {
        // Asserting the latch result makes a hung load fail after 10 seconds instead of letting
        // the test go on with null fields.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    MockResponse adAnswer() {
        // image_url points back at the same mock server, so the dialog's image fetch becomes the
        // next queued request.
        return new MockResponse().setBody("{\"app_url\":\"" + APP + "\",\"image_url\":\"" + server.url("/ad.png") + "\"}");
    }

    @Test
    public void loadStoresLinks() throws Exception {
        server.enqueue(adAnswer());
        ad.load();
        await();
        // Expects the registration id "abc" and func_id=1 to be appended as query parameters to
        // the base URL.
        assertEquals("/ads?func_id=1&interstitial_registration_id=abc", server.takeRequest().getPath());
        assertEquals(APP, loaded.getString("app_url"));
        assertTrue(ad.getIsloaded());
        assertEquals(APP, ad.getApplink());
        assertEquals(server.url("/ad.png").toString(), ad.getAppimagelink());
    }

    @Test
    public void loadErrorsLeaveAdNotLoaded() throws Exception {
        // The JSON lacks image_url, which the test expects to be reported as an error with the ad
        // left unloaded.
        server.enqueue(new MockResponse().setBody("{\"app_url\":\"x\"}"));
        ad.load();
        await();
        assertNotNull(error);
        assertFalse(ad.getIsloaded());

        // Shutting the server down makes the next connection fail; the latch is replaced because
        // the first one is already at zero.
        server.shutdown();
        done = new CountDownLatch(1);
        ad.load();
        await();
        assertNull(loaded);
        assertFalse(ad.getIsloaded());
    }

    @Test
    public void displayShowsLoadedAdOnly() throws Exception {
        // Displaying before any load must do nothing: no fragment tagged "lanrivia" and no
        // onStarted call.
        ad.displayInterstitialAdWithRegistrationID(activity, fm);
        idle();
        assertNull(fm.findFragmentByTag("lanrivia"));
        assertNull(started);

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4x4 RGB PNG built with ImageIO, giving BitmapFactory a real image to decode.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        server.enqueue(adAnswer());
        server.enqueue(new MockResponse().setBody(new Buffer().write(png.toByteArray())));
        ad.load();
        await();
        ad.displayInterstitialAdWithRegistrationID(activity, fm);
        idle();
        assertEquals(APP, started);
        LanriViaDialog dialog = (LanriViaDialog) fm.findFragmentByTag("lanrivia");
        assertTrue(dialog.getDialog().isShowing());
        ImageView image = (ImageView) dialog.getView();
        // The image arrives on OkHttp's thread, so this polls up to 500 × 20 ms = 10 s and idles
        // the looper each round so the posted setImageBitmap can run.
        for (int i = 0; i < 500 && !(image.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(20);
            idle();
        }
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());

        // A click is expected to start an ACTION_VIEW intent for the app link and remove the
        // dialog fragment.
        image.performClick();
        idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse(APP), opened.getData());
        assertNull(fm.findFragmentByTag("lanrivia"));
    }

    @Test
    public void cancelEndsPendingRequestInError() throws Exception {
        // The 2-second body delay keeps the response in flight, and takeRequest waits until the
        // server has received the request, so cancel hits an active call.
        server.enqueue(adAnswer().setBodyDelay(2, TimeUnit.SECONDS));
        ad.load();
        server.takeRequest();
        ad.cancel();
        await();
        assertNotNull(error);
        assertNull(loaded);
        assertFalse(ad.getIsloaded());
    }

    @Test
    public void manifestDeclaresAppPermission() throws Exception {
        // Reads the manifest by a path relative to the working directory and checks that it
        // declares the permission named by the C2D_MESSAGE constant.
        String xml = Files.readString(Path.of("src/main/AndroidManifest.xml"));
        assertTrue(xml.contains("<permission android:name=\"" + Manifest.permission.C2D_MESSAGE + "\""));
    }
}

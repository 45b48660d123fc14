package com.elvotro.nfc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.widget.ImageView;

import com.elvotro.nfc.stubs.BackendServer;
import com.elvotro.nfc.stubs.TagStub;
import com.elvotro.nfc.util.NetUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Base of the tests: the backend stand-in on loopback (nfc.server points at it), activities launched
 * as the app starts them and destroyed after each test, and waits for the app's worker threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static BackendServer server;
    private final List<ActivityController<?>> launched = new ArrayList<>();

    @Before
    public void startBackend() throws IOException {
        if (server == null) {
            server = BackendServer.start();
        }
        System.setProperty("nfc.server", server.url());
    }

    @After
    public void destroyActivities() {
        for (ActivityController<?> controller : launched) {
            controller.pause().stop().destroy();
        }
        idle();
    }

    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        launched.add(controller);
        return controller.get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the app's worker threads have brought about the condition. */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            idle();
        }
    }

    protected static void awaitToast(int textId) {
        String text = RuntimeEnvironment.getApplication().getString(textId);
        await(() -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // the next wait is for a toast shown after this one
        ShadowToast.reset();
    }

    /** A token from the backend, got the way LoginActivity gets one. */
    protected static String login(String mail, String password) throws Exception {
        server.addUser(mail, password);
        String body = new JSONObject().put("mail", mail).put("password", password).toString();
        return new JSONObject(NetUtil.postHttps("/front/system/login", null, body)).getString("data");
    }

    protected static void nfcAvailable() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    /** The intent the system hands over for a device tag carrying this URI. */
    protected static Intent tagIntent(String uri) {
        NdefMessage message = new NdefMessage(NdefRecord.createUri(uri));
        return TagStub.intent(NfcAdapter.ACTION_NDEF_DISCOVERED, TagStub.create(TagStub.DEFAULT_ID, message));
    }

    protected static int drawableOf(ImageView view) {
        Drawable drawable = view.getDrawable();
        return shadowOf(drawable).getCreatedFromResId();
    }
}

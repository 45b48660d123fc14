/*
 * Robolectric tests for MainActivity2, which is started with a tag URL in the "URL" extra and
 * talks to the test server held by the AppTest base class. Each test first sets the stored TOKEN,
 * either to null or to the value returned by login, then opens the screen and clicks a control. It
 * then waits for a toast, a started screen or the tag dialog. Tag taps are replayed by passing
 * tagIntent results to onNewIntent only after the close_to_tag dialog is showing, so the order is
 * click, wait for the dialog, then tap.
 */
package com.elvotro.nfc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.elvotro.nfc.AppTest;
import com.elvotro.nfc.R;
import com.elvotro.nfc.util.PreferenceUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class MainActivity2Test extends AppTest {
    /**
     * The tests below treat this serial as a device not yet activated and the one ending in 2 as
     * activated; only the serial part reaches the page URL.
     */
    static final String UNACTIVATED = "https://nfc.tagvendor.example/EV00000000000000001";
    static final String ACTIVATED = "https://nfc.tagvendor.example/EV00000000000000002";

    private MainActivity2 open(String url) {
        return launch(MainActivity2.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity2.class)
                .putExtra("URL", url));
    }

    /**
     * True only when the newest dialog is still showing and its tv_msg text equals close_to_tag. A
     * dismissed dialog or one with other text gives false, which lets the tests assert that the
     * tag dialog closed.
     */
    private static boolean tagDialogShows() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        String closeToTag = RuntimeEnvironment.getApplication().getString(R.string.close_to_tag);
        return dialog != null && dialog.isShowing()
                && closeToTag.equals(((TextView) dialog.findViewById(R.id.tv_msg)).getText().toString());
    }

    @Test
    public void loadsTheDevicePageAndOpensTheOtherScreens() {
        MainActivity2 activity = open(ACTIVATED);
        WebView webView = activity.findViewById(R.id.webView);
        // The page loads asynchronously, so the test waits for any load first; the expected URL is
        // the server URL, then /device/, then the serial taken from the tag URL.
        await(() -> shadowOf(webView).getLastLoadedUrl() != null);
        assertEquals(server.url() + "/device/EV00000000000000002", shadowOf(webView).getLastLoadedUrl());

        int[] buttons = {R.id.btn_set, R.id.btn_login, R.id.iv_me};
        Class<?>[] screens = {SetActivity.class, SetActivity.class, MeActivity.class};
        // getNextStartedActivity removes the intent it returns, so each click is matched to its
        // own started screen; btn_set and btn_login both lead to SetActivity.
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void statusWithoutTokenAsksToLogIn() {
        PreferenceUtil.setString(RuntimeEnvironment.getApplication(), "TOKEN", null);
        MainActivity2 activity = open(ACTIVATED);
        activity.findViewById(R.id.btn_me).performClick();
        // peek only waits and leaves the intent queued, so the get on the next line still finds
        // it.
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // Delivering result code 2 from the login screen is what produces the login_success toast.
        shadowOf(activity).receiveResult(login.intent, 2, null);
        awaitToast(R.string.login_success);
    }

    @Test
    public void statusOfAnUnknownDeviceSaysItFailed() throws Exception {
        PreferenceUtil.setString(RuntimeEnvironment.getApplication(), "TOKEN", login("test4@example.com", "pw"));
        // Serial ending in 9 is unknown to the server, so the status request fails, the failure
        // toast shows and no dialog stays open.
        MainActivity2 activity = open("https://nfc.tagvendor.example/EV00000000000000009");
        activity.findViewById(R.id.btn_me).performClick();
        awaitToast(R.string.get_device_status_fail);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void unactivatedDeviceWaitsForTheActivationTag() throws Exception {
        PreferenceUtil.setString(RuntimeEnvironment.getApplication(), "TOKEN", login("test2@example.com", "pw"));
        MainActivity2 activity = open(UNACTIVATED);
        activity.findViewById(R.id.btn_me).performClick();
        // The tag is only handled once the close_to_tag dialog is up, so the test waits for it
        // before tapping.
        await(MainActivity2Test::tagDialogShows);

        // the tag refuses the write: active_fail, and the next tag is taken for the write again
        activity.onNewIntent(tagIntent(UNACTIVATED));
        awaitToast(R.string.active_fail);
        assertFalse(tagDialogShows());
        // After the refused write the server still reports status 1 for this serial, and no screen
        // has been started for a result.
        assertEquals(1, server.status("EV00000000000000001"));
        assertTrue(shadowOf(activity).peekNextStartedActivityForResult() == null);
    }

    @Test
    public void activatedDeviceReadsTheTag() throws Exception {
        PreferenceUtil.setString(RuntimeEnvironment.getApplication(), "TOKEN", login("test3@example.com", "pw"));
        MainActivity2 activity = open(ACTIVATED);
        activity.findViewById(R.id.btn_me).performClick();
        await(MainActivity2Test::tagDialogShows);

        activity.onNewIntent(tagIntent(ACTIVATED));
        // For an activated device the tap is a read, which ends in tag_read_fail; afterwards the
        // dialog is closed, nothing else is started and the activity is not finishing.
        awaitToast(R.string.tag_read_fail);
        assertFalse(tagDialogShows());
        assertTrue(shadowOf(activity).peekNextStartedActivityForResult() == null);
        assertFalse(activity.isFinishing());
    }
}

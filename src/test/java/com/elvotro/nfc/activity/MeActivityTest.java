/*
 * Robolectric tests for MeActivity, opened with an empty intent and driven by stored preferences:
 * ACCOUNT and EC_SN fill the labels, and TOKEN decides how logout goes. Each test clicks one row
 * or sends the back key. It then checks the toast, the stored token, the screen started next and
 * whether the activity finishes.
 */
package com.elvotro.nfc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.elvotro.nfc.AppTest;
import com.elvotro.nfc.R;
import com.elvotro.nfc.util.PreferenceUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MeActivityTest extends AppTest {

    private MeActivity open() {
        return launch(MeActivity.class, new Intent(RuntimeEnvironment.getApplication(), MeActivity.class));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The start may happen after a server call, so the helper waits with peek and then takes the
     * intent off the queue with get.
     */
    private static void assertStarted(Activity activity, Class<?> type) {
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(type.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void showsAccountSnAndVersion() {
        PreferenceUtil.setString(RuntimeEnvironment.getApplication(), "ACCOUNT", "me@example.com");
        PreferenceUtil.setString(RuntimeEnvironment.getApplication(), "EC_SN", "EV00000000000000002");
        MeActivity activity = open();
        assertEquals("me@example.com", text(activity, R.id.tv_account));
        // The serial label adds an "SN " prefix, and the version label is the version string
        // followed by 1.0.
        assertEquals("SN EV00000000000000002", text(activity, R.id.tv_sn));
        assertEquals(activity.getString(R.string.version) + "1.0", text(activity, R.id.tv_version));
    }

    @Test
    public void logoutClearsTheTokenAndOpensLogin() throws Exception {
        PreferenceUtil.setString(RuntimeEnvironment.getApplication(), "TOKEN", login("out@example.com", "pw"));
        MeActivity activity = open();
        // With a token the server accepts, logout shows logout_success, clears TOKEN to null,
        // opens LoginActivity and finishes.
        activity.findViewById(R.id.rl_log_out).performClick();
        awaitToast(R.string.logout_success);
        assertNull(PreferenceUtil.getString(activity, "TOKEN"));
        assertStarted(activity, LoginActivity.class);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logoutWithoutTokenOrWithARefusedOneAsksToLogIn() {
        MeActivity activity = open();
        activity.findViewById(R.id.rl_log_out).performClick();
        awaitToast(R.string.login_first);
        assertStarted(activity, LoginActivity.class);
        assertTrue(activity.isFinishing());

        // A refused token gets the same login_first path as no token at all, but here the stored
        // value is left as it was.
        PreferenceUtil.setString(RuntimeEnvironment.getApplication(), "TOKEN", "expired");
        MeActivity refused = open();
        refused.findViewById(R.id.rl_log_out).performClick();
        awaitToast(R.string.login_first);
        assertStarted(refused, LoginActivity.class);
        assertEquals("expired", PreferenceUtil.getString(refused, "TOKEN"));
    }

    @Test
    public void privacyAndUserProtocolOpenTheirPages() {
        MeActivity activity = open();
        activity.findViewById(R.id.rl_privacy).performClick();
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), privacy.getComponent().getClassName());
        // A default of -1 makes a missing extra fail the check: privacy sends URL_TYPE 0 and the
        // user protocol row sends 1.
        assertEquals(0, privacy.getIntExtra("URL_TYPE", -1));
        activity.findViewById(R.id.rl_user_protocol).performClick();
        assertEquals(1, shadowOf(activity).getNextStartedActivity().getIntExtra("URL_TYPE", -1));
    }

    @Test
    public void backKeySetsTheResultAndFinishes() {
        MeActivity activity = open();
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // Back is consumed, and the activity finishes with result code 0x1100.
        assertEquals(0x1100, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }
}

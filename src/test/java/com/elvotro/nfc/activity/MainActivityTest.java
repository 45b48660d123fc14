/*
 * Robolectric tests for MainActivity, which takes a tag URL from the "URL" extra or from the data
 * of an NDEF_DISCOVERED intent. From that URL it shows a count, a battery icon, a child-lock icon
 * and a heating level. The four URLs share one suffix pattern and differ in serial, which picks
 * the device record on the AppTest server. Tests that change a setting log in first, click a
 * control, wait for the close_to_tag dialog and then feed a tag through onNewIntent. Every tag
 * write in these tests is refused, so what gets checked is the failure toast and how the on-screen
 * state is put back.
 */
package com.elvotro.nfc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvotro.nfc.AppTest;
import com.elvotro.nfc.R;
import com.elvotro.nfc.customerview.MyVerticalSeekBar;
import com.elvotro.nfc.util.PreferenceUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {
    /**
     * Per the tests below, serials 1, 2, 3 and 9 stand for an unactivated device, an activated
     * one, one in neither state and one the server does not know; ACTIVATED also carries a
     * different suffix.
     */
    static final String UNACTIVATED = "https://nfc.tagvendor.example/EV00000000000000001_01230FA0010050000000";
    static final String ACTIVATED = "https://nfc.tagvendor.example/EV00000000000000002_01230F11000030000000";
    static final String OTHER_STATE = "https://nfc.tagvendor.example/EV00000000000000003_01230FA0010050000000";
    static final String UNKNOWN = "https://nfc.tagvendor.example/EV00000000000000009_01230FA0010050000000";

    private MainActivity open(String url) {
        return launch(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("URL", url));
    }

    private static String countText(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tv_account)).getText().toString();
    }

    /**
     * Same check as the tag-dialog helper but for any message text. It is false when no dialog has
     * been shown, the newest one is dismissed, or its tv_msg differs.
     */
    private static boolean dialogShows(String text) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing()
                && text.equals(((TextView) dialog.findViewById(R.id.tv_msg)).getText().toString());
    }

    private static String closeToTag() {
        return RuntimeEnvironment.getApplication().getString(R.string.close_to_tag);
    }

    @Test
    public void showsTheStateOfTheTagUrl() {
        // With no token the screen still shows what the URL carries: count 291, full battery, lock
        // icon and level 5.
        PreferenceUtil.setString(RuntimeEnvironment.getApplication(), "TOKEN", null);
        MainActivity activity = open(UNACTIVATED);
        assertEquals("291", countText(activity));
        assertEquals(R.drawable.battery100, drawableOf(activity.findViewById(R.id.iv_battery)));
        assertEquals(R.drawable.child_lock, drawableOf(activity.findViewById(R.id.iv_head)));
        assertEquals(5, ((MyVerticalSeekBar) activity.findViewById(R.id.progtessBar)).getProgress());
    }

    @Test
    public void startedByTheSystemWithTheTagUriShowsTheSameState() {
        // LAST_SET_ZERO_COUNT is stored as 91 before launch; with it this URL shows a count of
        // 200.
        PreferenceUtil.setInt(RuntimeEnvironment.getApplication(), "LAST_SET_ZERO_COUNT", 91);
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse(ACTIVATED));
        // setClass keeps the NDEF action and the data URI and sets no "URL" extra, so the state
        // must be read from the intent data.
        MainActivity activity = launch(MainActivity.class, intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class));
        assertEquals("200", countText(activity));
        assertEquals(R.drawable.battery50, drawableOf(activity.findViewById(R.id.iv_battery)));
        assertEquals(R.drawable.child_unlock, drawableOf(activity.findViewById(R.id.iv_head)));
        assertEquals(3, ((MyVerticalSeekBar) activity.findViewById(R.id.progtessBar)).getProgress());
    }

    @Test
    public void startedWithoutAReadableTagUrlStaysOpen() {
        Intent shortUri = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse("https://nfc.tagvendor.example/EV1"));
        // A URI too short to hold a state and an intent with no data at all must both leave the
        // activity running rather than finishing it.
        Intent[] intents = {shortUri, new Intent()};
        for (Intent intent : intents) {
            MainActivity activity = launch(MainActivity.class, intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class));
            assertFalse(activity.isFinishing());
        }
    }

    @Test
    public void batteryIconFollowsTheLevelBands() {
        // Each pair is a four-digit hex value and the battery drawable expected for it.
        int[][] bands = {{0x0F8D, R.drawable.battery75}, {0x0E9E, R.drawable.battery25}, {0x0E86, R.drawable.battery0}};
        for (int[] band : bands) {
            // The value is formatted as four upper-case hex digits and replaces 0FA0 in the
            // suffix. For example 0x0F8D becomes "0F8D", giving the suffix 01230F8D010050000000,
            // which is expected to show battery75.
            String url = UNACTIVATED.replace("0FA0", String.format("%04X", band[0]));
            assertEquals(band[1], drawableOf(open(url).findViewById(R.id.iv_battery)));
        }
    }

    @Test
    public void loadsTheDevicePage() {
        MainActivity activity = open(UNACTIVATED);
        WebView webView = activity.findViewById(R.id.webView);
        await(() -> shadowOf(webView).getLastLoadedUrl() != null);
        // The page URL holds only the serial; the state suffix after the underscore is dropped.
        assertEquals(server.url() + "/device/EV00000000000000001", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void uploadsTheUseCountWhenLoggedIn() throws Exception {
        PreferenceUtil.setString(RuntimeEnvironment.getApplication(), "TOKEN", login("count@example.com", "pw"));
        open(OTHER_STATE);
        // The count is uploaded in the background after launch, so the test polls until the server
        // holds a value for serial 3. The 291 matches the count this suffix shows on screen.
        await(() -> server.usageTimes("EV00000000000000003") != null);
        assertEquals(291, (int) server.usageTimes("EV00000000000000003"));
    }

    @Test
    public void childLockWithoutTokenOrWithARefusedOneAsksToLogIn() {
        // This test stores no token before the first click, and LoginActivity is started for a
        // result with request code 1.
        MainActivity activity = open(ACTIVATED);
        activity.findViewById(R.id.iv_head).performClick();
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(1, login.requestCode);

        // A token the server refuses also opens LoginActivity, and the stored TOKEN is then
        // cleared to null.
        PreferenceUtil.setString(activity, "TOKEN", "expired");
        activity.findViewById(R.id.iv_head).performClick();
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertNull(PreferenceUtil.getString(activity, "TOKEN"));
    }

    @Test
    public void childLockOfAnActivatedDeviceFlipsAndWaitsForTheTag() throws Exception {
        PreferenceUtil.setString(RuntimeEnvironment.getApplication(), "TOKEN", login("lock@example.com", "pw"));
        MainActivity activity = open(ACTIVATED);
        ImageView head = activity.findViewById(R.id.iv_head);
        head.performClick();
        // a tag tapped while the status is still being fetched is not written
        activity.onNewIntent(tagIntent(ACTIVATED));
        // No toast yet shows that the early tag was ignored rather than written and refused.
        assertEquals(0, ShadowToast.shownToastCount());
        await(() -> dialogShows(closeToTag()));
        // While the dialog waits, the icon already shows the flipped state: child_lock for a
        // device that started with child_unlock.
        assertEquals(R.drawable.child_lock, drawableOf(head));

        // the tag refuses the write: set_fail and the lock as it was
        activity.onNewIntent(tagIntent(ACTIVATED));
        awaitToast(R.string.set_fail);
        assertEquals(R.drawable.child_unlock, drawableOf(head));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A second flip cancelled from the dialog leaves the icon at child_unlock and closes the
        // dialog without any tag being read.
        head.performClick();
        await(() -> dialogShows(closeToTag()));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        assertEquals(R.drawable.child_unlock, drawableOf(head));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void childLockStatusBranches() throws Exception {
        PreferenceUtil.setString(RuntimeEnvironment.getApplication(), "TOKEN", login("status@example.com", "pw"));
        // Serial 3 answers with a status that is neither activated nor unactivated, giving
        // unknow_status; serial 9 gives unknow_device.
        open(OTHER_STATE).findViewById(R.id.iv_head).performClick();
        awaitToast(R.string.unknow_status);

        open(UNKNOWN).findViewById(R.id.iv_head).performClick();
        awaitToast(R.string.unknow_device);

        MainActivity activity = open(ACTIVATED);
        // The server property is changed only after the screen has opened, so the page load is
        // unaffected. The status request that follows goes to local port 1 and ends in
        // get_device_status_fail with the dialog closed.
        System.setProperty("nfc.server", "http://127.0.0.1:1");
        activity.findViewById(R.id.iv_head).performClick();
        awaitToast(R.string.get_device_status_fail);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void activationOfAnUnactivatedDeviceAsksForTheTag() throws Exception {
        PreferenceUtil.setString(RuntimeEnvironment.getApplication(), "TOKEN", login("active@example.com", "pw"));
        MainActivity activity = open(UNACTIVATED);
        activity.findViewById(R.id.iv_head).performClick();
        // An unactivated device gets the unactived toast and a dialog asking for the tag, and the
        // level stays at the 5 read from the URL.
        awaitToast(R.string.unactived);
        assertTrue(dialogShows(closeToTag()));
        assertEquals(5, ((MyVerticalSeekBar) activity.findViewById(R.id.progtessBar)).getProgress());

        activity.onNewIntent(tagIntent(UNACTIVATED));
        awaitToast(R.string.active_fail);
        // After the refused activation the server status for serial 1 is still 1.
        assertEquals(1, server.status("EV00000000000000001"));
    }

    @Test
    public void heatingSliderReleasedAsksForTheTagAndCancelRestoresTheLevel() throws Exception {
        // logged in, so the heating parameters load without resetting the level behind the drag
        PreferenceUtil.setString(RuntimeEnvironment.getApplication(), "TOKEN", login("slider@example.com", "pw"));
        MainActivity activity = open(ACTIVATED);
        MyVerticalSeekBar seekBar = activity.findViewById(R.id.progtessBar);
        // A press and release a tenth of the way down the bar raises the level above the 3 read
        // from the URL and shows the tag dialog.
        drag(seekBar, seekBar.getHeight() / 10f);
        assertTrue(dialogShows(closeToTag()));
        int dragged = seekBar.getProgress();
        assertTrue("level " + dragged, dragged > 3);

        activity.onNewIntent(tagIntent(ACTIVATED));
        awaitToast(R.string.set_fail);

        // A press near the bottom lowers the level again. Cancelling the dialog then puts back the
        // level from the first drag, not the one just dragged to.
        drag(seekBar, seekBar.getHeight() * 0.9f);
        assertTrue(seekBar.getProgress() < dragged);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel).performClick();
        assertEquals(dragged, seekBar.getProgress());
    }

    /**
     * Sends a press and a release at the same point, 10 ms apart, at x 10 and the given height, as
     * one tap.
     */
    private static void drag(MyVerticalSeekBar seekBar, float y) {
        long now = SystemClock.uptimeMillis();
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 10, y, 0));
        // Runs the queued main-thread work so the release has been handled before the caller
        // asserts.
        idle();
    }

    @Test
    public void aTagWithNoDialogOpenIsReadAndTheScreenStays() {
        MainActivity activity = open(UNACTIVATED);
        // A tag that arrives with no dialog open is only read: the count stays 291 and the
        // activity stays open.
        activity.onNewIntent(tagIntent(UNACTIVATED));
        idle();
        assertEquals("291", countText(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void meOpensLoginWithoutTokenAndMeWithOne() throws Exception {
        MainActivity activity = open(ACTIVATED);
        activity.findViewById(R.id.iv_me).performClick();
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // Result code 2 from LoginActivity gives login_success.
        shadowOf(activity).receiveResult(login.intent, 2, null);
        awaitToast(R.string.login_success);

        // With a token, MeActivity is started directly rather than for a result, so
        // getNextStartedActivity finds it.
        PreferenceUtil.setString(activity, "TOKEN", login("me@example.com", "pw"));
        activity.findViewById(R.id.iv_me).performClick();
        assertEquals(MeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void countResetOnCountScreenShowsZeroBackOnTheDeviceScreen() {
        MainActivity activity = open(UNACTIVATED);
        // The count row opens CountActivity for a result and passes the shown count, 291, as
        // EC_SMOKE_COUNT.
        activity.findViewById(R.id.ll_smoke_count).performClick();
        ShadowActivity.IntentForResult count = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CountActivity.class.getName(), count.intent.getComponent().getClassName());
        assertEquals(291, count.intent.getIntExtra("EC_SMOKE_COUNT", -1));

        CountActivity countActivity = launch(CountActivity.class, count.intent);
        countActivity.findViewById(R.id.btn_reset).performClick();
        // The result is RESULT_CANCELED with no data, yet the main screen shows 0, so the reset
        // reaches it without the result intent carrying it.
        shadowOf(activity).receiveResult(count.intent, Activity.RESULT_CANCELED, null);
        assertEquals("0", countText(activity));
    }

    @Test
    public void backKeyIsHeldWhileTheDialogShows() throws Exception {
        PreferenceUtil.setString(RuntimeEnvironment.getApplication(), "TOKEN", login("back@example.com", "pw"));
        MainActivity activity = open(ACTIVATED);
        activity.findViewById(R.id.iv_head).performClick();
        await(() -> dialogShows(closeToTag()));
        // onKeyDown returning true means the back key was consumed while the dialog shows, and the
        // activity does not finish.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());
    }
}

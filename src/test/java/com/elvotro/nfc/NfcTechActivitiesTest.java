/*
 * Robolectric tests of two NFC technology screens, the reader and the NfcV read/write screen, with
 * NFC reported as present and tag intents built by the tag stub. Each test opens a screen through
 * the base class's launch and may fill the three number fields. It then delivers a tag through
 * onNewIntent and runs the main looper. Last, it checks the displayed text, the toast count or the
 * uncaught exceptions.
 */
package com.elvotro.nfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.elvotro.nfc.stubs.TagStub;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class NfcTechActivitiesTest extends AppTest {

    private static Intent tag() {
        // A TECH_DISCOVERED intent carrying the stub's default tag, which the exchange tests treat
        // as a working tag.
        return TagStub.intent(NfcAdapter.ACTION_TECH_DISCOVERED, TagStub.create());
    }

    private <T extends Activity> T open(Class<T> type) {
        // An explicit intent, so the screen starts as if opened from inside the app, not by a tag.
        return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /**
     * Writes all three fields every time, so a case never inherits a value from the case before
     * it.
     */
    private static void fill(Activity activity, String low, String high, String times) {
        ((EditText) activity.findViewById(R.id.et_low)).setText(low);
        ((EditText) activity.findViewById(R.id.et_high)).setText(high);
        ((EditText) activity.findViewById(R.id.et_times)).setText(times);
    }

    @Before
    public void withNfc() {
        nfcAvailable();
    }

    @Test
    public void readTechAnswersATagWithoutCrashing() {
        ReadTechActivity activity = open(ReadTechActivity.class);
        activity.onNewIntent(tag());
        idle();
        // The stub tag must leave the literal text uri in the message view and keep the screen
        // open.
        assertEquals("uri", ((TextView) activity.findViewById(R.id.tv_msg)).getText().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void rwNfcVWithNumbersRunsTheExchangeWithoutAToast() {
        RWNFCVActivity activity = open(RWNFCVActivity.class);
        fill(activity, "0", "0", "2");
        // The count is taken before the tag arrives, so only toasts caused by the tag are
        // compared.
        int toasts = ShadowToast.shownToastCount();
        activity.onNewIntent(tag());
        idle();
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void rwNfcVWithFieldsThatAreNotNumbersShowsTheEmptyToast() {
        RWNFCVActivity activity = open(RWNFCVActivity.class);
        // Empty fields, a letter, and a decimal fraction: each case must add exactly one toast,
        // and its text must be empty.
        String[][] cases = {{"", "", ""}, {"1", "x", "1"}, {"1", "1", "1.5"}};
        for (String[] fields : cases) {
            fill(activity, fields[0], fields[1], fields[2]);
            int toasts = ShadowToast.shownToastCount();
            activity.onNewIntent(tag());
            idle();
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            assertEquals("", ShadowToast.getTextOfLatestToast());
        }
    }

    /** Uncaught exceptions of the action and of the threads it starts, once they have ended. */
    private static List<Throwable> crashesOf(Runnable action) throws InterruptedException {
        // Handlers on other threads add to this list while this thread reads it, hence a
        // copy-on-write list.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // The default handler is global to the JVM, so the finally block restores it even when the
        // action throws.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // Threads alive before the action are excluded, so only the threads it started are joined.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        try {
            action.run();
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (!before.contains(thread)) {
                    // Each join waits at most 10 seconds; a thread still running after that
                    // contributes nothing more.
                    thread.join(10000);
                }
            }
        } catch (RuntimeException e) {
            // An exception on the calling thread is recorded instead of failing the test, so both
            // kinds are checked by the same comparison.
            crashes.add(e);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        return crashes;
    }

    @Test
    public void aTagWithoutNfcAOrNfcVIsAnsweredWithoutCrashing() throws Exception {
        // A mock tag offering only NfcB, neither NfcA nor NfcV, with an empty extras bundle.
        Tag nfcB = Tag.createMockTag(TagStub.DEFAULT_ID, new int[] {TagTechnology.NFC_B}, new Bundle[] {new Bundle()}, 0);
        Intent intent = TagStub.intent(NfcAdapter.ACTION_TECH_DISCOVERED, nfcB);
        ReadTechActivity read = open(ReadTechActivity.class);
        // An empty list means neither the call nor any thread it started threw.
        assertEquals(List.of(), crashesOf(() -> read.onNewIntent(intent)));
        RWNFCVActivity write = open(RWNFCVActivity.class);
        // Valid numbers, so the write screen gets past its field checks and reaches the tag
        // itself.
        fill(write, "0", "0", "1");
        assertEquals(List.of(), crashesOf(() -> write.onNewIntent(intent)));
    }
}

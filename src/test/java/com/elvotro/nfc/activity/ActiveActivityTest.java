/*
 * Robolectric tests of the launch screen. They cover the first-use consent dialog and its link,
 * the button to the test screen, the NFC absent, off and on cases, and tags delivered through
 * onNewIntent. readScreen marks consent as given so the read screen appears without the dialog.
 * tag wraps a single record in an NDEF-discovered intent through the tag stub.
 */
package com.elvotro.nfc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.provider.Settings;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.elvotro.nfc.AppTest;
import com.elvotro.nfc.R;
import com.elvotro.nfc.stubs.TagStub;
import com.elvotro.nfc.util.PreferenceUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ActiveActivityTest extends AppTest {

    @Test
    public void consentPositiveOpensReadScreenAndIsRemembered() {
        // Built directly instead of through launch, so FIRST_USE keeps its default and the consent
        // dialog appears.
        ActiveActivity activity = Robolectric.buildActivity(ActiveActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The read screen's button is not in the view tree until consent is given.
        assertNull(activity.findViewById(R.id.btn_active));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's effects are posted to the main looper, which must run before anything is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.findViewById(R.id.btn_active).isShown());
        // The flag defaults to true when absent, so false proves the choice was stored.
        assertFalse(PreferenceUtil.getBoolean(activity, "FIRST_USE", true));
    }

    @Test
    public void consentNegativeClosesTheApp() {
        ActiveActivity activity = Robolectric.buildActivity(ActiveActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // Refusing leaves the flag at its default, so the dialog shows again at the next launch.
        assertTrue(PreferenceUtil.getBoolean(activity, "FIRST_USE", true));
    }

    @Test
    public void consentLinkOpensPrivacyPolicy() {
        ActiveActivity activity = Robolectric.buildActivity(ActiveActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView text = findTextView(dialog.getWindow().getDecorView());
        Spanned spanned = (Spanned) text.getText();
        ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        // The dialog text must hold exactly one link, and it must cover exactly the policy title.
        assertEquals("隐私政策", spanned.subSequence(spanned.getSpanStart(links[0]), spanned.getSpanEnd(links[0])).toString());

        links[0].onClick(text);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), started.getComponent().getClassName());
        // 0 selects the privacy policy in PrivacyActivity, and -1 as the default tells a missing
        // extra apart from it.
        assertEquals(0, started.getIntExtra("URL_TYPE", -1));
    }

    @Test
    public void testButtonOpensTestScreen() {
        ActiveActivity activity = readScreen();
        activity.findViewById(R.id.btn_test).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity2.class.getName(), started.getComponent().getClassName());
    }

    private static TextView findTextView(android.view.View view) {
        // Depth-first search returning the first TextView that holds styled text, or null when
        // there is none; the consent message is expected to be the first such view.
        if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned) {
            return (TextView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findTextView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private ActiveActivity readScreen() {
        // Stored before launch so that onCreate reads it and skips the consent dialog.
        PreferenceUtil.setBoolean(RuntimeEnvironment.getApplication(), "FIRST_USE", false);
        return launch(ActiveActivity.class, new Intent(RuntimeEnvironment.getApplication(), ActiveActivity.class));
    }

    @Test
    public void withoutNfcItSaysSo() {
        // No NFC feature is declared in this test, unlike the tests that call nfcAvailable, so the
        // screen must report that NFC is not supported.
        readScreen();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.do_not_support_nfc),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nfcOffOpensItsSettingsAndOnDispatchesTags() {
        nfcAvailable();
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
        // The feature is present but switched off.
        shadowOf(adapter).setEnabled(false);
        PreferenceUtil.setBoolean(RuntimeEnvironment.getApplication(), "FIRST_USE", false);
        ActivityController<ActiveActivity> off = Robolectric.buildActivity(ActiveActivity.class).setup();
        // The positive button of the dialog shown at launch must open the system NFC settings.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(off.get()).getNextStartedActivity().getAction());
        // NFC switched on in the settings, then back to the app
        shadowOf(adapter).setEnabled(true);
        // Leaving and returning through restart, start and resume must make this activity turn on
        // the adapter's tag dispatch.
        off.pause().stop().restart().start().resume();
        assertEquals(off.get(), shadowOf(adapter).getEnabledActivity());
        off.pause().stop().destroy();

        // A fresh launch with NFC already on must turn on dispatch straight away.
        ActiveActivity on = readScreen();
        assertEquals(on, shadowOf(adapter).getEnabledActivity());
    }

    private static Intent tag(NdefRecord record) {
        return TagStub.intent(NfcAdapter.ACTION_NDEF_DISCOVERED,
                TagStub.create(TagStub.DEFAULT_ID, new NdefMessage(record)));
    }

    @Test
    public void deviceTagOpensTheDeviceScreen() {
        String url = "https://nfc.tagvendor.example/EV00000000000000001_01230FA0010050000000";
        // The same URL as a well-known URI record and as an absolute-URI record; either form must
        // reach MainActivity with the whole URL in the URL extra.
        NdefRecord[] records = {NdefRecord.createUri(url),
                new NdefRecord(NdefRecord.TNF_ABSOLUTE_URI, url.getBytes(), new byte[0], url.getBytes())};
        for (NdefRecord record : records) {
            ActiveActivity activity = readScreen();
            // Reading starts only after the button is pressed, and pressing it shows a dialog that
            // waits for a tag.
            activity.findViewById(R.id.btn_active).performClick();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());

            activity.onNewIntent(tag(record));

            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(url, started.getStringExtra("URL"));
            // The launch screen closes itself after handing the URL over.
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void tagsThatAreNotReadOrNotUris() {
        ActiveActivity activity = readScreen();
        // Before the button is pressed, a tag starts nothing, even one carrying a URI.
        activity.onNewIntent(tag(NdefRecord.createUri("https://nfc.tagvendor.example/EV1")));
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.btn_active).performClick();
        // A MIME record is not a URI, so reading fails with a toast, the waiting dialog closes and
        // no screen starts.
        activity.onNewIntent(tag(NdefRecord.createMime("text/plain", "EV1".getBytes())));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.tag_read_fail),
                ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}

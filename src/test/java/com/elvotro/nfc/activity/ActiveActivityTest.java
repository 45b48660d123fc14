package com.elvotro.nfc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.elvotro.nfc.R;
import com.elvotro.nfc.util.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ActiveActivityTest {

    @Test
    public void consentPositiveOpensReadScreenAndIsRemembered() {
        ActiveActivity activity = Robolectric.buildActivity(ActiveActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertNull(activity.findViewById(R.id.btn_active));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.findViewById(R.id.btn_active).isShown());
        assertFalse(PreferenceUtil.getBoolean(activity, "FIRST_USE", true));
    }

    @Test
    public void consentNegativeClosesTheApp() {
        ActiveActivity activity = Robolectric.buildActivity(ActiveActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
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
        assertEquals("隐私政策", spanned.subSequence(spanned.getSpanStart(links[0]), spanned.getSpanEnd(links[0])).toString());

        links[0].onClick(text);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(0, started.getIntExtra("URL_TYPE", -1));
    }

    @Test
    public void testButtonOpensTestScreen() {
        PreferenceUtil.setBoolean(RuntimeEnvironment.getApplication(), "FIRST_USE", false);
        ActiveActivity activity = Robolectric.buildActivity(ActiveActivity.class).setup().get();
        activity.findViewById(R.id.btn_test).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity2.class.getName(), started.getComponent().getClassName());
    }

    private static TextView findTextView(android.view.View view) {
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
}

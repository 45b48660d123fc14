/*
 * Robolectric tests of two screens started through AppTest.launch with intent extras. The privacy
 * screen must load the policy or the agreement URL, chosen by URL_TYPE. The count screen must show
 * the uses since the last reset and store a new baseline when reset is pressed.
 */
package com.elvotro.nfc.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.elvotro.nfc.AppTest;
import com.elvotro.nfc.R;
import com.elvotro.nfc.util.PreferenceUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PrivacyCountTest extends AppTest {

    /**
     * Reads the URL the WebView was last asked to load from its Robolectric shadow, so the check
     * needs no page fetch.
     */
    private String loadedUrl(int type) {
        PrivacyActivity activity = launch(PrivacyActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PrivacyActivity.class).putExtra("URL_TYPE", type));
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void privacyLoadsThePolicyOrTheAgreement() {
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.privacy_url), loadedUrl(0));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.user_agreement_url), loadedUrl(1));
    }

    @Test
    public void countShowsUsesSinceTheLastResetAndResetStoresTheCount() {
        // Baseline 91 with a device count of 291 shows 291 − 91 = 200. Reset then stores 291 as
        // the new baseline and shows 0.
        PreferenceUtil.setInt(RuntimeEnvironment.getApplication(), "LAST_SET_ZERO_COUNT", 91);
        CountActivity activity = launch(CountActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CountActivity.class).putExtra("EC_SMOKE_COUNT", 291));
        TextView count = activity.findViewById(R.id.tv_count);
        assertEquals("200", count.getText().toString());

        activity.findViewById(R.id.btn_reset).performClick();
        assertEquals("0", count.getText().toString());
        assertEquals(291, PreferenceUtil.getInt(activity, "LAST_SET_ZERO_COUNT", -1));
    }
}

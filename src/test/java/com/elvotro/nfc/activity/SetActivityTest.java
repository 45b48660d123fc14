/*
 * Robolectric tests of the settings screen, each started by open() with the same device extras.
 * They check what the screen first shows, that a slider drag changes one stored power, and that a
 * refused tag write keeps the screen open. Powers are read from the private seekbarValues array by
 * reflection, so renaming that field breaks these tests.
 */
package com.elvotro.nfc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elvotro.nfc.AppTest;
import com.elvotro.nfc.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class SetActivityTest extends AppTest {

    private SetActivity open() {
        return launch(SetActivity.class, new Intent(RuntimeEnvironment.getApplication(), SetActivity.class)
                .putExtra("EC_SMOKE_COUNT", 12)
                .putExtra("EC_BATTERY_LEVEL", 3800)
                .putExtra("EC_ACTIVE_FLAG", 0)
                .putExtra("EC_LOCK_FLAG", 1)
                .putExtra("EC_POWER", new byte[]{30, 31, 32, 33, 34, 35, 45, 20}));
    }

    private static float[] powers(SetActivity activity) throws Exception {
        java.lang.reflect.Field field = SetActivity.class.getDeclaredField("seekbarValues");
        field.setAccessible(true);
        return (float[]) field.get(activity);
    }

    @Test
    public void showsTheValuesItWasStartedWith() throws Exception {
        SetActivity activity = open();
        String count = RuntimeEnvironment.getApplication().getString(R.string.today_smoke_count) + 12;
        assertEquals(count, ((TextView) activity.findViewById(R.id.tv_account)).getText().toString());
        assertEquals(R.drawable.battery50, drawableOf(activity.findViewById(R.id.iv_battery)));
        assertEquals(R.drawable.lock, drawableOf(activity.findViewById(R.id.iv_head)));
        // Each expected power is its EC_POWER byte divided by ten and held within 3.0 to 3.9: 30
        // gives 3.0, 45 is capped to 3.9 and 20 is raised to 3.0.
        float[] expected = {3.0f, 3.1f, 3.2f, 3.3f, 3.4f, 3.5f, 3.9f, 3.0f};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], powers(activity)[i], 0.001f);
        }

        // The lock flag 1 from the extras shows the lock icon, and a click must flip it to unlock.
        activity.findViewById(R.id.iv_head).performClick();
        assertEquals(R.drawable.unlock, drawableOf(activity.findViewById(R.id.iv_head)));
    }

    @Test
    public void draggingASliderChangesItsPower() throws Exception {
        SetActivity activity = open();
        View slider = activity.findViewById(R.id.seekbar_circle_3);
        long now = SystemClock.uptimeMillis();
        // The drag starts at the bottom of the third slider (y = height − 1) and ends at its top
        // (y = 0), so it moves that slider to the top of its range.
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, slider.getHeight() - 1, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 5, 0, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 0, 0));
        // The top of the range gives 3.9 for the third power, while the fourth keeps its starting
        // 3.3, so only the dragged slider changes.
        assertEquals(3.9f, powers(activity)[2], 0.001f);
        assertEquals(3.3f, powers(activity)[3], 0.001f);
    }

    @Test
    public void writeAsksForTheTagAndARefusedWriteKeepsTheScreen() {
        SetActivity activity = open();
        activity.findViewById(R.id.btn_set).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // A tag that arrives while the write dialog is open takes the refusal path: a set_fail
        // toast, a closed dialog and an activity that does not finish.
        activity.onNewIntent(tagIntent("https://nfc.tagvendor.example/EV00000000000000002"));
        awaitToast(R.string.set_fail);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(activity.isFinishing());
    }
}

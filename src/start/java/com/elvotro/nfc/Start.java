package com.elvotro.nfc;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvotro.nfc.activity.ActiveActivity;
import com.elvotro.nfc.stubs.BackendServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * Starts the app as its host does: Robolectric launches ActiveActivity with the backend stand-in up
 * on loopback, prints the texts on the screen and saves a PNG of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    public static void main(String[] args) {
        // Exits with 0 when the run succeeds and 1 otherwise, so a script can check the status.
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        BackendServer server = BackendServer.start();
        System.setProperty("nfc.server", server.url());
        // setup drives create, start and resume, so any dialog shown at launch already exists
        // here.
        ActiveActivity activity = Robolectric.buildActivity(ActiveActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A showing dialog is captured instead of the activity, since it covers the screen the
        // user sees first.
        View screen = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : activity.getWindow().getDecorView();
        print(activity.getWindow().getDecorView());
        // The dialog's texts are printed after the activity's, and only when the dialog is a
        // separate window.
        if (screen != activity.getWindow().getDecorView()) {
            print(screen);
        }
        // Math.max keeps the bitmap at least 1 by 1 pixel, because createBitmap rejects a zero
        // size.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen saved to target/screen.png");
        server.stop();
    }

    private static void print(View view) {
        // Hidden or gone views and everything under them are skipped, and empty texts are not
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[" + ((TextView) view).getText() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

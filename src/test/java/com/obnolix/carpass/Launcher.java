/*
 * Shows the app's login screen under Robolectric outside a normal test run. main starts
 * BackendServer and then hands this one class to JUnitCore. The test builds LoginActivity through
 * its whole lifecycle and makes it visible. It then draws the decor view into a bitmap, saves it
 * as a PNG under target, and walks the view tree, printing each visible text.
 */
package com.obnolix.carpass;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import backend.BackendServer;

/**
 * Starts the app the way the launcher does, with Robolectric as the host: the backend stand-in,
 * then LoginActivity; writes target/login.png of the screen and prints the texts on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    public static void main(String[] args) {
        BackendServer.start();
        // The exit code mirrors the run, 0 when every test passed and 1 otherwise, so a calling
        // script can check the outcome.
        System.exit(JUnitCore.runClasses(Launcher.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        // visible() attaches the window so the decor view gets measured and laid out; without it
        // width and height stay 0, and createBitmap rejects a zero size.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().visible().get();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Because the class runs in NATIVE graphics mode, drawing fills the bitmap with real
        // pixels instead of leaving it blank.
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/login.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/login.png; its texts:");
        printTexts(root);
    }

    /**
     * Walks the tree depth-first in child order; a view that is not VISIBLE is skipped together
     * with all of its children, so hidden panels print nothing.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // A field with no text prints its hint in brackets, for example an empty field hinted
            // "Password" prints "[Password]"; a field with neither text nor hint prints "[null]".
            System.out.println("  " + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

/*
 * Runs the app's launch once under Robolectric against locally started servers and reports what
 * the first screen holds. It starts the servers and prepares the simulated device. When the system
 * property zalleria.account is true it first signs in an account. It then launches MainActivity;
 * if that activity finishes while starting another, the started one is launched in its place.
 * Last, it prints each visible non-empty TextView of the resulting window and renders the window
 * into a PNG file.
 */
package com.zalleria;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalleria.ui.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import standins.StandIns;

import static org.robolectric.Shadows.shadowOf;

/**
 * The program's start, as README's start command runs it: the stand-in servers come up, the
 * launcher activity is launched (with -Dzalleria.account=true as a user who registered earlier),
 * and what the first screen holds is printed and saved as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    static final String PHONE = "1.5550100001";

    @Test
    public void start() throws Exception {
        // The try-with-resources closes every server when the run ends, even when a step throws.
        try (StandIns standIns = StandIns.startAll()) {
            Device.grantInstallPermissions();
            Device.provideBoundServices();
            // Boolean.getBoolean reads a system property, so without -Dzalleria.account=true
            // username stays null and the app starts as a new user.
            String username = Boolean.getBoolean("zalleria.account") ? Device.signIn(standIns, PHONE, "Ann") : null;
            Activity shown = Device.launch(new Intent(Device.app(), MainActivity.class));
            Intent next = shadowOf(shown).getNextStartedActivity();
            // The launcher is replaced only when it both finishes and has started something; a
            // finishing launcher with no next intent stays as the shown screen.
            if (shown.isFinishing() && next != null) {
                shown = Device.launch(next);
            }
            // The && short-circuits: with no account waitFor is never called and connected stays
            // false.
            boolean connected = username != null && Device.waitFor(() -> standIns.chat.isOnline(username));
            System.out.println("Screen: " + shown.getClass().getSimpleName()
                    + (username != null ? ", logged in to the chat server: " + connected : ""));
            print(shown.getWindow().getDecorView(), "  ");
            save(shown.getWindow().getDecorView(), new File("target/start.png"));
        }
    }

    /**
     * Walks the tree depth first. An invisible view hides its whole subtree. Every line gets the
     * same indent, so nesting is not shown.
     */
    static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    static void save(View root, File file) throws Exception {
        // Each side is at least 1, because createBitmap rejects a zero size, which a root never
        // laid out would give (0 by 0 becomes 1 by 1).
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }
}

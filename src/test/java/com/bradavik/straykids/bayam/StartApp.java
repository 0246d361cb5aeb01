/*
 * Launches the app under Robolectric with a local AudioServer on port 8765 and an AppHost. The
 * test builds the launcher screen from a MAIN/LAUNCHER intent and saves a picture of it. Then, for
 * each row of its list, it clicks the row, takes the intent the click started, builds that
 * activity, runs the host and saves a picture of that screen too. The server is stopped in the
 * finally block, even when a step throws.
 */
package com.bradavik.straykids.bayam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import stubs.AudioServer;

/**
 * Starts the app in its host, Robolectric: the launcher screen as Android builds it, then each
 * section it lists, with a PNG of every screen in target/screens/.
 * Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws IOException {
        AudioServer server = AudioServer.start(8765);
        try {
            AppHost host = new AppHost();
            MainActivity main = Robolectric.buildActivity(MainActivity.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
            shoot(main, "MainActivity");
            ListView list = (ListView) main.findViewById(android.R.id.list);
            // One pass per adapter row, so every listed section is opened in turn.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Clicks position i with id i and no view; the next started intent is then taken
                // from the shadow activity.
                list.performItemClick(null, i, i);
                // Returns null if the click started nothing, and the next line would then throw a
                // NullPointerException.
                Intent intent = shadowOf(main).getNextStartedActivity();
                Activity screen = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
                host.run();
                shoot(screen, screen.getClass().getSimpleName());
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        } finally {
            server.stop();
        }
    }

    private static void shoot(Activity activity, String name) throws IOException {
        View view = activity.getWindow().getDecorView();
        // The decor view is measured and laid out at 480x800 to match the bitmap; NATIVE graphics
        // mode makes drawing produce real pixels.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // The result of mkdirs is ignored; an existing directory is simply reused.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + new File(dir, name + ".png").getAbsolutePath());
    }
}

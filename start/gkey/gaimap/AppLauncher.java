/*
 * Starts the app as a phone's launcher does, under Robolectric (Android's host on this machine),
 * with the server replacement listening here: the Application is created, LoadingClass is launched
 * and so is the screen that it routes to; it prints which screen shows and saves its screenshot as
 * target/screenshot.png. Run it with `mvn -q test-compile exec:exec@start`.
 */
package gkey.gaimap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.AppServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    /**
     * Runs through JUnit so that the Robolectric runner supplies Android, and the exit code is 1
     * on any failure.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppLauncher.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        // The server is up before the app starts, and it is stopped in finally so the port is
        // freed even when launching fails.
        AppServer server = TestSupport.startServer();
        try {
            Activity loading = Robolectric.buildActivity(LoadingClass.class).setup().get();
            // Robolectric only records the next activity, so it is built here from the same intent
            // to keep its extras.
            Intent next = shadowOf(loading).getNextStartedActivity();
            @SuppressWarnings("unchecked")
            Class<? extends Activity> screenClass =
                    (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            Activity screen = Robolectric.buildActivity(screenClass, next).setup().get();
            TestSupport.waitUntil(() -> true);
            System.out.println("Screen shown: " + screenClass.getSimpleName());

            View root = screen.getWindow().getDecorView();
            // setup() has laid out the window; createBitmap throws on a zero width or height.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/screenshot.png");
            // Creates target on a fresh checkout.
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}

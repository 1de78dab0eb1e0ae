package gkey.gaimap;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import gkey.gaimap.models.AppSettings;
import gkey.gaimap.models.User;
import gkey.gaimap.models.UserSession;
import gkey.gaimap.promo_utils.PromoActivity;
import gkey.gaimap.tools.AdditionalPictures;
import gkey.gaimap.topuser.TopUserActivity;
import io.socket.client.IO;
import io.socket.client.Socket;
import stubserver.AppServer;

/** Shared test setup: the server replacement, a signed-in user, waiting on the main looper. */
public class TestSupport {

    /**
     * Starts the server replacement on the port of R.string.server_url, first stopping the one an
     * earlier test class started (kept in the system properties, which all sandboxes share).
     */
    public static AppServer startServer() {
        Object stopPrevious = System.getProperties().get("gaimap.server.stop");
        if (stopPrevious instanceof Runnable) ((Runnable) stopPrevious).run();
        AppServer server = new AppServer(AppServer.port(new String[0]));
        server.start();
        // Stored as a Runnable, a JDK type every sandbox sees as the same class, so the next class
        // can call it without knowing AppServer.
        System.getProperties().put("gaimap.server.stop", (Runnable) server::stop);
        return server;
    }

    /** Runs the main looper (and its clock) until the condition holds; fails after 15 s. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Advances the looper clock 100 ms a round so delayed posts run. The short real sleep
            // gives socket threads time to work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            // The condition is checked before the deadline, so a final round that meets it still
            // passes.
            if (System.currentTimeMillis() > end) fail("condition not met in 15 s");
            // An interrupt ends the wait without failing.
            try { Thread.sleep(10); } catch (InterruptedException e) { return; }
        }
    }

    public static User signIn(String id, String name) {
        android.app.Application app = (android.app.Application) Application.getAppContext();
        // Location is granted so that launch routing skips the permission screen and the map gets
        // fixes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Application.settings = new AppSettings();
        Application.userSession = new UserSession();
        Application.settings.setIntroductionShown(true);
        // Saved so that fresh AppSettings instances also see the introduction as shown.
        Application.settings.save(app);
        User user = new User(id, name, "file:///avatar/" + id + ".png", User.DEFAULT_RADIUS, 0);
        Application.userSession.saveUser(user);
        Application.user = user;
        return user;
    }

    /** A second user's raw socket.io client, connected to the server. */
    public static Socket otherUser(String id, String name) throws Exception {
        IO.Options o = new IO.Options();
        // Websocket only. A forced new manager keeps this client apart from the app's socket, and
        // no reconnection means disconnect() ends it.
        o.transports = new String[]{"websocket"};
        o.forceNew = true;
        o.reconnection = false;
        // The name is URL-encoded because it may be Cyrillic; the avatar is left empty.
        o.query = "user_id=" + id + "&name=" + java.net.URLEncoder.encode(name, "UTF-8") + "&avatar=";
        Socket s = IO.socket(Application.getAppContext().getString(R.string.server_url), o).connect();
        waitUntil(s::connected);
        return s;
    }

    /**
     * Drops the live socket and static screen references so the next test starts clean.
     */
    public static void reset() {
        if (Application.socket != null) Application.socket.disconnect();
        Application.socket = null;
        Application.messages.clear();
        ChatActivity.callback = null;
        Coupon.currentCoupon = null;
        PromoActivity.instance = null;
        TopUserActivity.instance = null;
        AdditionalPictures.instance = null;
        MapClass.instance = null;
    }
}

package gkey.gaimap;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import gkey.gaimap.models.AppSettings;
import gkey.gaimap.models.User;
import gkey.gaimap.models.UserSession;
import gkey.gaimap.ui.chat.ChatMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the state that the screens share: remote config, settings, the signed-in user, the socket
 * and the chat messages.
 */
public class Application extends android.app.Application {

    /**
     * Set in onCreate to the application context, so getAppContext and showToast work from any
     * screen or service. It is null until onCreate has run.
     */
    private static Context context;

    public static FirebaseRemoteConfig remoteConfig;
    public static UserSession userSession;
    public static AppSettings settings;
    public static SocketClient socket;
    public static User user;
    public static List<ChatMessage> messages = new ArrayList<>();
    // true until the user closes the GPS panel in the chat
    public static boolean showGpsMessage = true;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        remoteConfig = FirebaseRemoteConfig.getInstance();
        // Until remote values are fetched and activated, reads return these defaults.
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
    }

    public static Context getAppContext() {
        return context;
    }

    /**
     * Toast needs a thread with a Looper, so call this from the main thread.
     */
    public static void showToast(String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void closeApp(Activity activity) {
        activity.finishAffinity();
    }
}

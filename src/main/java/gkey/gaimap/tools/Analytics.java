/*
 * Logs a Firebase Analytics event by name with no parameters, using the application context.
 */
package gkey.gaimap.tools;

import com.google.firebase.analytics.FirebaseAnalytics;

import gkey.gaimap.Application;

public class Analytics {

    public static void logEvent(String name) {
        FirebaseAnalytics.getInstance(Application.getAppContext()).logEvent(name, null);
    }
}

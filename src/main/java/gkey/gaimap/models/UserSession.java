/*
 * Restores the user from the private user_session preferences when the object is created, and
 * writes the user back on saveUser. The in-memory user is the one getUser returns.
 */
package gkey.gaimap.models;

import android.content.SharedPreferences;

import gkey.gaimap.Application;

/**
 * The signed-in user, kept in SharedPreferences; getUser() is null while nobody is signed in.
 */
public class UserSession {
    private static final String PREFS = "user_session";
    private final SharedPreferences prefs;
    private User user;

    public UserSession() {
        prefs = Application.getAppContext().getSharedPreferences(PREFS, 0);
        // The presence of user_id alone decides whether a user exists. Missing keys fall back to
        // an empty name, the default radius and a score of 0.
        if (prefs.contains("user_id"))
            user = new User(prefs.getString("user_id", null), prefs.getString("name", ""),
                    prefs.getString("avatar", null), prefs.getInt("radius", User.DEFAULT_RADIUS), prefs.getInt("score", 0));
    }

    public User getUser() {
        return user;
    }

    /**
     * The field is set before the write, so getUser returns the new user at once, while apply
     * writes to disk in the background.
     */
    public void saveUser(User user) {
        this.user = user;
        prefs.edit().putString("user_id", user.getUserId()).putString("name", user.getName())
                .putString("avatar", user.getAvatar()).putInt("radius", user.getRadius())
                .putInt("score", user.getScore()).apply();
    }
}

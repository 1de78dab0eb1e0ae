/*
 * Six boolean settings kept in the private preferences file app_settings. The constructor reads
 * each one through the application context, using a default when the key is missing. The setters
 * change only the in-memory fields. save writes all six keys back at once, so unsaved changes are
 * lost when the object is dropped.
 */
package gkey.gaimap.models;

import android.content.Context;
import android.content.SharedPreferences;

import gkey.gaimap.Application;
import gkey.gaimap.R;

/**
 * The app's settings, loaded from SharedPreferences on creation and written back by save.
 */
public class AppSettings {
    /**
     * The same file name is used for loading and saving; both must use it for the values to
     * round-trip.
     */
    private static final String PREFS = "app_settings";

    private boolean introductionShown;
    private boolean voiceEnabled;
    private boolean pushEnabled;
    /**
     * Kept boxed; its getter and setter also use Boolean, while the other fields are primitive.
     */
    private Boolean soundEnabled;
    private boolean overAllWindowsEnabled;
    private boolean voiceCommandEnabled;

    public AppSettings() {
        // Mode 0 is MODE_PRIVATE. Defaults: voice, push and sound are on, and introduction,
        // over-all-windows and voice command are off.
        SharedPreferences p = Application.getAppContext().getSharedPreferences(PREFS, 0);
        introductionShown = p.getBoolean("introduction_shown", false);
        voiceEnabled = p.getBoolean("voice", true);
        pushEnabled = p.getBoolean("push", true);
        soundEnabled = p.getBoolean("sound", true);
        overAllWindowsEnabled = p.getBoolean("over_all_windows", false);
        voiceCommandEnabled = p.getBoolean("voice_command", false);
    }

    /**
     * Writes every key from the current fields, overwriting all of them. apply updates the
     * in-memory preferences at once and writes to disk in the background.
     */
    public void save(Context context) {
        context.getSharedPreferences(PREFS, 0).edit()
                .putBoolean("introduction_shown", introductionShown)
                .putBoolean("voice", voiceEnabled)
                .putBoolean("push", pushEnabled)
                .putBoolean("sound", soundEnabled)
                .putBoolean("over_all_windows", overAllWindowsEnabled)
                .putBoolean("voice_command", voiceCommandEnabled)
                .apply();
    }

    // in card order: 1, 12 and 6 months
    public String[] getProductIds() {
        // Read from resources on each call; the order is the one the array resource lists.
        return Application.getAppContext().getResources().getStringArray(R.array.product_ids);
    }

    public boolean isIntroductionShown() {
        return introductionShown;
    }

    public void setIntroductionShown(boolean introductionShown) {
        this.introductionShown = introductionShown;
    }

    public boolean isVoiceEnabled() {
        return voiceEnabled;
    }

    public void setVoiceEnabled(boolean voiceEnabled) {
        this.voiceEnabled = voiceEnabled;
    }

    public boolean isPushEnabled() {
        return pushEnabled;
    }

    public void setPushEnabled(boolean pushEnabled) {
        this.pushEnabled = pushEnabled;
    }

    public Boolean isSoundEnabled() {
        return soundEnabled;
    }

    public void setSoundEnabled(Boolean soundEnabled) {
        this.soundEnabled = soundEnabled;
    }

    public boolean isOverAllWindowsEnabled() {
        return overAllWindowsEnabled;
    }

    public void setOverAllWindowsEnabled(boolean overAllWindowsEnabled) {
        this.overAllWindowsEnabled = overAllWindowsEnabled;
    }

    public boolean isVoiceCommandEnabled() {
        return voiceCommandEnabled;
    }

    public void setVoiceCommandEnabled(boolean voiceCommandEnabled) {
        this.voiceCommandEnabled = voiceCommandEnabled;
    }
}

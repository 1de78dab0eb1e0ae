/*
 * Shows app settings as switches bound to the shared Application.settings object. Each switch
 * listener writes its value into the settings and saves them at once; the push switch also sends
 * the new value to the server over the shared socket, and the overlay switch logs an analytics
 * event. The road-settings row opens a BottomMenuFragment, and only one is kept open at a time.
 * The static instance field exposes the live screen as a BottomMenuListener while it exists.
 */
package gkey.gaimap;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import gkey.gaimap.tools.Analytics;
import gkey.gaimap.tools.DriverAssistentPreview;

import org.json.JSONObject;

public class SettingActivity extends AppCompatActivity implements View.OnClickListener, BottomMenuListener {

    /**
     * Static reference to the latest created instance, cleared when it is destroyed.
     */
    public static BottomMenuListener instance;

    private ImageView backButton;
    private LinearLayout roadSettingButton;
    private LinearLayout unusedLayout;
    private Switch pushSwitch;
    private Switch soundSwitch;
    private Switch overAllWindowsSwitch;
    private Switch voiceCommandSwitch;
    private Switch voiceSwitch;
    private TextView versionText;

    /**
     * A change takes effect and is saved right away, with no separate save step.
     */
    CompoundButton.OnCheckedChangeListener voiceListener = (buttonView, isChecked) -> {
        Application.settings.setVoiceEnabled(isChecked);
        Application.settings.save(getApplicationContext());
    };


    /**
     * Of all the switches, only push is reported to the server.
     */
    CompoundButton.OnCheckedChangeListener pushListener = (buttonView, isChecked) -> {
        Application.settings.setPushEnabled(isChecked);
        Application.settings.save(getApplicationContext());
        sendSettingsUpdate();
    };


    CompoundButton.OnCheckedChangeListener soundListener = (buttonView, isChecked) -> {
        Application.settings.setSoundEnabled(isChecked);
        Application.settings.save(getApplicationContext());
    };

    CompoundButton.OnCheckedChangeListener overlayListener = (buttonView, isChecked) -> {
        Application.settings.setOverAllWindowsEnabled(isChecked);
        Application.settings.save(getApplicationContext());
        // The analytics event name follows the new state.
        Analytics.logEvent(isChecked ? "over_windows_on" : "over_windows_off");
    };

    CompoundButton.OnCheckedChangeListener voiceCommandListener = (buttonView, isChecked) -> {
        Application.settings.setVoiceCommandEnabled(isChecked);
        Application.settings.save(getApplicationContext());
    };

    /**
     * Each listener is attached before its switch is set from the settings. So if a stored value
     * differs from the layout's initial state, that listener runs once during setup and saves
     * again, and for push it also emits the update. Any missing view or failed package lookup
     * stops the rest of the setup, and the exception is only logged.
     */
    void initViews(){
        try {
            backButton = findViewById(R.id.setting_actibity_back);
            roadSettingButton = findViewById(R.id.setting_road_setting_button);
            pushSwitch = findViewById(R.id.gen_app_push_switch);
            soundSwitch = findViewById(R.id.gen_app_sound_switch);
            overAllWindowsSwitch = findViewById(R.id.gen_over_all_windows_switch);
            voiceCommandSwitch = findViewById(R.id.is_voice_command);
            voiceSwitch = findViewById(R.id.gen_voice_switch);
            versionText = findViewById(R.id.version_text_box);

            voiceSwitch.setOnCheckedChangeListener(voiceListener);
            voiceSwitch.setChecked(Application.settings.isVoiceEnabled());

            pushSwitch.setOnCheckedChangeListener(pushListener);
            pushSwitch.setChecked(Application.settings.isPushEnabled());

            soundSwitch.setOnCheckedChangeListener(soundListener);
            soundSwitch.setChecked(Application.settings.isSoundEnabled());

            overAllWindowsSwitch.setOnCheckedChangeListener(overlayListener);
            overAllWindowsSwitch.setChecked(Application.settings.isOverAllWindowsEnabled());

            voiceCommandSwitch.setOnCheckedChangeListener(voiceCommandListener);
            voiceCommandSwitch.setChecked(Application.settings.isVoiceCommandEnabled());

            // On a tap the switch toggles first and runs its checked-change listener, then onClick
            // runs. So isChecked in onClick already holds the new, saved value.
            voiceCommandSwitch.setOnClickListener(this);
            backButton.setOnClickListener(this);
            roadSettingButton.setOnClickListener(this);
            if (unusedLayout != null)
                unusedLayout.setOnClickListener(this);

            // If the package lookup fails, the exception is caught below and the version text
            // stays as the layout left it.
            PackageInfo pi = getPackageManager()
                    .getPackageInfo(this.getPackageName(), 0);

            versionText.setText(getString(R.string.ver_txt,pi.versionName));

        }catch (Exception e){
            Log.e("Setting",e.toString());
        }
    }

    void closeScreen(){
        finish();
    }

    void openRoadSettings(){
        showBottomSheet(1);
    }

    void sendSettingsUpdate(){
        try {
            // The payload has a single key, push_notification, taken from the saved settings
            // rather than the switch. A JSON error or a missing socket is only logged.
            JSONObject object = new JSONObject();
            object.put("push_notification", Application.settings.isPushEnabled());

            Application.socket.emit("update_user_settings", object);
        }catch (Exception e){
            Log.e("upd_r",e.toString());
        }
    }

    @Override
    public void onClick(View v) {
        final String event;
        switch (v.getId()){
            case R.id.setting_road_setting_button:
                openRoadSettings();
                break;
            case R.id.setting_actibity_back:
                closeScreen();

                break;
            case R.id.is_voice_command:
                // Turning the switch on opens DriverAssistentPreview with fromSettings set to
                // true. Turning it off only logs the event.
                if (voiceCommandSwitch.isChecked()) {
                    Intent intent = new Intent(this, DriverAssistentPreview.class);
                    intent.putExtra("fromSettings", true);
                    startActivity(intent);
                    event = "voice_command_on";
                } else {
                    event = "voice_command_off";
                }
                Analytics.logEvent(event);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        // instance is set before initViews, so the screen is reachable through it during setup.
        instance = this;
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The field is cleared only if it still points at this screen, so a newer screen that
        // registered itself keeps its reference.
        if (instance == this) instance = null;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Reads the stored voice command flag again each time the screen returns, so the switch
        // shows what the settings hold after another screen has run.
        if( voiceCommandSwitch!= null)
            voiceCommandSwitch.setChecked(Application.settings.isVoiceCommandEnabled());
    }

    /**
     * Dismisses any sheet that is still shown before creating the new one, so at most one is open.
     * The road-settings row passes menu 1.
     */
    void showBottomSheet(int menu){
        try {
            if (bottomSheet != null)
                bottomSheet.dismiss();

            bottomSheet = new BottomMenuFragment(menu);

            bottomSheet.show(getSupportFragmentManager(), "Bottom Sheet Dialog Fragment");
        }catch (Exception e){
            Log.e("map_opendialog_menu",e.toString());
        }
    }

    @Override
    public void onMenuItemSelected(int index) {
        return;
    }

    /**
     * Holds the sheet currently shown, so the next showBottomSheet call can dismiss it.
     */
    private BottomMenuFragment bottomSheet;
}

/*
 * Routes app start to the first screen the user still needs. On each resume it creates the shared
 * session and settings objects on Application if they are missing and starts a remote-config fetch
 * without waiting for it. It then picks one target in a fixed priority: introduction, location
 * permission, sign-in, map. It finishes itself right after, and other screens send the user back
 * by starting this activity again, so routing is re-evaluated each time.
 */
package gkey.gaimap;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import gkey.gaimap.models.AppSettings;
import gkey.gaimap.models.UserSession;
import gkey.gaimap.tools.PermissionHelper;

public class LoadingClass extends AppCompatActivity {

    private String TAG = "LoadingClass";

    /**
     * The fetch runs asynchronously and its result is only logged, so the routing in onResume
     * never waits for fresh config.
     */
    private void fetchRemoteConfig(){
        Application.remoteConfig.fetchAndActivate().addOnCompleteListener(LoadingClass.this, task -> {
            if (task.isSuccessful()) {
                Log.d(TAG, "Config params updated: " + task.getResult());
            } else {
                Log.e(TAG,"Fetch Firebase config failed! ");
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
    }

    @Override
    public void onResume(){
        super.onResume();
        // The null checks keep objects that earlier passes already created, so re-entering the
        // router does not reset session or settings.
        if(Application.userSession == null) {
            Application.userSession = new UserSession();
        }

        if(Application.settings == null)
            Application.settings = new AppSettings();

        fetchRemoteConfig();

        Intent startIntent;
        // Order matters: the user signs in only after the introduction and location permission are
        // done.
        if(!Application.settings.isIntroductionShown()){
            startIntent = new Intent(LoadingClass.this,PreviewSettings.class);
        }else if(!PermissionHelper.hasLocationPermission(LoadingClass.this)){
            startIntent = new Intent(LoadingClass.this,LocationPermission.class);
        }else if(Application.userSession.getUser() == null){
            startIntent = new Intent(LoadingClass.this,AuthGoogle.class);
        }else {
            // If MapClass is already in the task, CLEAR_TOP with SINGLE_TOP drops the activities
            // above it and reuses that instance instead of creating a new one.
            startIntent = new Intent(LoadingClass.this,
                    MapClass.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        // The router closes itself, so Back on the next screen does not come here again.
        startActivity(startIntent);
        finish();
    }

}

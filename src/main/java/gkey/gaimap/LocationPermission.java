/*
 * Asks for location permission behind a button and returns to the router once permission is held.
 * The check sits in onResume, which runs again when the system permission dialog or settings
 * screen gives focus back. On a resume with permission granted, this screen starts LoadingClass,
 * which routes onward, and finishes itself.
 */
package gkey.gaimap;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import gkey.gaimap.tools.PermissionHelper;

public class LocationPermission extends AppCompatActivity implements View.OnClickListener {
    private String TAG = "LoadingClass";

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btnGetLocationPermission)
            PermissionHelper.requestLocationPermission(LocationPermission.this);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_permission);
        Button getLocationPermission = findViewById(R.id.btnGetLocationPermission);
        // The null check lets the screen open even if the layout has no such button.
        if(getLocationPermission != null) {
            getLocationPermission.setOnClickListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try{
            if(PermissionHelper.hasLocationPermission(this)){
                startActivity(new Intent(this,LoadingClass.class));
                finish();
            }
        }catch (Exception e){
            Log.e(TAG,"onResume: "+e.toString());
        }
    }
}

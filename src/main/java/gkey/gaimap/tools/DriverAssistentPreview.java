/*
 * Explains the driver assistant and asks for the permission that PermissionHelper checks. The
 * go-access button requests it when it is missing; the back button turns voice commands off and
 * saves settings, and then the screen closes. Once the permission is held, onResume starts
 * DriverAssistantService and finishes, unless the screen was opened from settings.
 */
package gkey.gaimap.tools;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import gkey.gaimap.Application;
import gkey.gaimap.R;
import gkey.gaimap.assistant.DriverAssistantService;

public class DriverAssistentPreview extends AppCompatActivity implements View.OnClickListener {
    private String tag="DriverAssistentPreview";
    /**
     * When true, onResume does not start the service, so the screen stays open after the
     * permission is granted.
     */
    private Boolean fromSettings=false;
    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_assistent_preview);
        Button gotoAccessButton=findViewById(R.id.btn_go_access);
        TextView notAllowButton=findViewById(R.id.btn_back);
        TextView txtAssisAllow = findViewById(R.id.txt_assis_allow);
        TextView txtHead = findViewById(R.id.drive_ass_title);
        if(gotoAccessButton!=null&&notAllowButton!=null){
            gotoAccessButton.setOnClickListener(this);
            notAllowButton.setOnClickListener(this);
        }
        fromSettings=getIntent().getBooleanExtra("fromSettings",false);
        // With the permission already held, only the go-access button stays visible.
        if(PermissionHelper.hasPermission(this)){
            if(notAllowButton!=null)
            notAllowButton.setVisibility(View.GONE);
            if(txtAssisAllow!=null) txtAssisAllow.setVisibility(View.GONE);
            if (txtHead != null) txtHead.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.btn_go_access:
                // Without the permission, the request is made and the screen stays open; with it,
                // the switch falls through to finish.
                if (!PermissionHelper.hasPermission(this)) {
                    PermissionHelper.requestPermission(this);
                    return;
                }
                break;
            case R.id.btn_back:
                // Declining turns voice commands off and saves that choice before the screen
                // closes.
                Application.settings.setVoiceCommandEnabled(false);
                Application.settings.save(getApplicationContext());
                Analytics.logEvent("driver_assist_btn_later_click");
                break;
            default:
                // Clicks from any other view leave the screen open.
                return;
        }
        finish();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the record-audio request is handled; 7456 is the result code callers receive.
        if(PermissionHelper.RECORD_AUDIO_REQUEST_CODE==requestCode){
            try{setResult(7456);
            finish();

            }catch(Exception ex){
                Log.e(tag,"RquestPermision"+ex.toString());
            }



        }

    }
    @Override
    public void onResume() {
        super.onResume();
       try{
           // Also runs on return from the permission dialog, so a grant starts the service here
           // unless fromSettings is set.
           if (!fromSettings&&PermissionHelper.hasPermission(this)) {
               startService(new Intent(this, DriverAssistantService.class));
               finish();
           }
       }catch(Exception ex){
           Log.e(tag,"onResume: "+ex.toString());
       }

    }
}

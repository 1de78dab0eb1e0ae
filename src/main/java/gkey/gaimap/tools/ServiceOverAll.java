/*
 * Shows a floating window over other apps with a speed reading, an icon and an info text. The
 * window can be dragged by a handle, closed, or used to open the map activity for adding a marker.
 * onCreate inflates the layout, adds it to the window manager and wires the touch and click
 * listeners. setSpeed pushes new readings into the views, and onDestroy clears the static state
 * and removes the window. The static instance and isRunning let other code see whether the service
 * is alive and send it readings, and onBind returns null so the service can only be started, not
 * bound.
 */
package gkey.gaimap.tools;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import gkey.gaimap.MapClass;
import gkey.gaimap.R;
import gkey.gaimap.callbacks.SpeedCallback;

public class ServiceOverAll extends Service implements SpeedCallback {
    private static String TAG = "ServiceOverll";
    /**
     * Set in onCreate and cleared in onDestroy.
     */
    public static SpeedCallback instance;
    /**
     * Set true at the start of onCreate and false in onDestroy.
     */
    public static boolean isRunning;
    /**
     * Assigned only in onCreate; a setSpeed call before that fails on null views and is absorbed
     * by its catch.
     */
    View  rootView, moveView, closeButton, addButton;
    TextView speedText,infoText;
    AppCompatImageView iconView;
    WindowManager windowManager;

    @Override
    public void setSpeed(float speed,int icon,String icon_info) {
        try {
            speedText.setText(SpeedFormatter.format(speed));
            iconView.setImageResource(icon);
            infoText.setText(icon_info);
        } catch (Exception ex) {
            Log.d(TAG, "setSpeed: " + ex.toString());
        }


    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Set before the window is added; if the rest of onCreate throws, the service stops.
            isRunning = true;
            instance = this;
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            // TYPE_APPLICATION_OVERLAY is required for overlays from Android 8.0 (O), and older
            // releases use TYPE_PHONE. FLAG_NOT_FOCUSABLE leaves key input to the apps below.
            // These params are captured by the drag listener, which changes x and y in place.
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT
            );

            // Inflated without a parent because the window manager becomes its parent in addView.
            rootView = LayoutInflater.from(this).inflate(R.layout.over_all_windows, null);
            moveView = rootView.findViewById(R.id.move_view);
            closeButton = rootView.findViewById(R.id.btn_close);
            speedText = rootView.findViewById(R.id.txt_speed);
            infoText = rootView.findViewById(R.id.info_txt);
            addButton = rootView.findViewById(R.id.btn_add);
            iconView=rootView.findViewById(R.id.service_ic_info);



            windowManager.addView(rootView, layoutParams);


            // Drag the overlay window around with the move handle
            moveView.setOnTouchListener(new View.OnTouchListener() {
                // Window position and finger position captured at ACTION_DOWN, from which each
                // move is measured.
                private int startX, startY;
                private float touchStartRawX, touchStartRawY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            startX = layoutParams.x;
                            startY = layoutParams.y;
                            // Raw coordinates are screen-relative, so they stay steady while the
                            // window moves under the finger; view-relative ones would shift with
                            // it.
                            touchStartRawX = event.getRawX();
                            touchStartRawY = event.getRawY();
                            // Returning true on down is what makes the following MOVE events
                            // arrive here.
                            return true;

                        case MotionEvent.ACTION_MOVE:
                            // Example: window at x=100, finger down at rawX=300 and now at 350, so
                            // x becomes 100 + 50 = 150.
                            layoutParams.x = startX + (int) (event.getRawX() - touchStartRawX);
                            layoutParams.y = startY + (int) (event.getRawY() - touchStartRawY);

                            windowManager.updateViewLayout(rootView, layoutParams);
                            return true;

                        case MotionEvent.ACTION_UP:
                            return true;

                        default:
                            return false;
                    }
                }
            });

            // Stopping the service leads to onDestroy, which takes the window off the screen.
            closeButton.setOnClickListener(view -> {
                stopForeground(true);
                stopSelf();
            });
            addButton.setOnClickListener(view -> {
                try {
                    Intent intent = new Intent(getApplicationContext(), MapClass.class);
                    intent.putExtra("evt", "show_add_marker");
                    // A service has no task, so the activity is started in a new one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    // The overlay closes itself once the activity has been launched.
                    stopForeground(true);
                    stopSelf();
                } catch (Exception ex) {
                    Log.e(TAG, "onClick Add Markers: " + ex.toString());
                }
            });


        } catch (Exception ex) {
            // A failure anywhere in setup is logged and the service stops rather than running
            // without a usable window.
            Log.e(TAG, "onCreate." + ex.toString());
            stopSelf();
        }

    }




    @Override
    public void onDestroy() {
        isRunning = false;
        instance = null;
        // removeView runs only when the view is attached; if addView failed in onCreate the view
        // has no parent.
        rootView.setVisibility(View.GONE);
        if (rootView.getParent() != null) windowManager.removeView(rootView);
        super.onDestroy();
    }

}

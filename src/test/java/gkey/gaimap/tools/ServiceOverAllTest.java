/*
 * Creates the ServiceOverAll overlay and checks through the shadowed window manager that only its
 * root view is added. The tests then feed it a speed, drag it by its handle, and press its close
 * and add buttons, each of which stops the service.
 */
package gkey.gaimap.tools;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.*;

import java.util.List;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import gkey.gaimap.*;

@RunWith(RobolectricTestRunner.class)
public class ServiceOverAllTest {
    ServiceOverAll s;
    ShadowWindowManagerImpl wm;

    @Before
    public void create() {
        s = Robolectric.buildService(ServiceOverAll.class).create().get();
        wm = Shadow.extract(s.getSystemService(WindowManager.class));
        assertEquals(List.of(s.rootView), wm.getViews());
    }

    @Test
    public void showsSpeedMovesWithHandleAndCloses() {
        // The static instance is set during creation, so the service is reached as other code
        // reaches it; 57.4 is shown as "57".
        ServiceOverAll.instance.setSpeed(57.4f, R.drawable.ic_radar, "300 м");
        assertEquals(List.of("57", "300 м"), List.of(s.speedText.getText().toString(), s.infoText.getText().toString()));
        assertEquals(R.drawable.ic_radar, shadowOf(s.iconView.getDrawable()).getCreatedFromResId());
        s.moveView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        s.moveView.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, 40, 60, 0));
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) s.rootView.getLayoutParams();
        // The expected 30,50 is the drag delta (40−10, 60−10) applied to the window's layout
        // params.
        assertEquals(List.of(30, 50), List.of(lp.x, lp.y));
        s.closeButton.performClick();
        assertTrue(shadowOf(s).isStoppedBySelf());
        // Robolectric only records stopSelf and does not destroy the service, so onDestroy is
        // called by hand to check that the view is removed and instance is cleared.
        s.onDestroy();
        assertTrue(wm.getViews().isEmpty() && ServiceOverAll.instance == null);
    }

    @Test
    public void addOpensMarkerMenuAndStops() {
        s.addButton.performClick();
        Intent i = shadowOf(s).getNextStartedActivity();
        assertEquals(MapClass.class.getName(), i.getComponent().getClassName());
        assertEquals("show_add_marker", i.getStringExtra("evt"));
        assertTrue(shadowOf(s).isStoppedBySelf());
    }
}

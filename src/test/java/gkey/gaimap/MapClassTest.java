/*
 * Checks the map screen against the server replacement. Each test signs a user in, opens the map
 * with a simulated GPS fix and waits until the socket is connected and the fix is applied. The
 * server is started once for the class, and TestSupport.reset drops the socket and static screen
 * hooks after each test. One test checks that the map's buttons open their screens with unwrapped
 * labels; the other adds a marker through the bottom menu and checks that it reaches the server
 * with the chosen type and position.
 */
package gkey.gaimap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Map;

import gkey.gaimap.models.Markers;
import gkey.gaimap.promo_utils.PromoActivity;
import gkey.gaimap.topuser.TopUserActivity;
import stubserver.AppServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // measures text as a phone does
public class MapClassTest {
    static AppServer server;

    @BeforeClass
    public static void startServer() {
        server = TestSupport.startServer();
    }

    @Before
    public void signIn() {
        TestSupport.signIn("u1", "Иван");
    }

    @After
    public void reset() {
        TestSupport.reset();
    }

    /** Opens the map at this fix; returns it once the socket is connected. */
    public static MapClass openMap(Intent intent, double lat, double lng) {
        // The fix is simulated only after setup, so the map must already be listening for location
        // updates once its lifecycle callbacks have run.
        MapClass map = Robolectric.buildActivity(MapClass.class, intent).setup().get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // The == on latitude holds because the same double passes through unchanged; waiting for
        // both conditions means markers are later sent from a known position.
        TestSupport.waitUntil(() -> Application.socket.isConnected() && map.getLocation().latitude == lat);
        return map;
    }

    @Test
    public void buttonsOpenTheirScreens() {
        MapClass map = openMap(null, 55.7, 37.6);
        int[] ids = {R.id.map_chat_button, R.id.map_promo_button, R.id.map_top_button,
                R.id.map_settings_button, R.id.map_plus_button};
        Class<?>[] screens = {ChatActivity.class, PromoActivity.class, TopUserActivity.class,
                SettingActivity.class, PlusDesc.class};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(1, ((TextView) map.findViewById(ids[i])).getLineCount()); // unbroken at 320 dp
            map.findViewById(ids[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
        }
        // After the five clicks the map reports chat state 1.
        assertEquals(1, map.getChatState());
    }

    @Test
    public void chosenMarkerTypeIsSavedAndComesBack() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapClass.class)
                .putExtra("evt", "show_add_marker");
        MapClass map = openMap(intent, 48.5, 44.5);
        menu(map).dismiss(); // the overlay's add button opened it; the map's own control opens it too
        // Runs the dismissal now so that the old menu is gone before the button opens it again;
        // otherwise findFragmentByTag could still return it.
        map.getSupportFragmentManager().executePendingTransactions();
        map.findViewById(R.id.map_add_marker_button).performClick();
        TestSupport.waitUntil(() -> menu(map) != null);
        BottomMenuFragment menu = menu(map);
        ListView list = (ListView) menu.getView();
        assertEquals(3, list.getCount());
        // Position 1 of the three entries is the radar type, as the type_id check below confirms.
        list.performItemClick(null, 1, 1);
        TestSupport.waitUntil(() -> !map.getMarkers().isEmpty());
        Markers m = map.getMarkers().get(0);
        assertEquals(Markers.TYPE_RADAR, m.type_id);
        assertEquals(48.5, m.lat, 1e-6);
        // The server's newest marker must carry the same id the map holds, which links the two
        // records.
        Map<String, Object> stored = server.markers.get(server.markers.size() - 1);
        assertEquals(m.id, ((Number) stored.get("id")).intValue());
        assertEquals(false, menu.isAdded());
    }

    /**
     * Finds the menu by its fragment tag; returns null while it is not shown.
     */
    static BottomMenuFragment menu(MapClass map) {
        return (BottomMenuFragment) map.getSupportFragmentManager().findFragmentByTag("add_marker");
    }
}

/*
 * Runs the main map screen. It starts GPS updates, asks the server for markers around the driver
 * through the shared SocketClient, and draws whatever list the socket later hands to setMarkers
 * and addMarker. Other classes reach the screen through the static instance to read the location,
 * the markers and the chat state. The marker list is kept even before the map is ready, and
 * onMapReady draws it then. While the screen is paused it can hand over to the floating
 * ServiceOverAll window, which it feeds with the speed and the nearest marker on each fix.
 */
package gkey.gaimap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.Priority;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import gkey.gaimap.assistant.DriverAssistantService;
import gkey.gaimap.models.AppSettings;
import gkey.gaimap.models.Markers;
import gkey.gaimap.models.UserSession;
import gkey.gaimap.promo_utils.PromoActivity;
import gkey.gaimap.stats.StatsCounter;
import gkey.gaimap.tools.AdditionalPictures;
import gkey.gaimap.tools.DriverAssistentPreview;
import gkey.gaimap.tools.PermissionHelper;
import gkey.gaimap.tools.ServiceOverAll;
import gkey.gaimap.topuser.TopUserActivity;

/** The main screen: the map with the markers around the driver, and the way to every other screen. */
public class MapClass extends AppCompatActivity implements BottomMenuListener, LocationListener, OnMapReadyCallback {
    private String TAG = "MapClass";
    /**
     * Set in onCreate and never cleared here, so SocketClient and other classes always reach the
     * latest created map screen.
     */
    public static MapClass instance;
    public static PurchaseHandler purchaseHandler;

    private final List<Markers> markers = new ArrayList<>();
    private LocationManager locationManager;
    private Location lastLocation;
    private ResolvableApiException gpsResolution;
    private GoogleMap map;
    /**
     * Lets the location callback ask for markers only once; it is set at the start of findMarkers.
     */
    private boolean markersRequested = false;
    // -1 while the chat is closed, 1 while it is open.
    private int chatState = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        instance = this;
        purchaseHandler = new PurchaseHandler(this);
        // The session and settings are created here if missing, so this screen can be the first to
        // use them; Application.user is then reloaded from the session.
        if (Application.userSession == null)
            Application.userSession = new UserSession();
        if (Application.settings == null)
            Application.settings = new AppSettings();
        Application.user = Application.userSession.getUser();

        findViewById(R.id.map_chat_button).setOnClickListener(v -> {
            setChatState(1);
            startActivity(new Intent(this, ChatActivity.class));
        });
        findViewById(R.id.map_promo_button).setOnClickListener(v -> startActivity(new Intent(this, PromoActivity.class)));
        findViewById(R.id.map_top_button).setOnClickListener(v -> startActivity(new Intent(this, TopUserActivity.class)));
        findViewById(R.id.map_settings_button).setOnClickListener(v -> startActivity(new Intent(this, SettingActivity.class)));
        findViewById(R.id.map_plus_button).setOnClickListener(v -> startActivity(new Intent(this, PlusDesc.class)));
        findViewById(R.id.map_add_marker_button).setOnClickListener(v -> showAddMarkerMenu());

        // Without Google Play services the map never becomes ready; the screen works all the same.
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);

        // The socket must exist before findMarkers below emits on it, and connectSocket builds it
        // from Application.user, so the user has to be loaded first.
        connectSocket();
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            // Requests a GPS update every 1000 ms with no minimum distance. Without the location
            // permission the SecurityException is logged and lastLocation stays null.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
            lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException ex) {
            Log.e(TAG, "requestLocationUpdates: " + ex.toString());
        }
        // Markers are requested at once only when a cached fix exists; otherwise the first
        // onLocationChanged makes the request.
        if (lastLocation != null)
            findMarkers();

        // The assistant screen answers 7456 once the microphone permission has been asked.
        if (Application.settings.isVoiceCommandEnabled())
            startActivityForResult(new Intent(this, DriverAssistentPreview.class), 7456);
        // The launching intent goes through the same handler, so an "evt" extra works both on a
        // cold start and through onNewIntent.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() in step with the newest intent once the activity is reused.
        setIntent(intent);
        handleIntent(intent);
    }

    void handleIntent(Intent intent) {
        // The overlay's add button opens the map with this extra.
        if ("show_add_marker".equals(intent.getStringExtra("evt")))
            showAddMarkerMenu();
    }

    void showAddMarkerMenu() {
        new BottomMenuFragment(0).show(getSupportFragmentManager(), "add_marker");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The voice assistant service starts only when the preview screen returned 7456 and
        // PermissionHelper reports the permission as granted.
        if (resultCode == 7456 && PermissionHelper.hasPermission(this))
            startService(new Intent(this, DriverAssistantService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The floating window runs only while this screen is hidden: it is stopped on every resume
        // and started again in onPause.
        stopService(new Intent(this, ServiceOverAll.class));
        checkLocationSettings();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The overlay starts only if the user enabled it and the system lets the app draw over
        // other apps.
        if (Application.settings.isOverAllWindowsEnabled() && Settings.canDrawOverlays(this))
            startService(new Intent(this, ServiceOverAll.class));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops GPS callbacks so the location manager no longer calls this destroyed activity.
        locationManager.removeUpdates(this);
    }

    /**
     * Asks Play services whether the device settings allow high-accuracy location at a 1000 ms
     * interval. The answer only updates gpsResolution, read through getGpsResolution: a success
     * clears it, a resolvable failure sets it, and any other failure leaves the previous value.
     */
    void checkLocationSettings() {
        try {
            LocationSettingsRequest request = new LocationSettingsRequest.Builder()
                    .addLocationRequest(new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000).build()).build();
            LocationServices.getSettingsClient(this).checkLocationSettings(request)
                    .addOnSuccessListener(this, response -> gpsResolution = null)
                    .addOnFailureListener(this, e -> {
                        if (e instanceof ResolvableApiException)
                            gpsResolution = (ResolvableApiException) e;
                    });
        } catch (Exception ex) {
            Log.e(TAG, "checkLocationSettings: " + ex.toString());
        }
    }

    public void connectSocket() {
        // One socket per process is shared through Application; later calls only reconnect it when
        // it has dropped, which matters because SocketClient turns off automatic reconnection.
        if (Application.socket == null)
            Application.socket = new SocketClient(getString(R.string.server_url), Application.user);
        if (!Application.socket.isConnected())
            Application.socket.connect();
    }

    void findMarkers() {
        try {
            markersRequested = true;
            LatLng location = getLocation();
            JSONObject data = new JSONObject();
            data.put("lat", location.latitude);
            data.put("lng", location.longitude);
            // Sends the last position and the user's radius; with no fix at all getLocation gives
            // 0,0. Any exception, such as a missing user, is logged and no request goes out.
            data.put("r", Application.user.getRadius());
            Application.socket.emit("find_markers", data);
        } catch (Exception ex) {
            Log.e(TAG, "findMarkers: " + ex.toString());
        }
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        lastLocation = location;
        // Later fixes do not ask again; newer markers arrive as the server pushes them.
        if (!markersRequested)
            findMarkers();
        // The overlay is fed only while the floating service runs and has an instance to receive
        // the data.
        if (ServiceOverAll.isRunning && ServiceOverAll.instance != null)
            updateOverlay(location);
    }

    // Gives the overlay the speed in km/h and the nearest marker's kind and distance.
    void updateOverlay(Location location) {
        // A linear scan finds the marker nearest in straight-line metres; with no markers the icon
        // stays 0 and the text stays empty.
        Markers nearest = null;
        float best = Float.MAX_VALUE;
        float[] d = new float[1];
        for (Markers m : markers) {
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), m.lat, m.lng, d);
            if (d[0] < best) {
                best = d[0];
                nearest = m;
            }
        }
        int icon = 0;
        String text = "";
        if (nearest != null) {
            // Any type id other than cops or radar, unknown ids included, shows the accident icon.
            icon = nearest.type_id == Markers.TYPE_COPS ? R.drawable.ic_police
                    : nearest.type_id == Markers.TYPE_RADAR ? R.drawable.ic_radar : R.drawable.ic_accident;
            // Below 1000 m the text uses rounded metres, so 742.6 gives 743; from 1000 m it uses
            // kilometres as a float, so 2350 gives 2.35.
            text = best < 1000 ? getString(R.string.distance_m, Math.round(best))
                    : getString(R.string.distance_km, best / 1000);
        }
        // getSpeed is in metres per second, so 10 m/s is shown as 36 km/h.
        ServiceOverAll.instance.setSpeed(location.getSpeed() * 3.6f, icon, text);
    }

    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        map = googleMap;
        // Each map marker carries its Markers object as a tag, so indexOf on that same object
        // gives its position for openMarker.
        map.setOnInfoWindowClickListener(marker -> openMarker(markers.indexOf(marker.getTag())));
        // Draws the markers that arrived before the map was ready; setMarkers and addMarker skip
        // drawing while map is null.
        for (Markers m : markers)
            drawMarker(m);
    }

    void drawMarker(Markers m) {
        String[] types = getResources().getStringArray(R.array.marker_types);
        // Type ids count from 1 into marker_types, so type 2 takes the second title; an id out of
        // range gets an empty title.
        String title = m.type_id >= 1 && m.type_id <= types.length ? types[m.type_id - 1] : "";
        Marker marker = map.addMarker(new MarkerOptions().position(m.getLatLng()).title(title));
        if (marker != null)
            marker.setTag(m);
    }

    /** Opens the photo and comments of the marker at this position of getMarkers(). */
    public void openMarker(int position) {
        // position must be a valid index into markers, such as the one the info-window listener
        // computes.
        Markers m = markers.get(position);
        Intent intent = new Intent(this, AdditionalPictures.class);
        intent.putExtra("marker_id", m.id);
        // Passes the list position alongside the server id, as "itemMarkerId".
        intent.putExtra("itemMarkerId", position);
        intent.putExtra("img_url", m.img_url);
        intent.putExtra("comments", m.comments);
        startActivity(intent);
    }

    public List<Markers> getMarkers() {
        return markers;
    }

    /**
     * Replaces the contents in place, so the list returned by getMarkers stays the same object;
     * the map is then redrawn to match.
     */
    public void setMarkers(List<Markers> list) {
        markers.clear();
        markers.addAll(list);
        if (map != null) {
            // clear removes every marker on the map before all of the new ones are drawn.
            map.clear();
            for (Markers m : markers)
                drawMarker(m);
        }
    }

    /**
     * Appends without checking ids, so a marker sent twice is listed and drawn twice.
     */
    public void addMarker(Markers m) {
        markers.add(m);
        if (map != null)
            drawMarker(m);
    }

    @Override
    public void onMenuItemSelected(int index) {
        // Menu rows are police, radar, accident: the marker types 1 to 3.
        StatsCounter.record(index + 1, false);
    }

    /**
     * Falls back from the last callback fix to the provider's cached fix, then to 0,0, so callers
     * always get a non-null LatLng.
     */
    public LatLng getLocation() {
        Location location = lastLocation;
        try {
            if (location == null)
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException ex) {
            Log.e(TAG, "getLocation: " + ex.toString());
        }
        return location == null ? new LatLng(0, 0) : new LatLng(location.getLatitude(), location.getLongitude());
    }

    public boolean isGpsEnabled() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public ResolvableApiException getGpsResolution() {
        return gpsResolution;
    }

    public void setChatState(int state) {
        chatState = state;
    }

    public int getChatState() {
        return chatState;
    }

    /**
     * Called when text-to-speech cannot start. Voice commands are turned off and saved, the
     * assistant service is stopped and the user is told.
     */
    public void onTtsInitFailed() {
        Application.settings.setVoiceCommandEnabled(false);
        Application.settings.save(getApplicationContext());
        stopService(new Intent(this, DriverAssistantService.class));
        Application.showToast(getString(R.string.tts_init_failed));
    }

    /**
     * Fills a Point with the default display's size in pixels.
     */
    public Point getScreenSize() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    /**
     * Both accessors return this activity itself, for callers written against getActivity or
     * getContext.
     */
    public Activity getActivity() {
        return this;
    }

    public Context getContext() {
        return this;
    }
}

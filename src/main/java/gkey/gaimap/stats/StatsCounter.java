/*
 * Sends the current map location, a marker type and whether it came by voice to the server as a
 * save_marker event. Every failure is logged and dropped.
 */
package gkey.gaimap.stats;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

import gkey.gaimap.Application;
import gkey.gaimap.MapClass;

public class StatsCounter {
    private static String TAG = "StatsCounter";

    /** Puts a marker of this type (Markers.TYPE_*) at the current location. */
    public static void record(int type, boolean byVoice) {
        try {
            // If no location is known yet, reading its fields throws, and the catch below logs the
            // error instead of emitting.
            LatLng location = MapClass.instance.getLocation();
            JSONObject data = new JSONObject();
            data.put("lat", location.latitude);
            data.put("lng", location.longitude);
            data.put("type_id", type);
            data.put("by_voice", byVoice);
            Application.socket.emit("save_marker", data);
        } catch (Exception ex) {
            Log.e(TAG, "record: " + ex.toString());
        }
    }
}

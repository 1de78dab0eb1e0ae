/*
 * Plain data holder for one map marker, filled field by field by callers; lat and lng hold its
 * position and getLatLng wraps them for the Maps API.
 */
package gkey.gaimap.models;

import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

public class Markers {
    //region CONSTANTS

    public static final int TYPE_COPS = 1;
    public static final int TYPE_RADAR = 2;
    public static final int TYPE_ACCIDENT = 3;

    //endregion

    //region VARIABLES


    public int id = 0;
    public int type_id = 0;
    public int msg_type_id = 1;
    public int confirmed = 0;
    public int rejected = 0;
    public int is_static = 0;
    public double lng;
    public double lat;
    public String author = "";
    public String author_g_id;
    public int itemPosition = 0;
    public  String comments=null;
    public  String img_url=null;
    public  int related_to=0;
    public  int  r_type_id=0;

    public Date date_update;
    public boolean viewed = false;

    //region Fuctions

    //Get latlng of the place
    public LatLng getLatLng(){
        // LatLng takes latitude first, so lat goes before lng; each call builds a new object, so
        // later changes to lat or lng do not touch earlier results.
        return new LatLng(lat,lng);
    }
    //endregion
}

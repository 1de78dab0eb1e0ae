/*
 * Shows a list of coupons that arrive as JSON over the app socket. onCreate registers the activity
 * as the static CouponListener, wires the two radio buttons to emit find_coupons or
 * find_user_coupons, and sends the first request. Socket handlers then call onCouponsReceived to
 * rebuild the shared static coupons list, or removeCoupon to drop one by id. Both paths notify the
 * adapter, which reads that same list, and the empty state switches between the list and an
 * animation layout.
 */
package gkey.gaimap.promo_utils;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gkey.gaimap.Application;
import gkey.gaimap.R;
import gkey.gaimap.tools.Analytics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PromoActivity extends AppCompatActivity implements CouponListener {
    public static CouponListener instance;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    /**
     * Static, so the list outlives any one activity and is shared with the adapter by reference;
     * every change to it must be followed by an adapter notify.
     */
    public static List<CouponItem> coupons = new ArrayList<CouponItem>();
    private ImageView closeButton;
    private RadioButton allCouponsRadio;
    private RadioButton userCouponsRadio;
    LinearLayout promoAnimLayout;
    private String tag="PromoActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promo);
        // Static reference so socket handlers can deliver coupon replies here; cleared in onDestroy.
        instance=this;

        // The adapter holds the static coupons list itself, so later parsing into that list needs
        // no new adapter.
        adapter = new CouponAdapter(this, coupons);
        closeButton = findViewById(R.id.promo_close);
        closeButton.setOnClickListener(view -> finish());
        allCouponsRadio = findViewById(R.id.all_coupons);
        userCouponsRadio = findViewById(R.id.main_coupons);
        allCouponsRadio.setOnClickListener(v -> Application.socket.emit("find_coupons",""));
        userCouponsRadio.setOnClickListener(v -> Application.socket.emit("find_user_coupons",""));
        recyclerView = findViewById(R.id.promo_resycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        // When it clicks the user-coupons radio, the all-coupons request is not sent.
        handleShowMenuIntent();
        if(!userCouponsRadio.isChecked()) Application.socket.emit("find_coupons","");
        Analytics.logEvent("open_all_coupons");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static only when it still points here, so destroying an older instance does
        // not unregister a newer one.
        if (instance == this) instance = null;
    }
    /**
     * Looks up the animation layout on each call; an empty list shows the animation and hides the
     * RecyclerView, and any coupon does the opposite.
     */
    void updateEmptyState(){
        promoAnimLayout=findViewById(R.id.lay_promo_anim);
        if(PromoActivity.coupons.size()>0){
            promoAnimLayout.setVisibility(View.GONE);

            recyclerView.setVisibility(View.VISIBLE);
        }
        else{

            promoAnimLayout.setVisibility(View.VISIBLE);

            recyclerView.setVisibility(View.GONE);
        }
    }
    void handleShowMenuIntent(){
        try{
            // A missing extra defaults to 15, which matches no case; only 16 switches to the user
            // coupons tab, and any exception while reading the intent is ignored.
            switch (getIntent().getIntExtra("show_menu",15)){
                case 16:userCouponsRadio.performClick();break;
            }
        }catch(Exception ex){}
    }
    @Override
    public void onCouponsReceived(String json) {
        try{
            // The list is cleared before parsing, so a malformed reply leaves it empty or partly
            // filled; the catch still refreshes the adapter and the empty state.
            coupons.clear();
            JSONObject jsonObject=new JSONObject(json);
            JSONArray jsonArray=jsonObject.getJSONArray("coupons");
            for(int i=0;i<jsonArray.length();i++){
                JSONObject couponObject=jsonArray.getJSONObject(i);
                // Both branches read the same required fields, and getInt or getString throw on a
                // missing key, which sends control to the catch. The second branch also stores
                // promo_code. position is the index in the reply array, so the third coupon gets
                // 2.
                if(!couponObject.has("promo_code"))
                    coupons.add(new CouponItem.Builder()
                            .id(couponObject.getInt("id"))
                            .imageUrl(couponObject.getString("img_url"))
                            .title(couponObject.getString("title"))
                            .description(couponObject.getString("description"))
                            .discount(couponObject.getString("discount"))
                            .company(couponObject.getString("company"))
                            .position(i)
                            .cost(couponObject.getInt("cost"))
                            .build());
                else
                    coupons.add(new CouponItem.Builder()
                            .id(couponObject.getInt("id"))
                            .imageUrl(couponObject.getString("img_url"))
                            .title(couponObject.getString("title"))
                            .description(couponObject.getString("description"))
                            .discount(couponObject.getString("discount"))
                            .company(couponObject.getString("company"))
                            .cost(couponObject.getInt("cost"))
                            .position(i)
                            .promoCode(couponObject.getString("promo_code"))
                            .build());

            }
            adapter.notifyDataSetChanged();
            adapter.notifyItemInserted(coupons.size()-1);
            updateEmptyState();
        }catch(Exception ex){
            adapter.notifyDataSetChanged();
            updateEmptyState();
        }

    }

    @Override
    public void removeCoupon(int id) {
        try{
            // Linear search by id that removes only the first match: for ids 5, 8, 5 and id 5,
            // only index 0 goes. No match leaves the list and the adapter untouched.
            for(int i=0;i<coupons.size();i++){
                if(coupons.get(i).getId()==id){
                    coupons.remove(i);
                    adapter.notifyDataSetChanged();
                    adapter.notifyItemInserted(coupons.size()-1);
                    break;
                }
            }
        }catch(Exception ex){
            Log.e(tag,"removeCoupone: "+ex.toString());
        }
    }

}

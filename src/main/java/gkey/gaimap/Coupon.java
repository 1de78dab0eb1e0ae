/*
 * Shows one coupon passed in the intent extra "EXTRA_PROMO_ITEM" and lets the user buy it over the
 * socket. onCreate wires the activate button and reads the CouponItem; initViews and bindCoupon
 * then fill the views. A click emits "buy_coupon", and the answer comes back later through the
 * PromoCallback methods, which reach this screen via the static currentCoupon. A coupon that
 * already has a promo code shows the code instead of the button.
 */
package gkey.gaimap;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import gkey.gaimap.promo_utils.CouponItem;
import gkey.gaimap.promo_utils.PromoCallback;
import gkey.gaimap.tools.DialogUtils;
import gkey.gaimap.tools.Analytics;

import org.json.JSONObject;

public class Coupon extends AppCompatActivity implements PromoCallback {

    private CouponItem promoItem;
    private String logTag="couponActivity";
    private ImageView headerImage;
    private TextView discountText;
    private TextView autocoinsText;
    private TextView promoText;
    private Button activateButton;
    private ProgressBar progressBar;

    /**
     * Set in onCreate and onResume and cleared in onDestroy, so socket callbacks reach the screen in front.
     */
    public static PromoCallback currentCoupon;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentCoupon = this;

        setContentView(R.layout.activity_coupon);
        setSupportActionBar(findViewById(R.id.toolbar));
        promoText = findViewById(R.id.promoText);
        progressBar = findViewById(R.id.couponProgressBar);
        activateButton = findViewById(R.id.btnActivate);
        activateButton.setOnClickListener(activateListener);



        // promoItem has to be read before initViews and bindCoupon, since both use it.
        promoItem = (CouponItem) getIntent().getSerializableExtra("EXTRA_PROMO_ITEM");

        // initViews has to come before bindCoupon, because it looks up the header image and text
        // views that bindCoupon fills.
        initViews();
        bindCoupon(promoItem);

        Analytics.logEvent("open_one_coupone");
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentCoupon = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (currentCoupon == this) currentCoupon = null;
    }


    private void initViews(){
     try {

         headerImage = findViewById(R.id.header_img);
         autocoinsText = findViewById(R.id.promo_autocoins);
         discountText = findViewById(R.id.promo_discount);

         // An existing promo code replaces the activate button and removes its listener, so the
         // coupon cannot be bought again from this screen.
         if (promoItem.getPromoCode() != null && promoItem.getPromoCode().length() > 0) {
             promoText.setVisibility(View.VISIBLE);
             activateButton.setVisibility(View.GONE);
             promoText.setText(promoItem.getPromoCode());
             activateButton.setOnClickListener(null);
         }



     }catch(Exception e){

     }
    }

    private  void bindCoupon(CouponItem promoItem){
        setTitle(promoItem.getTitle());
        String couponImage = promoItem.getImageUrl();

        // Transition names exist only from API 21, so older devices skip this shared-element
        // setup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            headerImage.setTransitionName(promoItem.getTransitionName());
        }

        RequestCreator requestCreator = Picasso.get().load(couponImage);
        requestCreator.noFade();
        requestCreator.into(headerImage);

        autocoinsText.setText(promoItem.getAutocoins());
        discountText.setText(promoItem.getDiscount());

        TextView body = findViewById(R.id.body_text);
        body.setText( Html.fromHtml(promoItem.getDescription()));

    }


    /**
     * Hides the button and shows progress, then emits the coupon id. onCouponError brings the
     * button back, and onCouponBought replaces it with the received description.
     */
    private View.OnClickListener activateListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try{
                activateButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);

                JSONObject data = new JSONObject();
                data.put("coupon_id",promoItem.getId());
                Application.socket.emit("buy_coupon",data);

            }catch(Exception e){
                Log.e(logTag,e.toString());
            }
        }
    };

    private void showAlertSuccess(){
        try{
            DialogUtils.showAlert(
                    this,null,
                    MapClass.instance.getContext().getString(R.string.successfull), DialogUtils.TYPE_SUCCESS);
        }catch(Exception e){
            Log.e(logTag,"showAlertSuccess: "+e.toString());
        }
    }


    @Override
    public void onCouponBought(String coupon_description) {

        // Every view is null-checked, so a success arriving before the views are set does not
        // throw.
        if(activateButton !=null)
            activateButton.setVisibility(View.GONE);
        if(progressBar != null)
            progressBar.setVisibility(View.GONE);
            if(promoText != null ){
                promoText.setVisibility(View.VISIBLE);
                promoText.setText(coupon_description);
            }


        showAlertSuccess();

    }



    @Override
    public void onCouponError(int code) {

        // Codes 120, 121 and 122 each map to their own message. Any other code shows no toast but
        // still restores the button below.
        switch(code){
            case 120:
                Application.showToast(getString(R.string.err_120)
                        );
                break;

            case 121:
                Application.showToast(getString(R.string.err_121)
                );
                break;

            case 122:
                Application.showToast(getString(R.string.err_122)
                );
                break;
        }
        activateButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

    }
}

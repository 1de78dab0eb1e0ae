/*
 * Shows three subscription cards and starts a purchase for the selected one. onCreate parses the
 * rates_subs remote-config value as a JSON array before initComponents, and the cards take their
 * month, price and discount texts from it. If parsing fails, ratesArray stays null, the layout
 * texts stay as they are, and Pay uses the product ids from local settings instead. Slot i in
 * every view array matches entry i in the rates array and in the product ids, in the order
 * 1-month, 12-month, 6-month. Purchases go through MapClass.purchaseHandler.
 */
package gkey.gaimap;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import gkey.gaimap.tools.Analytics;

import org.json.JSONArray;

public class TariffsActivity extends AppCompatActivity {

    private String TAG = "TariffsActivity";
    private ImageView[] checkIcons;
    private TextView[] discountViews;
    private FrameLayout[] cardLayouts;
    private Button payButton;
    private TextView backButton;
    /**
     * Starts at 1, the second card (12-month in this array order), and Pay uses it if no card is
     * tapped.
     */
    private int selectedIndex = 1;

    private JSONArray ratesArray = null;

    /**
     * Shows the check mark and discount on the chosen card and gives it the accent background,
     * while every other card is hidden and plain. It uses checkIcons, which initComponents assigns
     * before any tap can reach this method.
     */
    private void selectCard(int index){
        selectedIndex = index;
        for(int i=0;i<checkIcons.length;i++){
            if(i != index) {
                checkIcons[i].setVisibility(View.GONE);
                discountViews[i].setVisibility(View.GONE);
                cardLayouts[i].setBackgroundResource(R.drawable.rounded_corner_5dp);
            }else {
                checkIcons[i].setVisibility(View.VISIBLE);
                discountViews[i].setVisibility(View.VISIBLE);
                cardLayouts[i].setBackgroundResource(R.drawable.rounded_corner_accent_5dp);
            }
        }
    }

    void initComponents(){
        //Инициализируем ссылки на элементы интерфейса
        //Инициализируем ссылки на фреймы (в карточках лежат элементы выбора тарифа)
        cardLayouts = new FrameLayout[3];
        cardLayouts[0] = findViewById(R.id.item_tarffs_card_1m);
        cardLayouts[1] = findViewById(R.id.item_tarffs_card_12m);
        cardLayouts[2] = findViewById(R.id.item_tarffs_card_6m);
        //Инициализируем ссылки на тексты, в которых указываем проценты скидок
        discountViews = new TextView[3];
        discountViews[0] = findViewById(R.id.txt_1m);
        discountViews[1] = findViewById(R.id.txt_12m);
        discountViews[2] = findViewById(R.id.txt_6m);
        //, в которых указываем длительность месяца
        TextView[] monthViews = {
                findViewById(R.id.txt_1m_month),
                findViewById(R.id.txt_12m_month),
                findViewById(R.id.txt_6m_month)
        };
        //, в которых указываем стоиомость тарифа
        TextView[] priceViews = {
                findViewById(R.id.txt_1m_price),
                findViewById(R.id.txt_12m_price),
                findViewById(R.id.txt_6m_price)
        };
        //Устанавливаем листенер-нажатий на фреймы
        for(int i=0;i<cardLayouts.length;i++){
            // The lambda captures a copy of i, because the loop variable itself is not effectively
            // final.
            final int index = i;
            cardLayouts[i].setOnClickListener(v -> selectCard(index));

            // Each entry needs month, price and discount strings. A missing key, or fewer than
            // three entries, stops only the rest of that card, is logged, and the other cards are
            // still filled.
            if(ratesArray != null){
                try {
                    monthViews[i].setText(ratesArray.getJSONObject(i).getString("month"));
                    priceViews[i].setText(ratesArray.getJSONObject(i).getString("price"));
                    discountViews[i].setText(ratesArray.getJSONObject(i).getString("discount"));
                }catch (Exception e){
                    Log.e(TAG,"InicializeComponents: "+e.toString());
                }
            }
        }
        checkIcons = new ImageView[3];
        checkIcons[0] = findViewById(R.id.img_checked_1m);
        checkIcons[1] = findViewById(R.id.img_checked_12m);
        checkIcons[2] = findViewById(R.id.img_checked_6m);
        //Инициализируем кнопки интерфейса
        payButton = findViewById(R.id.btn_go_pay);
        payButton.setOnClickListener(v -> {
            if(ratesArray != null){
                try {
                    // If the selected entry has no id, no purchase starts and the error is only
                    // logged, but the analytics event below is still sent.
                    MapClass.purchaseHandler.startPurchase(ratesArray.getJSONObject(selectedIndex).getString("id"));
                }catch (Exception e){
                    Log.e(TAG,"InicializeComponents: "+e.toString());
                }
            }else {
                // The fallback indexes getProductIds by selectedIndex, so it needs at least three
                // ids in the same card order.
                MapClass.purchaseHandler.startPurchase(Application.settings.getProductIds()[selectedIndex]);
            }
            Analytics.logEvent("try_plus_main_click");
        });
        backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(v -> {
            finish();
            Analytics.logEvent("later_plus_main_click");
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tariffs);
        //Пытаемся получить данные о тарифах с помощью RemoteConfig Firebase
        try{
            // A missing or malformed value throws, the exception is caught below, and ratesArray
            // stays null.
            ratesArray = new JSONArray(Application.remoteConfig.getString("rates_subs"));
        }catch (Exception e){
            Log.e(TAG,"onCreate: "+e.toString());
        }

        //Запускаем инициализацию интерфейса
        initComponents();
    }
}

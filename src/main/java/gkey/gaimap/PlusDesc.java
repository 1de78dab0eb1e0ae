/*
 * Describes the paid plan with two exits, each logging its own analytics event: pay opens
 * TariffsActivity and closes this screen, and back only closes it.
 */
package gkey.gaimap;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import gkey.gaimap.tools.Analytics;

public class PlusDesc extends AppCompatActivity {

    private Button payButton;
    private TextView backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plus_desc);
        //Инициализируем компоненты интерфейса
        payButton = findViewById(R.id.btn_go_pay);
        payButton.setOnClickListener(v -> {
            startActivity(new Intent(this, TariffsActivity.class));
            // Because this screen finishes here, Back from the tariffs screen does not return to
            // this description.
            finish();
            Analytics.logEvent("try_plus_desc_click");
        });
        backButton = findViewById(R.id.btn_back);
        backButton.setOnClickListener(v -> {
            finish();
            Analytics.logEvent("later_plus_desc_click");
        });
    }
}

/*
 * Exercises the settings, Plus description and tariff screens, all reached from a signed-in map
 * opened at a fixed fix. Switch changes are checked in stored AppSettings and, for push, on the
 * server's user record. The tariff test first presses pay with the real billing library and
 * expects a toast. It then replaces MapClass.purchaseHandler with a recorder so it can read which
 * product id each pay button requests, including on a tariff screen with an empty remote config.
 */
package gkey.gaimap;

import static gkey.gaimap.CouponsTest.next;
import static gkey.gaimap.CouponsTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.*;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import gkey.gaimap.models.AppSettings;
import gkey.gaimap.tools.DriverAssistentPreview;
import stubserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    static AppServer server;
    MapClass map;

    @BeforeClass
    public static void startServer() { server = TestSupport.startServer(); }

    @Before
    public void open() {
        TestSupport.signIn("s1", "Сергей");
        map = MapClassTest.openMap(null, 55.7, 37.6);
    }

    @After
    public void reset() { TestSupport.reset(); }

    @Test
    public void settingsScreen() {
        map.findViewById(R.id.map_settings_button).performClick();
        SettingActivity s = next(map, SettingActivity.class);
        Switch push = s.findViewById(R.id.gen_app_push_switch), sound = s.findViewById(R.id.gen_app_sound_switch),
                over = s.findViewById(R.id.gen_over_all_windows_switch);
        // Defaults: push and sound on, drawing over other windows off.
        assertTrue(push.isChecked() && sound.isChecked() && !over.isChecked());
        assertEquals("Версия 1.0", text(s.getWindow().getDecorView(), R.id.version_text_box));
        push.performClick();
        sound.performClick();
        over.performClick();
        // A fresh AppSettings reads storage, so each switch click saves at once.
        AppSettings saved = new AppSettings();
        assertTrue(!saved.isPushEnabled() && !saved.isSoundEnabled() && saved.isOverAllWindowsEnabled());
        // The push change also travels over the socket, hence the wait until the server's record
        // shows push_notification false.
        TestSupport.waitUntil(() -> Boolean.FALSE.equals(server.users.get("s1").get("push_notification")));

        s.findViewById(R.id.setting_road_setting_button).performClick();
        // Idling lets the bottom sheet be added before it is looked up by tag.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        BottomMenuFragment menu = (BottomMenuFragment) s.getSupportFragmentManager()
                .findFragmentByTag("Bottom Sheet Dialog Fragment");
        // The road settings menu shows one row per entry of the road_settings array.
        assertEquals(s.getResources().getStringArray(R.array.road_settings).length, ((ListView) menu.getView()).getCount());

        // Turning voice commands on stores the flag and opens DriverAssistentPreview with
        // fromSettings set to true.
        s.findViewById(R.id.is_voice_command).performClick();
        assertTrue(new AppSettings().isVoiceCommandEnabled());
        Intent preview = shadowOf(s).getNextStartedActivity();
        assertEquals(DriverAssistentPreview.class.getName(), preview.getComponent().getClassName());
        assertTrue(preview.getBooleanExtra("fromSettings", false));
        s.findViewById(R.id.setting_actibity_back).performClick();
        assertTrue(s.isFinishing());
    }

    @Test
    public void plusTariffsAndPurchase() {
        map.findViewById(R.id.map_plus_button).performClick();
        // The first Plus screen only checks its back button; a second one is built directly to
        // test the pay button.
        PlusDesc later = next(map, PlusDesc.class);
        later.findViewById(R.id.btn_back).performClick();
        assertTrue(later.isFinishing());
        PlusDesc plus = Robolectric.buildActivity(PlusDesc.class).setup().get();
        plus.findViewById(R.id.btn_go_pay).performClick();
        assertTrue(plus.isFinishing());
        TariffsActivity t = next(plus, TariffsActivity.class);
        // The 12-month card is the default choice: its period, price and discount are checked
        // together, and only its check mark shows.
        assertEquals("12 месяцев|1490 ₽|-38%", text(t.getWindow().getDecorView(), R.id.txt_12m_month, R.id.txt_12m_price, R.id.txt_12m));
        assertTrue(t.findViewById(R.id.img_checked_12m).isShown() && !t.findViewById(R.id.img_checked_6m).isShown());

        // The real billing library: no store answers here.
        t.findViewById(R.id.btn_go_pay).performClick();
        // With no store answering, pay ends in the pay_unavailable toast, which arrives
        // asynchronously, hence the wait.
        TestSupport.waitUntil(() -> t.getString(R.string.pay_unavailable).equals(ShadowToast.getTextOfLatestToast()));

        List<String> paid = new ArrayList<>();
        // From here on, purchases go to this recorder instead of the billing library.
        MapClass.purchaseHandler = new PurchaseHandler(t) {
            @Override
            public void startPurchase(String productId) { paid.add(productId); }
        };
        View card = t.findViewById(R.id.item_tarffs_card_6m);
        // Picking the 6-month card moves the check mark to it, shows its discount label and paints
        // its background colorAccent.
        card.performClick();
        assertTrue(t.findViewById(R.id.img_checked_6m).isShown() && t.findViewById(R.id.txt_6m).isShown());
        assertFalse(t.findViewById(R.id.img_checked_12m).isShown());
        assertEquals(t.getColor(R.color.colorAccent), ((GradientDrawable) card.getBackground()).getColor().getDefaultColor());
        // Records plus_6m, the card just picked.
        t.findViewById(R.id.btn_go_pay).performClick();

        // No rates in the remote config: the settings' product ids, in the same card order.
        Application.remoteConfig = new FirebaseRemoteConfig();
        // A fresh screen keeps the default 12-month card, so its pay button records plus_12m.
        TariffsActivity bare = Robolectric.buildActivity(TariffsActivity.class).setup().get();
        bare.findViewById(R.id.btn_go_pay).performClick();
        assertEquals(List.of("plus_6m", "plus_12m"), paid);
        bare.findViewById(R.id.btn_back).performClick();
        assertTrue(bare.isFinishing());
    }
}

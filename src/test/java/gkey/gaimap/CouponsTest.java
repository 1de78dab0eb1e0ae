/*
 * Robolectric tests of the coupon screens and the top-drivers list against a stub server started
 * once for the class. The open helper signs a driver in, opens the map and sets that driver's
 * score on the server record. Screens are then built from the intents the previous screen started,
 * so they receive the same extras as in the app. The tests check buying, the driver's own coupons,
 * the toasts for refusals and the ranking with its bold count; server.users is read to confirm
 * what was stored.
 */
package gkey.gaimap;

import static gkey.gaimap.TestSupport.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import gkey.gaimap.promo_utils.CouponItem;
import gkey.gaimap.promo_utils.PromoActivity;
import gkey.gaimap.topuser.TopUserActivity;
import stubserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class CouponsTest {
    static AppServer server;
    MapClass map;

    @BeforeClass
    public static void startServer() { server = TestSupport.startServer(); }

    @After
    public void reset() { TestSupport.reset(); }

    void open(String userId, int score) {
        Robolectric.setupContentProvider(PicassoProvider.class);
        // The coupon list is static, so it is cleared to keep an earlier test's coupons from
        // satisfying the waits.
        PromoActivity.coupons.clear();
        TestSupport.signIn(userId, "Водитель " + userId);
        map = MapClassTest.openMap(null, 55.7, 37.6);
        // Only the server's copy gets the score here; topDriversWithCountInBold shows the app
        // still reporting 0 in its header.
        server.users.get(userId).put("score", score);
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        // Builds and sets up the activity that from last started, using that intent.
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /**
     * Reads the server's map from coupon id to the code the driver bought.
     */
    Map<Integer, String> bought(String userId) { return (Map<Integer, String>) server.users.get(userId).get("bought"); }

    static String text(View v, int... ids) {
        StringBuilder s = new StringBuilder();
        // Joins the texts of the given views with "|"; no separator comes before the first text,
        // because the builder is still empty then.
        for (int id : ids) s.append(s.length() > 0 ? "|" : "").append(((TextView) v.findViewById(id)).getText());
        return s.toString();
    }

    @Test
    public void buyShowsCodeAndTakesPoints() {
        open("b1", 20);
        map.findViewById(R.id.map_promo_button).performClick();
        PromoActivity promo = next(map, PromoActivity.class);
        RecyclerView list = promo.findViewById(R.id.promo_resycler_view);
        // Waits for all four coupons and for the first row to be laid out.
        waitUntil(() -> PromoActivity.coupons.size() == 4 && list.getChildCount() > 0);
        View row = list.getChildAt(0);
        assertEquals("Скидка на мойку|Чистый кузов|15%|5",
                text(row, R.id.coupon_title, R.id.coupon_company, R.id.coupon_discount, R.id.coupon_cost));
        waitUntil(() -> ((ImageView) row.findViewById(R.id.coupon_img)).getDrawable() != null);
        row.performClick();
        Coupon coupon = next(promo, Coupon.class);
        coupon.findViewById(R.id.btnActivate).performClick();
        TextView code = coupon.findViewById(R.id.promoText);
        // Buying coupon 1 costs 5 points, so the score goes from 20 to 15 once the code is shown.
        waitUntil(() -> code.getVisibility() == View.VISIBLE && Application.user.getScore() == 15);
        // The code on screen is the one the server stored for coupon 1.
        assertEquals(bought("b1").get(1), code.getText().toString());
        assertEquals(View.GONE, coupon.findViewById(R.id.btnActivate).getVisibility());
        assertEquals(coupon.getString(R.string.successfull),
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
        // The bought coupon leaves the list, so 4 coupons become 3.
        assertTrue(PromoActivity.coupons.size() == 3 && PromoActivity.coupons.stream().noneMatch(c -> c.getId() == 1));
    }

    @Test
    public void mineAndEmptyState() {
        open("m1", 0);
        PromoActivity promo = Robolectric.buildActivity(PromoActivity.class,
                new Intent(map, PromoActivity.class).putExtra("show_menu", 16)).setup().get();
        RadioButton mine = promo.findViewById(R.id.main_coupons);
        assertTrue(mine.isChecked());
        waitUntil(() -> promo.findViewById(R.id.lay_promo_anim).getVisibility() == View.VISIBLE);
        long t = System.currentTimeMillis();
        waitUntil(() -> System.currentTimeMillis() > t + 300); // no all-coupons reply follows
        // Even after the pause the list is still empty, so no reply for all coupons arrived.
        assertTrue(PromoActivity.coupons.isEmpty());
        RecyclerView list = promo.findViewById(R.id.promo_resycler_view);
        assertEquals(View.GONE, list.getVisibility());
        // Adds a bought code on the server; clicking the tab again fetches it as one row.
        bought("m1").put(2, "GM-CODE2");
        mine.performClick();
        waitUntil(() -> list.getChildCount() == 1);
        assertEquals("Кофе в дорогу", text(list.getChildAt(0), R.id.coupon_title));
        list.getChildAt(0).performClick();
        Coupon coupon = next(promo, Coupon.class);
        assertEquals("GM-CODE2", text(coupon.getWindow().getDecorView(), R.id.promoText));
        assertEquals(View.GONE, coupon.findViewById(R.id.btnActivate).getVisibility());
        promo.findViewById(R.id.promo_close).performClick();
        assertTrue(promo.isFinishing());
    }

    @Test
    public void eachRefusalHasItsToast() {
        open("e1", 10);
        bought("e1").put(1, "GM-OLD");
        // Each pair is a coupon id and the toast expected for it; coupon 1 is already in this
        // driver's bought map.
        int[][] cases = {{3, R.string.err_120}, {99, R.string.err_121}, {1, R.string.err_122}};
        for (int[] c : cases) {
            Intent intent = new Intent(map, Coupon.class).putExtra("EXTRA_PROMO_ITEM",
                    new CouponItem.Builder().id(c[0]).title("t").description("d").build());
            var below = Robolectric.buildActivity(Coupon.class, intent).setup().pause().stop();
            Robolectric.buildActivity(Coupon.class, intent).setup().pause().stop().destroy(); // a second screen over it closes
            // Only the first screen, restarted after the second one was destroyed over it, is
            // used.
            Coupon coupon = below.restart().resume().get();
            View button = coupon.findViewById(R.id.btnActivate), progress = coupon.findViewById(R.id.couponProgressBar);
            button.performClick();
            assertEquals(View.VISIBLE, progress.getVisibility());
            waitUntil(() -> coupon.getString(c[1]).equals(ShadowToast.getTextOfLatestToast()));
            // After a refusal, the button comes back and the progress bar hides.
            assertTrue(button.isShown() && !progress.isShown());
        }
        // None of the three refusals took points: the score stays at 10.
        assertEquals(10, server.users.get("e1").get("score"));
    }

    @Test
    public void topDriversWithCountInBold() throws Exception {
        // Created before open, so this driver is already on the server when the ranking is built.
        TestSupport.otherUser("t2", "Пётр");
        open("t1", 7);
        server.users.get("t2").put("score", 40);
        map.findViewById(R.id.map_top_button).performClick();
        TopUserActivity top = next(map, TopUserActivity.class);
        // The header shows 0 points although the server record holds 7.
        assertEquals("Водитель t1|Баллы: 0", text(top.getWindow().getDecorView(), R.id.topUserName, R.id.txtScore));
        RecyclerView list = top.findViewById(R.id.topRecylerView);
        // Counts every driver on the server, including those left from earlier tests. The list
        // shows at most 10 rows: with 12 drivers it would show 10.
        int ranked = server.users.size();
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == Math.min(ranked, 10));
        // The driver with 40 points ranks first.
        assertEquals("1|Пётр|40", text(list.getChildAt(0), R.id.top_place, R.id.top_name, R.id.top_score));
        Spanned desc = (Spanned) ((TextView) top.findViewById(R.id.top_text_descropt)).getText();
        StyleSpan bold = desc.getSpans(0, desc.length(), StyleSpan.class)[0];
        // The bold span in the description holds the number of ranked drivers.
        assertEquals(String.valueOf(ranked), desc.subSequence(desc.getSpanStart(bold), desc.getSpanEnd(bold)).toString());
        top.findViewById(R.id.topUserCloseButton).performClick();
        assertTrue(top.isFinishing());
    }
}

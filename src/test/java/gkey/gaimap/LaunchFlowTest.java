/*
 * Drives the launch path end to end. LoadingClass is started the way the launcher starts it, and
 * the test checks which screen it forwards to. Each gate screen (introduction pages, location
 * permission, account sign-in) is then exercised and must return to LoadingClass once its step is
 * done. setUp clears the static user, session and settings, so every routing decision starts
 * empty; introShown and grantLocation satisfy earlier gates so a test can reach a later screen.
 */
package gkey.gaimap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import gkey.gaimap.models.AppSettings;
import gkey.gaimap.models.User;
import gkey.gaimap.models.UserSession;

@RunWith(RobolectricTestRunner.class)
public class LaunchFlowTest {
    private android.app.Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Application keeps these as statics that outlive a test; routesToFirstUnmetStep relies on
        // its first launch filling them in again.
        Application.user = null;
        Application.userSession = null;
        Application.settings = null;
    }

    /** Starts LoadingClass as the launcher does and returns the screen it routes to. */
    private Intent launch(Class<?> expected) {
        // setup() runs create, start and resume, so any routing done in those callbacks has
        // already started the next activity when the shadow is read.
        LoadingClass loading = Robolectric.buildActivity(LoadingClass.class).setup().get();
        Intent next = shadowOf(loading).getNextStartedActivity();
        // getNextStartedActivity gives null when nothing was started, so a screen that routes
        // nowhere fails here on getComponent.
        assertEquals(expected.getName(), next.getComponent().getClassName());
        assertTrue(loading.isFinishing());
        return next;
    }

    private void introShown() {
        // Writes the flag to storage rather than to Application.settings, which setUp nulled, so
        // the launch path sees it when it loads settings.
        AppSettings s = new AppSettings();
        s.setIntroductionShown(true);
        s.save(app);
    }

    private void grantLocation() {
        // Granted on the application, so every activity's permission check sees both permissions.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling runs whatever the click posted, such as a page change or a started activity,
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void routesToFirstUnmetStep() {
        // Each step below clears exactly one more gate, so the expected target walks the order:
        // introduction, location permission, sign-in, map.
        launch(PreviewSettings.class);
        // The first launch filled Application.settings, and changing the flag on that object is
        // enough to move the next launch past the introduction.
        Application.settings.setIntroductionShown(true);
        launch(LocationPermission.class);
        grantLocation();
        launch(AuthGoogle.class);
        Application.userSession.saveUser(new User("u1", "Иван", "", User.DEFAULT_RADIUS, 0));
        Intent map = launch(MapClass.class);
        // The exact equality means the map intent carries CLEAR_TOP and SINGLE_TOP and no other
        // flag, so an existing map instance is brought forward instead of stacked.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, map.getFlags());
    }

    @Test
    public void introductionPagesDotsAndStart() {
        PreviewSettings a = Robolectric.buildActivity(PreviewSettings.class, launch(PreviewSettings.class)).setup().get();
        ViewPager pager = a.findViewById(R.id.view_pager);
        LinearLayout dots = a.findViewById(R.id.layoutDots);
        TextView back = a.findViewById(R.id.btn_back), next = a.findViewById(R.id.btn_next);
        int dark = a.getColor(R.color.dot_dark), light = a.getColor(R.color.dot_light);
        assertEquals(3, pager.getAdapter().getCount());
        // On page p the dot at index p is dark and the others light, Back is hidden only on page
        // 0, and the next button reads start only on page 2.
        for (int page = 0; page < 3; page++) {
            assertEquals(page, pager.getCurrentItem());
            assertEquals(3, dots.getChildCount());
            for (int i = 0; i < 3; i++)
                assertEquals(i == page ? dark : light, ((TextView) dots.getChildAt(i)).getCurrentTextColor());
            assertEquals(page == 0 ? View.GONE : View.VISIBLE, back.getVisibility());
            assertEquals(a.getString(page == 2 ? R.string.start : R.string.next), next.getText().toString());
            if (page < 2) click(a, R.id.btn_next);
        }
        assertEquals(a.getString(R.string.slide_4_title), ((TextView) a.findViewById(R.id.title_slide4)).getText().toString());
        // Back goes from page 2 to 1; of the next two Next clicks, only the second (on page 2)
        // leaves the screen.
        click(a, R.id.btn_back);
        assertEquals(1, pager.getCurrentItem());
        click(a, R.id.btn_next);
        assertNull(shadowOf(a).getNextStartedActivity());
        click(a, R.id.btn_next);
        assertEquals(LoadingClass.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // A fresh AppSettings reads storage, showing that the start button saved the flag.
        assertTrue(new AppSettings().isIntroductionShown());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void permissionScreenAsksThenReturns() {
        // Introduction done but no permission granted, so launch routes to the permission screen.
        introShown();
        ActivityController<LocationPermission> c =
                Robolectric.buildActivity(LocationPermission.class, launch(LocationPermission.class)).setup();
        LocationPermission a = c.get();
        assertNull(shadowOf(a).getNextStartedActivity());
        click(a, R.id.btnGetLocationPermission);
        assertTrue(java.util.Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
        // Drops earlier started intents so the assertion below sees only what the resume
        // triggered.
        shadowOf(a).clearNextStartedActivities();
        grantLocation();
        // The pause and resume stand in for returning from the system dialog; the screen must
        // re-check the grant on resume and go back to LoadingClass.
        c.pause().resume();
        assertEquals(LoadingClass.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    /**
     * Clears the earlier gates, taps sign-in, and feeds result and data back as the account
     * chooser's answer; idling lets work posted from the result handler finish.
     */
    private AuthGoogle signInAnswer(int result, Intent data) {
        introShown();
        grantLocation();
        AuthGoogle a = Robolectric.buildActivity(AuthGoogle.class, launch(AuthGoogle.class)).setup().get();
        click(a, R.id.btnSignIn);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        shadowOf(a).receiveResult(chooser, result, data);
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    @Test
    public void signInWithChosenAccount() {
        AuthGoogle a = signInAnswer(Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, "ivan.petrov@gmail.com")
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
        // A new UserSession reads stored data, so this proves the user was saved.
        User saved = new UserSession().getUser();
        assertEquals("ivan.petrov@gmail.com", saved.getUserId());
        // The name is the account name up to the at sign; there is no avatar, the radius is the
        // default and the score is zero.
        assertEquals("ivan.petrov", saved.getName());
        assertNull(saved.getAvatar());
        assertEquals(User.DEFAULT_RADIUS, saved.getRadius());
        assertEquals(0, saved.getScore());
        assertEquals("ivan.petrov@gmail.com", Application.user.getUserId());
        assertEquals(LoadingClass.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        // With a saved user every gate is met, so a new launch goes straight to the map.
        launch(MapClass.class);
    }

    @Test
    public void signInWithoutAccount() {
        // A cancelled chooser returns no data: the screen shows the auth_failed toast, stores no
        // user and stays open for another try.
        AuthGoogle a = signInAnswer(Activity.RESULT_CANCELED, null);
        assertEquals(a.getString(R.string.auth_failed), ShadowToast.getTextOfLatestToast());
        assertNull(new UserSession().getUser());
        assertNull(Application.user);
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(a.isFinishing());
    }
}

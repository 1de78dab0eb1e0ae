/*
 * Tests the screen that adds a photo and comments to a map marker. A camera shadow replaces
 * Camera.open, which can be made to fail, and the four-argument takePicture, which delivers a real
 * JPEG. Before each test a user is signed in, the map opens at a new latitude, a police marker is
 * recorded, and the map opens it, which starts this screen with a comment already typed.
 * savedMarker presses add and checks that the server's newest marker has the screen's marker id
 * and the comment.
 */
package gkey.gaimap.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;

import gkey.gaimap.MapClass;
import gkey.gaimap.MapClassTest;
import gkey.gaimap.R;
import gkey.gaimap.TestSupport;
import gkey.gaimap.models.Markers;
import gkey.gaimap.stats.StatsCounter;
import stubserver.AppServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AdditionalPicturesTest.JpegCamera.class)
public class AdditionalPicturesTest {
    /** A camera whose 4-argument takePicture delivers a JPEG of noise. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw,
                                   Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
            // 320 by 240 gives 76800 pixels of opaque noise from seed 1, which compresses poorly,
            // so the quality-100 JPEG stays above the 100000 bytes the photo test requires.
            int[] pixels = new int[320 * 240];
            Random random = new Random(1);
            for (int i = 0; i < pixels.length; i++) pixels[i] = 0xFF000000 | random.nextInt();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Bitmap.createBitmap(pixels, 320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
            // Only the jpeg callback is invoked; the shutter, raw and postview callbacks are
            // ignored.
            jpeg.onPictureTaken(out.toByteArray(), null);
        }

        /**
         * Static so a test can set it before the screen opens the camera; reset clears it after
         * each test.
         */
        static boolean busy;

        @Implementation
        protected static Camera open() {
            if (busy) throw new RuntimeException("camera busy");
            return ShadowCamera.open(0);
        }
    }

    static AppServer server;
    // Each test's marker lies 100+ km from the last one's, beyond the user's radius.
    static double lat = 50;
    AdditionalPictures screen;

    @BeforeClass
    public static void startServer() {
        server = TestSupport.startServer();
    }

    /** Puts a police marker on the map and opens it the way the map's info window does. */
    @Before
    public void openMarker() {
        TestSupport.signIn("u2", "Пётр");
        // lat++ uses the current value and then moves the next test's fix one degree north, about
        // 111 km away.
        MapClass map = MapClassTest.openMap(null, lat++, 30.2);
        int before = map.getMarkers().size();
        // Recording a police event adds a marker at the current fix; waiting on the count shows
        // the marker arrived.
        StatsCounter.record(Markers.TYPE_COPS, false);
        TestSupport.waitUntil(() -> map.getMarkers().size() > before);
        // before is the index the new marker took, the end of the previous list.
        map.openMarker(before);
        // Builds the screen from the intent the map started.
        screen = Robolectric.buildActivity(AdditionalPictures.class, shadowOf(map).getNextStartedActivity()).setup().get();
        ((EditText) screen.findViewById(R.id.additionalInputComments)).setText("Пост у моста");
    }

    @After
    public void reset() {
        JpegCamera.busy = false;
        TestSupport.reset();
    }

    Map<String, Object> savedMarker() {
        screen.findViewById(R.id.additionalAddButton).performClick();
        TestSupport.waitUntil(screen::isFinishing);
        Map<String, Object> k = server.markers.get(server.markers.size() - 1);
        assertEquals(screen.markerId, ((Number) k.get("id")).intValue());
        assertEquals("Пост у моста", k.get("comments"));
        return k;
    }

    @Test
    public void photoIsUploadedInChunksThenCommentsSaved() throws Exception {
        screen.findViewById(R.id.add_pic).performClick();
        screen.findViewById(R.id.shot_button_photo).performClick();
        // Fires the autofocus result the screen waits for before it takes the picture.
        shadowOf(screen.camera).invokeAutoFocusCallback(true, screen.camera);
        TestSupport.waitUntil(() -> screen.pictureBytes != null);
        assertTrue(screen.pictureBytes.length > 100000);
        String url = (String) savedMarker().get("img_url");
        assertArrayEquals(screen.pictureBytes, Files.readAllBytes(new File(URI.create(url)).toPath()));
        // The map's copy of the marker at the screen's position gets the same URL.
        assertEquals(url, MapClass.instance.getMarkers().get(screen.markerPosition).img_url);
    }

    @Test
    public void withoutPhotoOnlyCommentsAreSaved() {
        // Opening the screen asks for camera permission first; with no photo taken, the saved
        // marker has no img_url.
        assertEquals(android.Manifest.permission.CAMERA, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(null, savedMarker().get("img_url"));
    }

    @Test
    public void busyCameraLeavesScreenUsable() {
        JpegCamera.busy = true;
        // A second screen built from the same intent tries to open the busy camera.
        AdditionalPictures a = Robolectric.buildActivity(AdditionalPictures.class, screen.getIntent()).setup().get();
        // Called by hand with a null holder to trigger the camera open, which must fail without
        // throwing.
        a.surfaceCreated(null);
        a.findViewById(R.id.shot_button_photo).performClick();
        // The shot button then runs with no camera, which stays null.
        assertEquals(null, a.camera);
    }
}

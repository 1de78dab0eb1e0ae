/*
 * Drives the voice-command preview screen as MapClass starts it, with a signed-in user and voice
 * commands on. Backing out of the microphone request (code 102) turns voice commands off. A
 * RECORD_AUDIO permission that is already held or newly granted leads to DriverAssistantService
 * starting, either from the screen itself or from MapClass once it gets the screen's result.
 */
package gkey.gaimap.tools;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import gkey.gaimap.*;
import gkey.gaimap.assistant.DriverAssistantService;
import gkey.gaimap.models.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class DriverAssistentPreviewTest {
    @Before
    public void voiceCommandOn() {
        TestSupport.signIn("p1", "Пётр");
        Application.settings.setVoiceCommandEnabled(true);
    }

    @After
    public void reset() {
        TestSupport.reset();
    }

    MapClass map;

    // The assistant screen as the map opens it at start.
    DriverAssistentPreview open() {
        map = Robolectric.buildActivity(MapClass.class).setup().get();
        // Building the screen from the intent MapClass started for a result gives it the same
        // extras, and later lets the map's shadow match a result to that pending request.
        return Robolectric.buildActivity(DriverAssistentPreview.class, shadowOf(map).getNextStartedActivityForResult().intent).setup().get();
    }

    @Test
    public void goOnAsksForMicrophoneLaterTurnsVoiceCommandOff() {
        DriverAssistentPreview p = open();
        p.findViewById(R.id.btn_go_access).performClick();
        assertEquals(102, shadowOf(p).getLastRequestedPermission().requestCode);
        assertFalse(p.isFinishing());
        p.findViewById(R.id.btn_back).performClick();
        assertFalse(new AppSettings().isVoiceCommandEnabled());
        assertTrue(p.isFinishing());
    }

    @Test
    public void microphoneAllowedThereStartsAssistantThroughMap() {
        DriverAssistentPreview p = open();
        p.findViewById(R.id.btn_go_access).performClick();
        // The grant is made before the callback is delivered by hand, because delivering it does
        // not change what the shadowed application reports as granted; the 0 in the results array
        // is PERMISSION_GRANTED.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.RECORD_AUDIO");
        p.onRequestPermissionsResult(102, new String[]{"android.permission.RECORD_AUDIO"}, new int[]{0});
        assertTrue(p.isFinishing());
        // Robolectric looks up the pending request by this intent and hands the screen's result
        // code to the map's onActivityResult; the map's response is to start the assistant
        // service.
        shadowOf(map).receiveResult(p.getIntent(), shadowOf(p).getResultCode(), null);
        assertEquals(DriverAssistantService.class.getName(), shadowOf(map).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void withMicrophoneStartsAssistant() {
        // The permission is granted before open, so the screen holds the microphone when it is
        // created and needs no request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.RECORD_AUDIO");
        DriverAssistentPreview p = open();
        assertEquals(DriverAssistantService.class.getName(), shadowOf(p).getNextStartedService().getComponent().getClassName());
        assertTrue(p.isFinishing());
    }
}

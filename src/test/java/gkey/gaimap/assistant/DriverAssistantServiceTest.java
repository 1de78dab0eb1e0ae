/*
 * Tests the voice assistant service. setUp signs a user in, opens the map with a GPS fix,
 * registers a speech recognition service and a proximity sensor, then creates the service and
 * reports a successful speech engine init. Helpers cover the sensor to trigger a greeting and a
 * new recognizer, and feed recognized phrases to it; replies are read from the last text-to-speech
 * instance. Tests cover a police marker, chat dictation, cancel and insult replies, a recognition
 * error, an unknown phrase, shutdown, and a failed speech engine.
 */
package gkey.gaimap.assistant;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.hardware.*;
import android.location.*;
import android.os.Bundle;
import android.speech.*;
import android.speech.tts.TextToSpeech;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.*;

import gkey.gaimap.*;
import gkey.gaimap.models.*;

@RunWith(RobolectricTestRunner.class)
public class DriverAssistantServiceTest {
    MapClass map;
    DriverAssistantService service;
    Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);

    @BeforeClass
    public static void startServer() {
        TestSupport.startServer();
    }

    @Before
    public void setUp() {
        TestSupport.signIn("d1", "Дмитрий");
        map = Robolectric.buildActivity(MapClass.class).setup().get();
        Location fix = new Location("gps");
        fix.setLatitude(55.75);
        // Only latitude is set; the police test expects 55.75 on the new marker.
        shadowOf(map.getSystemService(LocationManager.class)).simulateLocation(fix);
        // A service that answers the RecognitionService interface is what makes speech recognition
        // appear available on the device.
        ComponentName rs = new ComponentName("a.b", "R");
        ShadowPackageManager pm = shadowOf(map.getPackageManager());
        pm.addServiceIfNotPresent(rs);
        pm.addIntentFilterForService(rs, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        shadowOf(map.getSystemService(SensorManager.class)).addSensor(proximity);
        service = Robolectric.buildService(DriverAssistantService.class).create().get();
        // Completes the speech engine's init by hand with success, so the service can speak.
        tts().getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    @After
    public void reset() {
        TestSupport.reset();
    }

    ShadowTextToSpeech tts() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    void said(String... phrases) {
        // Passes if the last spoken text is any of the given phrases, for replies picked from a
        // set.
        assertTrue(Arrays.asList(phrases).contains(tts().getLastSpokenText()));
    }

    void said(int id) {
        said(map.getString(id));
    }

    // A hand over the sensor 850 ms: a greeting, then listening.
    SpeechRecognizer handHeld(SpeechRecognizer before) {
        shadowOf(map.getSystemService(SensorManager.class)).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[]{0f}).build());
        // 850 ms of looper time pass with the sensor covered, after which the greeting must have
        // been spoken.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(850));
        said(map.getResources().getStringArray(R.array.begin_as_text));
        return listening(before);
    }

    // The recognizer started when the utterance ends (a new one each start).
    SpeechRecognizer listening(SpeechRecognizer before) {
        shadowOf(getMainLooper()).idle();
        // Each listening start makes a new recognizer and the previous one must be destroyed;
        // before is null when none existed yet.
        SpeechRecognizer r = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertNotSame(before, r);
        assertTrue(before == null || shadowOf(before).isDestroyed());
        return r;
    }

    void hear(SpeechRecognizer r, String phrase) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(phrase)));
        shadowOf(r).triggerOnResults(results);
    }

    @Test
    public void policeCommandPutsMarker() {
        // The police phrase adds a cops marker at the fix's latitude, and the reply names that
        // marker type.
        hear(handHeld(null), "Впереди полиция");
        TestSupport.waitUntil(() -> !map.getMarkers().isEmpty());
        Markers k = map.getMarkers().get(0);
        assertEquals(List.of(Markers.TYPE_COPS, 55.75), List.of(k.type_id, k.lat));
        said(map.getString(R.string.marker_add_assist, map.getString(R.string.info_text_dpc)));
    }

    @Test
    public void dictatedPhraseGoesToChat() {
        SpeechRecognizer r = handHeld(null);
        hear(r, "Напиши сообщение");
        // The dictation command is answered with a prompt, and a new recognizer takes the next
        // phrase as the message text.
        said(R.string.dictate_text);
        hear(listening(r), "Пробка на мосту");
        said(R.string.message_sent);
        TestSupport.waitUntil(() -> !Application.messages.isEmpty());
        assertEquals("Пробка на мосту", Application.messages.get(0).getMessage());
    }

    @Test
    public void cancelAndInsultAreAnsweredWithoutListening() {
        SpeechRecognizer r = handHeld(null);
        hear(r, "отмена");
        said(map.getResources().getStringArray(R.array.cancel_as_text));
        // After cancel no new recognizer starts, so the latest is still the one that heard the
        // phrase; passing null skips the destroyed check.
        assertSame(r, listening(null));
        // Holding the hand again replaces that recognizer, and the insult is answered from the
        // service's insultReplies array.
        hear(handHeld(r), "ты плохой");
        said(ReflectionHelpers.<String[]>getField(service, "insultReplies"));
    }

    @Test
    public void errorDropsDictationAndUnknownAsksAgain() {
        SpeechRecognizer r = handHeld(null);
        hear(r, "в чат");
        r = listening(r);
        // A no-match error during dictation ends it with the endOfSpeach reply, so the next phrase
        // is treated as a command; being unknown, it gets i_dont_undestand and listening starts
        // again.
        shadowOf(r).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        said(R.string.endOfSpeach);
        r = handHeld(r);
        hear(r, "пробка на мосту");
        said(R.string.i_dont_undestand);
        r = listening(r);
        // Destroying the service shuts down speech output and destroys the active recognizer.
        service.onDestroy();
        assertTrue(tts().isShutdown() && shadowOf(r).isDestroyed());
    }

    @Test
    public void speechFailureTurnsVoiceCommandOff() {
        Application.settings.setVoiceCommandEnabled(true);
        // A second service is created so that its init sees voice commands enabled; its engine is
        // now the last instance, which tts() returns.
        Robolectric.buildService(DriverAssistantService.class).create();
        // A failed init turns voice commands off in stored settings and shows the tts_init_failed
        // toast.
        tts().getOnInitListener().onInit(TextToSpeech.ERROR);
        assertFalse(new AppSettings().isVoiceCommandEnabled());
        assertEquals(map.getString(R.string.tts_init_failed), ShadowToast.getTextOfLatestToast());
    }
}

package gkey.gaimap.assistant;

import android.os.Handler;
import android.os.Looper;
import android.speech.tts.UtteranceProgressListener;

/**
 * Follows the service's utterances: while one plays, proximity prompts are suppressed; when the
 * latest one ends and listening was asked for, recognition starts on the main thread.
 */
public class UtteranceListener extends UtteranceProgressListener {
    /**
     * The service's flags are read and written here from the speech engine's thread.
     */
    private final DriverAssistantService service;

    public UtteranceListener(DriverAssistantService service) {
        this.service = service;
    }

    @Override
    public void onStart(String id) {
        // Set for every utterance, not only the latest; onDone or onError clears it again.
        service.promptSuppressed = true;
    }

    @Override
    public void onDone(String id) {
        service.promptSuppressed = false;
        // Only the end of the latest utterance counts; the engine calls back on its own thread,
        // and the recognizer must be used from the main one.
        if (id.equals(service.utteranceId) && service.speakFlag) {
            new Handler(Looper.getMainLooper()).post(service::startListening);
        }
    }

    @Override
    public void onError(String id) {
        // A failed utterance lifts the suppression too, but never starts recognition.
        service.promptSuppressed = false;
    }
}

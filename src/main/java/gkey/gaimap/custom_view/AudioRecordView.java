/*
 * A chat input bar that switches between a send button and a hold-to-record button, and reports
 * recording gestures to a listener. The text watcher and each setter call updateButtons, which
 * works out the visibility of the attachment, send and record buttons from four inputs. Touches on
 * the record button drive two flags, recording and locked. The touch handler moves between their
 * states and then calls finish. finish clears both flags, restores the hint and tells the listener
 * whether the recording was completed or canceled.
 */
package gkey.gaimap.custom_view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import gkey.gaimap.R;

/**
 * The chat input bar: attachment button, message field, and send or record button.
 * Holding the record button records; releasing completes, sliding left cancels, sliding up locks
 * (a locked recording completes on the next tap of the record button).
 */
public class AudioRecordView extends LinearLayout {

    /**
     * Callback order: started comes first, then locked may follow, then exactly one of canceled or
     * completed. Once locked, the only ending is completed, which comes on the next press.
     */
    public interface RecordingListener {
        void onRecordingStarted();
        void onRecordingCanceled();
        void onRecordingCompleted();
        void onRecordingLocked();
    }

    /**
     * Horizontal threshold, given in dp and scaled by the screen density at each touch. At density
     * 2.0, a slide of more than 200 px to the left cancels.
     */
    private static final int CANCEL_DP = 100;
    /**
     * Vertical threshold in dp. At density 3.0, a slide of more than 240 px upward locks the
     * recording.
     */
    private static final int LOCK_DP = 80;

    private final EditText messageView;
    private final ImageView sendView;
    private final ImageView attachmentView;
    private final ImageView recordView;
    private RecordingListener recordingListener;
    /**
     * Only the value 1 forces the send button; any other value leaves the choice to the other
     * inputs.
     */
    private int buttonSend = 0;
    private boolean imageLoaded = false;
    /**
     * When false, the attachment button is hidden and the send button is always shown instead of
     * record.
     */
    private boolean functional = true;
    private boolean recording = false;
    private boolean locked = false;
    /**
     * Raw screen coordinates of the press that started recording. Moves are measured from here.
     */
    private float startX, startY;

    public AudioRecordView(Context context) {
        this(context, null);
    }

    @SuppressLint("ClickableViewAccessibility")
    public AudioRecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // attachToRoot is true, so the inflated children become children of this layout and
        // findViewById below can find them.
        LayoutInflater.from(context).inflate(R.layout.view_audio_record, this, true);
        messageView = findViewById(R.id.record_message);
        sendView = findViewById(R.id.record_send);
        attachmentView = findViewById(R.id.record_attachment);
        recordView = findViewById(R.id.record_button);
        messageView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                updateButtons();
            }
        });
        // Returning true on ACTION_DOWN is what keeps the MOVE and UP events of the gesture coming
        // to this handler.
        recordView.setOnTouchListener((v, event) -> onRecordTouch(event));
        updateButtons();
    }

    private boolean onRecordTouch(MotionEvent event) {
        float density = getResources().getDisplayMetrics().density;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A press while locked ends the locked recording as completed and does not start a
                // new one.
                if (locked) {
                    finish(false);
                    return true;
                }
                startX = event.getRawX();
                startY = event.getRawY();
                recording = true;
                messageView.setHint(R.string.chat_recording_hint);
                if (recordingListener != null) recordingListener.onRecordingStarted();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moves are ignored once locked, so a locked recording can no longer be canceled
                // by sliding left.
                if (!recording || locked) return true;
                // Cancel is tested before lock, so a diagonal move past both thresholds in one
                // event cancels. Example at density 2: startX 500 and rawX 290 gives 210 > 200,
                // which cancels.
                if (startX - event.getRawX() > CANCEL_DP * density) {
                    finish(true);
                } else if (startY - event.getRawY() > LOCK_DP * density) {
                    locked = true;
                    if (recordingListener != null) recordingListener.onRecordingLocked();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // ACTION_CANCEL ends the recording the same way as a release, as completed. A
                // release while locked does nothing, so the recording keeps going.
                if (recording && !locked) finish(false);
                return true;
        }
        return false;
    }

    /**
     * The state and hint are reset before the listener is called, and they are reset even when no
     * listener is set.
     */
    private void finish(boolean cancel) {
        recording = false;
        locked = false;
        messageView.setHint(R.string.chat_message_hint);
        if (recordingListener == null) return;
        if (cancel) recordingListener.onRecordingCanceled();
        else recordingListener.onRecordingCompleted();
    }

    private void updateButtons() {
        // Example: with no text, no image and buttonSend 0, send is false and the record button
        // shows; setVisibleFunctional(false) alone switches to send.
        boolean send = buttonSend == 1 || imageLoaded || messageView.length() > 0 || !functional;
        sendView.setVisibility(send ? VISIBLE : GONE);
        recordView.setVisibility(send ? GONE : VISIBLE);
        attachmentView.setVisibility(functional ? VISIBLE : GONE);
    }

    public EditText getMessageView() {
        return messageView;
    }

    public View getSendView() {
        return sendView;
    }

    public View getAttachmentView() {
        return attachmentView;
    }

    /** 1 shows the send button, 0 the record button (send stays while there is text). */
    public void setButtonSend(int state) {
        buttonSend = state;
        updateButtons();
    }

    public void setImageLoaded(boolean loaded) {
        imageLoaded = loaded;
        updateButtons();
    }

    /** Shows or hides the attachment and record buttons. */
    public void setVisibleFunctional(boolean visible) {
        functional = visible;
        updateButtons();
    }

    /**
     * Passes the enabled state on to every child control, so a disabled bar also ignores record
     * presses.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        messageView.setEnabled(enabled);
        sendView.setEnabled(enabled);
        attachmentView.setEnabled(enabled);
        recordView.setEnabled(enabled);
    }

    public void setRecordingListener(RecordingListener listener) {
        recordingListener = listener;
    }
}

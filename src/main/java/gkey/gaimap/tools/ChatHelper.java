package gkey.gaimap.tools;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * Plays chat voice messages: a server url (http or file:) or the path of a local recording.
 */
public class ChatHelper {

    private String TAG = "ChatHelper";
    private MediaPlayer player;

    public ChatHelper(Activity activity) {
        // The volume keys set the playback volume while the chat is open.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    public void play(String url) {
        // Only one message plays at a time; starting another stops and frees the current player.
        release();
        try {
            player = new MediaPlayer();
            player.setDataSource(url);
            // Playback starts only after async preparation, so a network url does not block the
            // caller.
            player.setOnPreparedListener(MediaPlayer::start);
            // The player is freed as soon as a message ends.
            player.setOnCompletionListener(mp -> release());
            player.prepareAsync();
        } catch (Exception e) {
            // A bad source is logged and the half-set-up player is freed.
            Log.e(TAG, "play: " + e.toString());
            release();
        }
    }

    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}

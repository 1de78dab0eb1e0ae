/*
 * Robolectric tests that drive the chat screen against a stub server started once for the class. A
 * second socket acts as another driver: it posts messages and records every new_message payload it
 * receives. Before each test, setup signs in, opens the map, taps its chat button, builds the
 * started chat activity and waits for the loading spinner to hide. After each test, reset clears
 * the server's messages and the shared state. The tests cover loading by radius, reconnecting,
 * sending, swipe-to-reply, image upload, voice recording, image preview, radius choice and the GPS
 * panel.
 */
package gkey.gaimap;

import static android.Manifest.permission.READ_MEDIA_IMAGES;
import static android.Manifest.permission.RECORD_AUDIO;
import static gkey.gaimap.TestSupport.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CopyOnWriteArrayList;

import gkey.gaimap.custom_view.AudioRecordView;
import gkey.gaimap.models.UserSession;
import io.socket.client.Socket;
import stubserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    /** A recorder whose stop fails, as it does right after start. */
    @Implements(MediaRecorder.class)
    public static class ShortRecorder extends ShadowMediaRecorder {
        @Implementation protected void stop() { throw new RuntimeException("stop failed"); }
    }

    static AppServer server;
    Socket other;
    /**
     * A copy-on-write list because the socket's event thread adds to it while the test thread
     * polls it.
     */
    final CopyOnWriteArrayList<JSONObject> got = new CopyOnWriteArrayList<>(); // what the other user receives
    ActivityController<ChatActivity> ctl;
    ChatActivity chat;
    RecyclerView list;
    AudioRecordView bar;
    View button;

    @BeforeClass public static void start() { server = TestSupport.startServer(); }

    @Before
    public void openChat() throws Exception {
        // Picasso.get() takes its context from this provider, and Robolectric starts the provider
        // only when asked.
        Robolectric.setupContentProvider(PicassoProvider.class);
        TestSupport.signIn("u1", "Иван");
        other = TestSupport.otherUser("u2", "Пётр");
        // Keeps only the inner "message" object of each event; the tests read fields such as msg,
        // reply_msg and img_url from it.
        other.on("new_message", a -> got.add(((JSONObject) a[0]).optJSONObject("message")));
        // Uses the same point the map is opened at below, with a 50 km radius.
        other.emit("find_messages", new JSONObject().put("lat", 55.7).put("lng", 37.6).put("r", 50));
        MapClass map = MapClassTest.openMap(null, 55.7, 37.6);
        map.findViewById(R.id.map_chat_button).performClick();
        // Builds the chat from the exact intent the map button started, so the screen gets the
        // extras the app passes.
        ctl = Robolectric.buildActivity(ChatActivity.class, shadowOf(map).getNextStartedActivity()).setup();
        chat = ctl.get();
        list = chat.findViewById(R.id.messages);
        bar = chat.findViewById(R.id.recordingView);
        button = chat.findViewById(R.id.record_button);
        // Setup finishes only after the first load has hidden the spinner.
        waitUntil(() -> !shown(R.id.progressBar_cahts));
    }

    @After
    public void reset() {
        other.disconnect();
        // Locks the server because it adds messages on its own thread; pickedImageUploadsThenShows
        // takes the same lock to hold an upload back.
        synchronized (server) { server.messages.clear(); }
        // Puts the static flag back to true so a test that hides the GPS panel does not affect the
        // next one.
        Application.showGpsMessage = true;
        TestSupport.reset();
    }

    boolean shown(int id) { return chat.findViewById(id).getVisibility() == View.VISIBLE; }
    String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }
    String text(int id) { return text(chat.getWindow().getDecorView(), id); }

    /**
     * Waits until the list has laid out a holder for position i before returning that holder's
     * view.
     */
    View row(int i) {
        waitUntil(() -> list.findViewHolderForAdapterPosition(i) != null);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    void send(String s) { bar.getMessageView().setText(s); bar.getSendView().performClick(); }

    /**
     * When img is null, putOpt leaves out img_url. The wait ends once the list has any row, so it
     * only truly waits for the first message on screen.
     */
    void say(String msg, double lat, String img) throws Exception {
        other.emit("save_message", new JSONObject().put("lat", lat).put("lng", 37.6).put("msg", msg).putOpt("img_url", img));
        waitUntil(() -> list.getAdapter().getItemCount() > 0);
    }

    File picture() throws Exception {
        File f = new File(chat.getCacheDir(), "road.png");
        // An 8x8 PNG; PNG is lossless, so the quality 0 is ignored.
        try (var out = new FileOutputStream(f)) { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 0, out); }
        return f;
    }

    /**
     * Touches the record button at height 400. The x position decides the case: 300 holds the
     * button in place, while 0 slides away to cancel.
     */
    void touch(int action, float x) { button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 400, 0)); }

    void swipe(View r) {
        float y = r.getTop() + r.getHeight() / 2f;
        // Eleven events 10 ms apart: DOWN at x 10, nine MOVEs, then UP at x 310, a 300 px drag to
        // the right across the row's middle.
        for (int i = 0; i <= 10; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, i == 0 ? 0 : i == 10 ? 1 : 2, 10 + i * 30, y, 0));
        waitUntil(() -> shown(R.id.quote_panel));
    }

    @Test
    public void loadsOnceConnected() throws Exception {
        assertTrue(shown(R.id.lay_chat_anim));
        assertTrue(text(R.id.caption_chat).contains("50 км"));
        // Posted first, so if the far message were listed it would sit at index 0 and fail the
        // check below.
        other.emit("save_message", new JSONObject().put("lat", 61.4).put("lng", 37.6).put("msg", "Далеко")); // 635 km
        say("Привет <b>всем</b>", 55.7, null);
        assertEquals("Привет <b>всем</b>", Application.messages.get(0).getMessage()); // not the far one
        assertFalse(shown(R.id.lay_chat_anim));
        send("Здравствуй");
        // Three stored messages: the far one, the nearby one and the user's own.
        waitUntil(() -> server.messages.size() == 3);
        ctl.pause();
        Application.socket.disconnect();
        waitUntil(() -> !Application.socket.isConnected());
        // After the socket drops, resuming shows the waiting title and disables input until the
        // reconnect reloads the list.
        ctl.resume();
        assertEquals("Ожидание сервера…", text(R.id.chat_title));
        assertFalse(bar.getMessageView().isEnabled());
        waitUntil(() -> bar.getMessageView().isEnabled() && !shown(R.id.progressBar_cahts));
        assertEquals("Чат, радиус 50 км", text(R.id.chat_title));
        // The bold tags are rendered, so the row's text reads without them.
        assertEquals("Пётр: Привет всем", text(row(0), R.id.msg_name) + ": " + text(row(0), R.id.msg_text));
        assertTrue(row(0).findViewById(R.id.msg_avatar).isShown()); // others' rows show the avatar
        assertEquals(new java.text.SimpleDateFormat("HH:mm").format(Application.messages.get(0).getDate()), text(row(0), R.id.msg_time));
        assertEquals("Здравствуй", text(row(1), R.id.msg_text));
        assertFalse(row(1).findViewById(R.id.msg_avatar).isShown());
        ctl.pause();
        Application.socket.disconnect();
        waitUntil(() -> !Application.socket.isConnected());
        // Destroying the screen while it waits for the server must end that wait. The test then
        // lets 2 s of main-loop time pass and checks that the socket's chatAdapter is cleared and
        // the spinner is hidden.
        ctl.resume().pause().stop().destroy(); // the wait for the server ends with the screen
        waitUntil(Application.socket::isConnected);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertTrue(Application.socket.chatAdapter == null && !shown(R.id.progressBar_cahts));
    }

    @Test
    public void sendsTextButNotBlank() throws Exception {
        send("   ");
        // Blank text is refused and focus stays on the input; the single server message at the end
        // confirms nothing was sent.
        assertTrue(bar.getMessageView().hasFocus());
        send("Кто на дороге?");
        assertEquals("Кто на дороге?", text(row(0), R.id.msg_text));
        waitUntil(() -> got.size() == 1);
        assertEquals("Кто на дороге?", got.get(0).getString("msg"));
        assertEquals(1, server.messages.size());
    }

    @Test
    public void swipeQuotesRow() throws Exception {
        say("Пробка на МКАД", 55.7, null);
        swipe(row(0));
        // The quote panel shows the quoted sender and text.
        assertEquals("Пётр Пробка на МКАД", text(R.id.quote_username) + " " + text(R.id.quote_text));
        send("Спасибо");
        // Sending clears the quote panel, and the sent row carries the quote.
        assertFalse(shown(R.id.quote_panel));
        assertEquals("Пётр", text(row(1), R.id.msg_quote_name));
        waitUntil(() -> got.size() == 2);
        assertEquals("Пробка на МКАД", got.get(1).getString("reply_msg"));
        swipe(row(0));
        chat.findViewById(R.id.quote_close).performClick();
        send("Ещё");
        waitUntil(() -> got.size() == 3);
        // After the quote panel is closed, the next message is sent with reply_to null.
        assertTrue(got.get(2).isNull("reply_to"));
        swipe(row(1)); // the driver's own "Спасибо"
        send("Да");
        waitUntil(() -> got.size() == 4);
        assertEquals("Спасибо", got.get(3).getString("reply_msg"));
    }

    /**
     * Taps attach, expects a picker started for request code 256, returns the Uri as its result,
     * then checks that the attachment panel and send button are shown.
     */
    void pick(Uri uri) {
        bar.getAttachmentView().performClick();
        var pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(256, pick.requestCode);
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        assertTrue(shown(R.id.message_panel_add_file) && bar.getSendView().isShown());
    }

    @Test
    public void pickedImageUploadsThenShows() throws Exception {
        bar.getAttachmentView().performClick();
        // Without the permission, the first tap only requests READ_MEDIA_IMAGES; the test then
        // grants it.
        assertEquals(READ_MEDIA_IMAGES, shadowOf(MapClass.instance).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(chat.getApplication()).grantPermissions(READ_MEDIA_IMAGES);
        Uri uri = Uri.fromFile(picture());
        pick(uri);
        // Deleting the attachment hides both the panel and the send button.
        chat.findViewById(R.id.messgae_file_delete).performClick();
        assertFalse(shown(R.id.message_panel_add_file) || bar.getSendView().isShown());
        pick(uri);
        synchronized (server) { // holds the upload until the row is checked
            send("Знак");
            assertTrue(row(0).findViewById(R.id.msg_progress).isShown());
        }
        waitUntil(() -> got.size() == 1);
        String url = got.get(0).getString("img_url");
        // The upload link the other driver receives points to a file that exists on disk.
        assertTrue(new File(Uri.parse(url).getPath()).exists());
        waitUntil(() -> !row(0).findViewById(R.id.msg_progress).isShown());
        // Once the upload finishes, the row stops showing progress, and the message's imageUrl is
        // the link that was sent.
        assertEquals(url, Application.messages.get(0).getImageUrl());
    }

    // holds the record button and writes the file as the recorder would
    File record() throws Exception {
        shadowOf(chat.getApplication()).grantPermissions(RECORD_AUDIO);
        touch(MotionEvent.ACTION_DOWN, 300);
        // recordFileName is a private static field, so it is read by reflection with a null
        // target.
        var name = ChatActivity.class.getDeclaredField("recordFileName");
        name.setAccessible(true);
        File f = new File(chat.getExternalCacheDir(), (String) name.get(null));
        try (var out = new FileOutputStream(f)) { out.write(new byte[250000]); } // 3 chunks
        return f;
    }

    @Test
    public void recordedVoiceIsSentAndPlays() throws Exception {
        File f = record();
        touch(MotionEvent.ACTION_UP, 300);
        waitUntil(() -> got.size() == 1);
        // A voice message is sent with msg_type_id 4 and a file: link.
        assertEquals(4, got.get(0).getInt("msg_type_id"));
        assertTrue(got.get(0).getString("voice_url").startsWith("file:"));
        // Registers the file with ShadowMediaPlayer: 1000 ms long, no preparation delay, so the
        // player can prepare and start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        var players = new CopyOnWriteArrayList<ShadowMediaPlayer>();
        // Records every player created, so the test can check that exactly one reaches STARTED.
        ShadowMediaPlayer.setCreateListener((p, shadow) -> players.add(shadow));
        row(0).findViewById(R.id.msg_play).performClick();
        waitUntil(() -> players.size() == 1 && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
    }

    @Test @Config(shadows = ShortRecorder.class)
    public void slidingAwayCancelsRecording() throws Exception {
        touch(MotionEvent.ACTION_DOWN, 300);
        touch(MotionEvent.ACTION_UP, 300);
        // Without the permission, a press only requests RECORD_AUDIO and records nothing.
        assertEquals(RECORD_AUDIO, shadowOf(chat).getLastRequestedPermission().requestedPermissions[0]);
        File f = record();
        // Sliding to x 0 before release cancels the recording; the file is deleted even though
        // ShortRecorder's stop throws.
        touch(MotionEvent.ACTION_MOVE, 0);
        touch(MotionEvent.ACTION_UP, 0);
        assertFalse(f.exists());
        say("конец", 55.7, null); // stored after anything the cancel sent
        assertEquals("конец", Application.messages.get(0).getMessage());
        // The cancel sent nothing, so the server holds only this one message.
        assertEquals(1, server.messages.size());
    }

    @Test
    public void tappedImageShowsInPreview() throws Exception {
        say("Камера", 55.7, Uri.fromFile(picture()).toString());
        row(0).findViewById(R.id.msg_image).performClick();
        assertTrue(shown(R.id.preview_photo_panel));
        // With the preview open, back closes the preview and not the screen.
        chat.onBackPressed();
        assertFalse(shown(R.id.preview_photo_panel) || chat.isFinishing());
        row(0).findViewById(R.id.msg_image).performClick();
        // Tapping the preview image also closes it; the next back then finishes the screen.
        chat.findViewById(R.id.preViewImage).performClick();
        assertFalse(shown(R.id.preview_photo_panel));
        chat.onBackPressed();
        assertTrue(chat.isFinishing());
    }

    @Test
    public void chosenRadiusIsSaved() throws Exception {
        // 55.97 is 0.27° north of 55.7, so the message is inside 50 km but outside the 10 km
        // picked below.
        say("Далеко", 55.97, null); // 30 km away
        chat.findViewById(R.id.chat_fragment_icon).performClick();
        waitUntil(() -> chat.getSupportFragmentManager().findFragmentByTag("FragmentChatsSettngs") != null);
        var f = (DialogFragment) chat.getSupportFragmentManager().findFragmentByTag("FragmentChatsSettngs");
        ((AlertDialog) f.getDialog()).getListView().performItemClick(null, 1, 1); // 10 km
        assertEquals("Чат, радиус 10 км", text(R.id.chat_title));
        // The new radius is saved both in the local session and on the server's user record.
        assertEquals(10, new UserSession().getUser().getRadius());
        // With a 10 km radius, the reloaded list drops the 30 km message and ends up empty.
        waitUntil(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(10, server.users.get("u1").get("radius"));
    }

    @Test
    public void gpsPanelWhileGpsOff() {
        var lm = MapClass.instance.getSystemService(LocationManager.class);
        // Off, on, off: each resume checks the GPS provider again and shows the panel only while
        // GPS is off.
        for (boolean on : new boolean[]{false, true, false}) {
            shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
            ctl.pause().resume();
            assertEquals(!on, shown(R.id.gps_enable_chats_panel));
        }
        chat.findViewById(R.id.gps_enable_chats_close).performClick();
        // After the panel's close button is tapped, it stays hidden on resume even though GPS is
        // still off.
        ctl.pause().resume();
        assertFalse(shown(R.id.gps_enable_chats_panel));
    }
}

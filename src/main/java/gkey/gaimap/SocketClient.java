/*
 * Wraps one socket.io connection whose query string carries the user's id, name and avatar. Each
 * server event is registered once in the constructor and re-posted to the main looper. There it
 * updates Application state or calls a static screen hook such as MapClass.instance,
 * ChatActivity.callback or AdditionalPictures.instance. Chat media goes through a queue:
 * sendMessage enqueues, nextUpload reads one file and sends chunk 0, and each file_saved answer
 * asks for the next chunk or gives the URL. uploadDone then sends the chat message and starts the
 * next file.
 */
package gkey.gaimap;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import gkey.gaimap.models.Markers;
import gkey.gaimap.models.OutgoingMessage;
import gkey.gaimap.models.User;
import gkey.gaimap.promo_utils.PromoActivity;
import gkey.gaimap.tools.AdditionalPictures;
import gkey.gaimap.topuser.TopUser;
import gkey.gaimap.topuser.TopUserActivity;
import gkey.gaimap.ui.chat.ChatMessage;
import gkey.gaimap.ui.chat.MessageAdapter;
import io.socket.client.IO;
import io.socket.client.Socket;

/**
 * The app's one socket.io connection to its server (shared/PROTOCOL.md). Every server answer is
 * handled on the main thread and handed to the screen that waits for it, when that screen exists.
 */
public class SocketClient {

    /**
     * The handler body for one event may throw; on() logs the exception, so one bad payload does
     * not stop later events.
     */
    private interface Answer { void on(JSONObject o) throws Exception; }

    /**
     * The bytes per save_file message: a 250000-byte file goes as chunks 0, 1 and 2 of 100000,
     * 100000 and 50000 bytes.
     */
    private static final int CHUNK = 100000;
    private String TAG = "SocketClient";
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final User user;
    private Socket socket;
    public MessageAdapter chatAdapter;
    /**
     * When the server echoes one of the user's own messages, the local row whose id equals this
     * value takes the server's id.
     */
    public long lastMessageTime;
    // Set before a message that has no local echo (a dictated one), so its new_message is shown.
    public boolean awaitingResponse;
    // The chat media upload in progress, its bytes, and the ones waiting for it to end.
    private OutgoingMessage upload;
    private byte[] uploadBytes;
    /**
     * Waiting messages kept in order: poll takes the oldest first.
     */
    private final LinkedList<OutgoingMessage> uploads = new LinkedList<>();

    public SocketClient(String url, User user) {
        this.user = user;
        try {
            IO.Options options = new IO.Options();
            options.transports = new String[]{"websocket"};
            // forceNew gives a fresh connection manager. With reconnection off, a dropped link
            // stays down until connect() is called again, as MapClass.connectSocket does.
            options.forceNew = true;
            options.reconnection = false;
            // URL-encoding keeps spaces or '&' in a name from breaking the query, and a null
            // avatar is sent as an empty value.
            options.query = "user_id=" + URLEncoder.encode(user.getUserId(), "UTF-8")
                    + "&name=" + URLEncoder.encode(user.getName(), "UTF-8")
                    + "&avatar=" + URLEncoder.encode(Objects.toString(user.getAvatar(), ""), "UTF-8");
            socket = IO.socket(url, options);
        } catch (Exception e) {
            Log.e(TAG, "SocketClient: " + e.toString());
            // Returning here also skips registering the handlers, because on() needs a socket.
            return;
        }
        on("user", o -> {
            // Score and radius are copied onto Application.user, the object MapClass reads the
            // radius from for find_markers.
            if (Application.user == null) return;
            Application.user.setScore(o.getInt("score"));
            Application.user.setRadius(o.getInt("radius"));
        });
        on("messages", o -> {
            List<ChatMessage> list = new ArrayList<>();
            JSONArray a = o.getJSONArray("messages");
            for (int i = 0; i < a.length(); i++) list.add(toMessage(a.getJSONObject(i)));
            if (ChatActivity.callback != null) ChatActivity.callback.onMessagesLoaded(list);
        });
        on("new_message", o -> {
            ChatMessage m = toMessage(o.getJSONObject("message"));
            // Own messages were already shown by the chat itself: the local row takes the server's id.
            if (user.getUserId().equals(m.getUserId())) {
                // Without awaitingResponse the echo only renames the matching local row and is not
                // added again. With it, the flag is cleared and the message is added like anyone
                // else's.
                if (!awaitingResponse) {
                    for (ChatMessage local : Application.messages)
                        if (local.getId() == lastMessageTime) {
                            local.setId(m.getId());
                            break;
                        }
                    return;
                }
                awaitingResponse = false;
            }
            Application.messages.add(m);
            // Stores the message in every case, but hands it to the chat screen only while
            // MapClass reports the chat open (any state other than -1).
            if (ChatActivity.callback != null && MapClass.instance != null && MapClass.instance.getChatState() != -1)
                ChatActivity.callback.onNewMessage(m);
        });
        on("file_saved", o -> {
            // A null url means the server wants more data and names the next chunk index; a url
            // means the file is complete.
            String fileUrl = o.isNull("url") ? null : o.getString("url");
            // A running chat upload takes these answers first; only without one do they go to the
            // marker photo upload in AdditionalPictures.
            if (upload != null) {
                if (fileUrl == null) sendChunk(o.getInt("chunk"));
                else uploadDone(fileUrl);
            } else if (AdditionalPictures.instance != null) {
                if (fileUrl == null) AdditionalPictures.instance.uploadChunk(o.getInt("chunk"));
                else AdditionalPictures.instance.saveComments(fileUrl);
            }
        });
        on("marker_comments_saved", o -> {
            if (AdditionalPictures.instance != null) AdditionalPictures.instance.closeActivity();
        });
        on("markers", o -> {
            List<Markers> list = new ArrayList<>();
            JSONArray a = o.getJSONArray("markers");
            for (int i = 0; i < a.length(); i++) list.add(toMarker(a.getJSONObject(i)));
            if (MapClass.instance != null) MapClass.instance.setMarkers(list);
        });
        on("new_marker", o -> {
            if (MapClass.instance != null) MapClass.instance.addMarker(toMarker(o.getJSONObject("marker")));
        });
        on("coupons", o -> {
            if (PromoActivity.instance != null) PromoActivity.instance.onCouponsReceived(o.toString());
        });
        on("coupon_bought", o -> {
            if (Coupon.currentCoupon != null) Coupon.currentCoupon.onCouponBought(o.getString("promo_code"));
            if (PromoActivity.instance != null) PromoActivity.instance.removeCoupon(o.getInt("coupon_id"));
        });
        on("coupon_error", o -> {
            if (Coupon.currentCoupon != null) Coupon.currentCoupon.onCouponError(o.getInt("code"));
        });
        on("top_users", o -> {
            if (TopUserActivity.instance == null) return;
            JSONArray a = o.getJSONArray("users");
            for (int i = 0; i < a.length(); i++) {
                JSONObject u = a.getJSONObject(i);
                // Users are appended in the server's order, and a missing avatar becomes an empty
                // string; the total count then becomes the screen's description.
                TopUserActivity.instance.addUser(new TopUser(u.getString("name"), u.optString("avatar"), u.getInt("score")));
            }
            TopUserActivity.instance.setDescription(String.valueOf(o.getInt("count")));
            TopUserActivity.instance.showTopUsers();
        });
    }

    private void on(String event, Answer answer) {
        // socket.io calls listeners on its own thread, so each answer is posted to the main looper
        // before it touches views or shared lists. A first argument that is not a JSONObject
        // throws a ClassCastException, which is logged.
        socket.on(event, args -> mainHandler.post(() -> {
            try {
                answer.on((JSONObject) args[0]);
            } catch (Exception e) {
                Log.e(TAG, event + ": " + e.toString());
            }
        }));
    }

    public void connect() {
        if (socket != null) socket.connect();
    }

    public void disconnect() {
        if (socket != null) socket.disconnect();
    }

    public boolean isConnected() {
        return socket != null && socket.connected();
    }

    public void emit(String event, Object data) {
        if (socket != null) socket.emit(event, data);
    }

    /** Uploads the image ("C", from its uri) or voice file ("V", from its path), then sends the message. */
    public void sendMessage(OutgoingMessage msg) {
        // Only when no upload is running does this message start at once; otherwise uploadDone
        // starts it later.
        uploads.add(msg);
        if (upload == null) nextUpload();
    }

    private void nextUpload() {
        // An empty queue leaves upload null, which sends later file_saved answers to
        // AdditionalPictures.
        upload = uploads.poll();
        if (upload == null) return;
        // Type "C" reads from the content uri; any other type reads from the file path.
        try (InputStream in = "C".equals(upload.getType())
                ? Application.getAppContext().getContentResolver().openInputStream(upload.getUri())
                : new FileInputStream(upload.getPath())) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // The whole file stays in memory so each requested chunk can be cut by its index.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            uploadBytes = out.toByteArray();
            sendChunk(0);
        } catch (Exception e) {
            Log.e(TAG, "sendMessage: " + e.toString());
            // An unreadable file, or a failed first chunk, is skipped and the next message tried,
            // so one bad file does not block the queue.
            nextUpload();
        }
    }

    // Bytes go as signed ints, as AdditionalPictures sends them.
    private void sendChunk(int i) throws Exception {
        JSONArray data = new JSONArray();
        // Chunk i covers bytes i*CHUNK up to the end of the file. Java bytes are signed, so 0xFF
        // goes as -1, and an index past the end sends an empty array.
        for (int j = i * CHUNK; j < Math.min(uploadBytes.length, (i + 1) * CHUNK); j++) data.put((int) uploadBytes[j]);
        JSONObject o = new JSONObject();
        // Without a stored file name, the last segment of the uri names the file.
        o.put("file_name", upload.getFileName() != null ? upload.getFileName() : upload.getUri().getLastPathSegment());
        o.put("file_size", uploadBytes.length);
        o.put("data", data);
        o.put("save_type", upload.getType());
        emit("save_file", o);
    }

    private void uploadDone(String url) throws Exception {
        boolean voice = "V".equals(upload.getType());
        JSONObject data = new JSONObject();
        // The position is 0,0 when MapClass has no fix, and lat and lng are left out when there is
        // no MapClass.
        LatLng location = MapClass.instance != null ? MapClass.instance.getLocation() : null;
        if (location != null) {
            data.put("lat", location.latitude);
            data.put("lng", location.longitude);
        }
        data.put("msg", upload.getMessage());
        if (voice) {
            data.put("voice_url", url);
            // Voice messages carry type id 4 and a voice_url; images send no type id, only
            // img_url.
            data.put("msg_type_id", 4);
        } else {
            data.put("img_url", url);
        }
        emit("save_message", data);
        for (ChatMessage m : Application.messages) {
            // The local row with the upload's id stops showing progress and, for an image,
            // switches to the server URL.
            if (m.getId() != upload.getId()) continue;
            m.setUploading(false);
            if (!voice) m.setImageUrl(url);
        }
        if (ChatActivity.callback != null) {
            ChatActivity.callback.onMessagesChanged();
            ChatActivity.callback.onMediaSent();
        }
        nextUpload();
    }

    private static String text(JSONObject o, String key) {
        // Turns a JSON null into a Java null, where optString alone would give the text "null".
        return o.isNull(key) ? null : o.optString(key);
    }

    private static ChatMessage toMessage(JSONObject m) {
        // Missing numbers become 0 (a date of 0 is the epoch), and a missing msg_type_id defaults
        // to "1".
        return new ChatMessage.Builder().id(m.optLong("id"))
                .userId(text(m, "user_id"))
                .userName(text(m, "user_name"))
                .avatar(text(m, "avatar"))
                .message(m.optString("msg"))
                .date(new Date(m.optLong("date")))
                .latitude(m.optString("lat"))
                .longitude(m.optString("lng"))
                .messageType(m.optString("msg_type_id", "1"))
                .imageUrl(text(m, "img_url"))
                .voiceUrl(text(m, "voice_url"))
                .replyToId(text(m, "reply_to"))
                .replyMessage(text(m, "reply_msg"))
                .replyUserName(text(m, "reply_user_name"))
                .replyImageUrl(text(m, "reply_img_url"))
                .replyVoiceUrl(text(m, "reply_voice_url"))
                .build();
    }

    /**
     * Missing lat or lng become NaN through optDouble, and a missing id, type, confirmed or
     * rejected count becomes 0.
     */
    private static Markers toMarker(JSONObject k) {
        Markers m = new Markers();
        m.id = k.optInt("id");
        m.type_id = k.optInt("type_id");
        m.lat = k.optDouble("lat");
        m.lng = k.optDouble("lng");
        m.author = k.optString("author");
        m.author_g_id = text(k, "author_g_id");
        m.comments = text(k, "comments");
        m.img_url = text(k, "img_url");
        m.confirmed = k.optInt("confirmed");
        m.rejected = k.optInt("rejected");
        m.date_update = new Date(k.optLong("date_update"));
        return m;
    }
}

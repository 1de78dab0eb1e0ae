/*
 * Tests the app's socket client against the server replacement, with the map opening the
 * connection. Screen callbacks are replaced by proxies that log every call, so a test can read
 * what the client delivered. setUp empties the server's users and messages and signs a user in;
 * tearDown disconnects any second client and resets the app's statics. The tests cover the user
 * record answered on connect, the top-user list, which chat messages enter Application.messages,
 * and an image upload that must arrive byte for byte.
 */
package gkey.gaimap;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.file.Files;
import java.util.*;

import gkey.gaimap.models.OutgoingMessage;
import gkey.gaimap.topuser.TopUser;
import gkey.gaimap.topuser.TopUserActivity;
import gkey.gaimap.topuser.TopUserListener;
import gkey.gaimap.ui.chat.ChatListener;
import gkey.gaimap.ui.chat.ChatMessage;
import io.socket.client.Socket;
import stubserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class SocketClientTest {
    static AppServer server;
    /**
     * Every call to any fake in the current test, in order, as {method name, arguments...}.
     */
    final List<Object[]> calls = new ArrayList<>();
    Socket other;

    @BeforeClass
    public static void startServer() {
        server = TestSupport.startServer();
    }

    @Before
    public void setUp() {
        server.users.clear();
        server.messages.clear();
        TestSupport.signIn("u1", "Анна");
    }

    @After
    public void tearDown() {
        if (other != null) other.disconnect();
        TestSupport.reset();
    }

    /** A screen stand-in that records each call as {name, args...}. */
    @SuppressWarnings("unchecked")
    <T> T fake(Class<T> type) {
        // The handler returns null for every method, so the faked interfaces can only be called
        // through methods returning void or a reference type; a primitive return would fail on
        // unboxing.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class[]{type}, (p, m, a) -> {
            List<Object> call = new ArrayList<>(Collections.singletonList(m.getName()));
            // a is null for methods without parameters, so such calls record only the name.
            if (a != null) call.addAll(Arrays.asList(a));
            calls.add(call.toArray());
            return null;
        });
    }

    List<Object[]> calls(String name) {
        List<Object[]> list = new ArrayList<>();
        for (Object[] c : calls) if (c[0].equals(name)) list.add(c);
        return list;
    }

    MapClass openMap() {
        MapClass map = Robolectric.buildActivity(MapClass.class).setup().get();
        // Waiting until the server also holds the user means the connect handshake has been
        // processed, not just the socket opened.
        TestSupport.waitUntil(() -> Application.socket.isConnected() && server.users.containsKey("u1"));
        return map;
    }

    void say(String text) throws Exception {
        Application.socket.emit("save_message", new JSONObject().put("lat", 0).put("lng", 0).put("msg", text));
    }

    @Test
    public void connectingAppliesTheUserAnswer() {
        // Seeds the record before connecting, so the server's answer carries score 12 and radius
        // 5, which the client must copy into Application.user.
        server.users.put("u1", new HashMap<>(Map.of("user_id", "u1", "score", 12, "radius", 5, "bought", new HashMap<>())));
        openMap();
        TestSupport.waitUntil(() -> Application.user.getScore() == 12);
        assertEquals(5, Application.user.getRadius());
        // The seeded record had no name; the connection supplied it.
        assertEquals("Анна", server.users.get("u1").get("name"));
    }

    @Test
    public void topUsersGoToTheirScreen() throws Exception {
        openMap();
        other = TestSupport.otherUser("u2", "Борис");
        // Gives the second user score 9, above the signed-in user's 0, so that user comes first in
        // the list.
        server.users.get("u2").put("score", 9);
        TopUserActivity.instance = fake(TopUserListener.class);
        Application.socket.emit("get_top_users", "");
        // showTopUsers is awaited as the sign that the list is complete; the addUser calls before
        // it carry the entries in order.
        TestSupport.waitUntil(() -> !calls("showTopUsers").isEmpty());
        List<Object[]> users = calls("addUser");
        assertEquals("Борис", ((TopUser) users.get(0)[1]).getName());
        assertEquals(9, ((TopUser) users.get(0)[1]).getScore());
        assertEquals("Анна", ((TopUser) users.get(1)[1]).getName());
        // The description gets the number of listed users, 2, as a string.
        assertEquals("2", calls("setDescription").get(0)[1]);
    }

    @Test
    public void ownMessageIsShownOnlyWhenAwaited() throws Exception {
        openMap().setChatState(1);
        ChatActivity.callback = fake(ChatListener.class);
        other = TestSupport.otherUser("u2", "Борис");
        // Asks for messages within radius 50 of 0,0, where both users post.
        Application.socket.emit("find_messages", new JSONObject().put("lat", 0).put("lng", 0).put("r", 50));
        // The user's own message is stored by the server but not added locally; the other user's
        // message that follows is the only one shown, and it is also passed to onNewMessage.
        say("свой");
        TestSupport.waitUntil(() -> server.messages.size() == 1);
        other.emit("save_message", new JSONObject().put("lat", 0).put("lng", 0).put("msg", "чужой"));
        TestSupport.waitUntil(() -> Application.messages.size() == 1);
        assertEquals("чужой", Application.messages.get(0).getMessage());
        assertSame(Application.messages.get(0), calls("onNewMessage").get(0)[1]);

        // With awaitingResponse set, the user's own message is added to the list and the flag is
        // cleared.
        Application.socket.awaitingResponse = true;
        say("продиктованный");
        TestSupport.waitUntil(() -> Application.messages.size() == 2);
        assertEquals("продиктованный", Application.messages.get(1).getMessage());
        assertFalse(Application.socket.awaitingResponse);
    }

    @Test
    public void chatImageArrivesByteForByte() throws Exception {
        openMap();
        ChatActivity.callback = fake(ChatListener.class);
        // Each byte is i*7 truncated to a byte, a pattern that a cut-short or reordered upload
        // would change.
        byte[] image = new byte[250000];
        for (int i = 0; i < image.length; i++) image[i] = (byte) (i * 7);
        ContentResolver cr = Application.getAppContext().getContentResolver();
        // The image goes through MediaStore, so the client has to read it by content URI.
        Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        try (OutputStream out = cr.openOutputStream(uri)) {
            out.write(image);
        }
        OutgoingMessage msg = new OutgoingMessage.OutgoingMessageBuilder().uri(uri).state(0).type("C").build();
        msg.setMessage("фото");
        // A placeholder with the same id and uploading set to true; the client must update this
        // entry rather than add another.
        Application.messages.add(new ChatMessage.Builder().id(msg.getId()).userId("u1").uploading(true).build());

        Application.socket.sendMessage(msg);
        TestSupport.waitUntil(() -> server.messages.size() == 1 && !calls("onMediaSent").isEmpty());
        Map<String, Object> saved = server.messages.get(0);
        String url = (String) saved.get("img_url");
        // The server wrote the upload to a file URL, and its bytes must equal the source exactly.
        assertArrayEquals(image, Files.readAllBytes(new File(URI.create(url)).toPath()));
        assertEquals("фото", saved.get("msg"));
        // The placeholder now holds the final URL and is no longer uploading.
        assertEquals(url, Application.messages.get(0).getImageUrl());
        assertFalse(Application.messages.get(0).isUploading());
    }
}

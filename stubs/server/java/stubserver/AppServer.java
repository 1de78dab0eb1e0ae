/*
 * A replacement of the app's server, not the real one: a small socket.io server (netty-socketio)
 * for runs and tests. It does every event of shared/PROTOCOL.md over in-memory data; uploaded
 * files go to a temp folder and come back as file: URLs. The coupon catalogue is
 * stubs/server/coupons.json, its pictures in stubs/server/coupons/. Run from the project folder:
 * main [port] (default: the port of server_url in src/main/res/values/strings.xml).
 */
package stubserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class AppServer {

    private interface Handler { void on(SocketIOClient client, Map<String, Object> data, Map<String, Object> user) throws Exception; }

    static final File DIR = new File("stubs/server");
    public final List<Map<String, Object>> messages = new ArrayList<>(), markers = new ArrayList<>();
    public final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
    public File fileDir;
    private final List<Map<String, Object>> coupons;
    private final Map<UUID, ByteArrayOutputStream> uploads = new HashMap<>();
    // Each client's last find_messages query: new messages within its r reach it live.
    private final Map<UUID, Map<String, Object>> watched = new HashMap<>();
    private final SocketIOServer server;
    private long nextId = 1;

    public AppServer(int port) {
        try {
            fileDir = Files.createTempDirectory("appserver").toFile();
            coupons = new ObjectMapper().readValue(new File(DIR, "coupons.json"), List.class);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        for (Map<String, Object> c : coupons)
            c.put("img_url", "file://" + new File(DIR, (String) c.get("img_url")).getAbsolutePath());
        Configuration config = new Configuration();
        config.setHostname("localhost");
        config.setPort(port);
        config.setMaxFramePayloadLength(4 << 20);
        config.setMaxHttpContentLength(4 << 20);
        config.getSocketConfig().setReuseAddress(true);
        server = new SocketIOServer(config);
        server.addConnectListener(client -> {
            synchronized (this) {
                String id = client.getHandshakeData().getSingleUrlParam("user_id");
                Map<String, Object> user = users.computeIfAbsent(id, k -> map(
                        "user_id", k, "score", 0, "radius", 50, "bought", new LinkedHashMap<Integer, String>()));
                user.put("name", client.getHandshakeData().getSingleUrlParam("name"));
                user.put("avatar", client.getHandshakeData().getSingleUrlParam("avatar"));
                sendUser(client, user);
            }
        });
        server.addDisconnectListener(client -> { synchronized (this) {
            uploads.remove(client.getSessionId());
            watched.remove(client.getSessionId());
        } });
        on("find_messages", (client, q, user) -> {
            watched.put(client.getSessionId(), q);
            client.sendEvent("messages", Map.of("messages", near(messages, q)));
        });
        on("save_message", (client, d, user) -> {
            Map<String, Object> m = map("id", nextId++, "user_id", user.get("user_id"), "user_name", user.get("name"),
                    "avatar", user.get("avatar"), "msg", d.getOrDefault("msg", ""), "date", System.currentTimeMillis(),
                    "lat", num(d.get("lat")), "lng", num(d.get("lng")), "msg_type_id", d.getOrDefault("msg_type_id", 1),
                    "img_url", d.get("img_url"), "voice_url", d.get("voice_url"), "reply_to", d.get("reply_to"));
            for (Map<String, Object> r : messages) {
                if (d.get("reply_to") == null || num(r.get("id")) != num(d.get("reply_to"))) continue;
                m.put("reply_msg", r.get("msg"));
                m.put("reply_user_name", r.get("user_name"));
                m.put("reply_img_url", r.get("img_url"));
                m.put("reply_voice_url", r.get("voice_url"));
            }
            messages.add(m);
            for (SocketIOClient c : server.getAllClients()) {
                Map<String, Object> q = watched.get(c.getSessionId());
                if (c.getSessionId().equals(client.getSessionId()) || q != null && !near(List.of(m), q).isEmpty())
                    c.sendEvent("new_message", map("message", m));
            }
        });
        on("save_file", (client, d, user) -> {
            ByteArrayOutputStream upload = uploads.computeIfAbsent(client.getSessionId(), k -> new ByteArrayOutputStream());
            for (Object b : (List<?>) d.get("data")) upload.write(((Number) b).intValue() & 0xFF);
            if (upload.size() < num(d.get("file_size"))) {
                client.sendEvent("file_saved", Map.of("chunk", upload.size() / 100000));
                return;
            }
            uploads.remove(client.getSessionId());
            File file = new File(fileDir, (nextId++) + "_" + new File(String.valueOf(d.get("file_name"))).getName());
            Files.write(file.toPath(), upload.toByteArray());
            client.sendEvent("file_saved", Map.of("url", "file://" + file.getAbsolutePath()));
        });
        on("save_marker_comments", (client, d, user) -> {
            for (Map<String, Object> k : markers) {
                if (num(k.get("id")) != num(d.get("marker_id"))) continue;
                k.put("comments", String.valueOf(d.get("comments")));
                if (d.get("img_url") != null) k.put("img_url", d.get("img_url"));
            }
            client.sendEvent("marker_comments_saved", map("marker_id", d.get("marker_id")));
        });
        on("find_markers", (client, q, user) -> client.sendEvent("markers", Map.of("markers", near(markers, q))));
        on("save_marker", (client, d, user) -> {
            Map<String, Object> k = map("id", nextId++, "type_id", d.get("type_id"),
                    "lat", num(d.get("lat")), "lng", num(d.get("lng")), "author", user.get("name"),
                    "author_g_id", user.get("user_id"), "by_voice", d.get("by_voice"),
                    "confirmed", 0, "rejected", 0, "date_update", System.currentTimeMillis());
            markers.add(k);
            user.put("score", (Integer) user.get("score") + 1);
            server.getBroadcastOperations().sendEvent("new_marker", Map.of("marker", k));
            sendUser(client, user);
        });
        on("find_coupons", (client, d, user) -> client.sendEvent("coupons", Map.of("coupons", coupons.stream()
                .filter(c -> !bought(user).containsKey(c.get("id"))).collect(Collectors.toList()))));
        on("find_user_coupons", (client, d, user) -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> c : coupons) {
                if (!bought(user).containsKey(c.get("id"))) continue;
                Map<String, Object> item = new HashMap<>(c);
                item.put("promo_code", bought(user).get(c.get("id")));
                list.add(item);
            }
            client.sendEvent("coupons", Map.of("coupons", list));
        });
        on("buy_coupon", (client, d, user) -> {
            Map<String, Object> coupon = coupons.stream().filter(c -> num(c.get("id")) == num(d.get("coupon_id"))).findFirst().orElse(null);
            int score = (Integer) user.get("score");
            int code = coupon == null ? 121 : bought(user).containsKey(coupon.get("id")) ? 122
                    : score < (Integer) coupon.get("cost") ? 120 : 0;
            if (code != 0) {
                client.sendEvent("coupon_error", Map.of("code", code));
                return;
            }
            String promo = "GM-" + UUID.randomUUID().toString().substring(0, 8).toUpperCase();
            user.put("score", score - (Integer) coupon.get("cost"));
            bought(user).put((Integer) coupon.get("id"), promo);
            client.sendEvent("coupon_bought", Map.of("coupon_id", coupon.get("id"), "promo_code", promo));
            sendUser(client, user);
        });
        on("get_top_users", (client, d, user) -> client.sendEvent("top_users", Map.of("count", users.size(),
                "users", users.values().stream().sorted((a, b) -> (Integer) b.get("score") - (Integer) a.get("score")).limit(10)
                        .map(u -> map("name", u.get("name"), "avatar", u.get("avatar"), "score", u.get("score")))
                        .collect(Collectors.toList()))));
        on("update_user_settings", (client, d, user) -> {
            for (String key : new String[]{"push_notification", "radius"})
                if (d.containsKey(key)) user.put(key, d.get(key));
        });
    }

    @SuppressWarnings("unchecked")
    private void on(String event, Handler handler) {
        server.addEventListener(event, Object.class, (client, data, ack) -> {
            synchronized (this) {
                Map<String, Object> d = data instanceof Map ? (Map<String, Object>) data : new HashMap<>();
                handler.on(client, d, users.get(client.getHandshakeData().getSingleUrlParam("user_id")));
            }
        });
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    private static void sendUser(SocketIOClient client, Map<String, Object> user) {
        client.sendEvent("user", Map.of("score", user.get("score"), "radius", user.get("radius")));
    }

    @SuppressWarnings("unchecked")
    private static Map<Integer, String> bought(Map<String, Object> user) {
        return (Map<Integer, String>) user.get("bought");
    }

    private static double num(Object o) {
        return o instanceof Number ? ((Number) o).doubleValue() : 0;
    }

    /** The items within r km of the query's lat/lng, newest first. */
    private static List<Map<String, Object>> near(List<Map<String, Object>> items, Map<String, Object> q) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> i : items)
            if (km(num(i.get("lat")), num(i.get("lng")), num(q.get("lat")), num(q.get("lng"))) <= num(q.get("r"))) list.add(0, i);
        return list;
    }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 12742 * Math.asin(Math.sqrt(a));
    }

    public void start() { server.start(); }

    public void stop() { server.stop(); }

    /** The port given, or the one of server_url in the app's values/strings.xml. */
    public static int port(String[] args) {
        if (args.length > 0) return Integer.parseInt(args[0]);
        try {
            String xml = new String(Files.readAllBytes(new File("src/main/res/values/strings.xml").toPath()), "UTF-8");
            Matcher m = Pattern.compile("name=\"server_url\"[^>]*>[^<]*:(\\d+)").matcher(xml);
            return m.find() ? Integer.parseInt(m.group(1)) : 3000;
        } catch (Exception e) {
            return 3000;
        }
    }

    public static void main(String[] args) {
        AppServer server = new AppServer(port(args));
        server.start();
        System.out.println("AppServer on port " + port(args) + ", files in " + server.fileDir);
    }
}

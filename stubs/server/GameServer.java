package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the game's own server (server.example and publisher.example in the code): login,
 * version, counters, server time, gamedata, the friend scripts, purchase records and the support
 * data transfer save.php. A plain HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver) that keeps
 * what it is sent in memory and answers from it in the format the client parses: "OK\n" and the
 * payload, or "NG\n<code>\n<message>". No accounts beyond what the client sends, no security.
 * start() sets the system property game.server, which points the client's URLs at it.
 */
public class GameServer implements HttpHandler {
    /** The query's XOR key, the one SyncClient.buildUrl uses. */
    private static final byte[] KEY = {115};
    private static final int MAX_FRIENDS = 10;

    private final HttpServer http;
    private final Map<Integer, User> users = new HashMap<>();
    private int nextUser = 100001;
    private int nextCode = 1001;
    /** Version number answered by version.php and as login's first line. */
    public int version;
    /** The server clock's distance from this machine's, in ms. */
    public long clockOffset;
    /** counter.php totals by key; user_counter.php totals by "userid:key". */
    public final Map<String, Long> counters = new TreeMap<>();
    public final Map<String, Long> userCounters = new TreeMap<>();
    /** gamedata fields by "owner:number:field". */
    public final Map<String, byte[]> gamedata = new HashMap<>();
    /** regist_market_purchase.php records, each "userid:record". */
    public final List<String> purchases = new ArrayList<>();
    /** save.php uploads: chunks by inquiry code, and the info text of each. */
    private final Map<String, TreeMap<Integer, byte[]>> saves = new LinkedHashMap<>();
    public final Map<String, String> saveInfo = new LinkedHashMap<>();
    private final Map<String, String> uploadCodes = new HashMap<>();

    static class User {
        int id;
        String token;
        String name;
        long score = -1;
        long launch;
        int logins;
        /** friend id to state as this user sees it: 1 asks me, 2 I asked, 3 friends */
        final Map<Integer, Integer> friends = new LinkedHashMap<>();
    }

    private GameServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this);
    }

    /** Starts a server on a free loopback port and points game.server at it. */
    public static GameServer start() throws IOException {
        GameServer server = new GameServer();
        server.http.start();
        System.setProperty("game.server", server.host());
        return server;
    }

    /** Runs a server for several launcher runs to share (their -Dserver=HOST:PORT): prints its address and serves until stopped. */
    public static void main(String[] args) throws IOException {
        System.out.println(start().host());
    }

    public String host() {
        return "127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The inquiry codes of the support uploads, oldest first. */
    public synchronized List<String> saveCodes() {
        return new ArrayList<>(saves.keySet());
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        if (body.length >= 4) {
            // every POST body ends with the int 1234567890
            body = java.util.Arrays.copyOf(body, body.length - 4);
        }
        Map<String, String> p = params(ex.getRequestURI().getRawQuery());
        String path = ex.getRequestURI().getPath();
        String script = path.substring(path.lastIndexOf('/') + 1);
        if (script.startsWith("android")) {
            script = script.substring(7);
        }
        byte[] reply;
        try {
            reply = answer(script, p, body);
        } catch (Exception e) {
            reply = ng(500, String.valueOf(e));
        }
        ex.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
        ex.getResponseBody().write(reply);
        ex.close();
    }

    private byte[] answer(String script, Map<String, String> p, byte[] body) throws IOException {
        if (script.equals("save.php")) {
            return save(p, body);
        }
        if (script.equals("login.php")) {
            User u = users.get(parseId(p.get("userid")));
            if (u == null) {
                u = new User();
                u.id = nextUser++;
                u.token = Long.toHexString(Double.doubleToLongBits(Math.random()));
                users.put(u.id, u);
            }
            u.launch = now() / 1000;
            u.logins++;
            return ok(version + "\n" + now() + "\n" + u.id + "\n" + u.token + "\n0");
        }
        if (script.equals("version.php")) {
            return ok(String.valueOf(version));
        }
        if (script.equals("get_time.php")) {
            return ok(String.valueOf(now() / 1000));
        }
        if (script.equals("counter.php")) {
            addCounters(counters, "", p.get("values"));
            return ok("");
        }
        User me = users.get(parseId(p.get("userid")));
        if (me == null) {
            return ng(201, "unknown user");
        }
        if (script.equals("user_counter.php")) {
            addCounters(userCounters, me.id + ":", p.get("values"));
            return ok("");
        }
        if (script.equals("regist_market_purchase.php")) {
            for (String record : new String(body).split("\t")) {
                purchases.add(me.id + ":" + record);
            }
            return ok("");
        }
        if (script.equals("gamedata.php")) {
            return gamedata(me, p.get("mode"), body);
        }
        if (script.equals("regist_friend.php")) {
            if (p.containsKey("name")) {
                me.name = p.get("name");
            }
            if (p.containsKey("m")) {
                me.score = Long.parseLong(p.get("m"));
            }
            return ok("");
        }
        if (script.equals("friend_get.php")) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<Integer, Integer> f : me.friends.entrySet()) {
                sb.append(sb.length() > 0 ? "," : "").append(record(users.get(f.getKey()), f.getValue()));
            }
            return ok(sb.toString());
        }
        User other = users.get(parseId(p.get("friendid")));
        if (other == null || other == me) {
            return ng(204, "该ID不存在");
        }
        if (script.equals("friend_search.php")) {
            return ok(record(other, me.friends.getOrDefault(other.id, 0)));
        }
        int mine = me.friends.getOrDefault(other.id, 0);
        if (script.equals("friend_apply.php") && mine == 0) {
            if (other.friends.size() >= MAX_FRIENDS) {
                return ng(205, "对方的好友已满");
            }
            me.friends.put(other.id, 2);
            other.friends.put(me.id, 1);
            return ok("");
        }
        if (script.equals("friend_apply.php") || script.equals("friend_approve.php")) {
            if (mine == 1) {
                me.friends.put(other.id, 3);
                other.friends.put(me.id, 3);
            }
            return mine == 0 ? ng(204, "没有申请") : ok("");
        }
        if (script.equals("friend_refuse.php")) {
            me.friends.remove(other.id);
            other.friends.remove(me.id);
            return ok("");
        }
        return ng(404, "no such script " + script);
    }

    /** id|nick|state|count|limit, never with an empty field; count is the friend's launches. */
    private static String record(User u, int state) throws IOException {
        String nick = u.name == null || u.name.length() == 0 ? String.valueOf(u.id) : u.name;
        return u.id + "|" + URLEncoder.encode(nick, "UTF-8") + "|" + state + "|" + u.logins + "|" + u.launch;
    }

    /** Body: per phase of mode (set, then get) an int count and that many SaveData blocks. */
    private byte[] gamedata(User me, String mode, byte[] body) throws IOException {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(body));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream reply = new DataOutputStream(out);
        reply.write("OK\n".getBytes());
        for (String phase : mode.split(",")) {
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                in.readInt();
                int friendId = in.readInt();
                int number = in.readInt();
                int owner = friendId >= 0 ? friendId : me.id;
                int entries = in.readInt();
                ByteArrayOutputStream packet = new ByteArrayOutputStream();
                DataOutputStream pk = new DataOutputStream(packet);
                pk.writeInt(owner);
                pk.writeInt(friendId);
                pk.writeInt(number);
                pk.writeInt(entries);
                for (int e = 0; e < entries; e++) {
                    byte[] key = new byte[in.readInt()];
                    in.readFully(key);
                    int len = in.readInt();
                    byte[] value = len < 0 ? null : new byte[len];
                    if (value != null) {
                        in.readFully(value);
                    }
                    String field = owner + ":" + number + ":" + new String(key);
                    if (phase.equals("set")) {
                        gamedata.put(field, unquote(value));
                    } else {
                        byte[] stored = gamedata.get(field);
                        pk.writeInt(key.length);
                        pk.write(key);
                        pk.writeInt(stored == null ? -1 : stored.length);
                        if (stored != null) {
                            pk.write(stored);
                        }
                    }
                }
                if (phase.equals("get")) {
                    reply.writeInt(packet.size());
                    packet.writeTo(reply);
                }
            }
        }
        return out.toByteArray();
    }

    /** The client sends text fields as SQL string literals; the stored value is the text. */
    private byte[] unquote(byte[] value) {
        String s = value == null ? "" : new String(value, StandardCharsets.UTF_8);
        if (s.equals("CURRENT_TIMESTAMP()")) {
            return new java.sql.Timestamp(now()).toString().getBytes();
        }
        if (s.length() >= 2 && s.startsWith("'") && s.endsWith("'")) {
            return s.substring(1, s.length() - 1).replace("''", "'").getBytes(StandardCharsets.UTF_8);
        }
        return value;
    }

    /**
     * Support data: uploads (file=info|save, index, date) are kept under a new inquiry code per
     * date stamp; load=<code>.bin answers the size, or pos/len slices raw (no OK header); delete
     * drops it. A missing code is error -200.
     */
    private byte[] save(Map<String, String> p, byte[] body) {
        if (p.containsKey("file")) {
            String code = uploadCodes.get(p.get("date"));
            if (code == null || p.get("file").equals("info")) {
                code = String.valueOf(nextCode++);
                uploadCodes.put(p.get("date"), code);
                saves.put(code, new TreeMap<>());
                System.out.println("GameServer: support data " + p.get("date") + " stored under inquiry code " + code);
            }
            if (p.get("file").equals("info")) {
                saveInfo.put(code, new String(body, StandardCharsets.UTF_8));
            } else {
                saves.get(code).put(Integer.parseInt(p.get("index")), body);
            }
            return ok(code);
        }
        String name = p.containsKey("load") ? p.get("load") : p.getOrDefault("delete", "");
        TreeMap<Integer, byte[]> chunks = saves.get(name.replaceAll("\\.bin$", ""));
        if (chunks == null) {
            return ng(-200, "该数据不存在");
        }
        if (p.containsKey("delete")) {
            saves.remove(name.replaceAll("\\.bin$", ""));
            return ok("");
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] chunk : chunks.values()) {
            all.writeBytes(chunk);
        }
        byte[] data = all.toByteArray();
        if (p.containsKey("size")) {
            return String.valueOf(data.length).getBytes();
        }
        int pos = Math.min(Integer.parseInt(p.get("pos")), data.length);
        int len = Math.min(Integer.parseInt(p.get("len")), data.length - pos);
        return java.util.Arrays.copyOfRange(data, pos, pos + len);
    }

    /** "key+n,key-n" as SyncClient's counters write them. */
    private static void addCounters(Map<String, Long> totals, String prefix, String values) {
        for (String v : values == null ? new String[0] : values.split(",")) {
            int i = Math.max(v.lastIndexOf('+'), v.lastIndexOf('-'));
            totals.merge(prefix + v.substring(0, i), Long.parseLong(v.substring(i + 1)) * (v.charAt(i) == '-' ? -1 : 1), Long::sum);
        }
    }

    /** The query's parameters; the scrambled _1 (URL, Base64, XOR) is opened into its own. */
    private static Map<String, String> params(String query) throws IOException {
        Map<String, String> p = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (name.equals("_1")) {
                byte[] bytes = Base64.getDecoder().decode(value);
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] ^= KEY[i % KEY.length];
                }
                p.putAll(params(new String(bytes, StandardCharsets.UTF_8)));
            } else if (name.length() > 0) {
                p.put(name, value);
            }
        }
        return p;
    }

    private static int parseId(String id) {
        try {
            return Integer.parseInt(id.trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    private static byte[] ok(String payload) {
        return ("OK\n" + payload).getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] ng(int code, String message) {
        return ("NG\n" + code + "\n" + message).getBytes(StandardCharsets.UTF_8);
    }
}

/*
 * Talks to the game server over HTTP for a single shared client, reachable through the static
 * instance that getInstance() returns. It logs in, keeps the returned user name, token and server
 * rank, and holds local counters and queued uploads until a request succeeds. The static request()
 * path logs in first when needed. It then sends through ServerRequest with a URL from buildUrl,
 * whose query is XOR-ed, encoded and digested. Afterwards afterRequest flushes the counters and
 * the upload queue. serialize() and restore() must read and write the same field order, and sync()
 * batches save-data writes and reads into one gamedata.php call.
 */
package ralrarex.android.store;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Vector;

import ralrarex.android.asset.ServerRequest;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.ClockTime;
import ralrarex.android.util.Codec;
import ralrarex.android.util.HuffmanCodec;
import ralrarex.android.util.LocaleStrings;
import ralrarex.android.util.Md5;
import ralrarex.android.util.ProtectedInt;
import ralrarex.android.util.ProtectedNumber;
import ralrarex.android.util.ProtectedString;
import ralrarex.android.util.Streams;
import ralrarex.android.util.TextUtil;
import ralrarex.android.util.XorCipher;

/**
 * Subclasses supply save() and load(), and must assign instance before any static helper runs,
 * because request() dereferences getInstance() without a null check.
 */
public abstract class SyncClient {
    /**
     * Empty until login or restore fills it; buildUrl adds it as the userid parameter, and
     * buildParam drops that parameter while the name is empty.
     */
    protected ProtectedString userName;
    protected ProtectedString token;
    protected ProtectedString baseUrl;
    /**
     * Set from the first login line or from loadVersion(); getServerId() falls back to defaultId
     * while this is zero.
     */
    protected int rank;
    /**
     * Only ever raised by setAuthLevel(), never lowered by the code here.
     */
    public int authLevel;
    /**
     * Holds -1 until a successful login stores the fifth response line.
     */
    protected int interval;
    protected int defaultId;
    protected int failCount;
    /**
     * When false, login always reports "0" for the cheat flag without running detectCheat().
     */
    protected boolean checkCheat;
    /**
     * Set only after login has parsed and saved its response; flushCounters() and uploadPending()
     * do nothing while it is false.
     */
    protected boolean loggedIn;
    /**
     * Bit set combined by addFlags() and tested by hasFlag(); only its low 16 bits survive
     * serialize().
     */
    protected ProtectedInt flags;
    /**
     * Set by restore() and login(); serialize() writes nothing at all until it is true.
     */
    protected boolean ready;
    protected boolean dirty;
    /**
     * Counters passed as type 0 to addCounterAmount(); they are sent to counter.php together with
     * the package name.
     */
    protected Vector pendingCounters;
    /**
     * Counters of any type other than 0; they are sent to user_counter.php without the package
     * name.
     */
    protected Vector userCounters;
    /**
     * Written by markCheat() with the tamper count, so a non-zero value makes later markCheat()
     * calls do nothing; it is persisted by serialize().
     */
    protected long lastCheckTime;
    protected int sequence;
    protected int mode;
    /**
     * FIFO of PendingUpload entries that uploadPending() replays after each request.
     */
    protected Vector pendingUploads;
    public boolean autoSubmit;
    protected static SyncClient instance;

    /**
     * Keeps the low 8 bits of each int as one byte, runs the bytes through XorCipher.xorWith and
     * Codec.decode, and turns the result into text with the platform charset.
     */
    private String decodeKey(int[] codes) {
        byte[] buf = new byte[codes.length];
        for (int i = 0; i < codes.length; i++) {
            buf[i] = (byte) codes[i];
        }
        XorCipher.xorWith(buf, new byte[0]);
        return new String(Codec.decode(buf));
    }

    /**
     * baseUrl stays null here, so setServer() must run before buildUrl() or any request, which
     * call baseUrl.toString().
     */
    protected SyncClient() {
        this.userName = new ProtectedString("");
        this.token = new ProtectedString("");
        this.interval = -1;
        this.flags = new ProtectedInt();
        this.pendingUploads = new Vector();
        this.pendingCounters = new Vector();
        this.userCounters = new Vector();
        this.autoSubmit = true;
    }

    /** Sets the game server's host; the system property game.server (host:port) overrides it. */
    public void setServer(String host) {
        // The trailing slash lets buildUrl append the "android" prefix and script name directly.
        this.baseUrl = new ProtectedString("http://" + System.getProperty("game.server", host) + "/");
    }

    public boolean isOnline() {
        return this.loggedIn;
    }

    public static SyncClient getInstance() {
        return instance;
    }

    /**
     * The signature bytes are passed both as buildUrl data, which adds the _3 digest, and as the
     * request body. The reply is split on newlines, and login() reads its first five lines.
     */
    private String[] loginRequest(String userId, String country, String packageName, String cheatFlag, byte[] signature) {
        return TextUtil.split(new String(ServerRequest.requestSingle(buildUrl("login.php" + buildParam("userid", userId) + buildParam("", country) + buildParam("pkg", packageName) + buildParam("", cheatFlag), signature), signature, true)), "\n");
    }

    /**
     * Returns null when rawUrl is null. Even then afterRequest runs, so fetch(null) is how login()
     * flushes counters and queued uploads. retryLogin() throws if the login fails, so no request
     * is sent unauthenticated. login() sets loggedIn before its own fetch(null), which keeps this
     * from recursing.
     */
    public static byte[][] request(String rawUrl, byte[] data, boolean encrypt) throws IOException {
        SyncClient client = getInstance();
        if (rawUrl != null && !client.loggedIn) {
            client.retryLogin();
        }
        byte[][] result = null;
        if (rawUrl != null) {
            result = ServerRequest.request(client.buildUrl(rawUrl, data), data, true, encrypt);
        }
        client.afterRequest(rawUrl, data, encrypt);
        return result;
    }

    /**
     * Yields "" for a null or empty value, so optional parameters can be concatenated
     * unconditionally. Otherwise the name gets a leading "&" and a trailing "=" only when it lacks
     * them: ("pid=", "115") gives "&pid=115", and ("userid", "a b") gives "&userid=a+b".
     */
    public static String buildParam(String name, String value) {
        String encoded;
        String result = "";
        if (value != null && value.length() != 0) {
            try {
                encoded = URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // Fallback for the checked exception of the charset overload; it encodes with the
                // platform default charset instead.
                encoded = URLEncoder.encode(value);
            }
            if (name.startsWith("&")) {
                result = name;
            } else {
                result = "&" + name;
            }
            if (!name.endsWith("=")) {
                result = result + "=";
            }
            result = result + encoded;
        }
        return result;
    }

    /**
     * Sends without XOR encryption of the body and returns only the first response block, or null
     * when there is none.
     */
    public static byte[] fetchWithData(String rawUrl, byte[] data) throws IOException {
        byte[][] responses = request(rawUrl, data, false);
        return (responses == null || responses.length == 0) ? null : responses[0];
    }

    public static byte[] fetch(String rawUrl) throws IOException {
        byte[][] responses = request(rawUrl, null, false);
        return (responses == null || responses.length == 0) ? null : responses[0];
    }

    /**
     * Each step swallows its own exception, so a failing counter flush neither stops the upload
     * queue nor fails the request that triggered it.
     */
    protected void afterRequest(String url, byte[] data, boolean encrypt) {
        try {
            flushCounters();
        } catch (Exception e) {
        }
        try {
            uploadPending();
        } catch (Exception e) {
        }
    }

    protected static String getSignature() {
        PackageManager pm = IApplication.getCurrentApp().getPackageManager();
        try {
            // Flag value 64 is PackageManager.GET_SIGNATURES. Only the first signer is used, and a
            // missing package yields "".
            PackageInfo pi = pm.getPackageInfo(IApplication.getCurrentApp().getPackageName(), 64);
            if (0 < pi.signatures.length) {
                return pi.signatures[0].toCharsString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Each list is joined with commas through Counter.toString(); keys "play" with 2 and "cheat"
     * with -1 give "play+2,cheat-1". The list is swapped for an empty one before sending, and the
     * old list is put back if the request or save fails. The exception is rethrown, so a failure
     * in the first block skips the second.
     */
    private void flushCounters() throws IOException {
        if (this.loggedIn) {
            if (this.pendingCounters.size() > 0) {
                String s = "";
                for (int i = 0; i < this.pendingCounters.size(); i++) {
                    if (s.length() > 0) {
                        s = s + ",";
                    }
                    s = s + this.pendingCounters.elementAt(i);
                }
                String s2 = "counter.php" + buildParam("values", s) + buildParam("pkg", IApplication.getCurrentApp().getPackageName());
                Vector vv = this.pendingCounters;
                this.pendingCounters = new Vector();
                try {
                    String sss = getUrl(s2);
                    ServerRequest.requestSingle(sss, null, true);
                    save();
                } catch (Exception e) {
                    this.pendingCounters = vv;
                    throw e;
                }
            }
            if (this.userCounters.size() > 0) {
                String s3 = "";
                for (int i2 = 0; i2 < this.userCounters.size(); i2++) {
                    if (s3.length() > 0) {
                        s3 = s3 + ",";
                    }
                    s3 = s3 + this.userCounters.elementAt(i2);
                }
                String s4 = "user_counter.php" + buildParam("values", s3);
                Vector vec = this.userCounters;
                this.userCounters = new Vector();
                try {
                    String sss = getUrl(s4);
                    ServerRequest.requestSingle(sss, null, true);
                    save();
                } catch (Exception e) {
                    this.userCounters = vec;
                    throw e;
                }
            }
        }
    }

    /**
     * The reply body is parsed as an integer by loadVersion(), which throws NumberFormatException
     * on non-numeric text.
     */
    private String fetchVersion() {
        return new String(ServerRequest.requestSingle(getUrl("version.php"), null, true));
    }

    /**
     * Gives the storage encoding of a column. It returns -1 for null input or any table other than
     * t_gamedata, 1 for names matching s followed by digits, country, ins_date, login or upload
     * (after trimming), 2 for names matching the second pattern, and 0 otherwise.
     */
    protected int classifyField(String table, String field) {
        if (table == null || field == null) {
            return -1;
        }
        String field2 = field.trim();
        if (table.equals("t_gamedata")) {
            if (field2.matches("^(s[0-9]+|country|ins_date|login|upload)$")) {
                return 1;
            }
            if (field2.matches("")) {
                return 2;
            }
            return 0;
        }
        return -1;
    }

    public String buildUrl(String rawUrl, byte[] data) {
        String url = rawUrl;
        String params = "";
        if (url.startsWith("http://")) {
            int i = url.lastIndexOf(47);
            if (i != -1) {
                url = url.substring(i + 1);
            }
        }
        int index = url.indexOf("?");
        if (index == -1) {
            index = url.indexOf("&");
        }
        if (index != -1) {
            params = url.substring(index + 1);
            url = url.substring(0, index);
            if (params.length() > 0) {
                params = "&" + params;
            }
        }

        if (!params.contains("&pid=")) {
            params = params + buildParam("pid=", String.valueOf(115));
        }
        if (!params.contains("")) {
            params = params + buildParam("", String.valueOf(this.defaultId));
        }
        if (!params.contains("&userid=")) {
            params = params + buildParam("userid=", getUserName());
        }
        String url2 = TextUtil.replaceAll(params, "&&", "&");
        if (url2.length() > 0) {
            url = url + "?" + url2.substring(1);
        }
        String result = this.baseUrl.toString() + "android";
        String url3 = result + "" + url;
        // The loop repeats until no NULLGWDOCOMO marker is left, replacing each 12-character
        // marker with android_id. Only the else branch returns.
        while (true) {
            int index2 = url3.indexOf("NULLGWDOCOMO");
            if (index2 != -1) {
                url3 = url3.substring(0, index2) + "android_id" + url3.substring(index2 + 12);
            } else {
                int index3 = url3.indexOf('?');
                String url4 = "";
                if (index3 != -1) {
                    String query = url3.substring(index3 + 1);
                    url3 = url3.substring(0, index3);
                    // The whole plain query, for example "pid=115&userid=abc", is XOR-ed and
                    // encoded into _1. _2 is the MD5 hex of that encoded text, and _3 is the MD5
                    // of the request body when there is one.
                    byte[] bytes = query.getBytes();
                    // the project's own key, shared with the stand-in server (stubs/server)
                    XorCipher.xorBytes(bytes, new byte[]{115});
                    String encodedQuery = Codec.encode(bytes);
                    url4 = ((("" + "&_1=" + URLEncoder.encode(encodedQuery)) + "&_2=" + Md5.hexDigest(encodedQuery.getBytes())));
                }
                if (data != null) {
                    url4 = url4 + "&_3=" + Md5.hexDigest(data);
                }
                String suffix = url4 + "";
                if (LocaleStrings.isJapanese()) {
                    suffix = suffix + "";
                }
                String finalQuery = suffix;
                // substring(1) removes the leading "&" of the first parameter, and a URL without
                // any parameters is returned with no "?".
                return finalQuery.length() > 0 ? url3 + "?" + finalQuery.substring(1) : url3;
            }
        }
    }

    /**
     * Always saves right away, because it passes isUser as true.
     */
    public void addCounter(int type, String key) {
        addCounterAmount(type, key, 1, true);
    }

    /**
     * Type 0 selects pendingCounters and any other type selects userCounters. Repeated keys are
     * merged, so adding "play" with 1 and then with 3 leaves one counter of 4. Amounts may be
     * negative, key must be non-null, and when isUser is true save() runs with its errors ignored.
     */
    public void addCounterAmount(int type, String key, int amount, boolean isUser) {
        Vector vec = type == 0 ? this.pendingCounters : this.userCounters;
        Counter counter = null;
        for (int i = 0; i < vec.size() && counter == null; i++) {
            Counter c = (Counter) vec.elementAt(i);
            if (key.equals(c.key)) {
                counter = c;
            }
        }
        if (counter == null) {
            counter = new Counter(key, 0);
            vec.addElement(counter);
        }
        counter.count += amount;
        if (isUser) {
            try {
                save();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Hook for subclass state written after the upload queue; readExtra() must read exactly what
     * this writes.
     */
    protected void writeExtra(OutputStream os) throws IOException {
    }

    /** Reads back what serialize() wrote, in its order; the client is then ready to be saved. */
    public void restore(byte[] data) throws IOException {
        // Null or empty data, such as serialize() produces before ready, skips all reads but still
        // marks the client ready.
        if (data != null && data.length > 0) {
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            // Skips the leading zero byte that serialize() writes.
            Streams.readByte(in);
            this.userName = new ProtectedString(Streams.readString(in));
            this.token = new ProtectedString(Streams.readString(in));
            this.mode = Streams.readByte(in);
            this.sequence = Streams.readInt(in);
            this.lastCheckTime = Streams.readLong(in);
            this.flags = new ProtectedInt(Streams.readInt(in));
            // Entries are appended to the current lists, so this expects a client whose counters
            // and upload queue are still empty. Each counter count is one byte, while the upload
            // count is an int, matching serialize().
            for (Vector counters : new Vector[] {this.pendingCounters, this.userCounters}) {
                for (int n = Streams.readByte(in); n > 0; n--) {
                    counters.addElement(new Counter(Streams.readString(in), Streams.readLong(in)));
                }
            }
            for (int n = Streams.readInt(in); n > 0; n--) {
                this.pendingUploads.addElement(PendingUpload.read(in));
            }
            readExtra(in);
        }
        this.ready = true;
    }

    protected void readExtra(InputStream in) throws IOException {
    }

    /**
     * True when any of the given bits is set: flags 0b101 with flag 4 gives true, and with flag 2
     * gives false.
     */
    public boolean hasFlag(int flag) {
        return (this.flags.getInt() & flag) != 0;
    }

    /**
     * Hook for subclasses; the base class handles no results.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * A failed request is rethrown when required is true. Otherwise it is rethrown when failCount
     * is at least 2, or is 1 while Wi-Fi is off; in every other case login returns false.
     */
    public boolean login(boolean required) throws IOException {
        Locale locale = Locale.getDefault();
        String[] fields;
        try {
            fields = loginRequest(ProtectedString.stringOf(this.userName), locale.getCountry(), IApplication.getCurrentApp().getPackageName(), (this.checkCheat && detectCheat()) ? "1" : "0", getSignature().getBytes());
        } catch (Exception e) {
            if (required) {
                throw e;
            } else if (this.failCount >= 2 || (this.failCount == 1 && !isWifiEnabled())) {
                throw e;
            } else {
                return false;
            }
        }
        // Reply lines are rank, server time, user name, token and interval, in that order. A short
        // or non-numeric reply throws here, before any state changes.
        this.rank = Integer.parseInt(fields[0]);
        long serverTime = Long.parseLong(fields[1]);
        this.userName = new ProtectedString(fields[2]);
        this.token = new ProtectedString(fields[3]);
        this.interval = Integer.parseInt(fields[4]);
        this.ready = true;
        ClockTime.start(serverTime);
        // Gives a client with mode -1 mode 1 on its first successful login.
        if (this.mode == -1) {
            this.mode = 1;
        }
        // State is saved before loggedIn becomes true, and fetch(null) then flushes the counters
        // and queued uploads under the new login.
        save();
        this.loggedIn = true;
        fetch(null);
        return true;
    }

    /**
     * Reverses encodeValue() for one column. Code 1 round-trips the bytes through a UTF-8 string
     * and back with the platform charset. Code 2 strips a flag byte and Huffman-decompresses the
     * rest when the flag is 1, so [0, 65, 66] becomes [65, 66]. An empty array or any other code
     * passes through unchanged.
     */
    protected byte[] decodeValue(String table, String field, byte[] data) {
        if (data != null) {
            int encoding = classifyField(table, field);
            if (encoding == 1) {
                try {
                    data = new String(data, "UTF-8").getBytes();
                } catch (Exception e) {
                }
            } else if (encoding == 2 && data.length > 0) {
                boolean compressed = false;
                if (data[0] == 1) {
                    compressed = true;
                }
                byte[] newData = new byte[data.length - 1];
                System.arraycopy(data, 1, newData, 0, newData.length);
                if (compressed) {
                    data = HuffmanCodec.decompress(newData);
                } else {
                    data = newData;
                }
            }
        }
        return data;
    }

    /**
     * An empty reply gives an empty array; otherwise each line of the UTF-8 text becomes one
     * element.
     */
    public String[] fetchList(String fields) throws IOException {
        byte[] data = fetchWithData("" + buildParam("", fields), null);
        String text = new String(data, "UTF-8");
        if (text.length() == 0) {
            return new String[0];
        }
        return TextUtil.split(text, "\n", true);
    }

    /**
     * Sends all set and get work for dataList in one gamedata.php call. When nothing is fetched
     * back it returns dataList itself; otherwise it returns copies, and only copies matched by a
     * response block end up with valid set.
     */
    public SaveData[] sync(SaveData[] dataList) throws IOException {
        if (dataList.length == 0) {
            return dataList;
        }
        Vector[] payloads = new Vector[2];
        int[] indices = new int[dataList.length];
        // Sort indices by friendId * 1000 + number
        for (int i = 0; i < indices.length; i++) {
            indices[i] = i;
        }
        // Bubble sort over indices leaves dataList untouched. friendId 2 with number 5 (2005)
        // sorts before friendId 3 with number 0 (3000), and the grouping holds only while numbers
        // stay below 1000.
        for (int i = 0; i < indices.length - 1; i++) {
            for (int j = indices.length - 1; j > i; j--) {
                SaveData a = dataList[indices[j - 1]];
                SaveData b = dataList[indices[j]];
                long aScore = a.friendId.getInt() * 1000L + a.getNumber();
                long bScore = b.friendId.getInt() * 1000L + b.getNumber();
                if (aScore > bScore) {
                    int temp = indices[j];
                    indices[j] = indices[j - 1];
                    indices[j - 1] = temp;
                }
            }
        }
        // Build request payload
        ByteArrayOutputStream baos = null;
        byte[] payload;
        try {
            baos = new ByteArrayOutputStream();
            // Phase 0 collects the set part of each record and phase 1 the get part through
            // copyFiltered(). A phase with no entries writes nothing at all, so the payload holds
            // up to two count-prefixed blocks and modeStr names which ones are present.
            for (int phase = 0; phase < payloads.length; phase++) {
                Vector entries = new Vector();
                payloads[phase] = entries;
                for (int j = 0; j < indices.length; j++) {
                    SaveData data = dataList[indices[j]];
                    data = data.copyFiltered(phase == 0);
                    if (data.entries.size() > 0) {
                        entries.addElement(data);
                    }
                }
                if (entries.size() != 0) {
                    Streams.writeInt(baos, entries.size());
                    for (int j = 0; j < entries.size(); j++) {
                        SaveData data = (SaveData) entries.elementAt(j);
                        data.writeTo(baos);
                    }
                }
            }
            payload = baos.toByteArray();
        } finally {
            if (baos != null) {
                baos.close();
            }
        }
        // Send request only if there is data to set or get
        if (payloads[0].size() == 0 && payloads[1].size() == 0) {
            // Nothing to set or get, so no request is made.
            return dataList;
        }
        // Produces "set", "get" or "set,get" in phase order, matching the order of the blocks in
        // the payload.
        String modeStr = "";
        for (int phase = 0; phase < payloads.length; phase++) {
            if (payloads[phase].size() != 0) {
                if (modeStr.length() > 0) {
                    modeStr = modeStr + ",";
                }
                if (phase == 0) {
                    modeStr = modeStr + "set";
                } else if (phase == 1) {
                    modeStr = modeStr + "get";
                }
            }
        }
        String url = "gamedata.php" + buildParam("mode", modeStr);
        byte[][] responses = null;
        // Only a get needs the response, so it uses the encrypted request(); a set-only call uses
        // fetchWithData(), ignores the reply and returns the original list.
        if (payloads[1].size() > 0) {
            responses = request(url, payload, true);
        } else {
            fetchWithData(url, payload);
        }
        if (responses != null) {
            // Copies start invalid, and each response block that finds its record marks it valid
            // again.
            SaveData[] result = new SaveData[dataList.length];
            for (int i = 0; i < dataList.length; i++) {
                result[i] = dataList[i].copy();
                result[i].valid = false;
            }
            for (int resp = 0; resp < responses.length; resp++) {
                if (responses[resp].length != 0) {
                    ByteArrayInputStream bais = null;
                    try {
                        bais = new ByteArrayInputStream(responses[resp]);
                        int userId = Streams.readInt(bais);
                        int friendId = Streams.readInt(bais);
                        int number = Streams.readInt(bais);
                        SaveData match = null;
                        for (int k = 0; k < result.length; k++) {
                            SaveData candidate = result[k];
                            // A candidate is taken when its number matches and either its userId
                            // or its friendId matches the block header.
                            if (candidate.userId.getInt() != userId && candidate.friendId.getInt() != friendId) {
                                continue;
                            }
                            if (candidate.number.getInt() == number) {
                                match = candidate;
                                break;
                            }
                        }
                        match.valid = true;
                        int entryCount = Streams.readInt(bais);
                        // Counts and lengths are checked against the bytes still unread, so a
                        // malformed block throws IOException instead of reading past its end.
                        if (entryCount < 0 || entryCount > bais.available()) {
                            throw new IOException("Invalid entry count: " + entryCount);
                        }
                        for (int e = 0; e < entryCount; e++) {
                            String fieldName = Streams.readString(bais);
                            byte[] entryData = null;
                            int dataLen = Streams.readInt(bais);
                            if (dataLen < -1 || dataLen > bais.available()) {
                                throw new IOException("Invalid data length: " + dataLen);
                            }
                            // A length of -1 stands for a null value, which is passed to
                            // decodeValue() and stored as null.
                            if (dataLen != -1) {
                                entryData = Streams.readFully(bais, dataLen);
                            }
                            byte[] decoded = decodeValue("t_gamedata", fieldName, entryData);
                            match.putData(fieldName, decoded);
                        }
                    } finally {
                        if (bais != null) {
                            bais.close();
                        }
                    }
                }
            }
            dataList = result;
        }
        return dataList;
    }

    /**
     * No body, so the URL carries no _3 digest.
     */
    public String getUrl(String url) {
        return buildUrl(url, null);
    }

    /**
     * The level only rises, so setAuthLevel(true) followed by setAuthLevel(false) leaves 2.
     */
    public void setAuthLevel(boolean hasTamper) {
        int level = hasTamper ? 2 : 1;
        if (this.authLevel < level) {
            this.authLevel = level;
        }
    }

    /**
     * Bits are OR-ed into a new ProtectedInt, so flags already set are never cleared here.
     */
    public void addFlags(int extraFlags) {
        this.flags = new ProtectedInt(this.flags.getInt() | extraFlags);
    }

    /**
     * restore() must read this exact order: a zero byte, user name, token, mode byte, sequence,
     * last check time and flags, then both counter lists with one-byte sizes, then the upload
     * queue with an int size, then writeExtra().
     */
    public byte[] serialize() throws IOException {
        byte[] result;
        if (!isReady()) {
            result = new byte[0];
        } else {
            ByteArrayOutputStream bos = null;
            try {
                bos = new ByteArrayOutputStream();
                Streams.writeByte(bos, (byte) 0);
                Streams.writeString(bos, this.userName.toString());
                Streams.writeString(bos, this.token.toString());
                Streams.writeByte(bos, (byte) this.mode);
                Streams.writeInt(bos, this.sequence);
                Streams.writeLong(bos, this.lastCheckTime);
                // Flags above the low 16 bits are not persisted and are lost across a save and
                // restore.
                Streams.writeInt(bos, this.flags.getInt() & 0xFFFF);
                Streams.writeByte(bos, (byte) this.pendingCounters.size());
                for (int i = 0; i < this.pendingCounters.size(); i++) {
                    Counter entry = (Counter) this.pendingCounters.elementAt(i);
                    Streams.writeString(bos, entry.key);
                    Streams.writeLong(bos, entry.count);
                }
                Streams.writeByte(bos, (byte) this.userCounters.size());
                for (int i = 0; i < this.userCounters.size(); i++) {
                    Counter entry = (Counter) this.userCounters.elementAt(i);
                    Streams.writeString(bos, entry.key);
                    Streams.writeLong(bos, entry.count);
                }
                Streams.writeInt(bos, this.pendingUploads.size());
                for (int i = 0; i < this.pendingUploads.size(); i++) {
                    PendingUpload upload = (PendingUpload) this.pendingUploads.elementAt(i);
                    upload.write(bos);
                }
                writeExtra(bos);
                result = bos.toByteArray();
            } finally {
                if (bos != null) {
                    bos.close();
                }
            }
        }
        return result;
    }

    /**
     * Code 1 turns the value into a single-quoted literal: it trims the text and doubles embedded
     * quotes, so O'Neil becomes 'O''Neil'. The exact text CURRENT_TIMESTAMP() is left unquoted and
     * untrimmed. Code 2 prefixes a flag byte, and any other code returns the data unchanged.
     */
    protected byte[] encodeValue(String table, String field, byte[] data) {
        if (data != null) {
            int encoding = classifyField(table, field);
            if (encoding == 1) {
                String str = new String(data);
                String trimmed = str.trim();
                if (!trimmed.equals("CURRENT_TIMESTAMP()")) {
                    StringBuilder sb = new StringBuilder();
                    for (int s = 0; s < trimmed.length(); s++) {
                        char ch = trimmed.charAt(s);
                        sb.append(ch);
                        if (ch == '\'') {
                            sb.append(ch);
                        }
                    }
                    str = "'" + sb.toString() + "'";
                }
                try {
                    data = str.getBytes("UTF-8");
                } catch (Exception e) {
                    data = str.getBytes();
                }
            } else if (encoding == 2) {
                byte[] compressed = null;
                try {
                    compressed = HuffmanCodec.compress(data);
                    // Compression counts only when strictly smaller. Ten bytes that compress to
                    // six are stored as seven bytes with flag 1, and ten that stay at ten are
                    // stored raw as eleven bytes with flag 0.
                    if (compressed.length >= data.length) {
                        compressed = null;
                    }
                } catch (Exception e) {
                }
                if (compressed == null) {
                    byte[] newData = new byte[data.length + 1];
                    newData[0] = 0;
                    System.arraycopy(data, 0, newData, 1, data.length);
                    data = newData;
                } else {
                    byte[] newData = new byte[compressed.length + 1];
                    newData[0] = 1;
                    data = newData;
                    System.arraycopy(compressed, 0, data, 1, compressed.length);
                }
            }
        }
        return data;
    }

    public void clearDirty() {
        this.dirty = false;
    }

    public void setAutoSubmit(boolean autoSubmit) {
        this.autoSubmit = autoSubmit;
    }

    /**
     * Used by request(), so a failed login there is always rethrown rather than returning false.
     */
    public boolean retryLogin() throws IOException {
        return login(true);
    }

    /**
     * Replaces rank with the number that version.php returns.
     */
    public void loadVersion() {
        this.rank = Integer.parseInt(fetchVersion());
    }

    public String getUserName() {
        return ProtectedString.stringOf(this.userName);
    }

    public boolean hasUserName() {
        return getUserName().length() > 0;
    }

    public String getToken() {
        return ProtectedString.stringOf(this.token);
    }

    /**
     * Replays the queue from the front, one entry at a time, and stops at the first failure so the
     * rest wait for the next afterRequest.
     */
    protected void uploadPending() {
        if (this.loggedIn) {
            while (this.pendingUploads.size() > 0) {
                PendingUpload upload = (PendingUpload) this.pendingUploads.firstElement();
                this.pendingUploads.removeElementAt(0);
                try {
                    // Counted before sending, so a failure on the last allowed attempt reaches the
                    // limit check below.
                    upload.attempts++;
                    String url = ProtectedString.stringOf(upload.url);
                    // A missing userid is appended raw, without the URL encoding buildParam would
                    // apply.
                    if (!url.contains("&userid=")) {
                        url += "&userid=" + getUserName();
                    }
                    ServerRequest.requestSingle(url, upload.data, true);
                } catch (Throwable e) {
                    // Error code 2 does not count as an attempt: the increment is undone and the
                    // entry goes to the back of the queue.
                    if (ServerRequest.getErrorCode() != 2) {
                        // Age in whole days, with 86400000 ms per day, measured from the ClockTime
                        // elapsed value stored when the entry was queued.
                        long elapsed = ClockTime.getElapsed() - upload.time;
                        long dayElapsed = elapsed / 86400000;
                        // A limit of -1 disables that check. When a limit is reached the entry is
                        // not requeued and so is dropped; for example, maxAttempts 3 drops it
                        // after its third failure.
                        if ((upload.maxDays != -1 && dayElapsed >= upload.maxDays)
                                || (upload.maxAttempts != -1 && upload.attempts >= upload.maxAttempts)) {
                            break;
                        }
                        this.pendingUploads.addElement(upload);
                        break;
                    } else {
                        upload.attempts--;
                        this.pendingUploads.addElement(upload);
                        break;
                    }
                }
            }
        }
    }

    /**
     * "wifi" is the Context.WIFI_SERVICE name.
     */
    public boolean isWifiEnabled() {
        WifiManager wm = (WifiManager) IApplication.getCurrentApp().getSystemService("wifi");
        return wm.isWifiEnabled();
    }

    public int getServerId() {
        return this.rank == 0 ? this.defaultId : this.rank;
    }

    /**
     * Runs at most once per persisted state: it needs lastCheckTime still 0 and a non-zero tamper
     * count, then stores that count as the marker. Both counter additions skip their own save, and
     * a single save() covers them, with its errors ignored.
     */
    public void markCheat() {
        if (this.lastCheckTime == 0 && ProtectedNumber.getTamperCount() > 0) {
            this.lastCheckTime = ProtectedNumber.getTamperCount();
            addCounterAmount(0, "cheat", 1, false);
            addCounterAmount(1, "cheat", 1, false);
            try {
                save();
            } catch (Exception e) {
            }
        }
    }

    public long getLastCheckTime() {
        return this.lastCheckTime;
    }

    /**
     * Called after login, successful counter flushes, user counter changes and markCheat().
     */
    public abstract void save() throws IOException;

    public abstract void load() throws IOException;

    /**
     * Reflectively calls a static String-taking method on a class found by name and reports true
     * when the first value is "0" or the second is "1". Any reflection failure is ignored, and the
     * method then reports true if any listed path exists.
     */
    public boolean detectCheat() {
        IApplication.getCurrentApp();
        try {
            Class clazz = Class.forName(decodeKey(new int[]{}));
            Method getMethod = clazz.getMethod(decodeKey(new int[]{}), String.class);
            Object value = getMethod.invoke(clazz, decodeKey(new int[]{}));
            if ((value != null) && value.equals("0")) {
                return true;
            }
            value = getMethod.invoke(clazz, decodeKey(new int[]{}));
            if ((value != null) && value.equals("1")) {
                return true;
            }
        } catch (Exception e) {
        }
        int[][] paths = {};
        int i = 0;
        while (true) {
            if (i >= paths.length) {
                break;
            }
            String path = decodeKey(paths[i]);
            File f = new File(path);
            if (f != null && f.exists()) {
                return true;
            }
            i++;
        }
        return false;
    }

    public boolean isReady() {
        return this.ready;
    }

    /**
     * Keyed running total that flushCounters() sends as text.
     */
    protected static class Counter {
        public String key;
        public long count;

        public Counter() {
        }

        public Counter(String key, long count) {
            this.key = key;
            this.count = count;
        }

        /**
         * Non-negative counts get an explicit "+", and negative ones keep their own "-", so
         * "coins" with -3 gives "coins-3" and with 0 gives "coins+0".
         */
        public String toString() {
            return this.key + (this.count >= 0 ? "+" : "") + this.count;
        }
    }

    /**
     * Queued request replayed by uploadPending(), with a day limit and an attempt limit where -1
     * means unlimited.
     */
    protected static class PendingUpload {
        public ProtectedString url;
        public byte[] data;
        public long time;
        public int attempts;
        public int maxDays;
        public int maxAttempts;

        /**
         * read() must mirror this order. A boolean marks whether a body follows, and attempts,
         * maxDays and maxAttempts each take a single byte.
         */
        public void write(OutputStream os) throws IOException {
            Streams.writeString(os, ProtectedString.stringOf(this.url));
            Streams.writeBoolean(os, this.data != null);
            if (this.data != null) {
                Streams.writeBytesWithLength(os, this.data, true);
            }
            Streams.writeLong(os, this.time);
            Streams.writeByte(os, (byte) this.attempts);
            Streams.writeByte(os, (byte) this.maxDays);
            Streams.writeByte(os, (byte) this.maxAttempts);
        }

        /**
         * Reads fields in the order write() produced them, with a null body when the presence byte
         * is 0.
         */
        public static PendingUpload read(InputStream in) throws IOException {
            PendingUpload upload = new PendingUpload();
            upload.url = new ProtectedString(Streams.readString(in));
            upload.data = Streams.readByte(in) != 0 ? Streams.readBlock(in, true) : null;
            upload.time = Streams.readLong(in);
            upload.attempts = Streams.readByte(in);
            upload.maxDays = Streams.readByte(in);
            upload.maxAttempts = Streams.readByte(in);
            return upload;
        }
    }
}

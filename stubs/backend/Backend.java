// Stand-in for the app's real backend servers, which can't be had here: one small HTTP and HTTPS
// server on loopback that answers every host the app names (stubs/hosts maps them to 127.0.0.1),
// computing each answer from what it stores during the run and from the request.
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Starts and stops the stand-in server and keeps what it stores. HTTPS takes its key from the JKS
 * store named by javax.net.ssl.trustStore (password javax.net.ssl.trustStorePassword), the same
 * store the app trusts. Data files are read from the classpath (package backend), or else from
 * stubs/backend/ under the working directory.
 */
public final class Backend {

    static final Charset UTF8 = StandardCharsets.UTF_8;
    static final Object LOCK = new Object();
    static final Random RANDOM = new Random();

    private static ServerSocket sHttp;
    private static ServerSocket sHttps;
    private static KeyManager[] sKeys;
    private static ExecutorService sExecutor;

    // Data files, read at each start
    static JSONArray sQuestions;
    static JSONArray sEssays;
    static JSONObject sApp;
    // {level P|C|D|S, code (category for S), name, parent code, pinyin}
    static final List<String[]> sLocations = new ArrayList<String[]>();

    // What arrives during one run
    static final Map<String, JSONObject> sAccounts = new HashMap<String, JSONObject>();
    static final Map<String, String[]> sCodes = new HashMap<String, String[]>();
    static final Set<String> sTokens = new HashSet<String>();
    static final List<String> sReports = new ArrayList<String>();
    static final Map<String, byte[]> sImages = new HashMap<String, byte[]>();
    static final Map<Integer, Integer> sViews = new HashMap<Integer, Integer>();
    static final Map<String, JSONArray> sDraws = new HashMap<String, JSONArray>();

    private Backend() {
    }

    /**
     * Starts the servers once; later calls do nothing until stop(). Each start begins with the
     * data files only, nothing stored.
     */
    public static synchronized void start() throws IOException {
        if (sHttp != null) {
            return;
        }
        try {
            load();
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // The address stubs/hosts gives the app's hosts (127.0.0.1; another loopback address lets
        // a second checkout on this machine run its own server at the same time).
        InetAddress loopback = InetAddress.getByName("www.homework-api.example");
        ServerSocket http = new ServerSocket();
        ServerSocket https = null;
        String store = System.getProperty("javax.net.ssl.trustStore");
        try {
            http.setReuseAddress(true);
            http.bind(new InetSocketAddress(loopback, 80));
            if (store != null) {
                char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
                kmf.init(KeyStore.getInstance(new File(store), password), password);
                sKeys = kmf.getKeyManagers();
                https = new ServerSocket();
                https.setReuseAddress(true);
                https.bind(new InetSocketAddress(loopback, 443));
            } else {
                System.err.println("backend: javax.net.ssl.trustStore is not set, so no HTTPS");
            }
        } catch (IOException | GeneralSecurityException e) {
            http.close();
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
        sExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        });
        sHttp = http;
        sHttps = https;
        listen(http, false);
        if (https != null) {
            listen(https, true);
        }
    }

    public static synchronized void stop() {
        if (sHttp == null) {
            return;
        }
        try {
            sHttp.close();
            if (sHttps != null) {
                sHttps.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        sExecutor.shutdown();
        sHttp = null;
        sHttps = null;
    }

    /** The bodies of the reports that arrived on app/report, oldest first. */
    public static List<String> reports() {
        synchronized (LOCK) {
            return new ArrayList<String>(sReports);
        }
    }

    /** The code last sent by SMS to the number and not yet used, or null. */
    public static String smsCode(String number) {
        synchronized (LOCK) {
            String[] sent = sCodes.get(number);
            return sent == null ? null : sent[0];
        }
    }

    /** Publishes a release, which the update check then offers. */
    public static void setRelease(String version, String info) {
        synchronized (LOCK) {
            try {
                sApp.getJSONObject("release").put("version", version).put("info", info);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static void load() throws IOException, JSONException {
        synchronized (LOCK) {
            sQuestions = new JSONArray(read("questions.json"));
            sEssays = new JSONArray(read("essays.json"));
            sApp = new JSONObject(read("app.json"));
            sLocations.clear();
            String province = "", city = "", district = "";
            for (String line : read("locations.txt").split("\n")) {
                String[] f = line.trim().split(" ");
                if (f.length < 3 || line.startsWith("#")) {
                    continue;
                }
                if (f[0].equals("P")) {
                    sLocations.add(new String[]{"P", f[1], f[2], "", ""});
                    province = f[1];
                } else if (f[0].equals("C")) {
                    sLocations.add(new String[]{"C", f[1], f[2], province, ""});
                    city = f[1];
                } else if (f[0].equals("D")) {
                    sLocations.add(new String[]{"D", f[1], f[2], city, ""});
                    district = f[1];
                } else if (f[0].equals("S") && f.length > 3) {
                    sLocations.add(new String[]{"S", f[1], f[2], district, f[3]});
                }
            }
            sAccounts.clear();
            sCodes.clear();
            sTokens.clear();
            sReports.clear();
            sImages.clear();
            sViews.clear();
            sDraws.clear();
        }
    }

    /** A data file's text without its "//" comment lines, which not every org.json skips. */
    private static String read(String name) throws IOException {
        InputStream in = Backend.class.getResourceAsStream(name);
        if (in == null) {
            in = new FileInputStream(new File(System.getProperty("user.dir"), "stubs/backend/" + name));
        }
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), UTF8).replaceAll("(?m)^//.*$", "");
        }
    }

    private static void listen(ServerSocket server, boolean tls) {
        sExecutor.execute(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    sExecutor.execute(() -> serve(socket, tls));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    /**
     * Answers one HTTP/1.1 request on the connection, then closes it. The JDK's HttpServer is not
     * used because it refuses any path that starts with "//", and the app's login path does.
     * TLS comes from the first provider at the time of the connection: under Robolectric that is
     * Conscrypt, whose key generators the JDK's own TLS cannot use.
     */
    private static void serve(Socket socket, boolean tls) {
        try (Socket plain = socket; Socket s = tls ? secure(plain) : plain) {
            s.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            String[] request = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<String, String>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(UTF8));
                out.flush();
            }
            byte[] body;
            if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
                ByteArrayOutputStream chunks = new ByteArrayOutputStream();
                for (int size; (size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) {
                    chunks.write(in.readNBytes(size));
                }
                while (!readLine(in).isEmpty()) {
                    // trailer
                }
                body = chunks.toByteArray();
            } else {
                body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            }
            Reply reply = reply(new Call(request[0], request[1], headers, body));
            out.write(("HTTP/1.1 " + reply.status + (reply.status == 200 ? " OK" : " Error") + "\r\nContent-Type: "
                    + reply.type + "\r\nContent-Length: " + reply.body.length + "\r\nConnection: close\r\n\r\n")
                    .getBytes(UTF8));
            if (!request[0].equals("HEAD")) {
                out.write(reply.body);
            }
            out.flush();
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            // a broken, timed out or malformed request ends its connection
        }
    }

    private static Socket secure(Socket socket) throws IOException, GeneralSecurityException {
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(sKeys, null, null);
        SSLSocket secure = (SSLSocket) ssl.getSocketFactory().createSocket(socket, null, socket.getPort(), true);
        secure.setUseClientMode(false);
        return secure;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new EOFException();
            }
            line.write(b);
        }
        return new String(line.toByteArray(), UTF8).replaceFirst("\r$", "");
    }

    private static Reply reply(Call call) {
        try {
            Reply reply;
            synchronized (LOCK) {
                switch (call.host) {
                    case "www.homework-api.example": reply = Api.handle(call); break;
                    case "www.app-updates.example": reply = Api.update(call); break;
                    case "www.mathsearch.example": reply = Api.mathSearch(call); break;
                    default: reply = Pages.handle(call);
                }
            }
            return reply != null ? reply
                    : Reply.json(404, new JSONObject().put("code", -1).put("msg", "not found: " + call.path));
        } catch (Exception e) {
            e.printStackTrace();
            return new Reply(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(UTF8));
        }
    }

    /** One request: host, path as sent (double slashes kept), query and form parameters, body. */
    static final class Call {
        final String host;
        final String method;
        final String path;
        final Map<String, String> query;
        final Map<String, String> form;
        final byte[] body;

        Call(String method, String target, Map<String, String> headers, byte[] body) {
            String host = headers.get("host");
            this.host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            this.method = method;
            int q = target.indexOf('?');
            path = q < 0 ? target : target.substring(0, q);
            query = parse(q < 0 ? null : target.substring(q + 1));
            this.body = body;
            String type = headers.get("content-type");
            form = type != null && type.startsWith("application/x-www-form-urlencoded")
                    ? parse(new String(body, UTF8)) : new HashMap<String, String>();
        }

        /** A query parameter, else a form parameter, else "". */
        String param(String name) {
            String value = query.containsKey(name) ? query.get(name) : form.get(name);
            return value == null ? "" : value;
        }

        int intParam(String name, int fallback) {
            try {
                return Integer.parseInt(param(name).trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        JSONObject json() throws JSONException {
            return new JSONObject(new String(body, UTF8));
        }

        private static Map<String, String> parse(String text) {
            Map<String, String> map = new LinkedHashMap<String, String>();
            if (text == null) {
                return map;
            }
            for (String pair : text.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                map.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
            return map;
        }

        private static String decode(String text) {
            try {
                return URLDecoder.decode(text, UTF8);
            } catch (IllegalArgumentException e) {
                return text;
            }
        }
    }

    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(int status, JSONObject object) {
            return new Reply(status, "application/json; charset=utf-8", object.toString().getBytes(UTF8));
        }

        static Reply json(JSONObject object) {
            return json(200, object);
        }

        static Reply html(int status, String html) {
            return new Reply(status, "text/html; charset=utf-8", html.getBytes(UTF8));
        }
    }

    // Shared by the API and the pages

    static String encode(String text) {
        return URLEncoder.encode(text, UTF8);
    }

    static String hex(String algorithm, byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Share of the query's distinct characters (blanks aside) found in the text; 1 for an empty query. */
    static double overlap(String query, String text) {
        Set<Integer> chars = new HashSet<Integer>();
        query.toLowerCase(Locale.ROOT).codePoints().filter(c -> !Character.isWhitespace(c)).forEach(chars::add);
        if (chars.isEmpty()) {
            return 1;
        }
        String lower = text.toLowerCase(Locale.ROOT);
        int found = 0;
        for (int c : chars) {
            if (lower.indexOf(c) >= 0) {
                found++;
            }
        }
        return (double) found / chars.size();
    }

    /**
     * Questions matching the query, best first, as copies carrying Score (0-100) and Seq (rank).
     * subject 0 takes every subject; another id takes its subject kind (10/20/30 math, 16/26/36
     * English ...), as util.Utils groups them.
     */
    static List<JSONObject> searchQuestions(String query, int subject) throws JSONException {
        List<JSONObject> hits = new ArrayList<JSONObject>();
        for (int i = 0; i < sQuestions.length(); i++) {
            JSONObject q = sQuestions.getJSONObject(i);
            if (subject != 0 && subject % 10 != q.getInt("Subject") % 10) {
                continue;
            }
            double score = overlap(query, q.getString("Content") + q.optString("Label") + q.optString("CateName")
                    + q.optString("Options") + q.optString("Points"));
            if (score >= 0.6) {
                hits.add(new JSONObject(q.toString()).put("Score", Math.round(score * 1000) / 10.0));
            }
        }
        Collections.sort(hits, (a, b) -> Double.compare(b.optDouble("Score"), a.optDouble("Score")));
        for (int i = 0; i < hits.size(); i++) {
            hits.get(i).put("Seq", i + 1);
        }
        return hits;
    }

    static JSONObject question(String id) throws JSONException {
        for (int i = 0; i < sQuestions.length(); i++) {
            if (sQuestions.getJSONObject(i).getString("ID").equals(id)) {
                return sQuestions.getJSONObject(i);
            }
        }
        return null;
    }

    static JSONObject essay(int id) throws JSONException {
        for (int i = 0; i < sEssays.length(); i++) {
            if (sEssays.getJSONObject(i).getInt("_id") == id) {
                return sEssays.getJSONObject(i);
            }
        }
        return null;
    }

    /** An essay as the composition search gives it (module/Composition's keys). */
    static JSONObject composition(JSONObject e) throws JSONException {
        int id = e.getInt("_id");
        return new JSONObject().put("_id", id).put("Count", sViews.getOrDefault(id, 0))
                .put("Wordcnt", e.getInt("Wordcnt")).put("Grade", e.getString("Grade")).put("Genre", e.getString("Genre"))
                .put("Title", e.getString("Title")).put("Url", Pages.SEARCH + "essay?id=" + id)
                .put("Abstract", abstractOf(e))
                .put("Site", e.getString("Site")).put("Subject", "99").put("Tags", e.getJSONArray("Tags"));
    }

    /** The start of an essay's text that lists show (Composition's Abstract). */
    static String abstractOf(JSONObject e) throws JSONException {
        String text = e.getString("Text");
        return text.length() > 40 ? text.substring(0, 40) + "…" : text;
    }

    /** Essays whose title, tags or text hold most of the query's characters, best first. */
    static List<JSONObject> searchEssays(String query) throws JSONException {
        List<JSONObject> hits = new ArrayList<JSONObject>();
        final Map<JSONObject, Double> scores = new HashMap<JSONObject, Double>();
        for (int i = 0; i < sEssays.length(); i++) {
            JSONObject e = sEssays.getJSONObject(i);
            double score = overlap(query, e.getString("Title") + e.getJSONArray("Tags") + e.getString("Text"));
            if (score >= 0.6) {
                hits.add(e);
                scores.put(e, score + (e.getString("Title").contains(query) ? 1 : 0));
            }
        }
        Collections.sort(hits, (a, b) -> Double.compare(scores.get(b), scores.get(a)));
        return hits;
    }
}

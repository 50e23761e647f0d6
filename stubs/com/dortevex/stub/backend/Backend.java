// Stand-in for the parking-lock cloud server that ServiceApi talks to: a plain HTTP server on
// loopback, its state in memory, started from seed.json on the class path or from the state it kept
// in a data folder (the start command's target/backend-data).
package com.dortevex.stub.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.umeng.message.PushAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The server. Each request is POST /&lt;ServiceApi method name&gt; with form fields (multipart when
 * it carries files) and is answered with HTTP 200 and a JSON object whose "code" says how it went.
 * GET /files/&lt;name&gt; serves the files uploaded to it.
 */
public final class Backend {

    public static final int PORT = 18080;

    /** One endpoint: computes the answer from the request and the stored state. */
    interface Endpoint {
        JSONObject call(Req r) throws Exception;
    }

    /** A request: its form fields, its files, and the address it was sent to. */
    static final class Req {
        final Map<String, String> params = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        String base;

        String get(String name) {
            return params.get(name);
        }

        String get(String name, String fallback) {
            String value = params.get(name);
            return value == null || value.isEmpty() ? fallback : value;
        }

        int getInt(String name, int fallback) {
            try {
                return Integer.parseInt(params.get(name).trim());
            } catch (Exception e) {
                return fallback;
            }
        }

        double getDouble(String name, double fallback) {
            try {
                return Double.parseDouble(params.get(name).trim());
            } catch (Exception e) {
                return fallback;
            }
        }
    }

    private static Backend sRunning;

    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    final Store store;
    final Map<String, byte[]> files = new HashMap<>();
    /** Where the state is kept between runs (tables.json, files/), or null: it starts from the seed each time. */
    private final File data;

    /** Starts the server on 127.0.0.1:18080 from the seed, or returns the one already running. */
    public static synchronized Backend start() {
        return start(null);
    }

    /**
     * Starts the server from the state kept in the data folder when it is there, else from the seed, and
     * keeps its state there after each request; or returns the one already running.
     */
    public static synchronized Backend start(File data) {
        if (sRunning == null) {
            try {
                sRunning = new Backend(data);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return sRunning;
    }

    /** Stops the running server; the next start() begins again from the seed. */
    public static synchronized void stop() {
        if (sRunning != null) {
            sRunning.server.stop(0);
            sRunning.executor.shutdown();
            sRunning = null;
        }
    }

    /** A copy of the records of one table (e.g. "users", "orders", "codes" for the codes sent by SMS). */
    public synchronized JSONArray records(String table) {
        return Store.copy(new JSONArray(store.all(table)));
    }

    private Backend(File data) throws IOException {
        this.data = data;
        File kept = data == null ? null : new File(data, "tables.json");
        store = new Store(new String(kept != null && kept.exists() ? Files.readAllBytes(kept.toPath())
                : read(Backend.class.getResourceAsStream("seed.json")), StandardCharsets.UTF_8));
        File[] folders = data == null ? null : new File(data, "files").listFiles();
        for (int i = 0; folders != null && i < folders.length; i++) {
            for (File file : folders[i].listFiles()) {
                files.put(folders[i].getName() + "/" + file.getName(), Files.readAllBytes(file.toPath()));
            }
        }
        Accounts.register(this);
        Parking.register(this);
        Devices.register(this);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", exchange -> {
            try {
                serve(exchange);
            } finally {
                exchange.close();
            }
        });
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "backend");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.start();
    }

    /**
     * Sends a custom message through the push service to the phone each of these users last registered
     * (upDataUmengToken), once a phone, as the real server tells the app of changes it made or learned.
     */
    static void push(Store s, JSONObject message, String... userids) {
        Set<String> tokens = new HashSet<>();
        for (String userid : userids) {
            JSONObject user = s.user(userid);
            String token = user == null ? "" : user.optString("umengdeviceid");
            if (!token.isEmpty() && tokens.add(token)) {
                PushAgent.send(token, message.toString());
            }
        }
    }

    void on(String method, Endpoint endpoint) {
        endpoints.put(method, endpoint);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("files/")) {
            byte[] file;
            synchronized (this) {
                file = files.get(path.substring("files/".length()));
            }
            send(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file, "application/octet-stream");
            return;
        }
        Req req = new Req();
        req.base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        byte[] body = read(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + "boundary=".length()), req);
        } else {
            parseForm(new String(body, StandardCharsets.UTF_8), req);
        }
        Endpoint endpoint = endpoints.get(path);
        String answer;
        if (endpoint == null) {
            answer = Store.fail(404, "接口不存在").toString();
        } else {
            synchronized (this) {
                try {
                    Parking.expireReservations(store);
                    answer = endpoint.call(req).toString();
                    save();
                } catch (Exception e) {
                    e.printStackTrace();
                    answer = Store.fail(500, "服务器异常").toString();
                }
            }
        }
        send(exchange, endpoint == null ? 404 : 200, answer.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    /** Writes the tables and the files not written yet to the data folder, if there is one. */
    private void save() throws IOException {
        if (data == null) {
            return;
        }
        data.mkdirs();
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            File kept = new File(data, "files/" + file.getKey());
            if (!kept.exists()) {
                kept.getParentFile().mkdirs();
                Files.write(kept.toPath(), file.getValue());
            }
        }
        File tables = new File(data, "tables.json");
        File next = new File(data, "tables.json.new"); // replaces the old one whole, even if the run is killed
        Files.write(next.toPath(), store.json().getBytes(StandardCharsets.UTF_8));
        Files.move(next.toPath(), tables.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static void parseForm(String body, Req req) throws IOException {
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                req.params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static final Pattern NAME = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    private static void parseMultipart(byte[] body, String boundary, Req req) {
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        // the first delimiter has no CRLF before it; "--" after a delimiter ends the body
        int first = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        int start = first < 0 ? body.length : first + delimiter.length - 2;
        while (start + 1 < body.length && body[start] != '-') {
            int headersEnd = indexOf(body, blank, start + 2);
            int next = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd + blank.length);
            if (next < 0) {
                break;
            }
            String headers = new String(body, start + 2, headersEnd - start - 2, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, headersEnd + blank.length, next);
            Matcher name = NAME.matcher(headers);
            if (name.find()) {
                if (FILENAME.matcher(headers).find()) {
                    req.files.put(name.group(1), data);
                } else {
                    req.params.put(name.group(1), new String(data, StandardCharsets.UTF_8));
                }
            }
            start = next + delimiter.length;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}

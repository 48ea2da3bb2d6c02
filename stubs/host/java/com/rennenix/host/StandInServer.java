/*
 * Runs one JDK HTTP server per JVM on daemon threads, sending /api/ requests to JSON handlers and
 * /storage/ requests to a byte store. Shared maps chain the calls in order: a key from /api/keys
 * must come first, /api/link records an upload whose Authorization credentials and bucket-prefixed
 * path a later PUT must match, and /api/report succeeds only once that PUT has stored the file.
 * Refusals still answer HTTP 200, told apart from success only by responseCode 1 and
 * errorDescription. Reads take uploaded bytes first, then files under stubs/server. Both
 * directions move data in 8192-byte chunks, pausing chunkDelay milliseconds after each chunk.
 */
package com.rennenix.host;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the game's server and its file storage, which can't be had: a small HTTP server
 * on this machine, where the app's settings point (localhost:8089). The server issues content
 * keys and refuses unknown ones, hands out an upload location with a fresh track id, and reports
 * the game link of a track only once its file is uploaded. The storage serves what was uploaded
 * and the files it ships (stubs/server), and takes uploads only with their upload credentials.
 */
public final class StandInServer {

    public static final int PORT = 8089;
    private static final String BUCKET = "apoj-content";
    private static final int CHUNK = 8192;
    private static StandInServer sRunning;

    private final Gson mGson = new Gson();
    private final Path mFiles = Paths.get("stubs", "server").toAbsolutePath();
    private final Set<String> mKeys = ConcurrentHashMap.newKeySet();
    private final Map<Integer, Upload> mUploads = new ConcurrentHashMap<>();
    private final Map<String, byte[]> mStored = new ConcurrentHashMap<>();
    private final AtomicInteger mTrackIds = new AtomicInteger();
    /**
     * Milliseconds between the chunks of a file sent or received, as a slow network has them.
     */
    public volatile int chunkDelay;

    private static final class Upload {
        final String keys;
        final String credentials;
        final String path;

        Upload(String keys, String credentials, String path) {
            this.keys = keys;
            this.credentials = credentials;
            this.path = path;
        }
    }

    /**
     * Starts the server once for this JVM and returns it.
     */
    public static synchronized StandInServer start() throws IOException {
        if (sRunning == null) {
            sRunning = new StandInServer();
        }
        return sRunning;
    }

    private StandInServer() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/api/", this::api);
        server.createContext("/storage/", this::storage);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    private void api(HttpExchange exchange) throws IOException {
        JsonObject request = mGson.fromJson(new InputStreamReader(exchange.getRequestBody(),
                StandardCharsets.UTF_8), JsonObject.class);
        String keys = request != null && request.has("credentials")
                && !request.get("credentials").isJsonNull() ? request.get("credentials").getAsString() : null;
        JsonObject response = new JsonObject();
        switch (exchange.getRequestURI().getPath()) {
            case "/api/keys":
                String issued = UUID.randomUUID().toString();
                mKeys.add(issued);
                response.addProperty("credentials", issued);
                break;
            case "/api/link":
                if (keys == null || !mKeys.contains(keys)) {
                    refuse(exchange, response, "Unknown content keys");
                    return;
                }
                int trackId = mTrackIds.incrementAndGet();
                Upload upload = new Upload(keys, UUID.randomUUID().toString(),
                        "uploads/" + trackId + "/result.mp3");
                mUploads.put(trackId, upload);
                response.addProperty("uploadBucket", BUCKET);
                response.addProperty("uploadPath", "uploads/" + trackId);
                response.addProperty("uploadPathMp3", upload.path);
                response.addProperty("trackId", trackId);
                response.addProperty("awsCredentials", upload.credentials);
                break;
            case "/api/report":
                Upload reported = request.has("trackId") ? mUploads.get(request.get("trackId").getAsInt()) : null;
                if (reported == null || !reported.keys.equals(keys)
                        || !mStored.containsKey(BUCKET + "/" + reported.path)) {
                    refuse(exchange, response, "No such upload");
                    return;
                }
                response.addProperty("downloadUrl", "apoj://apoj_game/" + request.get("trackId").getAsInt());
                break;
            default:
                send(exchange, 404, new byte[0]);
                return;
        }
        response.addProperty("responseCode", 0);
        send(exchange, 200, mGson.toJson(response).getBytes(StandardCharsets.UTF_8));
    }

    private void refuse(HttpExchange exchange, JsonObject response, String error) throws IOException {
        response.addProperty("responseCode", 1);
        response.addProperty("errorDescription", error);
        send(exchange, 200, mGson.toJson(response).getBytes(StandardCharsets.UTF_8));
    }

    private void storage(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestURI().getPath().substring("/storage/".length());
        if ("PUT".equals(exchange.getRequestMethod())) {
            String credentials = exchange.getRequestHeaders().getFirst("Authorization");
            boolean allowed = mUploads.values().stream().anyMatch(upload ->
                    upload.credentials.equals(credentials) && key.equals(BUCKET + "/" + upload.path));
            if (!allowed) {
                send(exchange, 403, new byte[0]);
                return;
            }
            mStored.put(key, receive(exchange.getRequestBody()));
            send(exchange, 200, new byte[0]);
            return;
        }
        byte[] data = mStored.get(key);
        Path file = mFiles.resolve(key).normalize();
        if (data == null && file.startsWith(mFiles) && Files.isRegularFile(file)) {
            data = Files.readAllBytes(file);
        }
        if (data == null) {
            send(exchange, 404, new byte[0]);
            return;
        }
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream output = exchange.getResponseBody()) {
            for (int offset = 0; offset < data.length; offset += CHUNK, pause()) {
                output.write(data, offset, Math.min(CHUNK, data.length - offset));
                output.flush();
            }
        }
    }

    private byte[] receive(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[CHUNK];
        for (int count; (count = input.read(buffer)) > 0; pause()) {
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    private void pause() {
        try {
            if (chunkDelay > 0) Thread.sleep(chunkDelay);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}

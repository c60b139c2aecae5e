/*
 * Serves an HTTP API on the loopback address from a pool of four threads, with handle routing each
 * request by path: POST /oauth/token goes to sign-in, GET under /updates/ goes to a file of the
 * updates folder, other paths under /api/mobile/v2/ go to api only when their Bearer token is
 * known and unexpired, and anything else gets 404. Sign-in and the token check share the maps of
 * issued tokens, and they and api all lock the server object, so calls that touch records run one
 * at a time. Each collection is read from its JSON file on first use and then kept in memory, so
 * later edits to that file on disk are not seen, while a call that changes records rewrites the
 * whole file. Most replies are JSON holding the result under data beside a message, and a
 * RuntimeException thrown while handling a request becomes a 500 carrying its text.
 */
package it.fenletec.hoststub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Stand-in for the company's back-office REST server (the app's Dispositivo.rest_server), which
 * can't be had here. It listens on the loopback address only and keeps its records in a data
 * folder, one JSON array per collection (e.g. letture.json): downloads serve those records, uploads
 * store what they receive in them and answer from what was stored. Sign-in (oauth/token) is a plain
 * stand-in: it issues random tokens for the accounts in users.json and checks them on every other
 * call. It is also the app's update server (rest_server + "updates/"): the files of the data
 * folder's updates/ are served there as they are. Reading photos are served from the
 * folder foto/ in the data folder.
 *
 * Run alone: java -cp <gson.jar>:target/classes it.fenletec.hoststub.server.OfficeServer PORT DATA_FOLDER
 * (see the README).
 */
public class OfficeServer {
    private static final String API = "/api/mobile/v2/";
    private static final String UPDATES = "/updates/";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeNulls().create();

    private final HttpServer http;
    private final Path data;
    private final Map<String, JsonArray> collections = new HashMap<>();
    private final Map<String, Long> accessTokens = new HashMap<>();
    private final Set<String> refreshTokens = new HashSet<>();
    private final long tokenLifetimeMillis = 3600_000;

    public OfficeServer(Path data, int port) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        OfficeServer server = new OfficeServer(Paths.get(args[1]), Integer.parseInt(args[0]));
        server.start();
        System.out.println("Office server stand-in at " + server.getBaseUrl() + " serving " + args[1]);
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /** The app's Dispositivo.rest_server for this server. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }


    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = form(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.equals("/oauth/token") && ex.getRequestMethod().equals("POST")) {
                token(ex, form(body));
            } else if (path.startsWith(UPDATES) && ex.getRequestMethod().equals("GET")) {
                update(ex, path.substring(UPDATES.length()));
            } else if (!path.startsWith(API)) {
                send(ex, 404, message("Risorsa non trovata"));
            } else if (!authorized(ex)) {
                send(ex, 401, message("Non autorizzato"));
            } else {
                synchronized (this) {
                    api(ex, ex.getRequestMethod(), path.substring(API.length()), query, body);
                }
            }
        } catch (RuntimeException e) {
            send(ex, 500, message(String.valueOf(e)));
        }
    }

    // ---- sign-in

    private synchronized void token(HttpExchange ex, Map<String, String> form) throws IOException {
        boolean granted = false;
        if ("password".equals(form.get("grant_type"))) {
            for (JsonElement user : collection("users")) {
                JsonObject u = user.getAsJsonObject();
                granted |= text(u, "username").equals(form.get("username")) && text(u, "password").equals(form.get("password"))
                        && text(u, "client_id").equals(form.get("client_id")) && text(u, "client_secret").equals(form.get("client_secret"));
            }
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            granted = refreshTokens.remove(form.get("refresh_token"));
        }
        if (!granted) {
            send(ex, 401, "{\"error\":\"invalid_grant\"}");
            return;
        }
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, System.currentTimeMillis() + tokenLifetimeMillis);
        refreshTokens.add(refresh);
        JsonObject reply = new JsonObject();
        reply.addProperty("access_token", access);
        reply.addProperty("refresh_token", refresh);
        reply.addProperty("token_type", "Bearer");
        reply.addProperty("expires_in", tokenLifetimeMillis / 1000);
        send(ex, 200, reply.toString());
    }

    private synchronized boolean authorized(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) {
            return false;
        }
        Long expiry = accessTokens.get(header.substring(7));
        return expiry != null && expiry > System.currentTimeMillis();
    }

    // ---- the update server

    private void update(HttpExchange ex, String name) throws IOException {
        boolean plain = !name.contains("/") && !name.startsWith(".");
        sendFile(ex, plain ? data.resolve("updates").resolve(name) : null, "application/vnd.android.package-archive");
    }

    /** A file of the data folder as it is, or 404 when it isn't there. */
    private static void sendFile(HttpExchange ex, Path file, String type) throws IOException {
        if (file == null || !Files.isRegularFile(file)) {
            send(ex, 404, message("Risorsa non trovata"));
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    // ---- the REST API

    private void api(HttpExchange ex, String method, String path, Map<String, String> query, String body) throws IOException {
        String[] parts = path.split("/");
        String name = parts[0];
        JsonElement in = body.isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(body);
        if (method.equals("GET") && path.matches("letture/\\d+/foto/\\d+")) {
            // photo N of a reading (LetturaPhotoDownloader), kept as foto/{lettura_id}_{N}.jpg
            sendFile(ex, data.resolve("foto").resolve(parts[1] + "_" + parts[3] + ".jpg"), "image/jpeg");
            return;
        }
        switch (method + " " + path.replaceAll("/\\d+$", "/{id}")) {
            case "GET letture":
                send(ex, 200, data(page(letture(query), query)));
                return;
            case "GET letture/count":
                send(ex, 200, data(new JsonPrimitive(letture(query).size())));
                return;
            case "GET punti_presa":
                send(ex, 200, data(page(collection(name), query)));
                return;
            case "GET punti_presa/count":
                send(ex, 200, data(new JsonPrimitive(collection(name).size())));
                return;
            case "GET dispositivi/{id}":
            case "GET letturisti/{id}":
                send(ex, 200, data(find(name, idKey(name), parts[1])));
                return;
            case "PATCH letturisti/{id}":
            case "PATCH messaggi/{id}":
                JsonObject stored = find(name, idKey(name), parts[1]);
                if (stored == null) {
                    send(ex, 404, message("Record non trovato"));
                    return;
                }
                in.getAsJsonObject().entrySet().forEach(e -> stored.add(e.getKey(), e.getValue()));
                save(name);
                send(ex, 200, data(stored));
                return;
            case "POST letture/acknowledge":
                send(ex, 200, data(acknowledge(in.getAsJsonArray())));
                return;
            case "POST letture/register":
                send(ex, 200, data(register(in.getAsJsonArray())));
                return;
            case "POST letture/check_register":
                send(ex, 200, data(checkRegister(in.getAsJsonArray())));
                return;
            case "POST lavorazioni":
                send(ex, 200, data(lavorazioni(in.getAsJsonArray())));
                return;
            case "POST punti_presa":
                send(ex, 200, data(upsert(name, "punto_presa_id", in.getAsJsonArray())));
                return;
            case "POST magazzino/update_stato":
                send(ex, 200, data(updateStato(in.getAsJsonArray())));
                return;
            case "POST nuove_utenze/register":
                send(ex, 200, data(append("nuove_utenze", in.getAsJsonArray(), "id")));
                return;
            case "POST attivita/register":
            case "POST radiodati":
                send(ex, 200, data(append(name, in.getAsJsonArray(), "uuid")));
                return;
            case "POST posizioni_letturisti":
                append(name, in.getAsJsonArray(), null);
                send(ex, 200, data(in));
                return;
            case "POST logger/versionapp":
                JsonArray one = new JsonArray();
                one.add(in);
                append("logger", one, null);
                send(ex, 200, data(JsonNull.INSTANCE));
                return;
            case "POST sniffer_smart_metering":
                append(name, in.getAsJsonArray(), null);
                send(ex, 200, "");
                return;
            default:
                if (method.equals("GET") && parts.length == 1 && Files.exists(file(name))) {
                    send(ex, 200, data(collection(name)));
                } else {
                    send(ex, 404, message("Risorsa non trovata"));
                }
        }
    }

    private static String idKey(String name) {
        switch (name) {
            case "dispositivi":
                return "dispositivo_id";
            case "letturisti":
                return "letturista_id";
            default:
                return "id";
        }
    }

    /** Readings the terminal doesn't have yet (ASS); with refresh, also those it has (CAR). */
    private JsonArray letture(Map<String, String> query) {
        boolean refresh = Boolean.parseBoolean(query.get("refresh"));
        JsonArray out = new JsonArray();
        for (JsonElement e : collection("letture")) {
            String stato = text(e.getAsJsonObject(), "stato");
            if (stato.equals("ASS") || (refresh && stato.equals("CAR"))) {
                out.add(e);
            }
        }
        return out;
    }

    private static JsonArray page(JsonArray all, Map<String, String> query) {
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(query.getOrDefault("limit", String.valueOf(all.size())));
        JsonArray out = new JsonArray();
        for (int i = offset; i < Math.min(all.size(), offset + limit); i++) {
            out.add(all.get(i));
        }
        return out;
    }

    /** The terminal has the readings now (CAR); ids the server doesn't know are left out. */
    private JsonArray acknowledge(JsonArray ids) throws IOException {
        JsonArray known = new JsonArray();
        for (JsonElement id : ids) {
            JsonObject lettura = find("letture", "id", id.getAsString());
            if (lettura != null) {
                if (text(lettura, "stato").equals("ASS")) {
                    lettura.addProperty("stato", "CAR");
                }
                known.add(id);
            }
        }
        save("letture");
        return known;
    }

    /** Stores each reading the server knows (the terminal's record replaces its fields). */
    private JsonObject register(JsonArray letture) throws IOException {
        JsonArray successful = new JsonArray();
        int invalid = 0;
        for (JsonElement e : letture) {
            JsonObject sent = e.getAsJsonObject();
            JsonObject stored = find("letture", "id", text(sent, "id"));
            if (stored == null) {
                invalid++;
                continue;
            }
            sent.entrySet().forEach(f -> stored.add(f.getKey(), f.getValue()));
            successful.add(sent.get("id").getAsInt());
        }
        save("letture");
        JsonObject reply = new JsonObject();
        reply.add("successful", successful);
        reply.addProperty("invalid", invalid);
        reply.addProperty("errors", 0);
        return reply;
    }

    /** Readings whose stored state differs from the one sent are to be sent again. */
    private JsonObject checkRegister(JsonArray letture) {
        JsonArray errors = new JsonArray();
        int invalid = 0;
        for (JsonElement e : letture) {
            JsonObject sent = e.getAsJsonObject();
            JsonObject stored = find("letture", "id", text(sent, "id"));
            if (stored == null) {
                invalid++;
            } else if (!text(stored, "stato").equals(text(sent, "stato"))) {
                errors.add(sent.get("id").getAsInt());
            }
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("invalid", invalid);
        reply.add("errors", errors);
        return reply;
    }

    private JsonArray lavorazioni(JsonArray progressivi) {
        Set<String> wanted = new HashSet<>();
        progressivi.forEach(p -> wanted.add(p.getAsString()));
        JsonArray out = new JsonArray();
        for (JsonElement e : collection("lavorazioni")) {
            if (wanted.contains(text(e.getAsJsonObject(), "lavorazione_progressivo"))) {
                out.add(e);
            }
        }
        return out;
    }

    private JsonArray updateStato(JsonArray items) throws IOException {
        JsonArray updated = new JsonArray();
        for (JsonElement e : items) {
            JsonObject sent = e.getAsJsonObject();
            JsonObject stored = find("magazzino", "magazzino_id", text(sent, "magazzino_id"));
            if (stored != null) {
                stored.add("stato", sent.get("stato"));
                updated.add(sent.get("magazzino_id").getAsInt());
            }
        }
        save("magazzino");
        return updated;
    }

    /** Adds or replaces records by key; answers the keys stored, as text. */
    private JsonArray upsert(String name, String key, JsonArray items) throws IOException {
        JsonArray ids = new JsonArray();
        for (JsonElement e : items) {
            JsonObject sent = e.getAsJsonObject();
            JsonObject stored = find(name, key, text(sent, key));
            if (stored != null) {
                collection(name).remove(stored);
            }
            collection(name).add(sent);
            ids.add(text(sent, key));
        }
        save(name);
        return ids;
    }

    /**
     * Stores new records; answers, in order, the key of each stored one. A key "id" is assigned
     * by the server.
     */
    private JsonArray append(String name, JsonArray items, String key) throws IOException {
        JsonArray all = collection(name);
        JsonArray keys = new JsonArray();
        for (JsonElement e : items) {
            JsonObject record = e.getAsJsonObject();
            if ("id".equals(key)) {
                record.addProperty("id", all.size() + 1);
            }
            all.add(record);
            if (key != null) {
                keys.add(record.get(key));
            }
        }
        save(name);
        return keys;
    }

    // ---- the data folder

    private Path file(String name) {
        return data.resolve(name + ".json");
    }

    private JsonArray collection(String name) {
        return collections.computeIfAbsent(name, n -> {
            try {
                return Files.exists(file(n)) ? JsonParser.parseString(Files.readString(file(n))).getAsJsonArray() : new JsonArray();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private void save(String name) throws IOException {
        Files.writeString(file(name), GSON.toJson(collection(name)));
    }

    private JsonObject find(String name, String key, String value) {
        for (JsonElement e : collection(name)) {
            if (text(e.getAsJsonObject(), key).equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    // ---- helpers

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static String data(JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.add("data", data == null ? JsonNull.INSTANCE : data);
        reply.addProperty("message", "OK");
        return reply.toString();
    }

    private static String message(String text) {
        JsonObject reply = new JsonObject();
        reply.addProperty("message", text);
        return reply.toString();
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                out.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8),
                        i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}

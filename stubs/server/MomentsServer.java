// Part of the replacement of the app's servers (stubs/server; README), not the real service.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.linecorp.moments.api.ApiResultCode;
import com.linecorp.moments.util.volley.MyException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Part of the replacement of the app's servers (not the real service). One JDK HttpServer on 127.0.0.1
 * stands in for the API gateway (POST /login.json, /api/...), the object storage (/obs uploads, /cdn
 * downloads), the web share page (/web), the notice, help and terms pages (/lan), the notice service (/lan/api, Lan),
 * LINE's friend lists (/line/friends) and the tracking collector (/tracking). State lives in memory (Store) and
 * every reply is computed from it. This class is the HTTP plumbing and the routing; Accounts, Feeds, Search, Storage
 * and Lan register the endpoints.
 *
 * Wire rules: success is {"code":0,"message":"SUCCESS","result":...}; an API error is HTTP 422 with
 * {"code":N,"message":NAME}, N from the app's ApiResultCode. POST bodies are JSON when they start with '{',
 * else form data; GET parameters come in the query string.
 */
public class MomentsServer {

    private static MomentsServer sShared;

    private final HttpServer fServer;
    private final Map<String, Route> fRoutes = new HashMap<>();
    private final Map<String, Route> fPrefixRoutes = new LinkedHashMap<>();
    final Store fStore = new Store();

    /**
     * The one server of this JVM, started on first use.
     */
    public static synchronized MomentsServer shared() {
        if (sShared == null) {
            try {
                sShared = new MomentsServer();
            } catch (IOException e) {
                throw new IllegalStateException("cannot start the server", e);
            }
        }
        return sShared;
    }

    private MomentsServer() throws IOException {
        fServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "moments-server");
            t.setDaemon(true);
            return t;
        });
        fServer.setExecutor(executor);
        fServer.createContext("/", this::handle);
        Accounts.register(this);
        Feeds.register(this);
        Search.register(this);
        Storage.register(this);
        Lan.register(this);
        fServer.start();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public int port() {
        return fServer.getAddress().getPort();
    }

    /**
     * The bodies the tracking collector received at /tracking/{kind} ("event" or "error"), inflated, in order.
     */
    public List<String> tracked(String kind) {
        synchronized (fStore) {
            List<String> list = fStore.tracked.get(kind);
            return list == null ? Collections.<String>emptyList() : new ArrayList<>(list);
        }
    }

    /**
     * A handler returns a JsonElement (sent as the result of a success envelope) or a Reply (sent as is).
     */
    interface Route {
        Object handle(Call call) throws Exception;
    }

    void route(String method, String path, Route route) {
        fRoutes.put(method + " " + path, route);
    }

    /**
     * Every method, every path under the prefix; Call.rest holds what follows it.
     */
    void prefix(String prefix, Route route) {
        fPrefixRoutes.put(prefix, route);
    }

    private void handle(HttpExchange ex) {
        try {
            Call call;
            try {
                call = new Call(this, ex);
            } catch (ApiError e) {
                send(ex, new HashMap<String, String>(), Reply.json(MyException.RES_CODE, error(e.code, e.getMessage())));
                return;
            }
            Route route = fRoutes.get(call.method + " " + call.path);
            if (route == null) {
                for (Map.Entry<String, Route> e : fPrefixRoutes.entrySet()) {
                    if (call.path.startsWith(e.getKey())) {
                        call.rest = call.path.substring(e.getKey().length());
                        route = e.getValue();
                        break;
                    }
                }
            }
            if (route == null) {
                boolean otherMethod = fRoutes.containsKey("GET " + call.path) || fRoutes.containsKey("POST " + call.path);
                send(ex, call.replyHeaders, otherMethod ? Reply.json(405, error(ApiResultCode.BAD_REQUEST, "method not allowed"))
                        : Reply.json(404, error(ApiResultCode.NOT_FOUND, "no such path: " + call.path)));
                return;
            }
            Object out;
            try {
                synchronized (fStore) {
                    out = route.handle(call);
                }
            } catch (ApiError e) {
                call.replyHeaders.putAll(e.headers);
                out = Reply.json(MyException.RES_CODE, error(e.code, e.getMessage()));
            } catch (Exception e) {
                e.printStackTrace();
                out = Reply.json(MyException.RES_CODE, error(ApiResultCode.INTERNAL_SERVER_ERROR, String.valueOf(e)));
            }
            send(ex, call.replyHeaders, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private static JsonObject error(ApiResultCode code, String message) {
        JsonObject jo = new JsonObject();
        jo.addProperty("code", code.getCode());
        jo.addProperty("message", message != null ? message : code.getMessage());
        return jo;
    }

    private static void send(HttpExchange ex, Map<String, String> headers, Object out) throws IOException {
        Reply reply;
        if (out instanceof Reply) {
            reply = (Reply) out;
        } else {
            reply = Reply.envelope(0, (JsonElement) out);
        }
        for (Map.Entry<String, String> h : headers.entrySet()) {
            ex.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            ex.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        byte[] body = reply.body;
        ex.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    /**
     * An API error: HTTP 422 with the code's number; headers go out with it (X-Mom-T-Token).
     */
    static final class ApiError extends RuntimeException {
        final ApiResultCode code;
        final Map<String, String> headers = new HashMap<>();

        ApiError(ApiResultCode code) {
            this(code, code.getMessage());
        }

        ApiError(ApiResultCode code, String message) {
            super(message);
            this.code = code;
        }

        ApiError header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    static final class Reply {
        int status = 200;
        String contentType = "application/json; charset=UTF-8";
        byte[] body = new byte[0];
        final Map<String, String> headers = new LinkedHashMap<>();

        static Reply json(int status, JsonElement json) {
            Reply r = new Reply();
            r.status = status;
            r.body = new Gson().toJson(json).getBytes(StandardCharsets.UTF_8);
            return r;
        }

        static Reply envelope(int code, JsonElement result) {
            JsonObject jo = new JsonObject();
            jo.addProperty("code", code);
            ApiResultCode name = ApiResultCode.getResultCode(code);
            jo.addProperty("message", name != null ? name.getMessage() : "");
            jo.add("result", result);
            return json(200, jo);
        }

        static Reply bytes(int status, String contentType, byte[] body) {
            Reply r = new Reply();
            r.status = status;
            r.contentType = contentType;
            r.body = body;
            return r;
        }

        static Reply html(int status, String html) {
            return bytes(status, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * One request: method, path, parameters (query string plus form body), the raw body, and the caller's
     * session as the headers give it.
     */
    static final class Call {
        final MomentsServer server;
        final Store store;
        final HttpExchange exchange;
        final String method;
        final String path;
        final byte[] body;
        final Map<String, String> params = new HashMap<>();
        final Map<String, String> replyHeaders = new LinkedHashMap<>();
        String rest;
        private JsonElement fJson;

        Call(MomentsServer server, HttpExchange ex) throws IOException {
            this.server = server;
            this.store = server.fStore;
            this.exchange = ex;
            this.method = ex.getRequestMethod();
            this.path = ex.getRequestURI().getPath();
            this.body = readAll(ex.getRequestBody());
            try {
                parseForm(ex.getRequestURI().getRawQuery(), params);
                if (body.length > 0 && !startsWithBrace(body) && "POST".equals(method)
                        && (path.startsWith("/api/") || path.equals("/login.json"))) {
                    parseForm(new String(body, StandardCharsets.UTF_8), params);
                }
            } catch (IllegalArgumentException e) {
                throw new ApiError(ApiResultCode.INVALID_PARAM_ERROR, "bad form: " + e.getMessage());
            }
        }

        static boolean startsWithBrace(byte[] body) {
            for (byte b : body) {
                if (b == '{' || b == '[') {
                    return true;
                }
                if (b != ' ' && b != '\n' && b != '\r' && b != '\t') {
                    return false;
                }
            }
            return false;
        }

        String header(String name) {
            String v = exchange.getRequestHeaders().getFirst(name);
            return v == null || v.isEmpty() ? null : v;
        }

        /**
         * The JSON body; a body that is not a JSON object is INVALID_PARAM_ERROR.
         */
        JsonObject json() {
            if (fJson == null) {
                try {
                    fJson = startsWithBrace(body) ? JsonParser.parseString(new String(body, StandardCharsets.UTF_8)) : null;
                } catch (RuntimeException e) {
                    fJson = null;
                }
            }
            if (fJson == null || !fJson.isJsonObject()) {
                throw new ApiError(ApiResultCode.INVALID_PARAM_ERROR, "JSON body expected");
            }
            return fJson.getAsJsonObject();
        }

        String param(String name) {
            String v = params.get(name);
            return v == null || v.isEmpty() ? null : v;
        }

        String need(String name) {
            String v = param(name);
            if (v == null) {
                throw new ApiError(ApiResultCode.INVALID_PARAM_ERROR, "missing " + name);
            }
            return v;
        }

        long needLong(String name) {
            try {
                return Long.parseLong(need(name).trim());
            } catch (NumberFormatException e) {
                throw new ApiError(ApiResultCode.INVALID_PARAM_ERROR, "bad " + name);
            }
        }

        long longParam(String name, long dflt) {
            return param(name) == null ? dflt : needLong(name);
        }

        int intParam(String name, int dflt) {
            return (int) longParam(name, dflt);
        }

        double needDouble(String name) {
            try {
                return Double.parseDouble(need(name).trim());
            } catch (NumberFormatException e) {
                throw new ApiError(ApiResultCode.INVALID_PARAM_ERROR, "bad " + name);
            }
        }

        /**
         * The signed-in account named by X-Mom-AccessToken, or null (no header, or a token the server
         * does not know) for calls that also serve anonymous users.
         */
        Store.Account viewer() {
            String token = header("X-Mom-AccessToken");
            if (token == null) {
                return null;
            }
            Long userId = store.sessions.get(token);
            return userId == null ? null : store.accounts.get(userId);
        }

        /**
         * The signed-in account; without a valid session the call fails with AUTH_FAIL (401).
         */
        Store.Account session() {
            Store.Account a = viewer();
            if (a == null) {
                throw new ApiError(ApiResultCode.AUTH_FAIL);
            }
            return a;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[64 * 1024];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * k=v&k=v& (the app's form ends in '&'), each part URL-decoded as UTF-8.
     */
    static void parseForm(String text, Map<String, String> into) throws UnsupportedEncodingException {
        if (text == null) {
            return;
        }
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }
}

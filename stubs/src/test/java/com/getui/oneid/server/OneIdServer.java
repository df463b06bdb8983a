/*
 * Stand-in for the maker's OneID servers, register ("oneid.as") and config ("oneid.cs"): one HTTP server
 * on 127.0.0.1, on a port picked when it starts.
 * - POST /cum-udc/{appId}/oneid with {"data": payload}, plain or PtRAS-encrypted for the private key of the
 *   RSA pair made here (publicKey is what the app is given): a payload with "zx" registers the device and
 *   answers {"oneid": ..}; the same zx, or a new zx sent with a zxOld it knows, keeps its id. Any other
 *   payload is a ZX error, kept, and answered with its number. An empty zx or error is refused (code 1).
 * - GET /api.php: the config values in {@link #config}.
 */
package com.getui.oneid.server;

import android.util.Base64;

import com.getui.gtc.base.crypt.SecureCryptTools;
import com.getui.gtc.base.http.crypt.PtRASCryptoInterceptor;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class OneIdServer {

    public final Map<String, String> config = new ConcurrentHashMap<>();
    /** Each request body as it came over the wire. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    /** Each payload, decrypted. */
    public final List<JSONObject> payloads = Collections.synchronizedList(new ArrayList<JSONObject>());
    public final String publicKey;

    private final KeyPair keyPair;
    private final HttpServer server;
    private final Map<String, String> ids = new HashMap<>();
    private final List<JSONObject> zxErrors = new ArrayList<>();

    public OneIdServer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        publicKey = Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/cum-udc/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    register(exchange);
                } catch (Exception e) {
                    answer(exchange, 400, e.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        server.createContext("/api.php", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange, 200, new JSONObject(config).toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void register(HttpExchange exchange) throws Exception {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) body.write(buffer, 0, n);
        String text = body.toString("UTF-8");
        received.add(text);
        JSONObject request = new JSONObject(text);
        SecretKey key = null;
        if (request.has("key")) {
            Cipher rsa = Cipher.getInstance(PtRASCryptoInterceptor.KEY_CIPHER);
            rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
            key = new SecretKeySpec(rsa.doFinal(Base64.decode(request.getString("key"), Base64.DEFAULT)), "AES");
            byte[] data = SecureCryptTools.open(key, Base64.decode(request.getString("data"), Base64.DEFAULT));
            request = new JSONObject(new String(data, StandardCharsets.UTF_8));
        }
        JSONObject payload = request.getJSONObject("data");
        payloads.add(payload);
        byte[] reply = reply(payload).toString().getBytes(StandardCharsets.UTF_8);
        if (key != null) {
            reply = Base64.encode(SecureCryptTools.seal(key, reply), Base64.NO_WRAP);
        }
        answer(exchange, 200, reply);
    }

    private synchronized JSONObject reply(JSONObject payload) throws Exception {
        JSONObject data = new JSONObject();
        if (payload.has("zx")) {
            JSONObject zx = payload.optJSONObject("zx");
            if (zx == null || zx.length() == 0) {
                return new JSONObject().put("code", 1).put("msg", "zx is empty");
            }
            String id = ids.get(zx.toString());
            if (id == null && payload.has("zxOld")) id = ids.get(payload.get("zxOld").toString());
            if (id == null) id = UUID.randomUUID().toString().replace("-", "");
            ids.put(zx.toString(), id);
            data.put("oneid", id);
        } else {
            JSONObject error = new JSONObject(payload.toString());
            error.remove("reportTime");
            error.remove("netType");
            if (error.length() == 0) {
                return new JSONObject().put("code", 1).put("msg", "zx error is empty");
            }
            zxErrors.add(error);
            data.put("zxError", zxErrors.size());
        }
        return new JSONObject().put("code", 0).put("msg", "ok").put("data", data);
    }

    private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}

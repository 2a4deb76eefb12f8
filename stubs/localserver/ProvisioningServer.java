/*
 * Stand-in for the provisioning server, which can't be had here: a small HTTPS server on this
 * machine only (localhost, a free port), whose certificate for localhost (localhost.p12 beside
 * this file) is issued by the app's CA asset amazon_ca_cert_v4. It serves the configuration
 * (over plain HTTP, for the remote configuration stand-in), challenges, the encrypted DRM keys for
 * a signed request, confirmations and debug log uploads, and keeps what it was sent.
 */
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Hands out random 32-byte challenges, then accepts /data and /confirm bodies as dot-separated
 * tokens whose third part is an RSASSA-PSS signature over the SHA-256 digest of the first two
 * parts, made with the RSA key in the first part's jwk, and whose fsh names an issued challenge.
 * For /data, each fingerprint scheme found in the served drms list yields one multipart part. Each
 * part holds a random 128-bit AES key, wrapped with that RSA key by OAEP, and a random 32-byte key
 * sealed with it by AES-GCM. Confirmed statuses and debug bodies gather in concurrent lists that
 * are returned as they are, and a handler's runtime exception answers 500.
 */
public class ProvisioningServer {
    private static final char[] KEYSTORE_PASSWORD = "katoch".toCharArray();

    private final HttpsServer https;
    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final Set<String> challenges = ConcurrentHashMap.newKeySet();
    private final List<String> confirmedStatuses = new CopyOnWriteArrayList<>();
    private final List<byte[]> debugUploads = new CopyOnWriteArrayList<>();
    private final JsonObject config;

    private ProvisioningServer() throws IOException, GeneralSecurityException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        config = configuration("https://localhost:" + https.getAddress().getPort());

        handle(https, "/challenge", exchange -> {
            byte[] token = new byte[32];
            random.nextBytes(token);
            String challenge = encode(token);
            challenges.add(challenge);
            JsonObject envelope = new JsonObject();
            envelope.addProperty("payload", challenge);
            envelope.addProperty("version", "v2");
            send(exchange, 200, "application/json", envelope.toString());
        });
        handle(https, "/data", exchange -> {
            JsonObject request = verifiedRequest(exchange);
            if (request != null) {
                sendKeys(exchange, request);
            }
        });
        handle(https, "/confirm", exchange -> {
            JsonObject request = verifiedRequest(exchange);
            if (request != null) {
                JsonElement status = request.getAsJsonObject("prov").get("status");
                if (status != null) {
                    for (JsonElement entry : status.getAsJsonArray()) {
                        JsonObject item = entry.getAsJsonObject();
                        confirmedStatuses.add(item.get("type").getAsString() + ":" + item.get("code").getAsInt());
                    }
                }
                send(exchange, 200, "application/json", "{}");
            }
        });
        handle(https, "/debug", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                debugUploads.add(in.readAllBytes());
            }
            send(exchange, 200, "text/plain", "");
        });
        handle(http, "/config", exchange -> send(exchange, 200, "application/json", config.toString()));
    }

    /** An unexpected failure of a handler answers 500 with its message. */
    private static void handle(HttpServer server, String path, HttpHandler handler) {
        server.createContext(path, exchange -> {
            try {
                handler.handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 500, "text/plain", e.toString());
            }
        });
    }

    /** Starts both listeners on free loopback ports. */
    public static ProvisioningServer start() throws IOException, GeneralSecurityException {
        ProvisioningServer server = new ProvisioningServer();
        server.https.start();
        server.http.start();
        return server;
    }

    public void stop() {
        https.stop(0);
        http.stop(0);
    }

    /** Where the remote configuration stand-in fetches the configuration. */
    public String configUrl() {
        return "http://localhost:" + http.getAddress().getPort() + "/config";
    }

    /** The status entries of each accepted confirmation, as "type:code". */
    public List<String> getConfirmedStatuses() {
        return confirmedStatuses;
    }

    public List<byte[]> getDebugUploads() {
        return debugUploads;
    }

    private static SSLContext serverContext() throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("katoch.server.keystore",
                "stubs/localserver/localhost.p12"))) {
            keyStore.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEYSTORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /**
     * Widevine and PlayReady are provisioned as soon as they arrive; FairPlay waits for the screen
     * to be off and needs a reboot.
     */
    private static JsonObject configuration(String base) {
        JsonObject config = new JsonObject();
        config.addProperty("challengeUrl", base + "/challenge");
        config.addProperty("dataUrl", base + "/data");
        config.addProperty("confirmUrl", base + "/confirm");
        config.addProperty("debugUrl", base + "/debug");
        config.addProperty("customSslContext", true);
        config.addProperty("provisioningWaitTime", 600);
        config.addProperty("backupRetryWaitTime", 1000);
        config.addProperty("katochAliveCheckPeriodSeconds", 3600);
        config.addProperty("maxDelayInMinutes", 60);
        config.addProperty("debugEnabled", true);
        config.addProperty("debugLogSize", 65536);
        JsonArray drms = new JsonArray();
        drms.add(drm(16, "widevine", false, false));
        drms.add(drm(32, "playready", false, false));
        drms.add(drm(1024, "fairplay", true, true));
        config.add("drms", drms);
        return config;
    }

    private static JsonObject drm(int type, String scheme, boolean deviceReboot, boolean screenOffCheck) {
        JsonObject policy = new JsonObject();
        policy.addProperty("deviceReboot", deviceReboot);
        policy.addProperty("screenOffCheck", screenOffCheck);
        JsonObject entry = new JsonObject();
        entry.addProperty("type", type);
        entry.addProperty("scheme", scheme);
        entry.add("provisioning", policy);
        entry.add("reprovisioning", policy);
        return entry;
    }

    /**
     * Checks the header.request.signature token: the signature against the JWK in its header, and
     * that its fsh is a challenge this server issued. Returns the request with that JWK added, or
     * answers 400 or 403 and returns null.
     */
    private JsonObject verifiedRequest(HttpExchange exchange) throws IOException {
        String token;
        try (InputStream in = exchange.getRequestBody()) {
            token = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String[] parts = token.split("\\.");
        JsonObject request;
        JsonObject jwk;
        try {
            jwk = parse(parts[0]).getAsJsonObject("jwk");
            request = parse(parts[1]);
            Signature signature = Signature.getInstance("RSASSA-PSS");
            signature.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
            signature.initVerify(publicKey(jwk));
            signature.update(MessageDigest.getInstance("SHA-256")
                    .digest((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8)));
            if (!signature.verify(Base64.getUrlDecoder().decode(parts[2]))) {
                send(exchange, 400, "text/plain", "bad signature");
                return null;
            }
        } catch (RuntimeException | GeneralSecurityException e) {
            send(exchange, 400, "text/plain", "malformed request: " + e);
            return null;
        }
        if (!request.has("fsh") || !challenges.contains(request.get("fsh").getAsString())) {
            exchange.getResponseHeaders().set("Retry-After", "1");
            send(exchange, 403, "text/plain", "unknown challenge");
            return null;
        }
        request.add("jwk", jwk);
        return request;
    }

    /**
     * One encrypted payload for each fingerprint type the request lists: a fresh AES key wrapped
     * with the device's RSA key, and a fresh DRM key sealed with it, each led by the DRM type id.
     * 304 when the request lists no type this server provisions.
     */
    private void sendKeys(HttpExchange exchange, JsonObject request) throws IOException {
        String boundary = "katoch" + new BigInteger(64, random).toString(16);
        StringBuilder body = new StringBuilder();
        try {
            PublicKey deviceKey = publicKey(request.getAsJsonObject("jwk"));
            for (JsonElement fingerprint : request.getAsJsonObject("prov").getAsJsonArray("fingerprints")) {
                int type = typeOf(fingerprint.getAsJsonObject().get("type").getAsString());
                if (type != 0) {
                    body.append("--").append(boundary).append("\r\nContent-Type: application/octet-stream\r\n\r\n")
                            .append(payload(type, deviceKey)).append("\r\n");
                }
            }
        } catch (GeneralSecurityException e) {
            send(exchange, 500, "text/plain", e.toString());
            return;
        }
        if (body.length() == 0) {
            send(exchange, 304, null, null);
            return;
        }
        body.append("--").append(boundary).append("--\r\n");
        send(exchange, 200, "multipart/mixed; boundary=" + boundary, body.toString());
    }

    private String payload(int type, PublicKey deviceKey) throws GeneralSecurityException {
        byte[] aesKey = new byte[16];
        byte[] drmKey = new byte[32];
        byte[] iv = new byte[12];
        random.nextBytes(aesKey);
        random.nextBytes(drmKey);
        random.nextBytes(iv);
        Cipher wrap = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        wrap.init(Cipher.ENCRYPT_MODE, deviceKey);
        Cipher seal = Cipher.getInstance("AES/GCM/NoPadding");
        seal.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new GCMParameterSpec(128, iv));
        byte[] sealed = seal.doFinal(drmKey);
        byte[] wrapped = wrap.doFinal(aesKey);

        JsonObject header = new JsonObject();
        header.addProperty("alg", "com.amazon.lab126.prov.tpek");
        header.addProperty("enc", "com.amazon.lab126.prov.v1");
        JsonObject payload = new JsonObject();
        payload.add("unprotected", header);
        payload.addProperty("encrypted_key", encode(ByteBuffer.allocate(4 + wrapped.length).putInt(type).put(wrapped).array()));
        payload.addProperty("ciphertext", encode(ByteBuffer.allocate(4 + iv.length + sealed.length)
                .putInt(type).put(iv).put(sealed).array()));
        return payload.toString();
    }

    private int typeOf(String scheme) {
        for (JsonElement drm : config.getAsJsonArray("drms")) {
            if (drm.getAsJsonObject().get("scheme").getAsString().equals(scheme)) {
                return drm.getAsJsonObject().get("type").getAsInt();
            }
        }
        return 0;
    }

    private static PublicKey publicKey(JsonObject jwk) throws GeneralSecurityException {
        BigInteger modulus = new BigInteger(1, Base64.getUrlDecoder().decode(jwk.get("n").getAsString()));
        BigInteger exponent = new BigInteger(jwk.get("e").getAsString());
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
    }

    private static JsonObject parse(String part) {
        return JsonParser.parseString(new String(Base64.getUrlDecoder().decode(part), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    private static String encode(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

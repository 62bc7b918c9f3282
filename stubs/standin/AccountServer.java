/*
 * Stand-in for the RTK account server of the old API, which can't be had here. It holds an RSA
 * key pair and serves the public key with a key id; for an account request it decrypts the AES
 * key with its private key, then the request with that key, and answers the account that its
 * config (see accounts.conf) holds for the request's device id, encrypted with the same AES key.
 *
 * Run alone: java -cp target/classes:<gson> standin.AccountServer PORT stubs/standin/accounts.conf
 */
package standin;

import cn.rensator.rtklib.utils.encode.AES;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;

public class AccountServer {

    private static final String KEY_ID = "stand-in-1";
    private final Gson gson = new Gson();
    private final HttpServer server;
    private final KeyPair keyPair;
    private final Map<String, String[]> accounts = new HashMap<>();
    /** The decrypted account requests, oldest first. */
    public final List<JsonObject> requests = new CopyOnWriteArrayList<>();

    public AccountServer(int port, Path config) throws Exception {
        for (String line : Files.readAllLines(config)) {
            if (!line.startsWith("#") && !line.isBlank()) {
                String[] f = line.split(";", 3);
                accounts.put(f[0], new String[]{f[1], f[2]});
            }
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/rtk/getRsaPublicKey", this::publicKey);
        server.createContext("/rtk/getRtkAccountInfo", this::account);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void publicKey(HttpExchange exchange) throws IOException {
        JsonObject info = new JsonObject();
        info.addProperty("keyId", KEY_ID);
        info.addProperty("rsaPublicKey", Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()));
        answer(exchange, 200, gson.toJson(info), "rsa");
    }

    private void account(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
            }
            if (!KEY_ID.equals(form.get("keyId"))) {
                answer(exchange, 400, "", "");
                return;
            }
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
            String aesKey = new String(rsa.doFinal(Base64.getDecoder().decode(form.get("encryptAesKey"))), StandardCharsets.UTF_8);
            JsonObject request = gson.fromJson(AES.decryptWithKeyBase64(form.get("data"), aesKey), JsonObject.class);
            requests.add(request);
            String[] account = accounts.get(request.get("deviceId").getAsString());
            if (account == null) {
                answer(exchange, 404, "", "");
                return;
            }
            answer(exchange, 200, AES.encryptWithKeyBase64(account[1], aesKey), account[0]);
        } catch (Exception e) {
            answer(exchange, 400, "", "");
        }
    }

    private void answer(HttpExchange exchange, int code, String info, String type) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("info", info);
        body.addProperty("type", type);
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    public static void main(String[] args) throws Exception {
        AccountServer server = new AccountServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("account server stand-in on 127.0.0.1:" + server.getPort());
    }
}

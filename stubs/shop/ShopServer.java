/*
 * Stand-in for the shop server at https://shop.example, which can't be had here. JDK only.
 * It answers the two calls the app makes (sign-in and the indicators) from a plain data file
 * with one account a line: email password notifications messages cart orders.
 * Run alone (as root, for port 443): java stubs/shop/ShopServer.java [accounts file] [key store]
 */
package shop;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ShopServer {
    private final Path accounts;
    private volatile String signedIn;

    public ShopServer(Path accounts) {
        this.accounts = accounts;
    }

    public static void main(String[] args) throws Exception {
        start(Path.of(args.length > 0 ? args[0] : "stubs/accounts.txt"),
                args.length > 1 ? args[1] : "target/tls.p12", 443);
        System.out.println("shop stand-in listening on port 443");
    }

    /** Serves HTTPS on the port with the key in the PKCS12 store (password "changeit"). */
    public static HttpsServer start(Path accounts, String keyStore, int port) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        ShopServer shop = new ShopServer(accounts);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/native_api/auth/login", shop::login);
        server.createContext("/native_api/main/update_msb_indicators", shop::indicators);
        server.start();
        return server;
    }

    /** The data file's line of the account, or null. */
    private String[] account(String email) throws IOException {
        for (String line : Files.readAllLines(accounts, StandardCharsets.UTF_8)) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 6 && fields[0].equals(email)) return fields;
        }
        return null;
    }

    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        String[] account = account(form.get("email"));
        boolean ok = account != null && account[1].equals(form.get("password"));
        if (ok) signedIn = account[0];
        reply(exchange, "{\"status\":\"200\",\"err_code\":\"" + (ok ? "0" : "1") + "\"}");
    }

    private void indicators(HttpExchange exchange) throws IOException {
        String[] account = signedIn == null ? null : account(signedIn);
        if (account == null) {
            reply(exchange, "{\"status\":\"401\"}");
            return;
        }
        reply(exchange, String.format("{\"status\":\"200\",\"notifications\":\"%s\",\"messages\":\"%s\","
                + "\"cart\":\"%s\",\"orders\":\"%s\"}", account[2], account[3], account[4], account[5]));
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

// Stand-in for the TPNS push server (https://.../tpns/apns.php) that
// com.torsavio.partial.IOTCPushMessageService2 (ThreadTPNS, HttpTool) talks to.
// This is a stand-in for local testing, not the real service. It serves TLS with the localhost key
// that the build makes (system property push.keystore, default target/push-standin.p12).
package stubs.push;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Keeps push registrations in memory and answers them over HTTPS on the loopback address. Handle
 * gathers parameters from a POST body, taking only quoted string values of JSON-style fields, or
 * else from the URL query, then passes them to Command. Command runs reg_client, reg_mapping,
 * unreg_mapping or sync against per-udid maps under the object's lock, the same lock Token and
 * Interval read through. reg_mapping and sync need an earlier reg_client for that udid. Every
 * reply, errors included, is plain text with status 200.
 */
public class PushServerStandIn {
    private final HttpServer server;
    private final Map<String, Map<String, String>> clients = new HashMap<>(); // udid -> reg_client fields
    private final Map<String, Map<String, Integer>> mappings = new HashMap<>(); // udid -> uid -> interval

    private PushServerStandIn(int port) throws IOException, GeneralSecurityException {
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(Tls()));
        server = https;
        server.createContext("/tpns/apns.php", this::Handle);
        server.start();
    }

    private static SSLContext Tls() throws IOException, GeneralSecurityException {
        char[] pass = "standin".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("push.keystore", "target/push-standin.p12"))) {
            keys.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        return tls;
    }

    public static PushServerStandIn Start(int port) {
        try {
            return new PushServerStandIn(port);
        } catch (IOException | GeneralSecurityException ex) {
            throw new IllegalStateException("cannot serve TLS on port " + port, ex);
        }
    }

    public int GetPort() { return server.getAddress().getPort(); }

    public void Stop() { server.stop(0); }

    public synchronized String Token(String udid) {
        Map<String, String> c = clients.get(udid);
        return c == null ? null : c.get("token");
    }

    public synchronized Integer Interval(String udid, String uid) {
        Map<String, Integer> m = mappings.get(udid);
        return m == null ? null : m.get(uid);
    }

    private void Handle(HttpExchange ex) throws IOException {
        String answer;
        try {
            Map<String, String> p = new HashMap<>();
            if ("POST".equals(ex.getRequestMethod())) {
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Matcher m = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body);
                while (m.find()) p.put(m.group(1), m.group(2).replaceAll("\\\\(.)", "$1"));
            } else if (ex.getRequestURI().getRawQuery() != null) {
                for (String kv : ex.getRequestURI().getRawQuery().split("&")) {
                    int i = kv.indexOf('=');
                    if (i > 0) p.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                            URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
            answer = Command(p);
        } catch (RuntimeException e) {
            answer = "error: " + e.getMessage();
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private synchronized String Command(Map<String, String> p) {
        String cmd = p.getOrDefault("cmd", ""), udid = p.get("udid"), uid = p.get("uid");
        switch (cmd) {
            case "reg_client": {
                if (Empty(p.get("token")) || Empty(udid)) return "error: missing token or udid";
                clients.put(udid, new HashMap<>(p));
                return "success";
            }
            case "reg_mapping": {
                if (Empty(uid) || Empty(udid)) return "error: missing uid or udid";
                if (!clients.containsKey(udid)) return "error: udid not registered";
                int interval = Empty(p.get("interval")) ? 0 : Integer.parseInt(p.get("interval").trim());
                Integer old = mappings.computeIfAbsent(udid, k -> new TreeMap<>()).put(uid, interval);
                return old == null ? "success" : "updated";
            }
            case "unreg_mapping": {
                Map<String, Integer> m = mappings.get(udid);
                if (m == null || uid == null || m.remove(uid) == null) return "error: not mapped";
                if (m.isEmpty()) mappings.remove(udid);
                return "success";
            }
            case "sync": {
                Map<String, String> c = clients.get(udid);
                if (c == null) return "error: udid not registered";
                if (!Empty(p.get("token"))) c.put("token", p.get("token"));
                Map<String, Integer> m = mappings.get(udid);
                return "success " + (m == null ? "" : String.join(",", m.keySet()));
            }
            default:
                return "error: unknown cmd '" + cmd + "'";
        }
    }

    private static boolean Empty(String s) { return s == null || s.isEmpty(); }

    public static void main(String[] args) throws InterruptedException {
        PushServerStandIn s = Start(args.length > 0 ? Integer.parseInt(args[0]) : 8888);
        System.out.println("https://localhost:" + s.GetPort() + "/tpns/apns.php");
        Thread.currentThread().join();
    }
}

/*
 * Stand-in for the e-paper backend (kiosk list, login, issue archives, payment reports, short URLs,
 * news feed, public article pages). A small JDK HTTP server that answers from the files in
 * stubs/data; payments and short URLs are kept in memory.
 */
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * HTTP API (parameters from the query string or a form-encoded POST body):
 * <ul>
 * <li>/kiosk [user, password, device]: kiosk XML with the caller's Purchased/Subscription/eRASMoAbo flags</li>
 * <li>/login user, password: 200 "OK" or 403</li>
 * <li>/issue produktkennung [user, password, device]: the issue folder as zip, 403 without abo,
 * subscription or payment, 404 for an unknown issue</li>
 * <li>/payment produktkennung [user, password, device, sku]: records the payment, 200 "OK &lt;produktkennung&gt;"</li>
 * <li>/tiny?url=...: the short URL as plain text; /s/&lt;n&gt;: 302 to the long URL</li>
 * <li>/rss: the feed; /previews/&lt;file&gt;: preview images; /public/&lt;id&gt;/ressources/&lt;path&gt;: issue files;
 * /public/article/&lt;sha1 of "id_articleId"&gt;: the article as an HTML page</li>
 * </ul>
 */
public class BackendStandIn {

    public static final int DEFAULT_PORT = 8089;

    private static HttpServer runningServer;

    private final File dataDir;
    private final int port;

    /** Payments as "user:&lt;name&gt;|&lt;id&gt;" or "device:&lt;id&gt;|&lt;id&gt;". */
    private final Set<String> payments = ConcurrentHashMap.newKeySet();
    private final Map<Integer, String> shortUrls = new ConcurrentHashMap<>();
    private final AtomicInteger shortUrlCounter = new AtomicInteger();

    public BackendStandIn(File dataDir, int port) {
        this.dataDir = dataDir;
        this.port = port;
    }

    public static int port() {
        return Integer.getInteger("backend.port", DEFAULT_PORT);
    }

    /** The data folder: system property backend.data, else stubs/data below the working directory. */
    public static File dataDir() {
        return new File(System.getProperty("backend.data", "stubs/data")).getAbsoluteFile();
    }

    public static void main(String[] args) throws IOException {
        new BackendStandIn(dataDir(), port()).start();
        System.out.println(String.format("BackendStandIn: http://127.0.0.1:%d data %s", port(), dataDir()));
    }

    /**
     * Starts the stand-in in this process unless something already listens on its port. Its
     * threads are daemons, so it does not keep the JVM alive.
     */
    public static synchronized void ensureRunning() {
        if (runningServer != null) {
            return;
        }
        try (Socket socket = new Socket("127.0.0.1", port())) {
            return;
        } catch (IOException notListening) {
            // nobody there: start it
        }
        final BackendStandIn standIn = new BackendStandIn(dataDir(), port());
        final IOException[] failure = new IOException[1];
        // The server's dispatcher thread inherits the daemon flag of the thread that starts it.
        Thread starter = new Thread(() -> {
            try {
                runningServer = standIn.start();
            } catch (IOException e) {
                failure[0] = e;
            }
        });
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (failure[0] != null) {
            throw new IllegalStateException("BackendStandIn could not start", failure[0]);
        }
    }

    public HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "BackendStandIn");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/kiosk", handler(this::kiosk));
        server.createContext("/login", handler(this::login));
        server.createContext("/issue", handler(this::issue));
        server.createContext("/payment", handler(this::payment));
        server.createContext("/tiny", handler(this::tiny));
        server.createContext("/s/", handler(this::resolve));
        server.createContext("/rss", handler(this::rss));
        server.createContext("/previews/", handler(this::preview));
        server.createContext("/public/", handler(this::publicFile));
        server.start();
        return server;
    }

    private interface Action {
        void handle(HttpExchange exchange, Map<String, String> params) throws Exception;
    }

    private HttpHandler handler(Action action) {
        return exchange -> {
            try {
                action.handle(exchange, params(exchange));
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        };
    }

    // ---------------------------------------------------------------------------------- requests

    private void kiosk(HttpExchange exchange, Map<String, String> params) throws Exception {
        String user = authenticatedUser(params);
        String device = params.get("device");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Document Version=\"1.0\">\n");
        NodeList issues = kioskData().getElementsByTagName("Ausgabe");
        for (int i = 0; i < issues.getLength(); i++) {
            Element issue = (Element) issues.item(i);
            String id = issue.getAttribute("Produktkennung");
            xml.append("<Ausgabe>\n")
                    .append(element("Produktkennung", id))
                    .append(element("Erscheinungsdatum", issue.getAttribute("Erscheinungsdatum")))
                    .append(element("Released", issue.getAttribute("Released")))
                    .append(element("PreviewUrl", issue.getAttribute("PreviewUrl")))
                    .append(element("Purchased", flag(hasPaid(id, user, device))))
                    .append(element("Subscription", flag(listed(issue.getAttribute("Subscription"), user))))
                    .append(element("eRASMoAbo", flag(listed(issue.getAttribute("Abo"), user))))
                    .append("</Ausgabe>\n");
        }
        xml.append("</Document>\n");
        send(exchange, 200, "text/xml; charset=UTF-8", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void login(HttpExchange exchange, Map<String, String> params) throws Exception {
        if (authenticatedUser(params) != null) {
            sendText(exchange, 200, "OK");
        } else {
            sendText(exchange, 403, "Benutzername oder Passwort falsch");
        }
    }

    private void issue(HttpExchange exchange, Map<String, String> params) throws Exception {
        String id = params.get("produktkennung");
        Element issue = kioskIssue(id);
        File folder = new File(dataDir, "issues/" + id);
        if (issue == null || !folder.isDirectory()) {
            sendText(exchange, 404, "Ausgabe unbekannt");
            return;
        }
        String user = authenticatedUser(params);
        boolean allowed = listed(issue.getAttribute("Abo"), user) || listed(issue.getAttribute("Subscription"), user)
                || hasPaid(id, user, params.get("device"));
        if (!allowed) {
            sendText(exchange, 403, "Ausgabe nicht bezahlt");
            return;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            addToZip(zip, folder, "");
        }
        send(exchange, 200, "application/zip", bytes.toByteArray());
    }

    private void payment(HttpExchange exchange, Map<String, String> params) throws Exception {
        String id = params.get("produktkennung");
        if (kioskIssue(id) == null) {
            sendText(exchange, 404, "Ausgabe unbekannt");
            return;
        }
        String user = authenticatedUser(params);
        String device = params.get("device");
        if (user == null && device == null) {
            sendText(exchange, 400, "Benutzer oder Gerät fehlt");
            return;
        }
        payments.add(user != null ? "user:" + user + "|" + id : "device:" + device + "|" + id);
        System.out.println(String.format("BackendStandIn: payment %s by %s (sku %s)", id,
                user != null ? user : "device " + device, params.get("sku")));
        sendText(exchange, 200, "OK " + id);
    }

    private void tiny(HttpExchange exchange, Map<String, String> params) throws Exception {
        String longUrl = params.get("url");
        if (longUrl == null) {
            sendText(exchange, 400, "url fehlt");
            return;
        }
        int number = shortUrlCounter.incrementAndGet();
        shortUrls.put(number, longUrl);
        sendText(exchange, 200, String.format("http://127.0.0.1:%d/s/%d", port, number));
    }

    private void resolve(HttpExchange exchange, Map<String, String> params) throws Exception {
        String longUrl = null;
        try {
            longUrl = shortUrls.get(Integer.parseInt(exchange.getRequestURI().getPath().substring("/s/".length())));
        } catch (NumberFormatException e) {
            // unknown
        }
        if (longUrl == null) {
            sendText(exchange, 404, "unbekannt");
            return;
        }
        exchange.getResponseHeaders().set("Location", longUrl);
        exchange.sendResponseHeaders(302, -1);
    }

    private void rss(HttpExchange exchange, Map<String, String> params) throws Exception {
        sendFile(exchange, new File(dataDir, "feed.xml"), "application/atom+xml; charset=UTF-8");
    }

    private void preview(HttpExchange exchange, Map<String, String> params) throws Exception {
        String name = exchange.getRequestURI().getPath().substring("/previews/".length());
        sendFile(exchange, new File(dataDir, "previews/" + name), "image/jpeg");
    }

    private void publicFile(HttpExchange exchange, Map<String, String> params) throws Exception {
        String path = exchange.getRequestURI().getPath().substring("/public/".length());
        if (path.startsWith("article/")) {
            article(exchange, path.substring("article/".length()));
            return;
        }
        // <id>/ressources/<path>
        sendFile(exchange, new File(dataDir, "issues/" + path), contentType(path));
    }

    /** Finds the article whose link hash (SHA-1 of "id_articleId", as the app builds it) matches. */
    private void article(HttpExchange exchange, String hash) throws Exception {
        File[] folders = new File(dataDir, "issues").listFiles();
        if (folders != null) {
            for (File folder : folders) {
                File output = new File(folder, "output.xml");
                if (!output.isFile()) {
                    continue;
                }
                NodeList articles = parse(output).getElementsByTagName("Article");
                for (int i = 0; i < articles.getLength(); i++) {
                    Element article = (Element) articles.item(i);
                    if (sha1(folder.getName() + "_" + article.getAttribute("Id")).equals(hash)) {
                        String html = String.format("<html><head><meta charset=\"utf-8\"><base href=\"/public/%s/ressources/\">"
                                + "<title>%s</title></head><body>%s</body></html>",
                                folder.getName(), childText(article, "Title"), childText(article, "Content"));
                        send(exchange, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                }
            }
        }
        sendText(exchange, 404, "Artikel unbekannt");
    }

    // ---------------------------------------------------------------------------------- data

    private org.w3c.dom.Document kioskData() throws Exception {
        return parse(new File(dataDir, "kiosk.xml"));
    }

    private Element kioskIssue(String id) throws Exception {
        NodeList issues = kioskData().getElementsByTagName("Ausgabe");
        for (int i = 0; i < issues.getLength(); i++) {
            Element issue = (Element) issues.item(i);
            if (issue.getAttribute("Produktkennung").equals(id)) {
                return issue;
            }
        }
        return null;
    }

    /** The user whose password matches users.properties, else null. */
    private String authenticatedUser(Map<String, String> params) throws IOException {
        String user = params.get("user");
        String password = params.get("password");
        if (user == null || password == null) {
            return null;
        }
        Properties users = new Properties();
        try (InputStream in = new FileInputStream(new File(dataDir, "users.properties"))) {
            users.load(in);
        }
        return password.equals(users.getProperty(user)) ? user : null;
    }

    private boolean hasPaid(String id, String user, String device) {
        return (user != null && payments.contains("user:" + user + "|" + id))
                || (device != null && payments.contains("device:" + device + "|" + id));
    }

    /** Whether user is in the comma separated list. */
    private static boolean listed(String users, String user) {
        if (user == null) {
            return false;
        }
        for (String listedUser : users.split(",")) {
            if (listedUser.trim().equals(user)) {
                return true;
            }
        }
        return false;
    }

    private static String flag(boolean value) {
        return value ? "1" : "0";
    }

    private static String element(String name, String text) {
        return String.format("<%s>%s</%s>\n", name, text.replace("&", "&amp;").replace("<", "&lt;"), name);
    }

    private static org.w3c.dom.Document parse(File file) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
    }

    private static String childText(Element parent, String name) {
        NodeList children = parent.getElementsByTagName(name);
        return children.getLength() > 0 ? children.item(0).getTextContent() : "";
    }

    private static void addToZip(ZipOutputStream zip, File folder, String prefix) throws IOException {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                addToZip(zip, file, prefix + file.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + file.getName()));
                Files.copy(file.toPath(), zip);
                zip.closeEntry();
            }
        }
    }

    private static String sha1(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.ISO_8859_1));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String contentType(String path) {
        if (path.endsWith(".css")) {
            return "text/css";
        }
        if (path.endsWith(".mp4")) {
            return "video/mp4";
        }
        String type = java.net.URLConnection.guessContentTypeFromName(path);
        return type != null ? type : "application/octet-stream";
    }

    // ---------------------------------------------------------------------------------- http

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        addParams(params, exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (body.length > 0) {
            addParams(params, new String(body, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void addParams(Map<String, String> params, String encoded) throws IOException {
        if (encoded == null) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                params.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
    }

    private static void sendFile(HttpExchange exchange, File file, String contentType) throws IOException {
        if (!file.isFile()) {
            sendText(exchange, 404, "nicht gefunden");
            return;
        }
        send(exchange, 200, contentType, Files.readAllBytes(file.toPath()));
    }

    private static void sendText(HttpExchange exchange, int status, String text) throws IOException {
        send(exchange, status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

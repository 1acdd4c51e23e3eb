/*
 * Stand-in for the WPS preview server that YunHomeService talks to (the address in the config map
 * key wps.preview.url of FileService.previewWPS), speaking the protocol YunHomeService defines:
 * - POST /api/preview/upload, multipart: id and fileName (URL-encoded UTF-8 text) and the document
 *   as part file; keeps the document under its id (a new upload under the same id replaces it) and
 *   answers {"status":"success","url":"<view URL>"};
 * - POST /api/preview/delete, form parameter id: drops that preview, {"status":"success"}, or
 *   {"status":"error","description":...} when there is none;
 * - GET /view/<key>/<fileName>: the view URL, answering the document inline (404 once deleted);
 * - GET /: the probe.
 * Documents are kept under a folder, one sub-folder per id.
 *
 * Start: java stubs.wps.WpsPreviewServerStub <port> [storage folder]
 */
package stubs.wps;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import org.apache.commons.fileupload.MultipartStream;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class WpsPreviewServerStub {
    private final Path root;
    private HttpServer server;

    public WpsPreviewServerStub(File root) throws IOException {
        this.root = root.getCanonicalFile().toPath();
        Files.createDirectories(this.root);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: WpsPreviewServerStub <port> [storage folder]");
            System.exit(2);
        }
        File folder = args.length > 1 ? new File(args[1]) : Files.createTempDirectory("wpspreview").toFile();
        WpsPreviewServerStub stub = new WpsPreviewServerStub(folder).start(Integer.parseInt(args[0]));
        System.out.println("WPS preview server stand-in on " + stub.getUrl() + ", storage " + stub.root);
    }

    public WpsPreviewServerStub start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("/".equals(path)) {
                send(ex, 200, "text/plain", "WPS preview server stand-in".getBytes(StandardCharsets.UTF_8));
            } else if ("/api/preview/upload".equals(path) && "POST".equals(ex.getRequestMethod())) {
                upload(ex);
            } else if ("/api/preview/delete".equals(path) && "POST".equals(ex.getRequestMethod())) {
                String id = form(new String(readAll(ex), StandardCharsets.UTF_8)).get("id");
                Path folder = id == null ? null : folder(id);
                if (folder == null || !Files.isDirectory(folder)) {
                    json(ex, 404, result("error", "description", "no preview for id " + id));
                    return;
                }
                try (Stream<Path> files = Files.walk(folder)) {
                    files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
                json(ex, 200, result("success", null, null));
            } else if (path.startsWith("/view/")) {
                view(ex, path.substring("/view/".length()));
            } else {
                json(ex, 404, result("error", "description", "no such api: " + path));
            }
        } catch (Exception e) {
            json(ex, 500, result("error", "description", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private void upload(HttpExchange ex) throws Exception {
        Map<String, byte[]> parts = multipart(ex);
        String id = text(parts.get("id"));
        String fileName = text(parts.get("fileName"));
        if (id == null || id.isEmpty() || fileName == null || fileName.isEmpty() || parts.get("file") == null) {
            json(ex, 400, result("error", "description", "id, fileName and file are required"));
            return;
        }
        fileName = new File(fileName.replace('\\', '/')).getName();
        Path folder = folder(id);
        if (Files.isDirectory(folder)) {
            try (Stream<Path> files = Files.list(folder)) {
                files.forEach(p -> p.toFile().delete());
            }
        }
        Files.createDirectories(folder);
        Files.write(folder.resolve(fileName), parts.get("file"));
        String url = getUrl() + "/view/" + folder.getFileName() + "/" + URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
        json(ex, 200, result("success", "url", url));
    }

    private void view(HttpExchange ex, String rest) throws IOException {
        String[] keyAndName = rest.split("/", 2);
        Path file = keyAndName.length < 2 || !keyAndName[0].matches("[0-9a-f]{64}") ? null
                : root.resolve(keyAndName[0]).resolve(new File(keyAndName[1]).getName());
        if (file == null || !Files.isRegularFile(file)) {
            json(ex, 404, result("error", "description", "no such preview"));
            return;
        }
        String type = Files.probeContentType(file);
        ex.getResponseHeaders().set("Content-Disposition", "inline");
        send(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
    }

    /** The folder of an id: the SHA-256 of the id in hex, so any id is a safe folder name. */
    private Path folder(String id) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(id.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return root.resolve(hex.toString());
    }

    private static String text(byte[] part) throws IOException {
        return part == null ? null : URLDecoder.decode(new String(part, StandardCharsets.ISO_8859_1), "UTF-8");
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        return form;
    }

    private static Map<String, byte[]> multipart(HttpExchange ex) throws IOException {
        String contentType = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int at = contentType.indexOf("boundary=");
        Map<String, byte[]> parts = new HashMap<>();
        if (at < 0) {
            return parts;
        }
        String boundary = contentType.substring(at + 9).split(";")[0].trim().replace("\"", "");
        MultipartStream stream = new MultipartStream(ex.getRequestBody(), boundary.getBytes(StandardCharsets.ISO_8859_1), 8192, null);
        for (boolean next = stream.skipPreamble(); next; next = stream.readBoundary()) {
            String name = stream.readHeaders().replaceAll("(?s).*?[; ]name=\"([^\"]*)\".*", "$1");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            stream.readBodyData(out);
            parts.put(name, out.toByteArray());
        }
        return parts;
    }

    private static Map<String, Object> result(String status, String key, Object value) {
        Map<String, Object> result = new HashMap<>();
        result.put("status", status);
        if (key != null) {
            result.put(key, value);
        }
        return result;
    }

    private static byte[] readAll(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int len; (len = ex.getRequestBody().read(buffer)) != -1; ) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }

    private static void json(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, "application/json;charset=utf-8", JSON.toJSONString(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}

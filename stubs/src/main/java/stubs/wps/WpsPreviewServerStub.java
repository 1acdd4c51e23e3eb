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

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.Map;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;

import stubs.fileserver.FileServerStub;

import static stubs.fileserver.FileServerStub.data;
import static stubs.fileserver.FileServerStub.error;
import static stubs.fileserver.FileServerStub.multipart;
import static stubs.fileserver.FileServerStub.query;
import static stubs.fileserver.FileServerStub.readAll;
import static stubs.fileserver.FileServerStub.send;
import static stubs.fileserver.FileServerStub.sendJson;

public class WpsPreviewServerStub {
    private final Path root;
    private Server server;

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
        server = FileServerStub.serve(port, this::handle);
        return this;
    }

    public void stop() {
        FileServerStub.stop(server);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + FileServerStub.port(server);
    }

    private void handle(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            String path = request.getPathInfo();
            if ("/".equals(path)) {
                send(response, 200, "text/plain", "WPS preview server stand-in".getBytes(StandardCharsets.UTF_8));
            } else if ("/api/preview/upload".equals(path) && "POST".equals(request.getMethod())) {
                upload(request, response);
            } else if ("/api/preview/delete".equals(path) && "POST".equals(request.getMethod())) {
                String id = query(new String(readAll(request.getInputStream()), StandardCharsets.UTF_8)).get("id");
                Path folder = id == null ? null : folder(id);
                if (folder == null || !Files.isDirectory(folder)) {
                    sendJson(response, 404, error("no preview for id " + id));
                    return;
                }
                try (Stream<Path> files = Files.walk(folder)) {
                    files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                }
                sendJson(response, 200, data(null));
            } else if (path.startsWith("/view/")) {
                view(response, path.substring("/view/".length()));
            } else {
                sendJson(response, 404, error("no such api: " + path));
            }
        } catch (Exception e) {
            sendJson(response, 500, error(String.valueOf(e)));
        }
    }

    private void upload(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Map<String, byte[]> parts = multipart(request);
        String id = text(parts.get("id"));
        String fileName = text(parts.get("fileName"));
        if (id == null || id.isEmpty() || fileName == null || fileName.isEmpty() || parts.get("file") == null) {
            sendJson(response, 400, error("id, fileName and file are required"));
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
        Map<String, Object> result = data(null);
        result.put("url", url);
        sendJson(response, 200, result);
    }

    private void view(HttpServletResponse response, String rest) throws IOException {
        String[] keyAndName = rest.split("/", 2);
        Path file = keyAndName.length < 2 || !keyAndName[0].matches("[0-9a-f]{64}") ? null
                : root.resolve(keyAndName[0]).resolve(new File(keyAndName[1]).getName());
        if (file == null || !Files.isRegularFile(file)) {
            sendJson(response, 404, error("no such preview"));
            return;
        }
        String type = Files.probeContentType(file);
        response.setHeader("Content-Disposition", "inline");
        send(response, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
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
}

/*
 * Stand-in for the file server of the cluster (attachmentServer.url, imageServer.url, ereceipt.url).
 * It answers what the client code in kd.bos.fileservice sends, storing files under one folder:
 * upload, download (with the preview cache), remove, exists, size, extensions, ticket login,
 * public key, temp files and their move to persistent paths.
 *
 * Start: java stubs.fileserver.FileServerStub <port> <storage folder> [raw TCP upload port]
 * (/fileServerManage/* is answered by FileServerManageHandler, the TCP port by TcpUploadServer.)
 * HTTP is served by Jetty on 127.0.0.1 (serve), which sends header names such as isFileExist,
 * fromCache and cacheId in the exact case the client reads.
 * Settings (system properties): fileserver.stub.user / fileserver.stub.pass (when both are set,
 * every call but GET /, the login and the public key needs Cookie ticket=... or a ticket query
 * parameter), fileserver.stub.forbidden and
 * fileserver.stub.allowed (comma lists of extensions).
 */
package stubs.fileserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Each request goes through handle, which picks the work by path: the root page, the ticket login
 * and the public key are answered before the ticket check, the rest needs a valid ticket once
 * credentials are set, and any path left unmatched is read as a file download. Client paths go
 * through resolve, which keeps them inside the storage folder and turns a bad path into a 400
 * answer. Tickets are never removed from this object, and storing over an existing name with
 * createNewFileWhenExists adds (1), (2) and so on before the extension.
 */
public class FileServerStub {
    static final String FILE_NOT_EXIST = "{\"description\":\"file is not exist.\",\"status\":\"success\"}";
    static final String PREVIEW_CACHE_DIR = ".previewcache";
    static final String TEMP_DIR = ".tempfiles";

    private final Path root;
    private String user = System.getProperty("fileserver.stub.user");
    private String pass = System.getProperty("fileserver.stub.pass");
    private String forbidden = System.getProperty("fileserver.stub.forbidden", "exe,bat,cmd,sh,jsp");
    private String allowed = System.getProperty("fileserver.stub.allowed", "");
    private final Set<String> tickets = ConcurrentHashMap.newKeySet();
    private final String publicKey;
    private Server server;

    public FileServerStub(File root) throws Exception {
        this.root = root.getCanonicalFile().toPath();
        Files.createDirectories(this.root);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        this.publicKey = Base64.getEncoder().encodeToString(generator.generateKeyPair().getPublic().getEncoded());
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: FileServerStub <port> <storage folder> [raw TCP upload port]");
            System.exit(2);
        }
        FileServerStub stub = new FileServerStub(new File(args[1])).start(Integer.parseInt(args[0]));
        System.out.println("file server stand-in on " + stub.getUrl() + ", storage " + stub.root);
        if (args.length > 2) {
            System.out.println("raw TCP upload on 127.0.0.1:" + new TcpUploadServer(stub).start(Integer.parseInt(args[2])).getPort());
        }
    }

    /** Credentials that the ticket login checks; null turns authentication off. */
    public FileServerStub withCredentials(String user, String pass) {
        this.user = user;
        this.pass = pass;
        return this;
    }

    public FileServerStub start(int port) throws IOException {
        server = serve(port, this::handle);
        return this;
    }

    public void stop() {
        stop(server);
    }

    public int getPort() {
        return port(server);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public Path getRoot() {
        return root;
    }

    /** What a stand-in does with one request. */
    public interface Exchange {
        void handle(HttpServletRequest request, HttpServletResponse response) throws IOException;
    }

    /** Jetty on 127.0.0.1:port (0: a free port) handing every request to exchange. */
    public static Server serve(int port, Exchange exchange) throws IOException {
        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        server.getConnectors()[0].getConnectionFactory(HttpConnectionFactory.class).getHttpConfiguration().setSendServerVersion(false);
        server.setHandler(new AbstractHandler() {
            @Override
            public void handle(String target, Request base, HttpServletRequest request, HttpServletResponse response) throws IOException {
                base.setHandled(true);
                exchange.handle(request, response);
            }
        });
        try {
            server.start();
        } catch (Exception e) {
            stop(server);
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
        return server;
    }

    public static int port(Server server) {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public static void stop(Server server) {
        try {
            server.stop();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            String path = request.getPathInfo();
            Map<String, String> query = query(request.getQueryString());
            if ("/".equals(path)) {
                send(response, 200, "file server stand-in");
            } else if ("/login/getTicket.do".equals(path)) {
                login(request, response);
            } else if ("/auth/getPublicKey.do".equals(path)) {
                // asked with the user name only, before any ticket exists
                String userName = cookie(request, "userName");
                sendJson(response, 200, user == null || user.equals(userName) ? data(publicKey) : error("unknown user: " + userName));
            } else if (!authorized(request, query)) {
                sendJson(response, 401, error("ticket is invalid or missing"));
            } else if ("/file/upload.do".equals(path)) {
                upload(request, response);
            } else if ("/file/remove.do".equals(path)) {
                boolean removed = Files.deleteIfExists(resolve(root, query.get("path")));
                sendJson(response, 200, data(String.valueOf(removed)));
            } else if ("/file/exists.do".equals(path)) {
                sendJson(response, 200, data(String.valueOf(Files.isRegularFile(resolve(root, query.get("path"))))));
            } else if ("/file/getFileSize.do".equals(path)) {
                Path file = resolve(root, query.get("path"));
                sendJson(response, 200, Files.isRegularFile(file) ? data(String.valueOf(Files.size(file))) : error("file is not exist."));
            } else if ("/file/getAllowExtensions.do".equals(path)) {
                sendJson(response, 200, data(allowed));
            } else if ("/file/getForbiddenExtensions.do".equals(path)) {
                sendJson(response, 200, data(forbidden));
            } else if ("/tempfile/isSupported.do".equals(path) || "/tempfile/isSupportTempTransToPersist.do".equals(path)) {
                sendJson(response, 200, data("true"));
            } else if ("/tempfile/upload.do".equals(path)) {
                String id = UUID.randomUUID().toString().replace("-", "");
                Path temp = root.resolve(TEMP_DIR).resolve(id);
                Files.createDirectories(temp.getParent());
                Files.copy(request.getInputStream(), temp);
                Map<String, Object> result = data("true");
                result.put("url", "http://" + request.getHeader("Host") + "/tempfile/download.do?id=" + id);
                sendJson(response, 200, result);
            } else if ("/tempfile/download.do".equals(path)) {
                sendFile(response, resolve(root.resolve(TEMP_DIR), query.get("id")));
            } else if ("/file/transferTempToPersist.do".equals(path)) {
                transferTempToPersist(request, response);
            } else if (path.startsWith("/fileServerManage/")) {
                new FileServerManageHandler(root).handle(request, response, path, query);
            } else {
                download(request, response, URLDecoder.decode(request.getRequestURI().substring(1), "UTF-8"));
            }
        } catch (IllegalArgumentException e) {
            sendJson(response, 400, error(e.getMessage()));
        } catch (Exception e) {
            sendJson(response, 500, error(String.valueOf(e)));
        }
    }

    private void login(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String userName = cookie(request, "userName");
        String passWord = cookie(request, "passWord");
        if (user != null && !(user.equals(userName) && pass.equals(passWord))) {
            sendJson(response, 200, error("userName or passWord is wrong"));
            return;
        }
        String ticket = UUID.randomUUID().toString().replace("-", "");
        tickets.add(ticket);
        sendJson(response, 200, data(ticket));
    }

    /** A ticket in the cookie, or in the query as UrlServiceForEreceipt puts it into download links. */
    private boolean authorized(HttpServletRequest request, Map<String, String> query) {
        return user == null || tickets.contains(String.valueOf(cookie(request, "ticket")))
                || tickets.contains(String.valueOf(query.get("ticket")));
    }

    private void upload(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        Map<String, byte[]> parts = multipart(request);
        JSONObject header = JSON.parseObject(new String(parts.get("header"), StandardCharsets.UTF_8));
        if (!"kdcomicinternal".equals(header.getString("magic"))) {
            sendJson(response, 200, error("illegal request"));
            return;
        }
        if (user != null && header.getString("ticket") != null && !tickets.contains(header.getString("ticket"))) {
            sendJson(response, 401, error("ticket is invalid"));
            return;
        }
        String fileName = header.getString("fileName");
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
        if (Arrays.asList(forbidden.toLowerCase().split(",")).contains(ext)
                || (!allowed.isEmpty() && !Arrays.asList(allowed.toLowerCase().split(",")).contains(ext))) {
            sendJson(response, 200, error("the extension " + ext + " is not allowed to upload"));
            return;
        }
        String url = header.getString("url");
        boolean cache = header.getBooleanValue("uploadCache");
        Path base = cache ? root.resolve(PREVIEW_CACHE_DIR) : root;
        if (!cache) {
            url = store(new java.io.ByteArrayInputStream(parts.get("file")), url, header.getBooleanValue("createNewFileWhenExists"));
        } else {
            Path target = resolve(base, url);
            Files.createDirectories(target.getParent());
            Files.write(target, parts.get("file"));
            if (header.getString("cacheId") != null) {
                Files.write(resolve(base, url + ".cacheid"), header.getString("cacheId").getBytes(StandardCharsets.UTF_8));
            }
        }
        Map<String, Object> result = data(null);
        result.put("url", url);
        sendJson(response, 200, result);
    }

    /** Stores the stream at url (a new name when the file exists and createNew is set); returns the stored url. */
    String store(InputStream in, String url, boolean createNew) throws IOException {
        Path target = resolve(root, url);
        if (createNew && Files.exists(target)) {
            String name = target.getFileName().toString();
            int dot = name.lastIndexOf('.');
            for (int i = 1; Files.exists(target); i++) {
                target = target.resolveSibling(name.substring(0, dot) + "(" + i + ")" + name.substring(dot));
            }
            url = url.substring(0, url.lastIndexOf(name)) + target.getFileName();
        }
        Files.createDirectories(target.getParent());
        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        return url;
    }

    private void download(HttpServletRequest request, HttpServletResponse response, String url) throws IOException {
        if ("true".equals(request.getHeader("preview"))) {
            String previewUrl = URLDecoder.decode(String.valueOf(request.getHeader("preview.url")), "UTF-8");
            Path cached = resolve(root.resolve(PREVIEW_CACHE_DIR), previewUrl);
            if (Files.isRegularFile(cached)) {
                response.setHeader("fromCache", "true");
                Path cacheId = cached.resolveSibling(cached.getFileName() + ".cacheid");
                if (Files.isRegularFile(cacheId)) {
                    response.setHeader("cacheId", new String(Files.readAllBytes(cacheId), StandardCharsets.UTF_8));
                }
                sendFile(response, cached);
            } else {
                response.setHeader("fromCache", "false");
                send(response, 200, "");
            }
            return;
        }
        sendFile(response, resolve(root, url));
    }

    private void transferTempToPersist(HttpServletRequest request, HttpServletResponse response) throws IOException {
        JSONObject body = JSON.parseObject(new String(readAll(request.getInputStream()), StandardCharsets.UTF_8));
        List<Map<String, String>> results = new ArrayList<>();
        for (Object item : JSON.parseArray(body.getString("persistFileMapListStr"))) {
            JSONObject file = (JSONObject) item;
            Map<String, String> result = new LinkedHashMap<>();
            result.put("path", file.getString("url"));
            try {
                Path temp = resolve(root.resolve(TEMP_DIR), file.getString("tempFilePath"));
                if (!Files.isRegularFile(temp)) {
                    throw new IllegalArgumentException("temp file is not exist: " + file.getString("tempFilePath"));
                }
                try (InputStream in = Files.newInputStream(temp)) {
                    result.put("path", store(in, file.getString("url"), file.getBooleanValue("createNewFileWhenExists")));
                }
                Files.delete(temp);
                result.put("result", "success");
                result.put("msg", "");
            } catch (Exception e) {
                result.put("result", "fail");
                result.put("msg", e.getMessage());
            }
            results.add(result);
        }
        sendJson(response, 200, results);
    }

    /** The file under base that url names; refuses a url that leaves base. */
    static Path resolve(Path base, String url) {
        if (url == null || url.isEmpty()) {
            throw new IllegalArgumentException("path is required");
        }
        Path target = base.resolve(url.replace('\\', '/').replaceAll("^/+", "")).normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            throw new IllegalArgumentException("invalid path: " + url);
        }
        return target;
    }

    private void sendFile(HttpServletResponse response, Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            response.setHeader("isFileExist", "false");
            send(response, 200, FILE_NOT_EXIST);
            return;
        }
        String type = Files.probeContentType(file);
        response.setContentType(type == null ? "application/octet-stream" : type);
        response.setContentLengthLong(Files.size(file));
        Files.copy(file, response.getOutputStream());
    }

    /** The parts of a multipart/form-data request body, by name; none without a boundary. */
    public static Map<String, byte[]> multipart(HttpServletRequest request) throws IOException, ServletException {
        Map<String, byte[]> parts = new HashMap<>();
        if (String.valueOf(request.getContentType()).contains("boundary=")) {
            request.setAttribute(Request.MULTIPART_CONFIG_ELEMENT, new MultipartConfigElement(""));
            for (Part part : request.getParts()) {
                parts.put(part.getName(), readAll(part.getInputStream()));
            }
        }
        return parts;
    }

    static String cookie(HttpServletRequest request, String name) {
        for (String header : Collections.list(request.getHeaders("Cookie"))) {
            for (String pair : header.split(";")) {
                String[] kv = pair.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) {
                    return kv[1];
                }
            }
        }
        return null;
    }

    /** The parameters of a query string or of a url-encoded form body. */
    public static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return query;
    }

    public static Map<String, Object> data(String data) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", "success");
        if (data != null) {
            result.put("data", data);
        }
        return result;
    }

    public static Map<String, Object> error(String description) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", "error");
        result.put("description", description);
        return result;
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }

    public static void sendJson(HttpServletResponse response, int status, Object body) throws IOException {
        response.setContentType("application/json;charset=utf-8");
        send(response, status, JSON.toJSONString(body));
    }

    public static void send(HttpServletResponse response, int status, String body) throws IOException {
        send(response, status, null, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Sends the body with its Content-Length, and with its Content-Type when one is given. */
    public static void send(HttpServletResponse response, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            response.setContentType(type);
        }
        response.setStatus(status);
        response.setContentLength(body.length);
        response.getOutputStream().write(body);
    }
}

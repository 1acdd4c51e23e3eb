/*
 * Transport of the stand-in file server: a small HTTP/1.1 server on a loopback socket that hands
 * each request to a com.sun.net.httpserver.HttpHandler, as the JDK's HttpServer would. Unlike the
 * JDK's server it sends response header names as they were set: the client code reads the file
 * server's headers isFileExist, internalError, fromCache and cacheId by their exact names, and the
 * JDK's Headers turns them into Isfileexist, ... Connections are kept alive; a body of unknown
 * length goes out chunked, as from the JDK's server.
 */
package stubs.fileserver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpPrincipal;

final class ExactCaseHttpServer {
    private static final byte[] CRLF = {'\r', '\n'};
    private static final int IDLE_TIMEOUT_MILLIS = 30000;

    private final ServerSocket serverSocket;
    private final HttpHandler handler;
    private final ExecutorService workers = Executors.newCachedThreadPool();
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();

    private ExactCaseHttpServer(int port, HttpHandler handler) throws IOException {
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        this.handler = handler;
    }

    static ExactCaseHttpServer start(int port, HttpHandler handler) throws IOException {
        ExactCaseHttpServer server = new ExactCaseHttpServer(port, handler);
        Thread acceptor = new Thread(server::accept, "file-server-stand-in-" + server.getPort());
        acceptor.start();
        return server;
    }

    int getPort() {
        return serverSocket.getLocalPort();
    }

    void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            // already closed
        }
        for (Socket connection : connections) {
            try {
                connection.close();
            } catch (IOException e) {
                // already closed
            }
        }
        workers.shutdownNow();
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                connections.add(socket);
                workers.execute(() -> serve(socket));
            } catch (IOException e) {
                // the server socket was closed by stop()
            }
        }
    }

    /** Serves the requests of one connection until the client closes it or asks to. */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(IDLE_TIMEOUT_MILLIS);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            boolean keepAlive = true;
            while (keepAlive) {
                String requestLine = line(in);
                if (requestLine == null || requestLine.isEmpty()) {
                    return;
                }
                String[] parts = requestLine.split(" ");
                Headers requestHeaders = new Headers();
                for (String header = line(in); header != null && !header.isEmpty(); header = line(in)) {
                    int colon = header.indexOf(':');
                    requestHeaders.add(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
                }
                boolean chunked = "chunked".equalsIgnoreCase(requestHeaders.getFirst("Transfer-Encoding"));
                String length = requestHeaders.getFirst("Content-Length");
                Body body = new Body(in, chunked, length == null ? 0 : Long.parseLong(length));
                Exchange exchange = new Exchange(s, out, parts[0], URI.create(parts[1]), requestHeaders, body);
                handler.handle(exchange);
                exchange.close();
                keepAlive = !"close".equalsIgnoreCase(requestHeaders.getFirst("Connection"));
            }
        } catch (IOException | RuntimeException e) {
            // the client went away, stayed idle, or sent something that is not HTTP
        } finally {
            connections.remove(socket);
        }
    }

    /** One header line in ISO-8859-1 without its CRLF; null at the end of the stream. */
    static String line(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                out.write(b);
            }
        }
        return b == -1 && out.size() == 0 ? null : new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    /** A request body: Content-Length bytes, or the chunked transfer coding up to its last chunk. */
    private static final class Body extends InputStream {
        private final InputStream in;
        private final boolean chunked;
        private long left;
        private boolean inChunk;
        private boolean done;

        Body(InputStream in, boolean chunked, long length) {
            this.in = in;
            this.chunked = chunked;
            this.left = chunked ? 0 : length;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (left == 0 && chunked && !done) {
                if (inChunk) {
                    line(in);
                }
                String size = line(in);
                left = Long.parseLong(size.split(";")[0].trim(), 16);
                inChunk = true;
                if (left == 0) {
                    for (String trailer = line(in); trailer != null && !trailer.isEmpty(); trailer = line(in)) {
                        // trailers are not used
                    }
                    done = true;
                }
            }
            if (left == 0) {
                return -1;
            }
            int n = in.read(b, off, (int) Math.min(len, left));
            if (n == -1) {
                throw new IOException("request body ends early");
            }
            left -= n;
            return n;
        }
    }

    /** Header names kept as set, looked up without regard to case. */
    static final class ExactCaseHeaders extends Headers {
        private final Map<String, List<String>> names = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        @Override
        public int size() {
            return names.size();
        }

        @Override
        public boolean isEmpty() {
            return names.isEmpty();
        }

        @Override
        public boolean containsKey(Object key) {
            return names.containsKey(key);
        }

        @Override
        public boolean containsValue(Object value) {
            return names.containsValue(value);
        }

        @Override
        public List<String> get(Object key) {
            return names.get(key);
        }

        @Override
        public String getFirst(String key) {
            List<String> values = names.get(key);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        @Override
        public List<String> put(String key, List<String> value) {
            return names.put(key, new CopyOnWriteArrayList<>(value));
        }

        @Override
        public void add(String key, String value) {
            names.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(value);
        }

        @Override
        public void set(String key, String value) {
            names.remove(key);
            add(key, value);
        }

        @Override
        public List<String> remove(Object key) {
            return names.remove(key);
        }

        @Override
        public void putAll(Map<? extends String, ? extends List<String>> map) {
            map.forEach(this::put);
        }

        @Override
        public void clear() {
            names.clear();
        }

        @Override
        public Set<String> keySet() {
            return names.keySet();
        }

        @Override
        public Collection<List<String>> values() {
            return names.values();
        }

        @Override
        public Set<Map.Entry<String, List<String>>> entrySet() {
            return names.entrySet();
        }

        @Override
        public boolean equals(Object o) {
            return this == o;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(this);
        }
    }

    private static final class Exchange extends HttpExchange {
        private final Socket socket;
        private final String method;
        private final URI uri;
        private final Headers requestHeaders;
        private final Headers responseHeaders = new ExactCaseHeaders();
        private final Map<String, Object> attributes = new HashMap<>();
        private final OutputStream out;
        private InputStream requestBody;
        private OutputStream responseBody;
        private int responseCode = -1;
        private boolean chunked;
        private boolean finished;

        Exchange(Socket socket, OutputStream out, String method, URI uri, Headers requestHeaders, InputStream requestBody) {
            this.socket = socket;
            this.out = out;
            this.method = method;
            this.uri = uri;
            this.requestHeaders = requestHeaders;
            this.requestBody = requestBody;
            // closing the body ends this response only; the connection stays open for the next request
            this.responseBody = new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    write(new byte[] {(byte) b}, 0, 1);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    if (len == 0) {
                        return;
                    }
                    if (chunked) {
                        out.write((Integer.toHexString(len) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    }
                    out.write(b, off, len);
                    if (chunked) {
                        out.write(CRLF);
                    }
                }

                @Override
                public void flush() throws IOException {
                    out.flush();
                }

                @Override
                public void close() throws IOException {
                    finish();
                }
            };
        }

        private void finish() throws IOException {
            if (!finished) {
                finished = true;
                if (chunked) {
                    out.write(("0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                }
                out.flush();
            }
        }

        @Override
        public Headers getRequestHeaders() {
            return requestHeaders;
        }

        @Override
        public Headers getResponseHeaders() {
            return responseHeaders;
        }

        @Override
        public URI getRequestURI() {
            return uri;
        }

        @Override
        public String getRequestMethod() {
            return method;
        }

        @Override
        public HttpContext getHttpContext() {
            throw new UnsupportedOperationException("the stand-in has one handler and no contexts");
        }

        @Override
        public void close() {
            try {
                byte[] rest = new byte[8192];
                while (requestBody.read(rest) != -1) {
                    // what the handler left unread of the request comes before the next request
                }
                if (responseCode == -1) {
                    sendResponseHeaders(500, -1);
                }
                finish();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public InputStream getRequestBody() {
            return requestBody;
        }

        @Override
        public OutputStream getResponseBody() {
            return responseBody;
        }

        /** length: the body's size, 0 for a body of unknown length (sent chunked), -1 for none. */
        @Override
        public void sendResponseHeaders(int code, long length) throws IOException {
            responseCode = code;
            chunked = length == 0;
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(code).append(code == 200 ? " OK" : " Status").append("\r\n");
            for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
                for (String value : header.getValue()) {
                    head.append(header.getKey()).append(": ").append(value).append("\r\n");
                }
            }
            head.append(chunked ? "Transfer-Encoding: chunked" : "Content-Length: " + Math.max(length, 0)).append("\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public InetSocketAddress getRemoteAddress() {
            return (InetSocketAddress) socket.getRemoteSocketAddress();
        }

        @Override
        public int getResponseCode() {
            return responseCode;
        }

        @Override
        public InetSocketAddress getLocalAddress() {
            return (InetSocketAddress) socket.getLocalSocketAddress();
        }

        @Override
        public String getProtocol() {
            return "HTTP/1.1";
        }

        @Override
        public Object getAttribute(String name) {
            return attributes.get(name);
        }

        @Override
        public void setAttribute(String name, Object value) {
            attributes.put(name, value);
        }

        @Override
        public void setStreams(InputStream in, OutputStream out) {
            if (in != null) {
                requestBody = in;
            }
            if (out != null) {
                responseBody = out;
            }
        }

        @Override
        public HttpPrincipal getPrincipal() {
            return null;
        }
    }
}

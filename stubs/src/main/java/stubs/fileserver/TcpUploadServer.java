/*
 * Stand-in for the file server's raw TCP upload port (the one kd.bos.fileservice.impl.NettyFileClient
 * sends to). Each connection carries int totalLen, int headerLen, the header JSON (url, fileName,
 * createNewFileWhenExists) and totalLen - headerLen bytes of file body. The body is stored in the
 * file server stand-in's folder like an HTTP upload; the answer is {"status":"success","url":...}
 * or {"status":"error","description":...}, then the connection is closed.
 */
package stubs.fileserver;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BoundedInputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class TcpUploadServer {
    private final FileServerStub fileServer;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private ServerSocket serverSocket;

    public TcpUploadServer(FileServerStub fileServer) {
        this.fileServer = fileServer;
    }

    public TcpUploadServer start(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        executor.execute(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    executor.execute(() -> serve(socket));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        return this;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
        executor.shutdownNow();
    }

    private void serve(Socket socket) {
        Map<String, Object> answer;
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            long bodyLen = 0;
            BoundedInputStream body = null;
            try {
                int totalLen = in.readInt();
                int headerLen = in.readInt();
                if (headerLen < 0 || headerLen > totalLen) {
                    throw new IllegalArgumentException("bad lengths: total " + totalLen + ", header " + headerLen);
                }
                bodyLen = totalLen - headerLen;
                byte[] header = new byte[headerLen];
                in.readFully(header);
                JSONObject args = JSON.parseObject(new String(header, StandardCharsets.UTF_8));
                body = BoundedInputStream.builder().setInputStream(in).setMaxCount(bodyLen).setPropagateClose(false).get();
                String url = fileServer.store(body, args.getString("url"), args.getBooleanValue("createNewFileWhenExists"));
                if (body.getCount() != bodyLen) {
                    Files.delete(FileServerStub.resolve(fileServer.getRoot(), url));
                    throw new IOException("body ended after " + body.getCount() + " of " + bodyLen + " bytes");
                }
                answer = FileServerStub.data(null);
                answer.put("url", url);
                answer.put("fileName", args.getString("fileName"));
            } catch (Exception e) {
                answer = FileServerStub.error(String.valueOf(e.getMessage()));
                // read what the client still sends, so that closing does not reset the connection before it reads the answer
                IOUtils.skip(body != null ? body : in, bodyLen - (body != null ? body.getCount() : 0));
            }
            OutputStream out = s.getOutputStream();
            out.write(JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            // the client went away; nothing to answer
        }
    }
}

/*
 * Sends files with NettyFileClient to a TCP upload server built on the shared stub attachment
 * server, and to a socket that accepts but never answers. Each send reports through its
 * FileSendHandler, whose value map holds a status and either a url or a description.
 */
package kd.bos.fileservice.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import kd.bos.fileservice.StubServers;
import stubs.fileserver.FileServerStub;
import stubs.fileserver.TcpUploadServer;

/** NettyFileClient sends a file to the stand-in file server's raw TCP upload port. */
class NettyUploadTest {

    @Test
    void sendFileStoresItAndAnswers() throws Exception {
        FileServerStub server = StubServers.attachment();
        // Port 0 picks a free port; stop in finally releases it even when an assertion fails.
        TcpUploadServer tcp = new TcpUploadServer(server).start(0);
        try {
            byte[] body = new byte[100_000];
            // The fixed seed gives the same 100,000 bytes on every run.
            new Random(3).nextBytes(body);
            // A random directory keeps this file apart from others on the server root, which the
            // whole JVM shares.
            String url = "/netty-" + UUID.randomUUID() + "/data.bin";
            Map<String, String> value = send(tcp, url, body);
            assertEquals("success", value.get("status"), String.valueOf(value));
            assertEquals(url, value.get("url"));
            // The stored file lies at the root plus the url without its leading slash, so
            // /netty-<id>/data.bin becomes root/netty-<id>/data.bin.
            assertArrayEquals(body, Files.readAllBytes(server.getRoot().resolve(url.substring(1))));

            // A path that climbs out of the root is refused, with the file name in the
            // description.
            value = send(tcp, "../outside.bin", body);
            assertEquals("error", value.get("status"));
            assertTrue(value.get("description").contains("outside.bin"));
        } finally {
            tcp.stop();
        }
    }

    @Test
    void aServerThatNeverAnswersEndsInTheReadTimeout() throws Exception {
        // Nothing ever reads or writes on this socket, so the client connects and then waits for
        // an answer that never comes.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
            // A read timeout of 500 is set before the send and cleared in finally, so later tests
            // get the default.
            System.setProperty("fileserver.client.readTimeout", "500");
            // Runs in another thread and fails after 10 seconds, so a client that hangs fails the
            // test instead of blocking it.
            Map<String, String> value = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
                NettyFileClient.FileSendHandler handler = new NettyFileClient.FileSendHandler(
                        new ByteArrayInputStream(new byte[] {1, 2, 3}), new HashMap<>());
                new NettyFileClient("127.0.0.1:" + silent.getLocalPort()).sendFile(handler);
                return handler.getValue();
            });
            assertEquals("error", value.get("status"));
            assertTrue(value.get("description").contains("ReadTimeoutException"), value.get("description"));
        } finally {
            System.clearProperty("fileserver.client.readTimeout");
        }
    }

    private static Map<String, String> send(TcpUploadServer tcp, String url, byte[] body) throws Exception {
        Map<String, String> args = new HashMap<>();
        args.put("url", url);
        // fileName is the last path segment, e.g. data.bin for /netty-<id>/data.bin.
        args.put("fileName", url.substring(url.lastIndexOf('/') + 1));
        args.put("createNewFileWhenExists", "false");
        NettyFileClient.FileSendHandler handler = new NettyFileClient.FileSendHandler(new ByteArrayInputStream(body), args);
        new NettyFileClient("127.0.0.1:" + tcp.getPort()).sendFile(handler);
        // Waits at most 10 seconds for the server's answer to fill the value.
        return handler.getValue(10, TimeUnit.SECONDS);
    }
}

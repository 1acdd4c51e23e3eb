/*
 * Runs the file services against FileServerStub instances started on temporary directories. It
 * covers authentication with cached tickets, round robin over several servers with down ones
 * skipped, the image, e-receipt and temp-file services, and HttpFileClient. withServers points
 * attachmentServer.url at a chosen list for one job and restores the previous value afterwards,
 * even if the job fails. Files written by the services are checked directly under each stub's root
 * directory.
 */
package kd.bos.fileservice;

import static java.nio.charset.StandardCharsets.UTF_8;
import static kd.bos.fileservice.FileJobsTransferTest.item;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.impl.HttpFileClient;
import kd.bos.fileservice.impl.TempFileService;
import kd.bos.util.ConfigurationUtil;
import stubs.fileserver.FileServerStub;

/** Authentication, several servers, the image / e-receipt / temp-file services and the plain upload client. */
class FileJobsServersTest {
    private static final String URL_KEY = "attachmentServer.url";

    private static FileServerStub newServer(String user, String pass) throws Exception {
        // Each server gets its own fresh temporary directory, so where a file landed can be
        // checked per server.
        return new FileServerStub(Files.createTempDirectory("jobs-server").toFile()).withCredentials(user, pass).start(0);
    }

    interface Job {
        void run() throws Exception;
    }

    /** Runs the job with attachmentServer.url set to urls, then puts the shared server back. */
    private static void withServers(String urls, Job job) throws Exception {
        // The shared attachment stub is set up first; the url key is then overwritten for the job.
        StubServers.attachment();
        String old = System.getProperty(URL_KEY);
        ConfigurationUtil.setProperty(URL_KEY, urls);
        try {
            job.run();
        } finally {
            ConfigurationUtil.setProperty(URL_KEY, old);
        }
    }

    private static String deadUrl() throws Exception {
        // Started and then stopped, so its URL names a server that no longer answers.
        FileServerStub dead = newServer(null, null);
        dead.stop();
        return dead.getUrl();
    }

    @Test
    void authenticationTicketIsCachedAndCarriedByEveryCall() throws Exception {
        FileServerStub secured = newServer("jobs", "secret");
        // The client credentials match the stub's. They are global system properties, which is why
        // the finally block clears them.
        System.setProperty("fileserver.authuser", "jobs");
        System.setProperty("fileserver.authpass", "secret");
        try {
            withServers(secured.getUrl(), () -> {
                FileService service = FileServiceFactory.getAttachmentFileService();
                String ticket = service.getTicket();
                // Getting the same ticket twice shows the service reuses it.
                assertEquals(ticket, service.getTicket());
                String path = service.upload(item("/auth/a.txt", "secured".getBytes(UTF_8), false));
                assertTrue(service.exists(path));
                // 7 is the byte length of "secured" in UTF-8.
                assertEquals(7, service.getFileSize(path));
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                service.download(path, out, null);
                assertEquals("secured", new String(out.toByteArray(), UTF_8));
                assertTrue(service.getForbiddenExtensions().contains("exe"));

                // the public key comes back whole: it decodes as an RSA key
                KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(service.getPublicKey())));

                System.setProperty("fileserver.authpass", "wrong");
                // With the wrong password, the ticket call through the factory fails with the
                // server's message.
                KDException e = assertThrows(KDException.class, () -> FileServiceFactory.getAttachmentFileService().getTicket());
                assertEquals("userName or passWord is wrong", e.getMessage());

                // Without a user name no ticket is carried, and the secured stub refuses the call.
                System.clearProperty("fileserver.authuser");
                assertThrows(KDException.class, () -> FileServiceFactory.getAttachmentFileService().exists(path),
                        "the server refuses a call without the ticket");
            });
        } finally {
            System.clearProperty("fileserver.authuser");
            System.clearProperty("fileserver.authpass");
            secured.stop();
        }
    }

    @Test
    void severalServersRoundRobinSkipADownOneAndFailWhenAllAreDown() throws Exception {
        FileServerStub a = newServer(null, null);
        FileServerStub b = newServer(null, null);
        String dead = deadUrl();
        try {
            // Servers are joined with "||", and getFileServerList keeps the given order.
            withServers(a.getUrl() + "||" + b.getUrl(), () -> {
                FileService service = FileServiceFactory.getAttachmentFileService();
                assertEquals(Arrays.asList(a.getUrl(), b.getUrl()), service.getFileServerList());
                service.upload(item("/rr/1.txt", new byte[] {1}, false));
                service.upload(item("/rr/2.txt", new byte[] {2}, false));
                // Each server must hold exactly one of the two files. If both uploads went to one
                // server, it would hold both and the other none, and these assertions would fail.
                assertNotEquals(Files.exists(a.getRoot().resolve("rr/1.txt")), Files.exists(a.getRoot().resolve("rr/2.txt")));
                assertNotEquals(Files.exists(b.getRoot().resolve("rr/1.txt")), Files.exists(b.getRoot().resolve("rr/2.txt")));
                service.checkServer(b.getUrl());
                // checkServer passes for a live server and fails on the dead URL with a message
                // naming AbstractFileService#checkServer.
                KDException e = assertThrows(KDException.class, () -> service.checkServer(dead));
                assertTrue(e.getMessage().startsWith("Call AbstractFileService#checkServer error found"), e.getMessage());
            });
            withServers(dead + "||" + a.getUrl(), () -> {
                // With the dead server listed first, all three uploads still land on a.
                for (int i = 0; i < 3; i++) {
                    FileServiceFactory.getAttachmentFileService().upload(item("/down/" + i + ".txt", new byte[] {1}, false));
                    assertTrue(Files.exists(a.getRoot().resolve("down/" + i + ".txt")));
                }
            });
            String dead2 = deadUrl();
            withServers(dead + "||" + dead2, () -> {
                // When no server is live, any call fails with fileServerNotConfigured.
                KDException e = assertThrows(KDException.class, () -> FileServiceFactory.getAttachmentFileService().exists("/x.txt"));
                assertEquals(BosErrorCode.fileServerNotConfigured, e.getErrorCode());
                assertEquals("The config of server is unavailable!", e.getMessage());
            });
        } finally {
            a.stop();
            b.stop();
        }
    }

    @Test
    void imageServiceStoresOnTheImageServer() throws Exception {
        FileServerStub image = StubServers.image();
        FileService service = FileServiceFactory.getImageFileService();
        String path = service.upload(item("/img/pic.png", new byte[] {(byte) 0x89, 'P', 'N', 'G'}, false));
        assertTrue(Files.exists(image.getRoot().resolve("img/pic.png")));
        // Reading the returned path gives back the same four bytes.
        try (InputStream in = service.getInputStream(path)) {
            assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, IOUtils.toByteArray(in));
        }
    }

    @Test
    void ereceiptServiceAlwaysAuthenticatesAndGivesAFullUrlWithTicket() throws Exception {
        StubServers.ereceipt();
        FileService service = FileServiceFactory.getEreceiptService();
        String path = service.upload(item("/receipt/r1.pdf", "%PDF-receipt".getBytes(UTF_8), false));
        assertTrue(service.exists(path));

        String url = UrlServiceForEreceipt.getEreceiptFullUrl(path);
        // The full URL is the ereceipt.url property, then the path, then a ticket query parameter.
        // It opens with no other credentials.
        assertTrue(url.startsWith(System.getProperty("ereceipt.url") + "/receipt/r1.pdf?ticket="), url);
        try (InputStream in = new URL(url).openStream()) {
            assertEquals("%PDF-receipt", IOUtils.toString(in, UTF_8));
        }
        // The same address without the query is answered with 401, so the ticket alone grants
        // access.
        HttpURLConnection noTicket = (HttpURLConnection) new URL(url.substring(0, url.indexOf('?'))).openConnection();
        assertEquals(401, noTicket.getResponseCode());
    }

    @Test
    void tempFileServiceUploadsAndAsksForTempSupport() throws Exception {
        FileServerStub server = StubServers.attachment();
        TempFileService service = new TempFileService();
        assertTrue(service.supportTempfile());
        assertTrue(service.supportTempTransToPersist());
        // 100 MiB, that is 104857600 bytes.
        assertEquals(100 * 1024 * 1024, service.getMaxUploadSize());
        String path = service.upload(item("/temp/t.txt", "temp".getBytes(UTF_8), false));
        assertEquals("temp", new String(Files.readAllBytes(server.getRoot().resolve("temp/t.txt")), UTF_8));
        service.delete(path);
        assertFalse(service.exists(path));
    }

    @Test
    void httpFileClientUploadsToTheGivenUrl() throws Exception {
        FileServerStub server = StubServers.attachment();
        // The client posts to the full upload URL it is given, with an empty header map.
        HttpFileClient.uploadToFileServer(item("/client/c.txt", "client".getBytes(UTF_8), false), new HashMap<>(),
                server.getUrl() + "/file/upload.do");
        assertEquals("client", new String(Files.readAllBytes(server.getRoot().resolve("client/c.txt")), UTF_8));

        // A path without an extension is rejected. The exception text carries the path and the
        // server's description, which says the extension must not be empty. Here the header map is
        // null.
        KDException e = assertThrows(KDException.class, () -> HttpFileClient.uploadToFileServer(
                item("/client/noext", new byte[] {1}, false), null, server.getUrl() + "/file/upload.do"));
        assertEquals("upload file /client/noext failed. description: 文件扩展名不能为空", e.getMessage());
    }
}

/*
 * Exercises the attachment FileService from FileServiceFactory against a file server that start
 * launches once for the class, checking results through the service and by reading the files the
 * server wrote under its root folder. The helper item wraps bytes in a FileItem named after the
 * last path segment, put uploads UTF-8 text without createNew, and stored reads a server file back
 * as text. Tests use separate paths under /jobs/, so their files don't collide on the shared
 * server. Settings a test changes through System properties or ConfigurationUtil are put back in
 * finally blocks, so later tests see the defaults.
 */
package kd.bos.fileservice;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.exception.KDException;
import kd.bos.fileservice.utils.TAUtil;
import kd.bos.util.ConfigurationUtil;
import stubs.fileserver.FileServerStub;

/** Upload, download, delete/exists/size, batch zip and extensions against the stand-in file server. */
class FileJobsTransferTest {
    private static FileServerStub server;

    @BeforeAll
    static void start() throws Exception {
        server = StubServers.attachment();
    }

    static FileService service() {
        return FileServiceFactory.getAttachmentFileService();
    }

    static FileItem item(String path, byte[] bytes, boolean createNew) {
        // The name is the text after the last '/', e.g. "/jobs/up/a.txt" gives "a.txt"; a path
        // with no '/' gives the whole path, since lastIndexOf returns -1 and the substring starts
        // at 0.
        FileItem item = new FileItem(path.substring(path.lastIndexOf('/') + 1), path, new ByteArrayInputStream(bytes));
        item.setCreateNewFileWhenExists(createNew);
        return item;
    }

    static String put(String path, String text) {
        return service().upload(item(path, text.getBytes(UTF_8), false));
    }

    private String stored(String path) throws Exception {
        // The leading '/' is dropped so resolve treats the rest as relative to the root; resolving
        // an absolute path would ignore the root.
        return new String(Files.readAllBytes(server.getRoot().resolve(path.substring(1))), UTF_8);
    }

    @Test
    void uploadOverwritesOrKeepsBothByCreateNewFileWhenExists() throws Exception {
        // Without createNew, a second upload to the same path returns that path and replaces its
        // content, so "two" is what remains.
        assertEquals("/jobs/up/a.txt", put("/jobs/up/a.txt", "one"));
        assertEquals("/jobs/up/a.txt", put("/jobs/up/a.txt", "two"));
        assertEquals("two", stored("/jobs/up/a.txt"));

        // With createNew the server keeps the existing file and stores under a numbered name,
        // a.txt becoming a(1).txt, leaving the old content in place.
        String second = service().upload(item("/jobs/up/a.txt", "three".getBytes(UTF_8), true));
        assertEquals("/jobs/up/a(1).txt", second);
        assertEquals("three", stored(second));
        assertEquals("two", stored("/jobs/up/a.txt"));
    }

    @Test
    void uploadOfSeveralDeletesTheStoredOnesWhenALaterOneFails() {
        List<String> paths = service().upload(new FileItem[] {item("/jobs/many/x.txt", new byte[] {1}, false),
                item("/jobs/many/y.txt", new byte[] {2}, false)});
        assertEquals(Arrays.asList("/jobs/many/x.txt", "/jobs/many/y.txt"), paths);

        // z.txt is stored first, then noext fails for having no extension; the whole call throws
        // and z.txt is removed, while x.txt from the earlier successful call stays.
        KDException e = assertThrows(KDException.class, () -> service().upload(new FileItem[] {
                item("/jobs/many/z.txt", new byte[] {3}, false), item("/jobs/many/noext", new byte[] {4}, false)}));
        assertEquals("upload file /jobs/many/noext failed. description: 文件扩展名不能为空", e.getMessage());
        assertFalse(Files.exists(server.getRoot().resolve("jobs/many/z.txt")));
        assertTrue(service().exists("/jobs/many/x.txt"));
    }

    @Test
    void compressPicUploadStoresAPictureWithinTheCapacity() throws Exception {
        // Random noise from the fixed seed 7 barely compresses, so the PNG is reproducibly over
        // 100 KB and has to shrink to fit 40 KB.
        BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(7);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 300; y++) {
                image.setRGB(x, y, random.nextInt());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        assertTrue(png.size() > 100 * 1024);

        String path = service().compressPicUpload(item("/jobs/pic/noise.png", png.toByteArray(), false), 40);
        Path file = server.getRoot().resolve(path.substring(1));
        // The assertion reads the capacity as KB: 40 allows at most 40 × 1024 = 40960 stored
        // bytes.
        assertTrue(Files.size(file) <= 40 * 1024, "stored " + Files.size(file));
        BufferedImage stored = ImageIO.read(file.toFile());
        // A width under 300 shows the picture was scaled down, not only re-encoded; the lower
        // bound of 50 rules out a collapse to a tiny image.
        assertTrue(stored.getWidth() < 300 && stored.getWidth() > 50, "width " + stored.getWidth());

        // a JPEG named .jfif (no image writer of that name) is kept: compressed, or first turned upright by its EXIF
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        // A 300 × 200 crop makes width and height differ, so a later check can tell whether the
        // picture was turned.
        ImageIO.write(image.getSubimage(0, 0, 300, 200), "jpg", jpg);
        file = server.getRoot().resolve(service().compressPicUpload(item("/jobs/pic/noise.jfif", jpg.toByteArray(), false), 20).substring(1));
        assertTrue(Files.size(file) <= 20 * 1024 && ImageIO.read(file.toFile()).getWidth() > 50, "stored " + Files.size(file));
        byte[] exif = {(byte) 0xFF, (byte) 0xE1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1, 1, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0};
        ByteArrayOutputStream turned = new ByteArrayOutputStream();
        // The segment is spliced in right after the JPEG's first two bytes, ahead of the rest of
        // the stream.
        turned.write(jpg.toByteArray(), 0, 2);
        turned.write(exif);
        turned.write(jpg.toByteArray(), 2, jpg.size() - 2);
        file = server.getRoot().resolve(service().compressPicUpload(item("/jobs/pic/turned.jfif", turned.toByteArray(), false), 1000).substring(1));
        // A stored width of 200, the source height, means the picture was turned upright rather
        // than kept 300 wide.
        assertEquals(200, ImageIO.read(file.toFile()).getWidth());
    }

    @Test
    void downloadToOutputStreamAndGetInputStream() throws Exception {
        String path = put("/jobs/down/plain.txt", "plain body");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Both reads must return the same bytes: one copied into the caller's stream, one handed
        // over as a stream the caller closes, here with try-with-resources.
        service().download(path, out, null);
        assertEquals("plain body", out.toString("UTF-8"));
        try (InputStream in = service().getInputStream(path)) {
            assertEquals("plain body", IOUtils.toString(in, UTF_8));
        }
    }

    @Test
    void downloadToServletResponseAlsoInBigFileMode() throws Exception {
        String path = put("/jobs/down/servlet.txt", "servlet body");
        Map<String, String> headers = new HashMap<>();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The response from StorageSettings.response sends its body into body and its headers into
        // the map, where the status is found under ":status".
        service().download(path, StorageSettings.response(body, headers), null);
        assertEquals("servlet body", body.toString("UTF-8"));
        assertEquals("200", headers.get(":status"));

        // the tenant's size switch gives the whole length, not what the network stream has at hand
        String sizeKey = TAUtil.getTenantId() + "_fileservice.download.size.default.enable";
        // 3,000,000 zero bytes; the body must hold all of them and Content-Length must read
        // 3000000.
        byte[] big = new byte[3_000_000];
        String bigPath = service().upload(item("/jobs/down/big.bin", big, false));
        System.setProperty(sizeKey, "true");
        try {
            body.reset();
            service().download(bigPath, StorageSettings.response(body, headers), null);
            assertEquals(big.length, body.size());
            assertEquals(String.valueOf(big.length), headers.get("Content-Length"));
        } finally {
            System.clearProperty(sizeKey);
        }

        // Big-file mode is pointed at a fresh temp folder so the test can watch the temporary copy
        // come and go.
        Path tempDir = Files.createTempDirectory("bigfile");
        System.setProperty("fileservice.download.bigfile.enable", "true");
        System.setProperty("fileservice.download.bigfile.temp.dir", tempDir.toString());
        try {
            body.reset();
            service().download(path, StorageSettings.response(body, headers), null);
            assertEquals("servlet body", body.toString("UTF-8"));
            // Polls up to 50 × 20 ms, about one second, for the delayed removal before asserting
            // the folder is empty.
            for (int i = 0; i < 50 && tempDir.toFile().list().length > 0; i++) {
                Thread.sleep(20);
            }
            assertEquals(0, tempDir.toFile().list().length, "the temp copy is removed after the delay");
        } finally {
            System.clearProperty("fileservice.download.bigfile.enable");
            System.clearProperty("fileservice.download.bigfile.temp.dir");
        }
    }

    @Test
    void downloadMapFormGivesCharsetForTxtAndStatus204WhenMissing() throws Exception {
        String path = put("/jobs/down/map.txt", "中文内容 text");
        // In the map form a found file gives statusCode 0 and, for the txt type, charset UTF-8,
        // with the content under "inputStream"; the Chinese text checks the decoding.
        Map<String, Object> result = service().download(path, "test-agent", "txt");
        assertEquals(0, result.get("statusCode"));
        assertEquals("UTF-8", result.get("charset"));
        assertEquals("中文内容 text", IOUtils.toString((InputStream) result.get("inputStream"), UTF_8));

        // A missing file gives statusCode 204 instead of an exception.
        assertEquals(204, service().download("/jobs/down/missing.txt", "test-agent", "txt").get("statusCode"));
    }

    @Test
    void downloadHeaderFormAnswersHeadersAndFailsWhenMissing() throws Exception {
        String path = put("/jobs/down/header.txt", "header body");
        Map<String, String> resHeader = new HashMap<>();
        try (InputStream in = service().download(path, new HashMap<>(), resHeader)) {
            assertEquals("header body", IOUtils.toString(in, UTF_8));
        }
        // Content-Length is the byte count of "header body", 11.
        assertEquals("11", resHeader.get("Content-Length"));
        // The loop opens sixty streams, 20 rounds of three forms; fewer than 10 new sockets shows
        // connections are released once StubServers.read consumes each stream.
        long sockets = StubServers.sockets();
        for (int i = 0; i < 20; i++) {
            StubServers.read(service().download(path, new HashMap<>(), new HashMap<>()));
            StubServers.read(service().getInputStream(path));
            StubServers.read(service().download(path, "ua", "txt").get("inputStream"));
        }
        assertTrue(StubServers.sockets() - sockets < 10, "closing the streams releases the connections");

        // Unlike the map form, the header form throws for a missing file, with a message holding
        // both the general failure text and "file is not exist.".
        KDException e = assertThrows(KDException.class,
                () -> service().download("/jobs/down/missing.txt", new HashMap<>(), new HashMap<>()));
        assertTrue(e.getMessage().contains("从文件服务器中获取图片,txt文件,或pdf流失败"), e.getMessage());
        assertTrue(e.getMessage().contains("file is not exist."), e.getMessage());
    }

    @Test
    void deleteExistsAndFileSize() {
        String path = put("/jobs/del/d.txt", "12345");
        assertTrue(service().exists(path));
        // The size is the byte count of "12345", 5.
        assertEquals(5, service().getFileSize(path));
        // The same file reached through a '..' segment passes _existsNopm but makes exists throw
        // KDException.
        assertTrue(service()._existsNopm("/jobs/other/../del/d.txt"));
        assertThrows(KDException.class, () -> service().exists("/jobs/other/../del/d.txt"));

        service().delete(path);
        assertFalse(service().exists(path));
        // After delete, exists returns false while getFileSize throws with "file is not exist.".
        KDException e = assertThrows(KDException.class, () -> service().getFileSize(path));
        assertEquals("file is not exist.", e.getMessage());
    }

    @Test
    void batchDownloadZipsFilesAndNestedDirs() throws Exception {
        put("/jobs/batch/a.txt", "A");
        put("/jobs/batch/b.txt", "B");
        put("/jobs/batch/c.txt", "C");
        // One top-level file, a folder d1 with a file and a nested folder d2 with another; zip
        // entry names join the folder names with '/', e.g. d1/d2/c.txt.
        BatchDownloadRequest request = JSON.parseObject("{\"files\":[{\"name\":\"a.txt\",\"url\":\"/jobs/batch/a.txt\"}],"
                + "\"dirs\":[{\"name\":\"d1\",\"files\":[{\"name\":\"b.txt\",\"url\":\"/jobs/batch/b.txt\"}],"
                + "\"dirs\":[{\"name\":\"d2\",\"files\":[{\"name\":\"c.txt\",\"url\":\"/jobs/batch/c.txt\"}]}]}]}",
                BatchDownloadRequest.class);
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("a.txt", "A");
        expected.put("d1/b.txt", "B");
        expected.put("d1/d2/c.txt", "C");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        service().batchDownload(request, out, null);
        // Map equality ignores order, so this checks entry names and contents, not their order in
        // the zip.
        assertEquals(expected, StubServers.unzip(out.toByteArray()));

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        service().batchDownload(request, StorageSettings.response(body, new HashMap<>()), null);
        assertEquals(expected, StubServers.unzip(body.toByteArray()));
    }

    @Test
    void extensionsAndTheServerRefusingAnUpload() throws Exception {
        assertTrue(service().getForbiddenExtensions().contains("exe"));
        // The default server forbids exe, and its refusal comes back with the description in the
        // message.
        KDException e = assertThrows(KDException.class, () -> put("/jobs/ext/run.exe", "x"));
        assertEquals("upload /jobs/ext/run.exe failed. description:the extension exe is not allowed to upload", e.getMessage());

        // The allowed-extension property is set around the construction and start of a second
        // server, whose list is then checked through the service.
        System.setProperty("fileserver.stub.allowed", "txt,png");
        FileServerStub allowing = new FileServerStub(Files.createTempDirectory("allowing").toFile()).start(0);
        System.clearProperty("fileserver.stub.allowed");
        // Saved so the finally block can set the url back.
        String old = System.getProperty("attachmentServer.url");
        ConfigurationUtil.setProperty("attachmentServer.url", allowing.getUrl());
        try {
            // With attachmentServer.url pointing at the second server, the service reports that
            // server's list and a .doc upload is refused.
            assertEquals(Arrays.asList("txt", "png"), service().getAllowExtensions());
            assertThrows(KDException.class, () -> put("/jobs/ext/doc.doc", "x"));
        } finally {
            ConfigurationUtil.setProperty("attachmentServer.url", old);
            allowing.stop();
        }

        // 52428800 is 50 × 1024 × 1024 bytes with no attachmentServer.maxFileSize property;
        // setting it to 1024 makes the method return 1024.
        assertEquals(52428800, service().getMaxUploadSize());
        System.setProperty("attachmentServer.maxFileSize", "1024");
        try {
            assertEquals(1024, service().getMaxUploadSize());
        } finally {
            System.clearProperty("attachmentServer.maxFileSize");
        }
    }
}

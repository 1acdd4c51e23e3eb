/*
 * Checks the light-weight deploy, where lightweight.deploy makes the factory's services keep files
 * under filestorage in the working folder and return absolute file paths. Each test works only
 * under filestorage/storagelighttest, which cleanUp deletes after restoring settings; filestorage
 * itself is deleted only if it wasn't there before the test. Tests cover upload with its
 * numbered-copy rule, each download form, zipping, deleting along with emptied folders, and
 * refusing paths that leave the root.
 */
package kd.bos.fileservice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.exception.KDException;

/** Light-weight deploy: the factory's services keep files under filestorage/ of the working folder. */
class StorageLightTest {
    private static final byte[] DATA = "light storage".getBytes(StandardCharsets.UTF_8);
    private final File root = new File(System.getProperty("user.dir"), "filestorage");
    private final File mine = new File(root, "storagelighttest");
    private final StorageSettings settings = new StorageSettings();
    /**
     * Recorded before each test so cleanUp leaves an existing filestorage folder alone.
     */
    private boolean rootWasThere;

    @BeforeEach
    void lightWeight() {
        rootWasThere = root.exists();
        settings.set("lightweight.deploy", "true").set("enable_attachment_center", "false");
    }

    @AfterEach
    void cleanUp() throws Exception {
        settings.restore();
        FileUtils.deleteDirectory(mine);
        if (!rootWasThere) {
            // File.delete removes only an empty folder, so filestorage stays if anything else is
            // in it.
            root.delete();
        }
    }

    private String upload(FileService service, String path) {
        return service.upload(new FileItem("a.txt", path, new ByteArrayInputStream(DATA)));
    }

    @Test
    void uploadAndEveryDownloadFormReadTheWorkingFolder() throws Exception {
        FileService service = FileServiceFactory.getAttachmentFileService();
        String path = upload(service, "/storagelighttest/d/a.txt");
        // The returned path is the absolute file path, mine/d/a.txt, not the request path.
        assertEquals(new File(mine, "d/a.txt").getAbsolutePath(), path);
        assertArrayEquals(DATA, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.exists(path));
        assertEquals(DATA.length, service.getFileSize(path));
        FileItem again = new FileItem("a.txt", "/storagelighttest/d/a.txt", new ByteArrayInputStream(new byte[] {2}));
        again.setCreateNewFileWhenExists(true);
        // createNew stores beside it as a(1).txt and leaves the first file's bytes untouched.
        assertEquals(new File(mine, "d/a(1).txt").getAbsolutePath(), service.upload(again));
        assertArrayEquals(DATA, Files.readAllBytes(new File(path).toPath()));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        service.download(path, out, "ua");
        assertArrayEquals(DATA, out.toByteArray());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        service.download(path, StorageSettings.response(body, new HashMap<>()), "ua");
        assertArrayEquals(DATA, body.toByteArray());
        Map<String, Object> result = service.download(path, "ua", "txt");
        // Here the map form reports statusCode 200, where the file-server tests expect 0.
        assertEquals(200, result.get("statusCode"));
        try (InputStream in = (InputStream) result.get("inputStream")) {
            assertArrayEquals(DATA, IOUtils.toByteArray(in));
        }
        try (InputStream in = service.download(path, new HashMap<>(), new HashMap<>())) {
            assertArrayEquals(DATA, IOUtils.toByteArray(in));
        }
        // The image service reads the same absolute path, and the ereceipt service forbids no
        // extensions.
        try (InputStream in = FileServiceFactory.getImageFileService().getInputStream(path)) {
            assertArrayEquals(DATA, IOUtils.toByteArray(in));
        }
        assertTrue(FileServiceFactory.getEreceiptService().getForbiddenExtensions().isEmpty());
    }

    @Test
    void batchDownloadZipsFilesAndFolders() throws Exception {
        FileService service = FileServiceFactory.getEreceiptService();
        String a = upload(service, "/storagelighttest/a.txt");
        String b = upload(service, "/storagelighttest/x/b.txt");
        // Absolute paths from the uploads serve as urls; the request text uses unquoted keys and
        // single quotes, which this parse accepts.
        BatchDownloadRequest request = JSON.parseObject(String.format("{files:[{name:'one.txt',url:'%s'}],"
                + "dirs:[{name:'dir',files:[{name:'two.txt',url:'%s'}]}]}", a, b), BatchDownloadRequest.class);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        service.batchDownload(request, zip, "ua");
        Map<String, String> entries = StubServers.unzip(zip.toByteArray());
        // Only the two listed entries appear, one.txt at top level and two.txt under dir/.
        assertEquals(2, entries.size());
        assertEquals("light storage", entries.get("one.txt"));
        assertEquals("light storage", entries.get("dir/two.txt"));
    }

    @Test
    void deleteRemovesTheFileAndItsEmptyFolders() {
        FileService service = FileServiceFactory.getAttachmentFileService();
        String path = upload(service, "/storagelighttest/deep/er/a.txt");
        service.delete(path);
        // Deleting the only file also removes deep/er and storagelighttest itself, since each is
        // left empty.
        assertFalse(service.exists(path));
        assertFalse(mine.exists());
        // Once deleted, asking for the size throws KDException.
        assertThrows(KDException.class, () -> service.getFileSize(path));
    }

    @Test
    void pathsOutsideTheRootOrWithParentSegmentsAreRefused() throws Exception {
        FileService service = FileServiceFactory.getAttachmentFileService();
        File outside = File.createTempFile("storagelight", ".txt");
        try {
            String path = outside.getAbsolutePath();
            // An absolute path outside filestorage is refused for download, exists and delete, and
            // the refused delete must leave the file in place.
            assertThrows(KDException.class, () -> service.download(path, new ByteArrayOutputStream(), "ua"));
            assertThrows(KDException.class, () -> service.exists(path));
            assertThrows(KDException.class, () -> service.delete(path));
            assertTrue(outside.exists());
            // Paths with '..' segments are refused for reading and for upload, and no escaped.txt
            // appears beside filestorage.
            assertThrows(KDException.class, () -> service.getInputStream(root.getPath() + "/../pom.xml"));
            assertThrows(KDException.class, () -> upload(service, "/storagelighttest/../../escaped.txt"));
            assertFalse(new File(root.getParentFile(), "escaped.txt").exists());
        } finally {
            outside.delete();
        }
    }
}

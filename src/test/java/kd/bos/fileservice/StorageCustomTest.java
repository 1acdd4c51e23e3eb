/*
 * Checks that FileServiceFactory builds its services on a FileStorageService class named by
 * settings, and which settings win. Before each test, plain clears the class-name and type keys of
 * the attachmentServer, imageServer and ereceipt kinds, both plain and with the t1_ tenant prefix;
 * after it, restore undoes every set and empties MemoryStorage's files. MemoryStorage keeps files
 * in a static map the test reads directly, and its getForbiddenExtensions reports its simple class
 * name and configured url, so a test sees which class and which config serve a service.
 */
package kd.bos.fileservice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDException;
import kd.bos.filestorage.spi.FileStorageConfig;
import kd.bos.filestorage.spi.FileStorageService;

/** A FileStorageService named by the settings serves the factory's services. */
class StorageCustomTest {
    /**
     * Class name used as a setting value here and in OperationCollectStorageTest.
     */
    static final String MEMORY = MemoryStorage.class.getName();
    private final StorageSettings settings = new StorageSettings();

    /** Keeps files in memory; its forbidden list names the class, so a test sees which one serves. */
    public static class MemoryStorage implements FileStorageService {
        /**
         * Static so the test sees what the factory-made instance stored; cleared after each test.
         */
        static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
        /**
         * Must be set by setConfig before getForbiddenExtensions, which reads the url from it.
         */
        FileStorageConfig config;

        public void setConfig(FileStorageConfig config) {
            this.config = config;
        }

        public List<String> getForbiddenExtensions() {
            return Collections.singletonList(getClass().getSimpleName() + ":" + config.getFileServerHttpUrl());
        }

        public String getTicket() {
            return null;
        }

        /**
         * Ignores createNew and headers: a second upload to a path replaces the first, and the
         * path is returned as given.
         */
        public String upload(InputStream in, String path, String fileName, boolean createNew, Map<String, String> headers)
                throws Exception {
            FILES.put(path, IOUtils.toByteArray(in));
            return path;
        }

        /**
         * A missing path throws FileNotFoundException rather than returning null.
         */
        public InputStream getInputStream(String path, String userAgent) throws Exception {
            if (!FILES.containsKey(path)) {
                throw new FileNotFoundException(path);
            }
            return new ByteArrayInputStream(FILES.get(path));
        }

        public void delete(String path) {
            FILES.remove(path);
        }

        public boolean exists(String path) {
            return FILES.containsKey(path);
        }

        public long getFileSize(String path) {
            // A missing path makes get return null, so .length throws NullPointerException.
            return FILES.get(path).length;
        }

        public void close() {
        }
    }

    /**
     * Differs from MemoryStorage only by name, so its forbidden list tells the two apart.
     */
    public static class OtherStorage extends MemoryStorage {
    }

    @BeforeEach
    void plain() {
        // tenantId is cleared, so only the plain keys can apply until a test sets a tenant.
        settings.set("enable_attachment_center", "false").set("tenantId", null);
        for (String key : new String[] {"attachmentServer", "imageServer", "ereceipt"}) {
            settings.set(key + ".fileStorage.className", null).set(key + ".type", null)
                    .set("t1_" + key + ".fileStorage.className", null).set("t1_" + key + ".type", null);
        }
    }

    @AfterEach
    void restore() {
        settings.restore();
        MemoryStorage.FILES.clear();
    }

    /**
     * Everything goes through the factory's service: upload lands in FILES under the item's path,
     * download and the map form give the bytes back, and getMaxUploadSize and the forbidden list
     * show that attachmentServer.maxFileSize and attachmentServer.url reached the storage.
     */
    @Test
    void namedStorageKeepsTheFilesOfTheAttachmentService() throws Exception {
        settings.set("attachmentServer.fileStorage.className", MEMORY).set("attachmentServer.url", "http://127.0.0.1:1/a")
                .set("attachmentServer.maxFileSize", "1234");
        FileService service = FileServiceFactory.getAttachmentFileService();
        byte[] data = "custom".getBytes(StandardCharsets.UTF_8);
        String path = service.upload(new FileItem("c.txt", "/custom/c.txt", new ByteArrayInputStream(data)));
        assertArrayEquals(data, MemoryStorage.FILES.get("/custom/c.txt"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        service.download(path, out, "ua");
        assertArrayEquals(data, out.toByteArray());
        // a text longer than one read buffer comes back whole after its charset is read
        byte[] text = new byte[20000];
        Arrays.fill(text, (byte) 'a');
        service.upload(new FileItem("t.txt", "/custom/t.txt", new ByteArrayInputStream(text)));
        assertArrayEquals(text, IOUtils.toByteArray((InputStream) service.download("/custom/t.txt", "ua", "txt").get("inputStream")));
        assertEquals(1234, service.getMaxUploadSize());
        assertEquals("[MemoryStorage:http://127.0.0.1:1/a]", service.getForbiddenExtensions().toString());
        service.delete(path);
        assertFalse(service.exists(path));
    }

    @Test
    void imageAndEreceiptReadTheirOwnKeysAndConfig() {
        settings.set("imageServer.fileStorage.className", MEMORY).set("imageServer.url", "http://127.0.0.1:1/i")
                .set("ereceipt.fileStorage.className", OtherStorage.class.getName()).set("ereceipt.url", "http://127.0.0.1:1/e");
        // Each kind reads its own class name and url: image gets MemoryStorage with /i, ereceipt
        // gets OtherStorage with /e.
        assertEquals("[MemoryStorage:http://127.0.0.1:1/i]", FileServiceFactory.getImageFileService().getForbiddenExtensions().toString());
        assertEquals("[OtherStorage:http://127.0.0.1:1/e]", FileServiceFactory.getEreceiptService().getForbiddenExtensions().toString());
    }

    @Test
    void defaultStorageFollowsTypeClassNameAndTenantSettings() {
        assertTrue(FileServiceFactory.isDefaultAttachmentFileStorageClass());
        assertTrue(FileServiceFactory.isDefaultImageFileStorageClass());
        assertTrue(FileServiceFactory.isDefaultEreceiptFileStorageClass());
        // imageServer.type set to custom makes the image class non-default, while a t1_ key does
        // nothing until tenantId is t1.
        settings.set("imageServer.type", "custom").set("t1_ereceipt.fileStorage.className", MEMORY);
        assertFalse(FileServiceFactory.isDefaultImageFileStorageClass());
        assertTrue(FileServiceFactory.isDefaultEreceiptFileStorageClass());
        settings.set("tenantId", "t1");
        assertFalse(FileServiceFactory.isDefaultEreceiptFileStorageClass());

        // For tenant t1 the t1_ class name overrides the plain one; for t2, with no t2_ keys, the
        // plain class serves.
        settings.set("attachmentServer.fileStorage.className", MEMORY)
                .set("t1_attachmentServer.fileStorage.className", OtherStorage.class.getName());
        assertTrue(FileServiceFactory.getAttachmentFileService().getForbiddenExtensions().get(0).startsWith("OtherStorage"));
        settings.set("tenantId", "t2");
        assertTrue(FileServiceFactory.getAttachmentFileService().getForbiddenExtensions().get(0).startsWith("MemoryStorage"));
    }

    @Test
    void minioTypeAsksForTheMinioPlugInWhichIsNotThere() {
        // attachmentServer.type takes precedence over the class name, so getting the service
        // throws KDException naming the storage class for that type.
        settings.set("attachmentServer.type", "minio").set("attachmentServer.fileStorage.className", MEMORY);
        KDException e = assertThrows(KDException.class, FileServiceFactory::getAttachmentFileService);
        assertTrue(e.getMessage().contains("kd.bos.filestorage.minio.MinIOStorage"), e.getMessage());
    }
}

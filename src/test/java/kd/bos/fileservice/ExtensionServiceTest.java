/*
 * Checks how FileServiceFactory and FileServiceExtFactory pick a FileServiceExt from settings, and
 * how the chosen extension's hooks act on uploads, downloads, sizes and deletes for the attachment
 * and image services. Each key array holds the attachment key at index 0 and the image key at
 * index 1, ordered from newest (V3) to oldest (V1). Tests set keys through one shared
 * StorageSettings, and resetExtensions clears the factory's cached extensions so each lookup reads
 * the current settings. DecodeFileFactory and FilePathFactory are checked for loading classes by
 * name and falling back to defaults.
 */
package kd.bos.fileservice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDException;
import kd.bos.fileservice.extension.FileServiceExt;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.fileservice.extension.FileServiceExtTestImpl;
import kd.bos.fileservice.extension.FileServiceExtTestImpl2;
import kd.bos.fileservice.extension.ImageFileServiceExtTestImpl;
import kd.bos.fileservice.extension.ImageFileServiceExtTestImpl2;
import kd.bos.fileservice.path.DecodeFile;
import kd.bos.fileservice.path.DecodeFileFactory;
import kd.bos.fileservice.path.DefaultDecodeFileImpl;
import kd.bos.fileservice.path.DefaultFilePathImpl;
import kd.bos.fileservice.path.FilePathFactory;
import kd.bos.service.attachment.FilePathService;
import kd.bos.service.image.ImageFilePathService;

/**
 * FileServiceExt chosen by the settings, on the SPI and the HTTP services. FileServiceExtFactory keeps the
 * extension it made in static fields: each test clears them by reflection before and after.
 */
class ExtensionServiceTest {
    private static final byte[] DATA = "extension data".getBytes(StandardCharsets.UTF_8);
    /**
     * The tests show the precedence V3 over V2 over V1. A key prefixed with the tenant id, such as
     * "t1_" + V3[0], wins over the plain key.
     */
    private static final String[] V3 = {"custom.fileservice.ext.impl.classname", "custom.image.fileservice.ext.impl.classname"};
    private static final String[] V2 = {"fileservice.ext.impl.classname", "image.fileservice.ext.impl.classname"};
    private static final String[] V1 = {"filepath.impl.classname", "image.filepath.impl.classname"};
    private final StorageSettings settings = new StorageSettings();

    /** Ids through the platform's path service, bytes flipped on the way in and back on the way out. */
    public static class Coding extends FileServiceExtTestImpl {
        /**
         * Static, so the extension instance that the factory builds reports into a list the test
         * can read. It is never cleared between tests, so assertions read only its last entry.
         */
        static final List<String> DELETED = new CopyOnWriteArrayList<>();

        public InputStream encode(String path, InputStream in) {
            return flip(in);
        }

        public InputStream decode(String path, InputStream in) {
            return flip(in);
        }

        public void afterDeleteFile(String idOrPath) {
            DELETED.add(idOrPath);
        }

        /**
         * XOR with 0x5a undoes itself, so encode then decode returns the original bytes while the
         * stored copy differs: 'e' (0x65) is stored as 0x3f and read back as 0x65. The checked
         * exception is wrapped because encode and decode declare none.
         */
        private static InputStream flip(InputStream in) {
            try {
                byte[] b = IOUtils.toByteArray(in);
                for (int i = 0; i < b.length; i++) {
                    b[i] ^= 0x5a;
                }
                return new ByteArrayInputStream(b);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static class Upper implements DecodeFile {
        /**
         * Upper-cases the path so the test can tell that this class was loaded instead of the
         * default.
         */
        public String getDecodeFilePath(String originPath) {
            return originPath.toUpperCase();
        }
    }

    @BeforeEach
    void clean() throws Exception {
        // Blanks every key the tests may set, for both services and for the t1 tenant's prefixed
        // keys, so a property left over from elsewhere cannot pick the extension.
        settings.set("enable_attachment_center", "false").set("tenantId", null);
        for (String[] keys : new String[][] {V3, V2, V1}) {
            settings.set(keys[0], null).set(keys[1], null).set("t1_" + keys[0], null);
        }
        resetExtensions();
    }

    @AfterEach
    void restore() throws Exception {
        settings.restore();
        resetExtensions();
        StorageCustomTest.MemoryStorage.FILES.clear();
    }

    private static void resetExtensions() throws Exception {
        for (String name : new String[] {"attachFileServiceExt", "imageFileServiceExt"}) {
            // The factory's private fields are looked up by name string. If those names change,
            // getDeclaredField throws and every test fails in setup.
            Field field = FileServiceExtFactory.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @Test
    void extensionHooksRunOnUploadDownloadAndDeleteOfTheStorageService() throws Exception {
        // Coding is set as the newest-key attachment extension over the in-memory storage, so the
        // stored bytes can be read straight from MemoryStorage.FILES by path.
        settings.set(V3[0], Coding.class.getName()).set("attachmentServer.fileStorage.className", StorageCustomTest.MEMORY);
        FileService service = FileServiceFactory.getAttachmentFileService();
        String id = service.upload(new FileItem("a.txt", "/ext/a.txt", new ByteArrayInputStream(DATA)));
        assertTrue(id.startsWith("attachment-"), id);
        byte[] stored = StorageCustomTest.MemoryStorage.FILES.get("/ext/a.txt");
        // The stored copy is the XOR-encoded form, which proves encode ran on upload.
        assertNotEquals(new String(DATA), new String(stored));

        // All three read paths (a plain stream, a servlet-style response and getInputStream) must
        // run decode and give back the original bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        service.download(id, out, "ua");
        assertArrayEquals(DATA, out.toByteArray());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        service.download(id, StorageSettings.response(body, new HashMap<>()), "ua");
        assertArrayEquals(DATA, body.toByteArray());
        assertArrayEquals(DATA, IOUtils.toByteArray(service.getInputStream(id)));
        // With the extension active the size is reported as unknown (-1). For tenant t1 with the
        // download decide flag off, the real size comes back: 14 bytes for "extension data".
        assertEquals(-1, service.getFileSize(id));
        settings.set("tenantId", "t1").set("t1_fileservice.download.ext.decide.enable", "false");
        assertEquals(DATA.length, service.getFileSize(id));

        // A file name made of a single space is refused with a KDException.
        assertThrows(KDException.class, () -> service.upload(new FileItem(" ", "/ext/b.txt", new ByteArrayInputStream(DATA))));
        service.delete(id);
        // The delete hook receives the stored path, not the "attachment-" id.
        assertEquals("/ext/a.txt", Coding.DELETED.get(Coding.DELETED.size() - 1));
        assertFalse(service.exists(id));
    }

    @Test
    void imageExtensionGivesIdsForFilesOnTheFileServer() throws Exception {
        StubServers.image();
        // The V2 image key names a test extension over the stub image server; exists still answers
        // for the raw path.
        settings.set(V2[1], ImageFileServiceExtTestImpl2.class.getName());
        FileService service = FileServiceFactory.getImageFileService();
        String id = service.upload(new FileItem("p.png", "/extimg/p.png", new ByteArrayInputStream(DATA)));
        assertTrue(id.startsWith("image-"), id);
        assertTrue(service.exists("/extimg/p.png"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        service.download(id, out, "ua");
        assertArrayEquals(DATA, out.toByteArray());
        assertEquals(-1, service.getFileSize(id));
        settings.set("tenantId", "t1").set("t1_fileservice.download.ext.decide.enable", "false");
        assertEquals(DATA.length, service.getFileSize(id));
        service.delete(id);
        assertFalse(service.exists(id));
    }

    @Test
    void newerKeysWinAndThePlatformPathServiceIsNoCustomExtension() throws Exception {
        for (int i = 0; i < 2; i++) {
            // Pass 0 runs the attachment keys and pass 1 the image keys, through the same steps.
            String platform = (i == 0 ? FilePathService.class : ImageFilePathService.class).getName();
            assertEquals("DefaultFileServiceExt", ext(i).getClass().getSimpleName());
            assertFalse(has(i));
            // Naming the platform's own path service under the oldest key builds that class, yet
            // has() stays false, so it does not count as a custom extension.
            settings.set(V1[i], platform);
            assertEquals(platform, ext(i).getClass().getName());
            assertFalse(has(i));
            settings.set(V1[i], (i == 0 ? FileServiceExtTestImpl2.class : ImageFileServiceExtTestImpl2.class).getName());
            assertTrue(has(i));
            // The V2 key overrides the V1 class. settings.set also lands in system properties,
            // since the next assertion reads the class name back from them. save followed by
            // getRealPath round-trips the path.
            settings.set(V2[i], (i == 0 ? FileServiceExtTestImpl.class : ImageFileServiceExtTestImpl.class).getName());
            FileServiceExt ext = ext(i);
            assertEquals(System.getProperty(V2[i]), ext.getClass().getName());
            assertEquals("/p/x.txt", ext.getRealPath(ext.save("/p/x.txt")));
            settings.set(V3[i], Coding.class.getName());
            assertEquals(Coding.class, ext(i).getClass());
        }
        // With tenantId t1, the tenant-prefixed newest key replaces the Coding class that the loop
        // set globally.
        settings.set("tenantId", "t1").set("t1_" + V3[0], FileServiceExtTestImpl2.class.getName());
        assertEquals(FileServiceExtTestImpl2.class, ext(0).getClass());
    }

    private FileServiceExt ext(int i) throws Exception {
        // Clearing the cache first makes every call build the extension from the current settings.
        resetExtensions();
        return i == 0 ? FileServiceExtFactory.getAttachFileServiceExt() : FileServiceExtFactory.getImageFileServiceExt();
    }

    private static boolean has(int i) {
        return i == 0 ? FileServiceExtFactory.hasAttachFileServiceExt() : FileServiceExtFactory.hasImageFileServiceExt();
    }

    @Test
    void decodeAndPathFactoriesLoadTheirClassesByName() {
        settings.set("decodefile.impl.classname", Upper.class.getName());
        assertEquals("/A.TXT", DecodeFileFactory.getDecodeService().getDecodeFilePath("/a.txt"));
        // A class name that cannot be loaded falls back to DefaultDecodeFileImpl instead of
        // failing.
        settings.set("decodefile.impl.classname", "no.such.Decode");
        assertTrue(DecodeFileFactory.getDecodeService() instanceof DefaultDecodeFileImpl);

        assertTrue(FilePathFactory.getFilePath() instanceof DefaultFilePathImpl);
        settings.set(V1[0], FilePathService.class.getName()).set(V1[1], ImageFilePathService.class.getName());
        assertEquals(FilePathService.class, FilePathFactory.getFilePath().getClass());
        assertEquals(ImageFilePathService.class, FilePathFactory.getFilePath("image").getClass());
        // The valid image key is not picked up for "IMAGE". With the attachment key now naming a
        // missing class, the default path implementation comes back.
        settings.set(V1[0], "no.such.Path");
        assertTrue(FilePathFactory.getFilePath("IMAGE") instanceof DefaultFilePathImpl);
    }
}

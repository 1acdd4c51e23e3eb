/*
 * Puts bytes in the stub attachment server's temp store, then asks the attachment service to move
 * those temp files to chosen paths. It checks the per-item results, an unknown temp id, and the
 * refusal of a path without an extension.
 */
package kd.bos.fileservice.impl;

import static kd.bos.fileservice.StubServers.tempFile;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

import kd.bos.cache.TempTransResult;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.StubServers;

/** Temp files held by the stand-in file server become persistent files through moveTempFile. */
class TempFileMoveTest {

    @Test
    void tempFilesBecomePersistent() throws Exception {
        String url = StubServers.attachment().getUrl();
        FileService service = FileServiceFactory.getAttachmentFileService();
        assertTrue(service.supportTempfile());
        assertTrue(service.supportTempTransToPersist());
        // A random directory per test keeps paths apart on the shared server root.
        String dir = "/temp-" + UUID.randomUUID();
        FileItem first = item(dir + "/a.txt", tempFile("first".getBytes()));
        FileItem second = item(dir + "/b.txt", tempFile("second".getBytes()));
        // Points at a temp id the server never issued.
        FileItem lost = item(dir + "/c.txt", url + "/tempfile/download.do?id=nosuchid");
        List<TempTransResult> results = service.moveTempFile(Arrays.asList(first, second, lost));
        // There is one result per item, in the order given, even though the third item fails.
        assertEquals(3, results.size());
        assertTrue(results.get(0).isSuccess() && results.get(1).isSuccess());
        assertEquals(dir + "/b.txt", results.get(1).getPath());
        assertFalse(results.get(2).isSuccess());
        assertTrue(results.get(2).getMsg().contains("nosuchid"));
        // The moved content is readable through the service at its new path.
        try (InputStream in = service.getInputStream(dir + "/a.txt")) {
            assertEquals("first", IOUtils.toString(in, StandardCharsets.UTF_8));
        }
    }

    @Test
    void pathWithoutExtensionIsRefused() throws Exception {
        String dir = "/temp-" + UUID.randomUUID();
        FileItem item = item(dir + "/noext", tempFile("x".getBytes()));
        // This case throws for the whole call instead of returning a failed result.
        assertThrows(KDException.class, () -> FileServiceFactory.getAttachmentFileService().moveTempFile(Collections.singletonList(item)));
        // Nothing was written: the directory, without its leading slash and resolved under the
        // root, does not exist.
        assertFalse(Files.exists(StubServers.attachment().getRoot().resolve(dir.substring(1))));
    }

    private static FileItem item(String path, String tempFileUrl) {
        // The name is the last path segment, e.g. a.txt for /temp-<id>/a.txt; no stream is given
        // because the content comes from the temp file URL.
        FileItem item = new FileItem(path.substring(path.lastIndexOf('/') + 1), path, null);
        item.setTempFileUrl(tempFileUrl);
        return item;
    }
}

package kd.bos.fileservice.preview;

import static kd.bos.fileservice.StubServers.read;
import static kd.bos.fileservice.StubServers.tempFile;
import static kd.bos.fileservice.preview.PreviewServers.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.StubServers;

class PreviewWpsTest {
    private static FileService service;
    private static Map<String, String> config;

    @BeforeAll
    static void start() throws Exception {
        service = service();
        config = wpsConfig();
    }

    @Test
    void previewWpsGivesAViewUrlAndDeletePreviewWpsDropsFileAndPreview() throws Exception {
        byte[] doc = docx("合同条款");
        String path = upload(service, "合同.docx", doc);
        Map<String, Object> result = service.previewWPS("合同.docx", path, "ua", config);
        assertEquals("success", result.get("status"), String.valueOf(result));
        String url = (String) result.get("url");
        assertTrue(url.endsWith("/%E5%90%88%E5%90%8C.docx"), url);
        assertArrayEquals(doc, read(new URL(url).openStream()));

        service.deletePreviewWps(path, config);
        assertFalse(service.exists(path));
        assertEquals(404, status(url));
        String png = upload(service, "a.png", image("png"));
        assertEquals("notNeedChange", service.previewWPS("a.png", png, null, config).get("status"));
    }

    @Test
    void previewFromCacheWpsUsesTheTempFileIdAndDeletePreviewCacheWpsDropsIt() throws Exception {
        byte[] doc = docx("temp");
        String temp = tempFile(doc);
        Map<String, Object> result = service.previewFromCacheWPS("t.docx", temp, null, new ByteArrayInputStream(doc), config);
        assertEquals("success", result.get("status"), String.valueOf(result));
        String url = (String) result.get("url");
        assertArrayEquals(doc, read(new URL(url).openStream()));

        service.deletePreviewCacheWps(temp, config);
        assertEquals(404, status(url));
        KDException again = assertThrows(KDException.class, () -> service.deletePreviewCacheWps(temp, config));
        assertTrue(again.getMessage().contains("no preview for id"), again.getMessage());
        long sockets = StubServers.sockets();
        for (int i = 0; i < 20; i++) {
            assertThrows(KDException.class, () -> service.deletePreviewCacheWps(temp, config));
        }
        assertTrue(StubServers.sockets() - sockets < 10, "each call releases its connection");
    }
}

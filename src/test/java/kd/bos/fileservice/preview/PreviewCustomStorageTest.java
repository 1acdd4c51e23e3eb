package kd.bos.fileservice.preview;

import static kd.bos.fileservice.StubServers.read;
import static kd.bos.fileservice.preview.PreviewServers.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.spiimpl.FileServiceImpl;

class PreviewCustomStorageTest {

    @Test
    void customStoragePreviewsTheSameWayWithoutThePreviewCache() throws Exception {
        preview();
        Class.forName("kd.bos.fileservice.utils.FileUtil"); // its static service stays the default one
        String folder = "/preview/" + UUID.randomUUID() + "/";
        System.setProperty("attachmentServer.fileStorage.className", "kd.bos.fileservice.lightfilestorage.LightFileStorage");
        try {
            FileService service = FileServiceFactory.getAttachmentFileService();
            assertTrue(service instanceof FileServiceImpl);
            byte[] png = image("png");
            String picture = service.upload(new FileItem("p.png", folder + "p.png", new ByteArrayInputStream(png)));
            Map<String, Object> shown = service.preview("p.png", picture, null);
            assertEquals("notNeedChange", shown.get("status"));
            assertArrayEquals(png, read(shown.get("result")));

            byte[] doc = docx("custom");
            String path = service.upload(new FileItem("c.docx", folder + "c.docx", new ByteArrayInputStream(doc)));
            // the download URL the preview server gets (UrlService stand-in) is the file server's: it serves the document too
            Path served = stored(path, false);
            Files.createDirectories(served.getParent());
            Files.write(served, doc);
            for (int i = 0; i < 2; i++) {
                assertEquals("pdf_success", service.preview("c.docx", path, null).get("status"));
            }
            assertFalse(Files.exists(stored(path + ".pdf", true)), "nothing is cached: every preview converts");
            service.delete(picture);
            service.delete(path);
        } finally {
            System.clearProperty("attachmentServer.fileStorage.className");
        }
    }
}

/*
 * Uploads files of several kinds through the service from PreviewServers and previews them,
 * checking the status and content each kind gives. Pictures, PDF and text come back unchanged with
 * their charset, Word and PowerPoint files become PDFs cached beside the stored file, and Excel
 * files become HTML pages in a folder under excelpreview.dir. Some tests overwrite a cache file
 * with "cached" so that a cached answer can be told apart from a fresh conversion. Refresh and
 * size-limit settings are set in try blocks and cleared in finally.
 */
package kd.bos.fileservice.preview;

import static kd.bos.fileservice.StubServers.read;
import static kd.bos.fileservice.StubServers.tempFile;
import static kd.bos.fileservice.preview.PreviewServers.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lowagie.text.pdf.PdfReader;

import kd.bos.fileservice.FileService;

class PreviewAttachmentTest {
    private static FileService service;

    @BeforeAll
    static void start() throws Exception {
        service = service();
    }

    @Test
    void picturesPdfAndTextComeBackAsTheyAre() throws Exception {
        String text = "预览文本 preview text";
        // Each row holds a name, its bytes and the expected charset, which is null for files that
        // are not text.
        Object[][] files = {{"a.png", image("png"), null}, {"b.jpg", image("jpg"), null}, {"c.pdf", pdf("pdf"), null},
                {"gbk.txt", text.getBytes("GBK"), "GBK"}, {"utf8.txt", text.getBytes(StandardCharsets.UTF_8), "UTF-8"}};
        for (Object[] file : files) {
            Map<String, Object> result = service.preview((String) file[0], upload(service, (String) file[0], (byte[]) file[1]), "ua");
            assertEquals("notNeedChange", result.get("status"), (String) file[0]);
            assertArrayEquals((byte[]) file[1], read(result.get("result")));
            // GBK text reports GBK and UTF-8 text reports UTF-8; the other kinds report null.
            assertEquals(file[2], result.get("charset"));
        }
        // a text stored under another extension comes back whole after its charset is read
        Map<String, Object> result = service.preview("notes.txt", upload(service, "notes.log", text.getBytes("GBK")), null);
        assertArrayEquals(text.getBytes("GBK"), read(result.get("result")));
    }

    @Test
    void docxIsConvertedOnceThenComesFromTheCache() throws Exception {
        String path = upload(service, "报告.docx", docx("季度报告"));
        Map<String, Object> first = service.preview("报告.docx", path, "ua");
        assertEquals("pdf_success", first.get("status"));
        byte[] pdf = read(first.get("result"));
        // The PDF title is the file name with its extension changed to pdf.
        assertEquals("报告.pdf", new PdfReader(pdf).getInfo().get("Title"));
        // The converted PDF is also stored beside the source, at path plus .pdf.
        assertArrayEquals(pdf, Files.readAllBytes(stored(path + ".pdf", true)));

        // the cached file, not a new conversion, is what comes back
        Files.write(stored(path + ".pdf", true), "cached".getBytes());
        Map<String, Object> second = service.preview("报告.docx", path, "ua");
        assertEquals("pdf_success", second.get("status"));
        assertEquals("cached", new String(read(second.get("result"))));
    }

    @Test
    void pptxIsConvertedToPdf() throws Exception {
        Map<String, Object> result = service.preview("slides.pptx", upload(service, "slides.pptx", pptx("Agenda")), null);
        assertEquals("pdf_success", result.get("status"));
        assertEquals("slides.pdf", new PdfReader(read(result.get("result"))).getInfo().get("Title"));
    }

    @Test
    void xlsxBecomesRewrittenSheetPagesThenComesFromTheCache() throws Exception {
        String path = upload(service, "sales.xlsx", xlsx("Widgets", 42));
        Path folder = excelFolder(service.preview("sales.xlsx", path, "ua"));
        String index = page(folder, "index.html"), tabs = page(folder, "tabstrip.html"), sheet = page(folder, "sheet001.html");
        // The sheet gets a frame name of frSheet followed by digits, and the three pages must all
        // use that same name.
        Matcher name = Pattern.compile("name=\"(frSheet\\d+)\"").matcher(index);
        assertTrue(name.find(), index);
        // Its quotes appear backslash-escaped in index.html.
        assertTrue(index.contains("target=\\\"" + name.group(1) + "\\\""), index);
        assertTrue(tabs.contains("target=\"" + name.group(1) + "\">Sales<"), tabs);
        assertTrue(sheet.contains("window.name!=\"" + name.group(1) + "\""), sheet);
        assertTrue(sheet.contains("<td>Widgets</td><td>42</td>"), sheet);
        // The conversion leaves a file at path plus .zip.cacheid beside the stored workbook.
        assertTrue(Files.exists(stored(path + ".zip.cacheid", true)));

        // a conversion would unpack under a new id: the cache gives the same folder
        Path again = excelFolder(service.preview("sales.xlsx", path, "ua"));
        // The same folder on the second call shows that the cache was used.
        assertEquals(folder, again);
        service.removePreview(folder.getFileName().toString());
        // removePreview takes the folder name and deletes the folder.
        assertFalse(Files.exists(folder));
    }

    @Test
    void refreshSettingAlwaysConverts() throws Exception {
        String path = upload(service, "memo.docx", docx("memo"));
        service.preview("memo.docx", path, null);
        Files.write(stored(path + ".pdf", true), "cached".getBytes());
        // With refresh on, the "cached" file is passed over and a fresh PDF titled memo.pdf comes
        // back.
        System.setProperty("filepreview.refresh.enable", "true");
        try {
            Map<String, Object> result = service.preview("memo.docx", path, null);
            assertEquals("pdf_success", result.get("status"));
            assertEquals("memo.pdf", new PdfReader(read(result.get("result"))).getInfo().get("Title"));
        } finally {
            System.clearProperty("filepreview.refresh.enable");
        }
    }

    @Test
    void previewFromCacheReadsTheTempFile() throws Exception {
        byte[] png = image("png");
        // The PNG is passed both as a temp file URL and as a stream; the docx and xlsx cases give
        // no stream and are still converted.
        Map<String, Object> picture = service.previewFromCache("t.png", tempFile(png), null, new java.io.ByteArrayInputStream(png));
        assertEquals("notNeedChange", picture.get("status"));
        assertArrayEquals(png, read(picture.get("result")));

        Map<String, Object> doc = service.previewFromCache("temp.docx", tempFile(docx("temp")), null, null);
        assertEquals("pdf_success", doc.get("status"));
        assertEquals("temp.pdf", new PdfReader(read(doc.get("result"))).getInfo().get("Title"));
        assertTrue(excelFolder(service.previewFromCache("t.xlsx", tempFile(xlsx("t", 1)), null, null)).toFile().isDirectory());
    }

    @Test
    void sizeLimitGivesTheExceedAnswer() throws Exception {
        String path = upload(service, "big.docx", docx("big"));
        System.setProperty("fileservice.preview.limit.enable", "true");
        // At a limit of 100 the docx is too large, giving status error with a nested status of
        // exceedError; at 100000 the same file converts.
        System.setProperty("preview.size.limit", "100");
        try {
            Map<String, Object> result = service.preview("big.docx", path, null);
            assertEquals("error", result.get("status"));
            Map<?, ?> exceed = (Map<?, ?>) result.get("result");
            assertEquals("exceedError", exceed.get("status"));
            System.setProperty("preview.size.limit", "100000");
            assertEquals("pdf_success", service.preview("big.docx", path, null).get("status"));
        } finally {
            System.clearProperty("fileservice.preview.limit.enable");
            System.clearProperty("preview.size.limit");
        }
    }

    @Test
    void excelContentLimitGivesTheTipPage() throws Exception {
        String path = upload(service, "huge.xlsx", xlsx("huge", 7));
        // Over this limit the Excel preview is a tip page: its folder name ends in tip, its page
        // is named after the folder, and nothing is cached at path plus .zip.
        System.setProperty("fileservice.preview.excel.limit.size", "100");
        try {
            Path folder = excelFolder(service.preview("huge.xlsx", path, null));
            assertTrue(folder.getFileName().toString().endsWith("tip"));
            assertTrue(page(folder, folder.getFileName() + ".html").contains("Exceeded the preview limit"));
            assertFalse(Files.exists(stored(path + ".zip", true)), "a tip page is not cached");
        } finally {
            System.clearProperty("fileservice.preview.excel.limit.size");
        }
    }

    /** The folder the Excel preview stand-in unpacked an xlsx_success result into. */
    static Path excelFolder(Map<String, Object> result) {
        assertEquals("xlsx_success", result.get("status"), String.valueOf(result));
        String url = (String) ((Map<?, ?>) result.get("result")).get("url");
        // The URL must end with ?kdcdc= followed by the accountId setting.
        assertTrue(url.endsWith("?kdcdc=" + System.getProperty("accountId")), url);
        String[] parts = url.split("/");
        // The third /-separated piece of the URL is the folder's id; for a url such as
        // /excelpreview/abc/index.html it is abc, because a leading slash gives an empty first
        // piece.
        return Paths.get(System.getProperty("excelpreview.dir"), "excelpreview", parts[2]);
    }

    private static String page(Path folder, String name) throws Exception {
        // The pages are read as GBK text.
        return new String(Files.readAllBytes(folder.resolve(name)), Charset.forName("GBK"));
    }
}

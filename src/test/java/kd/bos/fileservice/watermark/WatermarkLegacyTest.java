package kd.bos.fileservice.watermark;

import static kd.bos.fileservice.StubServers.read;
import static kd.bos.fileservice.watermark.WatermarkServiceTest.diff;
import static kd.bos.fileservice.watermark.WatermarkServiceTest.excelResult;
import static kd.bos.fileservice.watermark.WatermarkServiceTest.excelWatermark;
import static kd.bos.fileservice.watermark.WatermarkServiceTest.frames;
import static kd.bos.fileservice.watermark.WatermarkServiceTest.gif;
import static kd.bos.fileservice.watermark.WatermarkServiceTest.logo;
import static kd.bos.fileservice.watermark.WatermarkServiceTest.visible;
import static kd.bos.fileservice.watermark.WatermarkServiceTest.pdf;
import static kd.bos.fileservice.watermark.WatermarkServiceTest.png;
import static kd.bos.fileservice.watermark.WatermarkServiceTest.result;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import kd.bos.excelpreview.ExcelPreviewServiceImpl;
import kd.bos.fileservice.impl.WatermarkService;
import org.junit.jupiter.api.Test;

/** The older WatermarkService.addWaterPreview path, through WatermarkUtil to the handlers. */
class WatermarkLegacyTest {
    private static final String TEXT = "旧路径 Old";

    private static InputStream preview(String fileName, byte[] data, int type, String position) throws Exception {
        Map<String, Object> result = result(data);
        result.put("charset", "GBK");
        new WatermarkService().addWaterPreview(result, new ByteArrayInputStream(logo()), type == 2 ? null : TEXT, type,
            fileName, position, Color.BLACK);
        return (InputStream) result.get("result");
    }

    @Test
    void pngEveryTypeAndGifFrames() throws Exception {
        byte[] src = png(400, 300);
        BufferedImage orig = ImageIO.read(new ByteArrayInputStream(src));
        for (int type = 1; type <= 4; type++) {
            BufferedImage out = ImageIO.read(preview("a.png", src, type, ""));
            assertTrue(diff(orig, out, new Rectangle(0, 0, 400, 300)) > 200, "type " + type);
        }

        List<BufferedImage> in = frames(new ByteArrayInputStream(gif(3)));
        List<BufferedImage> out = frames(preview("a.gif", gif(3), 1, ""));
        assertEquals(3, out.size());
        for (int i = 0; i < 3; i++) {
            assertTrue(diff(in.get(i), out.get(i), new Rectangle(0, 0, in.get(i).getWidth(), in.get(i).getHeight())) > 100, "frame " + i);
        }
    }

    @Test
    void pdfEveryTypeAndTxtWithImageOnly() throws Exception {
        for (int type = 1; type <= 4; type++) {
            PdfReader out = new PdfReader(preview("a.ppt", pdf(2), type, ""));
            assertEquals(2, out.getNumberOfPages());
            for (int i = 1; i <= 2; i++) {
                // the tile template holds the image and/or the text
                PdfDictionary xobjects = out.getPageN(i).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
                PdfDictionary tile = (PdfDictionary) PdfReader.getPdfObject(xobjects.get(xobjects.getKeys().iterator().next()));
                PdfDictionary res = tile.getAsDict(PdfName.RESOURCES);
                assertEquals(type != 1, res.getAsDict(PdfName.XOBJECT) != null, "image, type " + type);
                assertEquals(type != 2, new PdfTextExtractor(out).getTextFromPage(i).contains(TEXT), "text, type " + type);
            }
        }

        PdfReader txt = new PdfReader(preview("a.txt", "中文 text".getBytes("GBK"), 2, ""));
        assertTrue(new PdfTextExtractor(txt).getTextFromPage(1).contains("中文 text"));
        PdfDictionary xobjects = txt.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
        assertEquals(1, xobjects.size());
    }

    @Test
    void streamsWithoutMarkOrAvailableCount() throws Exception {
        // a failed mark keeps the whole stream
        byte[] broken = "%PDF-1.4 not really".getBytes();
        Map<String, Object> result = result(broken);
        result.put("result", new PushbackInputStream(new ByteArrayInputStream(broken)));
        new WatermarkService().addWaterPreview(result, null, TEXT, 1, "a.pdf", "", Color.BLACK);
        assertEquals(new String(broken), new String(read(result.get("result"))));

        // a streamed picture that reports no available bytes is marked
        byte[] src = png(400, 300);
        result.put("result", new FilterInputStream(new ByteArrayInputStream(src)) {
            public int available() {
                return 0;
            }
        });
        new WatermarkService().addWaterPreview(result, null, TEXT, 1, "a.png", "", Color.BLACK);
        BufferedImage out = ImageIO.read((InputStream) result.get("result"));
        assertTrue(diff(ImageIO.read(new ByteArrayInputStream(src)), out, new Rectangle(0, 0, 400, 300)) > 200);
    }

    @Test
    void excelEveryType() throws Exception {
        ExcelPreviewServiceImpl excel = new ExcelPreviewServiceImpl();
        for (int type = 1; type <= 4; type++) {
            String id = "wm" + UUID.randomUUID().toString().replace("-", "");
            try {
                new WatermarkService().addWaterPreview(excelResult(excel, id), new ByteArrayInputStream(logo()),
                    type == 2 ? null : TEXT, type, "a.xls", "", Color.BLACK);
                BufferedImage picture = ImageIO.read(excelWatermark(id));
                assertTrue(visible(picture, 0) > 200 && picture.getWidth() == 440, "type " + type);
            } finally {
                excel.remove(id);
            }
        }
    }
}

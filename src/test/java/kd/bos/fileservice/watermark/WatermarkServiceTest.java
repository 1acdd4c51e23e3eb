/*
 * Runs WatermarkService.addWatermark end to end on a result map. Each test makes source bytes
 * (PNG, GIF, PDF, text or an Excel preview), stores them with a status, calls the service and
 * reads back what the map holds under "result" afterwards. The tests vary the file name's
 * extension to reach each kind, so PDF bytes go in as a.docx and PNG bytes as a.jpg. Pictures are
 * judged by counting pixels that changed from the source inside chosen rectangles, and PDFs by
 * their extracted page text and page resources. An unchanged result is judged by the identity of
 * the stream object or by its bytes.
 */
package kd.bos.fileservice.watermark;

import static kd.bos.fileservice.StubServers.read;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import kd.bos.excelpreview.ExcelPreviewServiceImpl;
import kd.bos.fileservice.enums.WatermarkType;
import kd.bos.fileservice.impl.WatermarkService;
import org.junit.jupiter.api.Test;

/** WatermarkService.addWatermark: one test a file kind, then the rules that leave the result alone. */
class WatermarkServiceTest {
    /**
     * Mark text with both CJK and Latin characters; the PDF and text tests look for it in
     * extracted page text, so it has to appear there as real text.
     */
    static final String TEXT = "内部资料 Internal";
    /**
     * Canvas rectangle of the last frame that gif() writes: a 120x100 patch at (150, 60) of the
     * 300x200 canvas.
     */
    static final Rectangle PATCH = new Rectangle(150, 60, 120, 100);
    /**
     * The Builder takes type codes as the ordinals of WatermarkType.
     */
    static final int TXT = WatermarkType.TEXT.ordinal(), IMG = WatermarkType.IMG.ordinal(),
        UP = WatermarkType.UP_IMG_UNDER_TEXT.ordinal(), LEFT = WatermarkType.LEFT_IMG_RIGHT_TEXT.ordinal();

    @Test
    void pngTiledAndSinglePosition() throws Exception {
        byte[] src = png(800, 600);
        // Text mark with compression off and alpha 0.6; changes in two opposite quarters show the
        // text is repeated over the picture rather than placed once.
        BufferedImage tiled = ImageIO.read(run("a.png", src, param(TXT).setCompress(false).setAlpha(0.6f).build()));
        assertEquals(800, tiled.getWidth());
        for (Rectangle quarter : new Rectangle[] {new Rectangle(0, 0, 400, 300), new Rectangle(400, 300, 400, 300)}) {
            assertTrue(diff(ImageIO.read(new ByteArrayInputStream(src)), tiled, quarter) > 500, "tiled over " + quarter);
        }

        // center: the 440x120 frame is centred, the 50 wide mark image drawn at its corner (180, 240)
        BufferedImage single = ImageIO.read(run("a.png", src, param(IMG).setPosition("center").build()));
        BufferedImage orig = ImageIO.read(new ByteArrayInputStream(src));
        // The logo is 80x60, so at a width of 50 its height is 50 * 60 / 80 = 37.5, taken here as
        // 38.
        Rectangle mark = new Rectangle(180, 240, 50, 38);
        assertTrue(diff(orig, single, mark) > 1000);
        // Changes over the whole picture minus changes inside the mark must be 0, so no pixel
        // outside the mark may differ.
        assertEquals(0, diff(orig, single, new Rectangle(0, 0, 800, 600)) - diff(orig, single, mark));
    }

    @Test
    void singleTextMarkHasTheParameterFontSizeColourAlphaAndLatinGlyphs() throws Exception {
        // Runs the same checks on a PNG and on a two-frame GIF; ImageIO.read returns only the
        // first GIF frame, which is the full 300x200 canvas.
        for (String name : new String[] {"a.png", "a.gif"}) {
            byte[] src = name.endsWith("gif") ? gif(2) : png(300, 200);
            BufferedImage out = ImageIO.read(run(name, src, textAt("Confidential 2026 机密")));
            WatermarkParameter half = textAt("Confidential 2026 机密");
            // textAt returns a built parameter, so the half-transparent variant is changed through
            // its setter instead of the Builder.
            half.setAlpha(0.5f);
            BufferedImage blended = ImageIO.read(run(name, src, half));
            // Starts with a negative size: Rectangle.union returns the other rectangle when one
            // has a negative dimension, so the first red pixel found starts the box exactly.
            Rectangle red = new Rectangle(0, 0, -1, -1);
            int pure = 0, full = 0;
            for (int x = 0; x < out.getWidth(); x++) {
                // Rows 0 to 3 are skipped because gif() draws its own black and red lines there,
                // and only mark pixels should count.
                for (int y = 4; y < out.getHeight(); y++) {
                    Color c = new Color(out.getRGB(x, y));
                    // Strongly red pixels (R above 200, G and B below 80) grow the bounding box,
                    // while pure and full count only the exact colour in each output.
                    red = c.getRed() > 200 && c.getGreen() < 80 && c.getBlue() < 80 ? red.union(new Rectangle(x, y, 1, 1)) : red;
                    pure += (blended.getRGB(x, y) & 0xFFFFFF) == 0xFF0000 ? 1 : 0;
                    full += (out.getRGB(x, y) & 0xFFFFFF) == 0xFF0000 ? 1 : 0;
                }
            }
            // at a top position the whole line lies inside the picture, its top near row 0
            assertTrue(red.x >= 100 && red.y < 12 && red.height >= 20, name + " " + red);
            // at alpha 0.5 the text shows blended: few pixels keep the pure colour
            assertTrue(pure < full / 2 && diff(out, blended, red) > 100, name + " " + pure + " of " + full);
        }
        // Latin letters are glyphs of their own, not one box for all
        byte[] src = png(300, 200);
        // The two texts differ only in their second letter; more than 20 changed pixels show that
        // this letter is drawn as its own shape.
        assertTrue(diff(ImageIO.read(run("a.png", src, textAt("Confidential"))),
            ImageIO.read(run("a.png", src, textAt("Cpnfidential"))), new Rectangle(0, 0, 300, 200)) > 20);
    }

    @Test
    void pngCompressionOnAndOff() throws Exception {
        byte[] src = png(3000, 300);
        // A 3000 wide picture is expected back 1920 wide by default; ImageIO.read detects the
        // format from the content, not from the a.jpg name.
        assertEquals(1920, ImageIO.read(run("a.jpg", src, param(TXT).build())).getWidth());
        assertEquals(3000, ImageIO.read(run("a.jpg", src, param(TXT).setCompress(false).build())).getWidth());
        // The system property is expected to turn compression off even when the parameter keeps
        // its default; the finally block clears it so later tests see the default again.
        System.setProperty("watermark.opt.image.compress.enable", "false");
        try {
            assertEquals(3000, ImageIO.read(run("a.jpg", src, param(TXT).build())).getWidth());
        } finally {
            System.clearProperty("watermark.opt.image.compress.enable");
        }
    }

    @Test
    void gifKeepsEveryFrameAndPlacesMarksOnPatchFrames() throws Exception {
        // Three frames: two full 300x200 canvases followed by the PATCH frame.
        byte[] src = gif(3);
        List<BufferedImage> in = frames(new ByteArrayInputStream(src));
        // Image with text under it, in fully opaque red, so that each frame changes visibly.
        List<BufferedImage> out = frames(run("a.gif", src, param(UP).setAlpha(1f).setColor(Color.RED).build()));
        assertEquals(3, out.size());
        for (int i = 0; i < 3; i++) {
            // Every frame, including the small patch frame, must carry part of a mark, with over
            // 100 changed pixels each.
            assertTrue(diff(in.get(i), out.get(i), new Rectangle(0, 0, in.get(i).getWidth(), in.get(i).getHeight())) > 100, "frame " + i);
        }
        // below its own top lines the patch frame shows the same marks as the full frame beneath it
        BufferedImage under = out.get(0).getSubimage(PATCH.x, PATCH.y, PATCH.width, PATCH.height);
        // Frame 2 comes back at its own 120x100 size, so the full frame is cut to PATCH to line
        // the two up. Rows 0 to 3 are left out because the patch frame has its own black and red
        // lines there. Below them the grey ramp in gif() matches by construction.
        assertTrue(diff(under, out.get(2), new Rectangle(0, 4, PATCH.width, PATCH.height - 4)) < 50);

        // the picture streams are closed: no ImageIO cache file is left
        File cache = java.nio.file.Files.createTempDirectory("imageio").toFile();
        // A fresh ImageIO cache directory: ImageIO caches stream data in temp files there and
        // deletes each file when its stream is closed, so an empty directory after the run means
        // every stream was closed.
        ImageIO.setCacheDirectory(cache);
        try {
            run("a.gif", src, param(TXT).build());
            assertEquals(0, cache.list().length);
        } finally {
            // null restores ImageIO's default cache directory for other tests.
            ImageIO.setCacheDirectory(null);
        }
    }

    @Test
    void pdfEveryPageStampedWithAlpha() throws Exception {
        // Three A4 pages with the last one landscape, stamped at alpha 0.5 and rotation 30.
        PdfReader out = new PdfReader(run("a.pdf", pdf(3), param(TXT).setAlpha(0.5f).setRotation(30).build()));
        assertEquals(3, out.getNumberOfPages());
        for (int i = 1; i <= 3; i++) {
            // PdfReader numbers pages from 1; the mark must be extractable text on every page.
            assertTrue(new PdfTextExtractor(out).getTextFromPage(i).contains(TEXT), "page " + i);
            PdfDictionary xobjects = out.getPageN(i).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
            // Pages from pdf() hold only a paragraph, so the first XObject in a page's resources
            // is taken to be the stamped tile, and its first graphics state to hold the alpha.
            PdfDictionary tile = (PdfDictionary) PdfReader.getPdfObject(xobjects.get(xobjects.getKeys().iterator().next()));
            PdfDictionary gs = tile.getAsDict(PdfName.RESOURCES).getAsDict(PdfName.EXTGSTATE);
            PdfDictionary alpha = (PdfDictionary) PdfReader.getPdfObject(gs.get(gs.getKeys().iterator().next()));
            // /ca is the PDF fill alpha; it must equal the parameter's 0.5 within 1e-4.
            assertEquals(0.5f, alpha.getAsNumber(PdfName.ca).floatValue(), 1e-4);
        }
    }

    @Test
    void wordPreviewGetsOneImageMarkAPage() throws Exception {
        // The Word case is given PDF bytes under a .docx name, and its output is read as a PDF.
        PdfReader out = new PdfReader(run("a.docx", pdf(2), param(UP).setPosition("bottomRight").build()));
        assertEquals(2, out.getNumberOfPages());
        for (int i = 1; i <= 2; i++) {
            PdfDictionary xobjects = out.getPageN(i).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
            // Exactly one XObject per page, of subtype Image, for the picture half of the mark;
            // the text half must end the page's extracted text.
            assertEquals(1, xobjects.size());
            PdfDictionary image = (PdfDictionary) PdfReader.getPdfObject(xobjects.get(xobjects.getKeys().iterator().next()));
            assertEquals(PdfName.IMAGE, image.getAsName(PdfName.SUBTYPE));
            assertTrue(new PdfTextExtractor(out).getTextFromPage(i).endsWith(TEXT));
        }
    }

    @Test
    void txtInItsCharsetBecomesAStampedPdf() throws Exception {
        // Two lines, one CJK and one Latin, encoded in each charset in turn.
        String text = "第一行：中文文本\nSecond line: English";
        for (String charset : new String[] {"GBK", "UTF-8"}) {
            Map<String, Object> result = result(text.getBytes(charset));
            // The service is called directly rather than through run(), because the charset has to
            // go into the result map beside the stream.
            result.put("charset", charset);
            new WatermarkService().addWatermark(result, "a.txt", param(TXT).build());
            String page = new PdfTextExtractor(new PdfReader((InputStream) result.get("result"))).getTextFromPage(1);
            // The CJK line only comes back intact if the bytes were decoded in the given charset;
            // the mark text must also be present.
            assertTrue(page.contains("第一行：中文文本") && page.contains("Second line: English") && page.contains(TEXT), page);
        }
    }

    @Test
    void excelPreviewGetsWatermarkPicture() throws Exception {
        // A random id gives each run its own preview folder; the stub's folder() rejects an id
        // that does not resolve to a direct child of its root.
        String id = "wm" + UUID.randomUUID().toString().replace("-", "");
        ExcelPreviewServiceImpl excel = new ExcelPreviewServiceImpl();
        try {
            Map<String, Object> result = excelResult(excel, id);
            // The map under "result" here is the preview's own answer map, with status
            // xlsx_success, as set up by excelResult.
            new WatermarkService().addWatermark(result, "a.xlsx", param(LEFT).setAlpha(1f).build());
            // watermark.png is expected beside the preview pages: 440 wide, with over 200 pixels
            // whose alpha is above 128.
            BufferedImage picture = ImageIO.read(excelWatermark(id));
            assertEquals(440, picture.getWidth());
            assertTrue(visible(picture, 128) > 200);
        } finally {
            // Deletes the preview folder even when an assertion failed.
            excel.remove(id);
        }
    }

    @Test
    void errorResultOrInvalidParameterIsLeftUntouched() throws Exception {
        Map<String, Object> error = result(png(10, 10));
        // With an error status the stream must stay the very same object, not even a copy.
        error.put("status", "error");
        Object stream = error.get("result");
        new WatermarkService().addWatermark(error, "a.png", param(TXT).build());
        assertSame(stream, error.get("result"));

        Map<String, Object> ok = result(png(10, 10));
        stream = ok.get("result");
        // The two-argument Builder is given no image, so this image-and-text type is invalid and
        // the stream must stay as it was.
        new WatermarkService().addWatermark(ok, "a.png", new WatermarkParameter.Builder(UP, TEXT).build());
        assertSame(stream, ok.get("result"));
    }

    @Test
    void failingHandlerOrNoHandlerKeepsTheOriginalBytes() throws Exception {
        byte[] broken = "%PDF-1.4 not really".getBytes();
        // Bytes that only begin like a PDF make the handler fail, and the original bytes must come
        // back.
        assertEquals(new String(broken), new String(read(run("a.pdf", broken, param(IMG).build()))));
        // An unknown extension, an empty one and a one-letter one: none should match a handler, so
        // the bytes pass through unchanged.
        for (String name : new String[] {"a.xyz", "a.", "a.x"}) {
            assertEquals("plain bytes", new String(read(run(name, "plain bytes".getBytes(), param(TXT).build()))), name);
        }
    }

    // ---- helpers, also used by WatermarkLegacyTest

    static WatermarkParameter.Builder param(int type) throws IOException {
        // Each call wraps the logo in a new stream, so every parameter reads its own copy from the
        // start.
        return new WatermarkParameter.Builder(type, TEXT, new ByteArrayInputStream(logo()));
    }

    /** red text of size 40 at topRight of a 200x60 frame */
    static WatermarkParameter textAt(String text) {
        // Returns the built parameter, not the Builder; callers change it through its setters.
        return new WatermarkParameter.Builder(TXT, text).setPosition("topRight").setColor(Color.RED).setSize(40)
            .setAlpha(1f).setStyle(new WatermarkParameter.Style(200, 60)).build();
    }

    static Map<String, Object> result(byte[] data) {
        // The map shape addWatermark works on: a status plus the stream under "result". The error
        // test overwrites the status afterwards.
        Map<String, Object> result = new HashMap<>();
        result.put("status", "notNeedChange");
        result.put("result", new ByteArrayInputStream(data));
        return result;
    }

    /**
     * Returns whatever stream is left under "result", which is the input stream itself when
     * nothing was changed.
     */
    static InputStream run(String fileName, byte[] data, WatermarkParameter parameter) {
        Map<String, Object> result = result(data);
        new WatermarkService().addWatermark(result, fileName, parameter);
        return (InputStream) result.get("result");
    }

    static Map<String, Object> excelResult(ExcelPreviewServiceImpl excel, String id) throws IOException {
        // One HTML sheet, zipped as the preview expects; preview writes it into the folder for id,
        // and its returned map becomes the result.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("sheet1.html"));
            out.write("<html><body>1</body></html>".getBytes());
        }
        Map<String, Object> result = new HashMap<>();
        result.put("status", "xlsx_success");
        result.put("result", excel.preview(id, new ByteArrayInputStream(zip.toByteArray())));
        return result;
    }

    static File excelWatermark(String id) {
        // Repeats the path the stub's folder() builds, using the same property and default, so the
        // test looks where addWartermarkData wrote.
        String dir = System.getProperty("excelpreview.dir", System.getProperty("java.io.tmpdir"));
        return new File(dir, "excelpreview/" + id + "/watermark.png");
    }

    static byte[] logo() throws IOException {
        // Solid red, 80x60; its 4:3 ratio gives the 50x38 mark in the PNG test.
        BufferedImage img = new BufferedImage(80, 60, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 80, 60);
        g.dispose();
        return write(img, "png");
    }

    static byte[] png(int w, int h) throws IOException {
        // One flat colour, so every changed pixel comes from the mark.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(220, 235, 250));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return write(img, "png");
    }

    static byte[] write(BufferedImage img, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    /** frames of a grey ramp with black and red lines (so that marks survive the palette); the last
     *  frame is only the patch (150, 60, 120x100) of the canvas, placed by its image descriptor */
    static byte[] gif(int count) throws IOException {
        // Writes count frames; with count 1 the only frame is the patch.
        ImageWriter writer = ImageIO.getImageWritersBySuffix("gif").next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(ios);
            // prepareWriteSequence, then writeToSequence for each frame, then endWriteSequence
            // must come in this order; the stream closes after the end, so all bytes are in out
            // before toByteArray.
            writer.prepareWriteSequence(null);
            for (int i = 0; i < count; i++) {
                // Every frame except the last covers the whole canvas.
                Rectangle r = i < count - 1 ? new Rectangle(0, 0, 300, 200) : PATCH;
                BufferedImage img = new BufferedImage(r.width, r.height, BufferedImage.TYPE_INT_RGB);
                for (int x = 0; x < r.width; x++) {
                    for (int y = 0; y < r.height; y++) {
                        // Rows 0-1 are black and rows 2-3 red; below that a grey of 155 to 254
                        // follows the canvas x, with 0x10101 copying one value into R, G and B.
                        // For the patch, x 10 gives 155 + (150 + 10) % 100 = 215, the same grey as
                        // canvas x 160.
                        img.setRGB(x, y, y < 2 ? 0 : y < 4 ? 0xFF0000 : (0x10101 * (155 + (r.x + x) % 100)));
                    }
                }
                IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(img), null);
                IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree("javax_imageio_gif_image_1.0");
                IIOMetadataNode descriptor = (IIOMetadataNode) root.getElementsByTagName("ImageDescriptor").item(0);
                // Sets the frame's offset on the canvas; left at the default the patch would sit
                // at (0, 0).
                descriptor.setAttribute("imageLeftPosition", String.valueOf(r.x));
                descriptor.setAttribute("imageTopPosition", String.valueOf(r.y));
                // Edits to the tree take effect only once they are written back with setFromTree.
                meta.setFromTree("javax_imageio_gif_image_1.0", root);
                writer.writeToSequence(new IIOImage(img, null, meta), null);
            }
            writer.endWriteSequence();
        }
        return out.toByteArray();
    }

    static List<BufferedImage> frames(InputStream gif) throws IOException {
        // Reads each frame at its own size, not drawn onto the canvas; getNumImages(true) scans
        // the whole stream to count the frames.
        ImageReader reader = ImageIO.getImageReadersBySuffix("gif").next();
        reader.setInput(ImageIO.createImageInputStream(gif));
        List<BufferedImage> frames = new java.util.ArrayList<>();
        for (int i = 0; i < reader.getNumImages(true); i++) {
            frames.add(reader.read(i));
        }
        return frames;
    }

    /** A4 pages, the last one landscape */
    static byte[] pdf(int pages) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // setPageSize takes effect from the next newPage, so the last page comes out landscape.
        Document document = new Document(PageSize.A4);
        PdfWriter.getInstance(document, out);
        document.open();
        for (int i = 1; i <= pages; i++) {
            if (i == pages) {
                document.setPageSize(PageSize.A4.rotate());
            }
            document.newPage();
            document.add(new Paragraph("Page " + i));
        }
        document.close();
        return out.toByteArray();
    }

    static int diff(BufferedImage a, BufferedImage b, Rectangle area) {
        int count = 0;
        for (int x = area.x; x < area.x + area.width; x++) {
            for (int y = area.y; y < area.y + area.height; y++) {
                // Compares RGB only, with alpha masked off. The area must lie inside both images
                // or getRGB throws, and an empty area counts 0.
                count += (a.getRGB(x, y) & 0xFFFFFF) != (b.getRGB(x, y) & 0xFFFFFF) ? 1 : 0;
            }
        }
        return count;
    }

    static int visible(BufferedImage img, int minAlpha) {
        int count = 0;
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                // >>> 24 leaves the alpha as 0 to 255; a signed shift would make opaque pixels
                // negative.
                count += (img.getRGB(x, y) >>> 24) > minAlpha ? 1 : 0;
            }
        }
        return count;
    }
}

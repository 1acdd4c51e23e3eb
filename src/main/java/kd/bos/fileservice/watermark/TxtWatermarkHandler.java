/*
 * Turns a plain-text stream into an A4 PDF, then passes that PDF to a PdfWatermarkHandler with the
 * same params and watermark settings, so text files are watermarked through the PDF path.
 * watermark reads the charset from params under PreviewParams.CHARSET and calls text2Pdf. When no
 * charset is given, text2Pdf detects one from the content. It then decodes the whole text into
 * memory and writes one paragraph per source line.
 */
package kd.bos.fileservice.watermark;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import kd.bos.fileservice.enums.PreviewParams;
import kd.bos.fileservice.utils.FileUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

import org.apache.commons.io.IOUtils;

/**
 * TXT 水印：按预览结果中的编码（charset）把文本转成 PDF，再交给 PDF 水印处理
 */
public class TxtWatermarkHandler implements IWatermarkHandler {

    private static final Log logger = LogFactory.getLog(TxtWatermarkHandler.class);

    // 正文字号与行距
    private static final float FONT_SIZE = 10.5f;
    private static final float LEADING = 15f;

    /**
     * One PDF handler per instance, reused by every watermark call; text2Pdf never uses it.
     */
    private final PdfWatermarkHandler pdfWatermarkHandler = new PdfWatermarkHandler();

    @Override
    public InputStream watermark(Map<String, Object> params, InputStream origin, WatermarkParameter watermarkParameter)
        throws IOException, DocumentException {
        // A null source returns null without reaching the PDF handler. A null params map only
        // means the charset is detected from the content.
        if (origin == null) {
            return null;
        }
        String charset = params == null ? null : (String) params.get(PreviewParams.CHARSET.getEnumName());
        InputStream pdf = text2Pdf(origin, charset);
        return pdfWatermarkHandler.watermark(params, pdf, watermarkParameter);
    }

    /**
     * 文本转 PDF（A4），字体用 SIMHEI.TTF；没有编码时按内容判断
     */
    public InputStream text2Pdf(InputStream src, String charset) throws IOException, DocumentException {
        long startTime = System.currentTimeMillis();
        if (StringUtils.isEmpty(charset)) {
            // The detector and IOUtils.toString read the same stream object, so a stream without
            // mark support is wrapped first, letting the detector mark and reset it before the
            // full read.
            src = src.markSupported() ? src : new BufferedInputStream(src);
            charset = FileUtil.getFilecharsetNew(src);
        }
        String text = IOUtils.toString(src, charset);
        if (text.startsWith("\uFEFF")) {
            // 去掉 BOM
            text = text.substring(1);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document(PageSize.A4, 50, 50, 50, 50);
        // The writer must be bound to the document before open(). The close() below is what
        // finishes the PDF bytes in out, so reading out any earlier would give an incomplete file.
        PdfWriter.getInstance(document, out);
        document.open();
        Font textFont = new Font(PdfWatermarkHandler.font, FONT_SIZE, Font.NORMAL, Color.BLACK);
        // CRLF is tried before a lone CR or LF, so "a\r\nb" gives two lines, not three. Limit -1
        // keeps trailing empty strings, so "a\n" gives "a" and "", and both become paragraphs.
        // Tabs are written as four spaces.
        for (String line : text.split("\r\n|\r|\n", -1)) {
            // 空行也占一行
            document.add(new Paragraph(LEADING, line.isEmpty() ? " " : line.replace("\t", "    "), textFont));
        }
        document.close();

        logger.debug("text to pdf cost: " + (System.currentTimeMillis() - startTime) + " ms");
        return new ByteArrayInputStream(out.toByteArray());
    }
}

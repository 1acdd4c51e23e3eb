/*
 * Adapts the older static watermark calls to the handler classes. Each method builds a
 * WatermarkParameter from the type, text, image and any colour, position or rotation, then passes
 * it to the handler that WatermarkHandlerFactory returns for pdf, txt, png, gif or Excel. Image
 * methods first make the source stream markable, so its first four bytes can be peeked and the
 * stream rewound before the chosen handler reads it. The Excel methods copy the image stream the
 * handler returns into out.
 */
package kd.bos.fileservice.utils;

import com.lowagie.text.DocumentException;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kd.bos.fileservice.enums.WatermarkType;
import kd.bos.fileservice.watermark.ExcelWatermarkHandler;
import kd.bos.fileservice.watermark.ImageWatermarkHandler;
import kd.bos.fileservice.watermark.PdfWatermarkHandler;
import kd.bos.fileservice.watermark.TxtWatermarkHandler;
import kd.bos.fileservice.watermark.WatermarkHandlerFactory;
import kd.bos.fileservice.watermark.WatermarkParameter;

import org.apache.commons.io.IOUtils;

/**
 * 旧的水印入口（WatermarkService.addWaterPreview 等）：组装 WatermarkParameter，交给 kd.bos.fileservice.watermark 中的处理器
 */
public class WatermarkUtil {

    /**
     * Handlers compare getType() with WatermarkType ordinals, so the type is passed as its
     * ordinal. text or img may be null where that type does not use it.
     */
    private static WatermarkParameter.Builder builder(WatermarkType type, String text, InputStream img) {
        return new WatermarkParameter.Builder(type.ordinal(), text, img);
    }

    private static PdfWatermarkHandler pdfHandler() {
        // The cast expects the factory's "pdf" handler to be a PdfWatermarkHandler; any other
        // class throws ClassCastException.
        return (PdfWatermarkHandler) WatermarkHandlerFactory.getHandler("pdf");
    }

    // PDF 水印
    public static void pdfWatermarkTxt(OutputStream out, InputStream src, String text) throws IOException, DocumentException {
        // All four PDF methods reach the same stamp routine in PdfWatermarkHandler; they differ
        // only in the type, text and image placed in the parameter.
        pdfHandler().watermarkTxt(out, src, builder(WatermarkType.TEXT, text, null).build());
    }

    /**
     * @param rotation 旋转角度（调用方传 10，与 WatermarkParameter 的默认值一致）
     */
    public static void pdfWatermarkImg(OutputStream out, InputStream src, InputStream img, int rotation) throws IOException, DocumentException {
        // Only this PDF method sets rotation; the other methods keep WatermarkParameter's default.
        pdfHandler().watermarkImg(out, src, builder(WatermarkType.IMG, null, img).setRotation(rotation).build());
    }

    public static void pdfWatermarkUpImgUnderTxt(OutputStream out, InputStream src, InputStream img, String text) throws IOException, DocumentException {
        pdfHandler().watermarkUpImgUnderTxt(out, src, builder(WatermarkType.UP_IMG_UNDER_TEXT, text, img).build());
    }

    public static void pdfWatermarkLeftImgRightTxt(OutputStream out, InputStream src, InputStream img, String text) throws IOException, DocumentException {
        pdfHandler().watermarkLeftImgRightTxt(out, src, builder(WatermarkType.LEFT_IMG_RIGHT_TEXT, text, img).build());
    }

    // 文本转 PDF
    public static InputStream text2Pdf(InputStream src, String charset) throws IOException, DocumentException {
        return ((TxtWatermarkHandler) WatermarkHandlerFactory.getHandler("txt")).text2Pdf(src, charset);
    }

    // 图片水印，gif 交给 gif 处理器以保留每一帧
    public static void imgWatermarkTxt(OutputStream out, InputStream src, Color color, String text, String position) throws IOException {
        // The stream is wrapped before imageHandler peeks at it, and the same wrapped stream is
        // handed to the handler, so the four peeked bytes are read again from the start.
        src = markable(src);
        imageHandler(src).watermarkTxt(out, src, builder(WatermarkType.TEXT, text, null).setColor(color).setPosition(position).build());
    }

    public static void imgWatermarkImg(OutputStream out, InputStream src, InputStream img, String position) throws IOException {
        src = markable(src);
        imageHandler(src).watermarkImg(out, src, builder(WatermarkType.IMG, null, img).setPosition(position).build());
    }

    public static void imgWatermarkUpImgUnderTxt(OutputStream out, InputStream src, InputStream img, Color color, String text, String position) throws IOException {
        src = markable(src);
        imageHandler(src).watermarkUpImgUnderTxt(out, src, builder(WatermarkType.UP_IMG_UNDER_TEXT, text, img).setColor(color).setPosition(position).build());
    }

    public static void imgWatermarkLeftImgRightTxt(OutputStream out, InputStream src, InputStream img, Color color, String text, String position) throws IOException {
        src = markable(src);
        imageHandler(src).watermarkLeftImgRightTxt(out, src, builder(WatermarkType.LEFT_IMG_RIGHT_TEXT, text, img).setColor(color).setPosition(position).build());
    }

    private static InputStream markable(InputStream src) {
        // BufferedInputStream supports mark, so the returned stream always supports mark and
        // reset.
        return src.markSupported() ? src : new BufferedInputStream(src);
    }

    // 按文件头选择处理器："GIF8" 开头的用 gif 处理器
    private static ImageWatermarkHandler imageHandler(InputStream src) throws IOException {
        // Example: a file starting "GIF89a" gives G, I, F, 8 and selects the gif handler. PNG,
        // JPEG or any stream shorter than four bytes selects the png handler.
        byte[] head = new byte[4];
        // A mark limit of four covers the four bytes read, so reset returns to the first byte.
        src.mark(head.length);
        // IOUtils.read keeps reading until the buffer is full or the stream ends, so read is below
        // four only for streams that short.
        int read = IOUtils.read(src, head);
        src.reset();
        boolean gif = read == head.length && head[0] == 'G' && head[1] == 'I' && head[2] == 'F' && head[3] == '8';
        return (ImageWatermarkHandler) WatermarkHandlerFactory.getHandler(gif ? "gif" : "png");
    }

    // Excel 预览的水印图片
    public static void drawImageTxt(OutputStream out, String text) throws IOException {
        drawImage(out, builder(WatermarkType.TEXT, text, null).build());
    }

    public static void drawImageImg(OutputStream out, InputStream img) throws IOException {
        drawImage(out, builder(WatermarkType.IMG, null, img).build());
    }

    public static void drawImageUpImgUnderTxt(OutputStream out, InputStream img, String text) throws IOException {
        drawImage(out, builder(WatermarkType.UP_IMG_UNDER_TEXT, text, img).build());
    }

    public static void drawImageLeftImgRightTxt(OutputStream out, InputStream img, String text) throws IOException {
        drawImage(out, builder(WatermarkType.LEFT_IMG_RIGHT_TEXT, text, img).build());
    }

    private static void drawImage(OutputStream out, WatermarkParameter watermarkParameter) throws IOException {
        // The cast expects getExcelHandler to return an ExcelWatermarkHandler.
        ExcelWatermarkHandler handler = (ExcelWatermarkHandler) WatermarkHandlerFactory.getExcelHandler();
        // The handler gets no output or source and returns the watermark image as a stream.
        // try-with-resources closes it after copying; a null result writes nothing to out.
        try (InputStream in = handler.watermark(null, null, watermarkParameter)) {
            if (in != null) {
                IOUtils.copy(in, out);
            }
        }
    }
}

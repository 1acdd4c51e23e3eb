package kd.bos.fileservice.utils;

import java.awt.Color;
import java.io.InputStream;
import java.io.OutputStream;

// TODO(issue 6): hand on to the handlers in kd.bos.fileservice.watermark
public class WatermarkUtil {
    public static void pdfWatermarkTxt(OutputStream out, InputStream src, String text) { throw new UnsupportedOperationException(); }
    public static void pdfWatermarkImg(OutputStream out, InputStream src, InputStream img, int rotation) { throw new UnsupportedOperationException(); }
    public static void pdfWatermarkUpImgUnderTxt(OutputStream out, InputStream src, InputStream img, String text) { throw new UnsupportedOperationException(); }
    public static void pdfWatermarkLeftImgRightTxt(OutputStream out, InputStream src, InputStream img, String text) { throw new UnsupportedOperationException(); }
    public static InputStream text2Pdf(InputStream src, String charset) { throw new UnsupportedOperationException(); }
    public static void imgWatermarkTxt(OutputStream out, InputStream src, Color color, String text, String position) { throw new UnsupportedOperationException(); }
    public static void imgWatermarkImg(OutputStream out, InputStream src, InputStream img, String position) { throw new UnsupportedOperationException(); }
    public static void imgWatermarkUpImgUnderTxt(OutputStream out, InputStream src, InputStream img, Color color, String text, String position) { throw new UnsupportedOperationException(); }
    public static void imgWatermarkLeftImgRightTxt(OutputStream out, InputStream src, InputStream img, Color color, String text, String position) { throw new UnsupportedOperationException(); }
    public static void drawImageTxt(OutputStream out, String text) { throw new UnsupportedOperationException(); }
    public static void drawImageImg(OutputStream out, InputStream img) { throw new UnsupportedOperationException(); }
    public static void drawImageUpImgUnderTxt(OutputStream out, InputStream img, String text) { throw new UnsupportedOperationException(); }
    public static void drawImageLeftImgRightTxt(OutputStream out, InputStream img, String text) { throw new UnsupportedOperationException(); }
}

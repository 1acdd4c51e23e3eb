/*
 * Defines the common watermark contract. watermark() writes the result into a temporary file, then
 * returns a stream over that file. It chooses one of four type hooks by comparing the parameter's
 * type with WatermarkType ordinals. The hooks do nothing by default, so a handler overrides only
 * the types it supports. The interface also holds shared constants for positions, tile geometry,
 * size limits and newline splitting.
 */
package kd.bos.fileservice.watermark;

import com.lowagie.text.DocumentException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.UUID;

import kd.bos.fileservice.enums.WatermarkType;
import kd.bos.fileservice.utils.FileTimeoutUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.FileUtils;

public interface IWatermarkHandler {

    static final Log logger = LogFactory.getLog(IWatermarkHandler.class);

    static final String TEMP_DIR = System.getProperty("java.io.tmpdir");
    /**
     * 换行符
     */
    String NEWLINE_CHAR = "/n";
    String NEWLINE_CHAR_1 = "\n";
    String NEWLINE_CHAR_2 = "\r\n";

    // 水印平铺区域，左上 topLeft， 右上 topRight， 中上 topCenter， 中间 center， 左中 centerLeft， 右中 centerRight, 左下 bottomLeft，中下 bottomCenter，右下 bottomRight
    String TOP_LEFT = "topLeft";
    String TOP_RIGHT = "topRight";
    String TOP_CENTER = "topCenter";
    String CENTER = "center";
    String CENTER_LEFT = "centerLeft";
    String CENTER_RIGHT = "centerRight";
    String BOTTOM_LEFT = "bottomLeft";
    String BOTTOM_CENTER = "bottomCenter";
    String BOTTOM_RIGHT = "bottomRight";

    // 水印壁纸转换图片时的尺寸比例
    int FRAME_WIDTH = 440;
    int FRAME_HEIGHT = 120;
    int X1 = 0;
    int Y1 = 30;
    int X2 = 220;
    int Y2 = 90;
    // 一行文字表格的规格
    int MAX_HEIGHT = 30;
    // 限制上传的图片大小
    int LIMIT_WATER_IMG_SIZE = 10 * 1024 * 1024;
    // 限制上传的字符串的长度
    int MAX_STR_LENGTH = 150;

    /**
     * Returns null when origin is null. Otherwise it returns a new stream on the temp file, which
     * the caller must close.
     */
    default InputStream watermark(Map<String, Object> params, InputStream origin, WatermarkParameter watermarkParameter) throws IOException, DocumentException {
        InputStream watermarked = null;
        if (origin != null) {
            long startTime = System.currentTimeMillis();
            String watermarkFilepath = FileUtils.checkFileUrl(TEMP_DIR + "/WATERMARK" + UUID.randomUUID().toString().replace("-", ""));
            // Registers the temp path with FileTimeoutUtil.removeFile using a 120,000 ms (two
            // minute) timeout before the file is created.
            FileTimeoutUtil.removeFile(watermarkFilepath, null, 2 * 60 * 1000L);
            OutputStream out = new FileOutputStream(watermarkFilepath);
            Integer type = watermarkParameter.getType();

            // For an unknown type no hook runs, and the returned stream reads an empty file.
            try {
                if (WatermarkType.TEXT.ordinal() == type) {
                    watermarkTxt(out, origin, watermarkParameter);
                } else if (WatermarkType.IMG.ordinal() == type) {
                    watermarkImg(out, origin, watermarkParameter);
                } else if (WatermarkType.UP_IMG_UNDER_TEXT.ordinal() == type) {
                    watermarkUpImgUnderTxt(out, origin, watermarkParameter);
                } else if (WatermarkType.LEFT_IMG_RIGHT_TEXT.ordinal() == type) {
                    watermarkLeftImgRightTxt(out, origin, watermarkParameter);
                }
            } finally {
                // The output is closed even when a hook throws, and it must be closed before the
                // file is reopened for reading below.
                logger.debug("watermark and write temp file cost: " + (System.currentTimeMillis() - startTime) + "ms");
                if (out != null) {
                    out.close();
                }
            }
            watermarked = new FileInputStream(watermarkFilepath);
        }
        return watermarked;
    }

    default void watermarkTxt(OutputStream outputStream, InputStream origin, WatermarkParameter watermarkParameter) throws IOException, DocumentException {

    }

    default void watermarkImg(OutputStream outputStream, InputStream origin, WatermarkParameter watermarkParameter) throws IOException, DocumentException {

    }

    default void watermarkUpImgUnderTxt(OutputStream outputStream, InputStream origin, WatermarkParameter watermarkParameter) throws IOException, DocumentException {

    }

    default void watermarkLeftImgRightTxt(OutputStream outputStream, InputStream origin, WatermarkParameter watermarkParameter) throws IOException, DocumentException {

    }

    /**
     * Returns an empty array for null or empty text.
     */
    default String[] splitNewline(String text) {
        if (text == null || text.isEmpty()) {
            return new String[0];
        }
        // CRLF is replaced first so that it yields one separator, not two. For example,
        // "a\r\nb\nc" becomes "a/nb/nc" and splits into a, b, c. Any literal slash-n already in
        // the text also splits, and String.split drops trailing empty parts.
        text = text.replace(NEWLINE_CHAR_2, NEWLINE_CHAR).replace(NEWLINE_CHAR_1, NEWLINE_CHAR);
        return text.split(NEWLINE_CHAR);
    }
}

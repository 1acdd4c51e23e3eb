/*
 * Stamps a text, image, image-above-text or image-left-of-text watermark onto a raster image and
 * writes the result as PNG. Each public entry point buffers the input in memory, decodes it,
 * paints it onto an ARGB canvas, then asks BeginPoint whether the position string names an anchor
 * (one mark drawn there) or not (a frame-sized tile from a create*Watermark method repeated across
 * the whole image, optionally rescaled by getScaledWatermark). Tile builders share one order of
 * calls: initGraphics rotates about (X1,Y1) and sets font, colour and alpha, the first copy is
 * drawn, then reRotateGraphics moves the rotation to (X2,Y2) for the second copy. The result goes
 * out either as a plain PNG or, when both the parameter flag and the config flag are on, through
 * the two-stage downscale of outputResult and outputResult2.
 */
package kd.bos.fileservice.watermark;

import java.awt.AlphaComposite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

import kd.bos.fileservice.config.FileServiceConfig;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.commons.io.IOUtils;

/**
 * The four public entry points share the same decode, place, paint and output steps, and differ
 * only in which tile builder or single-mark drawing they use.
 */
public class ImageWatermarkHandler implements IWatermarkHandler {

    private static final Log logger = LogFactory.getLog(ImageWatermarkHandler.class);

    /**
     * Fixed pixel width every placed watermark image is drawn at; its height follows through
     * calImageHeight so the aspect ratio is kept.
     */
    protected static final int IMAGE_WIDTH = 50;

    /**
     * Shared by all instances and set once in the static block; stays null if loading fails, in
     * which case text is drawn with the Graphics2D default font.
     */
    protected static Font font;

    static {
        // The font is read once per class load from the classpath; any exception is logged and
        // leaves font null rather than failing class initialisation.
        try (InputStream is = ExcelWatermarkHandler.class.getResourceAsStream("/resources/SIMHEI.TTF")) {
            font = Font.createFont(Font.TRUETYPE_FONT, is);
        } catch (Exception e) {
            logger.error("create font failed", e);
        }
    }

    /**
     * Text watermark: one string at an anchor, or a tiled, rotated, two-copy text tile covering
     * the whole image.
     */
    @Override
    public void watermarkTxt(OutputStream outputStream, InputStream inputStream,
        WatermarkParameter watermarkParameter) throws IOException {

        long startTime = System.currentTimeMillis();
        // 静态分辨率 水印宽度
        int frameWidth = watermarkParameter.getStyle().getFrameWidth();
        int frameHeight = watermarkParameter.getStyle().getFrameHeight();
        // 相对位置 起点水印
        int X1 = watermarkParameter.getStyle().getX1();
        int Y1 = watermarkParameter.getStyle().getY1();

        int screenWidth = watermarkParameter.getStyle().getResolution().getWidth();
        // 流式输入的available()不是全部大小，先读入内存
        inputStream = new ByteArrayInputStream(IOUtils.toByteArray(inputStream));
        // Because the stream is now a byte array, this count is the full encoded size;
        // outputResult2 later divides by it to compare output size with input size.
        int srcSize = inputStream.available();

        // ImageIO.read returns null for bytes no registered reader understands, so the following
        // getWidth calls need a decodable image.
        BufferedImage srcImg = ImageIO.read(inputStream);
        int srcWidth = srcImg.getWidth(null);    // 得到源图宽
        int srcHeight = srcImg.getHeight(null); // 得到源图长

        // The frame size doubles as the mark size here, so an anchored position such as
        // bottomRight places the mark one frame width and height in from the corner.
        BeginPoint beginPoint =
            new BeginPoint(watermarkParameter.getPosition(), srcWidth, srcHeight, frameWidth, frameHeight).invoke();

        // The canvas is always ARGB at the source size, so the output keeps the source dimensions
        // until the optional compression step.
        BufferedImage resultImg = new BufferedImage(srcWidth, srcHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = resultImg.createGraphics();
        g.drawImage(srcImg, 0, 0, srcWidth, srcHeight, null); // 1、先画原图

        // BeginPoint yields (-1,-1) only for a position string that matches none of its named
        // anchors; that sentinel selects tiling.
        if ((beginPoint.getX() == -1) && (beginPoint.getY() == -1)) {
            // 满框平铺
            BufferedImage watermark = this.createTxtWatermark(watermarkParameter);
            if (watermarkParameter.getStyle().isScale()) {
                // 自动按屏幕变化比例缩放
                watermark = this.getScaledWatermark(watermark, srcWidth, frameWidth, screenWidth);
            }
            // The step sizes come from the tile actually drawn, so after scaling the tiles still
            // abut without gaps or overlap.
            int scaledWidth = watermark.getWidth();
            int scaledHeight = watermark.getHeight();
            // Tiling starts at (X1,Y1), not at the origin, so with positive offsets a strip along
            // the top and left edge stays unmarked.
            for (int x = X1; x < srcWidth; x += scaledWidth) {
                for (int y = Y1; y < srcHeight; y += scaledHeight) {
                    g.drawImage(watermark, x, y, scaledWidth, scaledHeight, null);
                }
            }
        } else {
            // 单个水印
            setTextStyle(watermarkParameter, g);
            // drawString positions the baseline, so adding the ascent puts the top of the text at
            // the anchor point instead of above it.
            g.drawString(watermarkParameter.getText(), beginPoint.getX(), beginPoint.getY() + g.getFontMetrics().getAscent());
        }

        g.dispose(); // 7、释放资源

        logger.debug("draw cost: " + (System.currentTimeMillis() - startTime) + " ms");
        startTime = System.currentTimeMillis();

        // Compression needs both the per-request flag and the global config switch; otherwise the
        // full-size ARGB canvas is written as PNG unchanged.
        if (watermarkParameter.getCompress() && FileServiceConfig.WATERMARK_OPT_IMAGE_COMPRESS_ENABLE.getBoolean()) {
            ByteArrayOutputStream tempOutput = new ByteArrayOutputStream();
            outputResult(srcWidth, srcHeight, resultImg, tempOutput);
            ByteArrayInputStream tempInput = new ByteArrayInputStream(tempOutput.toByteArray());
            int retSize = tempInput.available();
            BufferedImage tempResult = ImageIO.read(tempInput);
            // retSize is the size after the first downscale, so the ratio used in outputResult2
            // compares the already reduced PNG with the original upload.
            outputResult2(srcSize, retSize, tempResult, outputStream);
        } else {
            ImageIO.write(resultImg, "png", outputStream);
        }

        logger.debug("output cost: " + (System.currentTimeMillis() - startTime) + " ms");
    }

    /**
     * Round-trips through PNG bytes so the scaled tile comes back as a plain BufferedImage whose
     * width and height drive the tiling step.
     */
    private BufferedImage getScaledWatermark(BufferedImage watermark, int srcWidth, int frameWidth, int screenWidth)
        throws IOException {

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Thumbnails.of(watermark).scale(this.calculateScale(srcWidth, frameWidth, screenWidth)).outputFormat("png")
            .toOutputStream(out);
        return ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
    }

    /**
     * Scale factor for the tile from source width, frame width and screen width, each division
     * rounded to two places HALF_DOWN; frameWidth must be non-zero. Example: screen 1920, frame
     * 300 gives 6.40, divided by 1.6506 gives 3.88; source 1200 gives 4.00, and 4.00 / 3.88 rounds
     * to a scale of 1.03.
     */
    private double calculateScale(int srcWidth, int frameWidth, int screenWidth) {

        // 经验值
        BigDecimal magic = BigDecimal.valueOf(screenWidth).divide(BigDecimal.valueOf(frameWidth), 2, RoundingMode.HALF_DOWN)
            .divide(BigDecimal.valueOf(1.6506), 2, RoundingMode.HALF_DOWN);

        // Number of frame widths that fit across the source image, which is then divided by the
        // screen-derived value above.
        BigDecimal d = BigDecimal.valueOf(srcWidth).divide(BigDecimal.valueOf(frameWidth), 2, RoundingMode.HALF_DOWN);
        //实际再除个经验值
        return d.divide(magic, 2, RoundingMode.HALF_DOWN).doubleValue();
    }

    /**
     * First compression stage: caps the longer side by resolution band and always re-encodes as
     * PNG into the given stream, at scale 1 when the image is small enough.
     */
    private void outputResult(int srcWidth, int srcHeight, BufferedImage resultImg, OutputStream outputStream)
        throws IOException {

        double scale = 1;
        // The longer side decides the band, so portrait and landscape images of the same size are
        // treated alike.
        int calcLength = Math.max(srcWidth, srcHeight);
        //1920*1080
        int HD_1080p = 1920;
        //2560*1440
        int QHD_2k = 2560;
        //3840*2160
        int UHD_4k = 3840;

        // Longer side above 2560 targets 1920; for example 3000 x 2000 gives 1920 / 3000 = 0.64.
        if (calcLength > QHD_2k) {
            scale = BigDecimal.valueOf(HD_1080p).divide(BigDecimal.valueOf(calcLength), 2, RoundingMode.HALF_UP).doubleValue();
        }
        // Checked after the 2560 band so it overrides it: longer side above 3840 targets 2560, for
        // example 5000 gives 2560 / 5000 = 0.512, rounded HALF_UP to 0.51.
        if (calcLength > UHD_4k) {
            scale = BigDecimal.valueOf(QHD_2k).divide(BigDecimal.valueOf(calcLength), 2, RoundingMode.HALF_UP).doubleValue();
        }

        // Thumbnailator scales both sides by the same factor, so the aspect ratio is preserved.
        Thumbnails.of(resultImg).scale(scale).outputFormat("png").toOutputStream(outputStream);
    }

    /**
     * Second compression stage: shrinks further only when the first-stage PNG is both large in
     * absolute terms and many times larger than the original upload.
     */
    private void outputResult2(int srcSize, int retSize, BufferedImage resultImg, OutputStream outputStream)
        throws IOException {

        int SIZE_3M = 3 * 1024 * 1024;
        int SIZE_300K = 300 * 1024;

        // Rounded to two places and then truncated by intValue, so 8.19 becomes 8; srcSize must be
        // non-zero for the division.
        int ratio = BigDecimal.valueOf(retSize).divide(BigDecimal.valueOf(srcSize), 2, RoundingMode.HALF_UP).intValue();
        // Branches are tested from the largest ratio down so the strongest reduction wins.
        // Example: original 500 KB, stage-one output 4 MB gives 4096 / 500 = 8.19, truncated to 8,
        // which matches the ratio 5 branch and scales by 0.4.
        if (ratio >= 10 && srcSize > SIZE_300K && retSize > SIZE_3M) {
            Thumbnails.of(resultImg).scale(0.2).outputFormat("png").toOutputStream(outputStream);
        } else if (ratio >= 5 && srcSize > SIZE_300K && retSize > SIZE_3M) {
            Thumbnails.of(resultImg).scale(0.4).outputFormat("png").toOutputStream(outputStream);
        } else if (ratio >= 3 && srcSize > SIZE_300K && retSize > SIZE_3M) {
            Thumbnails.of(resultImg).scale(0.6).outputFormat("png").toOutputStream(outputStream);
        } else {
            ImageIO.write(resultImg, "png", outputStream);
        }
    }

    /**
     * Image watermark: a single image at an anchor, or a tiled tile holding two rotated copies of
     * the image.
     */
    @Override
    public void watermarkImg(OutputStream outputStream, InputStream inputStream,
        WatermarkParameter watermarkParameter) throws IOException {

        long startTime = System.currentTimeMillis();
        // 静态分辨率 水印宽度
        int frameWidth = watermarkParameter.getStyle().getFrameWidth();
        int frameHeight = watermarkParameter.getStyle().getFrameHeight();

        // 相对位置 起点水印
        int X1 = watermarkParameter.getStyle().getX1();
        int Y1 = watermarkParameter.getStyle().getY1();

        int screenWidth = watermarkParameter.getStyle().getResolution().getWidth();
        // 流式输入的available()不是全部大小，先读入内存
        inputStream = new ByteArrayInputStream(IOUtils.toByteArray(inputStream));
        int srcSize = inputStream.available();

        byte[] imgBytes = IOUtils.toByteArray(watermarkParameter.getImage());
        // An oversized watermark image makes the method return before anything is written, so the
        // caller receives an empty output stream.
        if (imgBytes.length > LIMIT_WATER_IMG_SIZE) {
            logger.warn("img size={}, greater than limit size[{}], do nothing", imgBytes.length, LIMIT_WATER_IMG_SIZE);
            return;
        }

        // ImageIcon loads the bytes synchronously, so getWidth and getHeight on the result are
        // meaningful by the time they are used below.
        Image watermarkImg = new ImageIcon(imgBytes).getImage();// 构造Image对象

        BufferedImage srcImg = ImageIO.read(inputStream);
        int srcWidth = srcImg.getWidth(null);    // 得到源图宽
        int srcHeight = srcImg.getHeight(null); // 得到源图长

        BufferedImage resultImg = new BufferedImage(srcWidth, srcHeight, BufferedImage.TYPE_INT_ARGB);
        //创建图片画笔
        Graphics2D g = resultImg.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // The scaled instance has the source's own size, so the original is redrawn at 1:1 with
        // bilinear interpolation set on the canvas.
        g.drawImage(srcImg.getScaledInstance(srcWidth, srcHeight, Image.SCALE_SMOOTH), 0, 0, null);

        BeginPoint beginPoint =
            new BeginPoint(watermarkParameter.getPosition(), srcWidth, srcHeight, frameWidth, frameHeight).invoke();

        // Same tiling and anchor rules as in watermarkTxt, with createImgWatermark supplying the
        // tile.
        if ((beginPoint.getX() == -1) && (beginPoint.getY() == -1)) {
            // 满框平铺
            BufferedImage watermark = this.createImgWatermark(watermarkParameter, watermarkImg);
            if (watermarkParameter.getStyle().isScale()) {
                // 自动按屏幕变化比例缩放
                watermark = this.getScaledWatermark(watermark, srcWidth, frameWidth, screenWidth);
            }
            int scaledWidth = watermark.getWidth();
            int scaledHeight = watermark.getHeight();
            for (int x = X1; x < srcWidth; x += scaledWidth) {
                for (int y = Y1; y < srcHeight; y += scaledHeight) {
                    g.drawImage(watermark, x, y, scaledWidth, scaledHeight, null);
                }
            }
        } else {
            // Single mode keeps the watermark image's aspect ratio at IMAGE_WIDTH wide; for
            // example a 200 x 100 logo is drawn 50 x 25.
            int imageHeight = (int)this.calImageHeight(watermarkImg.getWidth(null), watermarkImg.getHeight(null), IMAGE_WIDTH); //按照固定宽度比例缩放高度

            g.drawImage(watermarkImg, beginPoint.getX(), beginPoint.getY(), IMAGE_WIDTH, imageHeight, null);
        }

        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER)); //还原下透明度

        g.dispose(); // 7、释放资源

        logger.debug("draw cost: " + (System.currentTimeMillis() - startTime) + " ms");

        // Same two-stage compression as in watermarkTxt, measured against the buffered source
        // size.
        if (watermarkParameter.getCompress() && FileServiceConfig.WATERMARK_OPT_IMAGE_COMPRESS_ENABLE.getBoolean()) {
            ByteArrayOutputStream tempOutput = new ByteArrayOutputStream();
            outputResult(srcWidth, srcHeight, resultImg, tempOutput);
            ByteArrayInputStream tempInput = new ByteArrayInputStream(tempOutput.toByteArray());
            int retSize = tempInput.available();
            BufferedImage tempResult = ImageIO.read(tempInput);
            outputResult2(srcSize, retSize, tempResult, outputStream);
        } else {
            ImageIO.write(resultImg, "png", outputStream);
        }

        logger.debug("cost: " + (System.currentTimeMillis() - startTime) + " ms");
    }

    /**
     * Image with text underneath: a tile from createUpUnderWatermark, or one image with the text
     * drawn below it at the anchor.
     */
    @Override
    public void watermarkUpImgUnderTxt(OutputStream outputStream, InputStream inputStream,
        WatermarkParameter watermarkParameter) throws IOException {

        long startTime = System.currentTimeMillis();
        // 静态分辨率 水印宽度
        int frameWidth = watermarkParameter.getStyle().getFrameWidth();
        int frameHeight = watermarkParameter.getStyle().getFrameHeight();

        // 相对位置 起点水印
        int X1 = watermarkParameter.getStyle().getX1();
        int Y1 = watermarkParameter.getStyle().getY1();

        int screenWidth = watermarkParameter.getStyle().getResolution().getWidth();
        // 流式输入的available()不是全部大小，先读入内存
        inputStream = new ByteArrayInputStream(IOUtils.toByteArray(inputStream));
        int srcSize = inputStream.available();

        byte[] imgBytes = IOUtils.toByteArray(watermarkParameter.getImage());
        if (imgBytes.length > LIMIT_WATER_IMG_SIZE) {
            logger.warn("img size={}, greater than limit size[{}], do nothing", imgBytes.length, LIMIT_WATER_IMG_SIZE);
            return;
        }

        Image watermarkImg = new ImageIcon(imgBytes).getImage();// 构造Image对象

        BufferedImage srcImg = ImageIO.read(inputStream);
        int srcWidth = srcImg.getWidth(null);    // 得到源图宽
        int srcHeight = srcImg.getHeight(null); // 得到源图长

        BufferedImage resultImg = new BufferedImage(srcWidth, srcHeight, BufferedImage.TYPE_INT_ARGB);
        //创建图片画笔
        Graphics2D g = resultImg.createGraphics();
        g.drawImage(srcImg, 0, 0, srcWidth, srcHeight, null); // 1、先画原图

        BeginPoint beginPoint =
            new BeginPoint(watermarkParameter.getPosition(), srcWidth, srcHeight, frameWidth, frameHeight).invoke();

        if ((beginPoint.getX() == -1) && (beginPoint.getY() == -1)) {
            // 满框平铺
            BufferedImage watermark = this.createUpUnderWatermark(watermarkParameter, watermarkImg);
            if (watermarkParameter.getStyle().isScale()) {
                // 自动按屏幕变化比例缩放
                watermark = this.getScaledWatermark(watermark, srcWidth, frameWidth, screenWidth);
            }
            int scaledWidth = watermark.getWidth();
            int scaledHeight = watermark.getHeight();
            for (int x = X1; x < srcWidth; x += scaledWidth) {
                for (int y = Y1; y < srcHeight; y += scaledHeight) {
                    g.drawImage(watermark, x, y, scaledWidth, scaledHeight, null);
                }
            }
        } else {
            int imageHeight = (int)this.calImageHeight(watermarkImg.getWidth(null), watermarkImg.getHeight(null), IMAGE_WIDTH); //按照固定宽度比例缩放高度

            g.drawImage(watermarkImg, beginPoint.getX(), beginPoint.getY(), IMAGE_WIDTH, imageHeight, null);
            setTextStyle(watermarkParameter, g);
            // The text baseline sits 5 pixels below the bottom edge of the scaled image, so
            // descenders and the text body hang just under the picture.
            g.drawString(watermarkParameter.getText(), beginPoint.getX(), beginPoint.getY() + imageHeight + 5);
        }

        g.dispose(); // 7、释放资源

        logger.debug("draw cost: " + (System.currentTimeMillis() - startTime) + " ms");

        if (watermarkParameter.getCompress() && FileServiceConfig.WATERMARK_OPT_IMAGE_COMPRESS_ENABLE.getBoolean()) {
            ByteArrayOutputStream tempOutput = new ByteArrayOutputStream();
            outputResult(srcWidth, srcHeight, resultImg, tempOutput);
            ByteArrayInputStream tempInput = new ByteArrayInputStream(tempOutput.toByteArray());
            int retSize = tempInput.available();
            BufferedImage tempResult = ImageIO.read(tempInput);
            outputResult2(srcSize, retSize, tempResult, outputStream);
        } else {
            ImageIO.write(resultImg, "png", outputStream);
        }
        logger.debug("cost: " + (System.currentTimeMillis() - startTime) + " ms");
    }

    /**
     * Image with text to its right: a tile from createLeftRightWatermark, or one image with the
     * text beside it at the anchor.
     */
    @Override
    public void watermarkLeftImgRightTxt(OutputStream outputStream, InputStream inputStream,
        WatermarkParameter watermarkParameter) throws IOException {

        long startTime = System.currentTimeMillis();
        // 静态分辨率 水印宽度
        int frameWidth = watermarkParameter.getStyle().getFrameWidth();
        int frameHeight = watermarkParameter.getStyle().getFrameHeight();

        // 相对位置 起点水印
        int X1 = watermarkParameter.getStyle().getX1();
        int Y1 = watermarkParameter.getStyle().getY1();

        int screenWidth = watermarkParameter.getStyle().getResolution().getWidth();
        // 流式输入的available()不是全部大小，先读入内存
        inputStream = new ByteArrayInputStream(IOUtils.toByteArray(inputStream));
        int srcSize = inputStream.available();

        byte[] imgBytes = IOUtils.toByteArray(watermarkParameter.getImage());
        if (imgBytes.length > LIMIT_WATER_IMG_SIZE) {
            logger.warn("img size={}, greater than limit size[{}], do nothing", imgBytes.length, LIMIT_WATER_IMG_SIZE);
            return;
        }

        Image watermarkImg = new ImageIcon(imgBytes).getImage();// 构造Image对象

        BufferedImage srcImg = ImageIO.read(inputStream);
        int srcWidth = srcImg.getWidth(null);    // 得到源图宽
        int srcHeight = srcImg.getHeight(null); // 得到源图长

        BufferedImage resultImg = new BufferedImage(srcWidth, srcHeight, BufferedImage.TYPE_INT_ARGB);
        //创建图片画笔
        Graphics2D g = resultImg.createGraphics();
        g.drawImage(srcImg, 0, 0, srcWidth, srcHeight, null); // 1、先画原图

        BeginPoint beginPoint =
            new BeginPoint(watermarkParameter.getPosition(), srcWidth, srcHeight, frameWidth, frameHeight).invoke();

        if ((beginPoint.getX() == -1) && (beginPoint.getY() == -1)) {
            // 满框平铺
            BufferedImage watermark = this.createLeftRightWatermark(watermarkParameter, watermarkImg);
            if (watermarkParameter.getStyle().isScale()) {
                // 自动按屏幕变化比例缩放
                watermark = this.getScaledWatermark(watermark, srcWidth, frameWidth, screenWidth);
            }
            int scaledWidth = watermark.getWidth();
            int scaledHeight = watermark.getHeight();
            for (int x = X1; x < srcWidth; x += scaledWidth) {
                for (int y = Y1; y < srcHeight; y += scaledHeight) {
                    g.drawImage(watermark, x, y, scaledWidth, scaledHeight, null);
                }
            }
        } else {
            String text = watermarkParameter.getText();
            int imageHeight = (int)this.calImageHeight(watermarkImg.getWidth(null), watermarkImg.getHeight(null), IMAGE_WIDTH); //按照固定宽度比例缩放高度

            // The text height is measured with the default JLabel font, not the font setTextStyle
            // applies, and is used only to centre the baseline vertically.
            JLabel label = new JLabel();
            label.setText(text);
            FontMetrics metrics = label.getFontMetrics(label.getFont());
            int textHeight = metrics.getHeight();

            g.drawImage(watermarkImg, beginPoint.getX(), beginPoint.getY(), IMAGE_WIDTH, imageHeight, null);
            setTextStyle(watermarkParameter, g);
            // Text starts 5 pixels right of the image; its baseline is half of textHeight plus
            // imageHeight below the top, plus 5, for example (16 + 25) / 2 + 5 = 25 pixels.
            g.drawString(text, beginPoint.getX() + IMAGE_WIDTH + 5, beginPoint.getY() + (textHeight + imageHeight) / 2 + 5); // 文字覆盖在图片中间5像素处
        }

        g.dispose(); // 7、释放资源

        logger.debug("draw cost: " + (System.currentTimeMillis() - startTime) + " ms");

        if (watermarkParameter.getCompress() && FileServiceConfig.WATERMARK_OPT_IMAGE_COMPRESS_ENABLE.getBoolean()) {
            ByteArrayOutputStream tempOutput = new ByteArrayOutputStream();
            outputResult(srcWidth, srcHeight, resultImg, tempOutput);
            ByteArrayInputStream tempInput = new ByteArrayInputStream(tempOutput.toByteArray());
            int retSize = tempInput.available();
            BufferedImage tempResult = ImageIO.read(tempInput);
            outputResult2(srcSize, retSize, tempResult, outputStream);
        } else {
            ImageIO.write(resultImg, "png", outputStream);
        }
        logger.debug("cost: " + (System.currentTimeMillis() - startTime) + " ms");
    }

    /**
     * Builds one frame-sized transparent tile with the text drawn twice, at (X1,Y1) and at
     * (X2,Y2), each rotated about its own anchor; returns null for null or empty text.
     */
    protected BufferedImage createTxtWatermark(WatermarkParameter watermarkParameter) {
        int frameWidth = watermarkParameter.getStyle().getFrameWidth();
        int frameHeight = watermarkParameter.getStyle().getFrameHeight();
        // 起点水印
        int X1 = watermarkParameter.getStyle().getX1();
        int Y1 = watermarkParameter.getStyle().getY1();
        // 对称水印
        int X2 = watermarkParameter.getStyle().getX2();
        int Y2 = watermarkParameter.getStyle().getY2();

        String text = watermarkParameter.getText();
        int fontSize = watermarkParameter.getSize();

        // Only a non-empty text gets a tile; callers that tile the result must handle the null
        // returned otherwise.
        if ((text != null) && !text.equals("")) {
            // 支持多行文字
            String[] texts = splitNewline(text);

            BufferedImage bufImg = new BufferedImage(frameWidth, frameHeight, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = bufImg.createGraphics();

            initGraphics(watermarkParameter, g);

            for (int i = 0; i < texts.length; i++) {
                String s = texts[i];
                // Lines are stacked one font size apart from the first baseline at Y1; no extra
                // leading is added.
                g.drawString(s, X1, Y1 + (i * fontSize));
            }

            // Must come after the first copy and before the second, because it undoes the rotation
            // about (X1,Y1) and applies it about (X2,Y2).
            reRotateGraphics(g, watermarkParameter);

            for (int i = 0; i < texts.length; i++) {
                String s = texts[i];
                g.drawString(s, X2, Y2 + (i * fontSize));
            }

            g.dispose(); // 7、释放资源

            return bufImg;
        }

        return null;
    }

    /**
     * Builds one frame-sized tile with the watermark image drawn twice at IMAGE_WIDTH wide, once
     * at each anchor, each rotated about its own anchor; unlike the text builders it never returns
     * null.
     */
    protected BufferedImage createImgWatermark(WatermarkParameter watermarkParameter, Image watermarkImg) {
        int frameWidth = watermarkParameter.getStyle().getFrameWidth();
        int frameHeight = watermarkParameter.getStyle().getFrameHeight();
        // 起点水印
        int X1 = watermarkParameter.getStyle().getX1();
        int Y1 = watermarkParameter.getStyle().getY1();
        // 对称水印
        int X2 = watermarkParameter.getStyle().getX2();
        int Y2 = watermarkParameter.getStyle().getY2();

        // 水印图片按照固定大小宽度 缩放
        int imageHeight = (int)this.calImageHeight(watermarkImg.getWidth(null), watermarkImg.getHeight(null), IMAGE_WIDTH);

        // The tile is the full frame size and starts transparent, so the areas around the two
        // copies stay see-through when it is tiled.
        BufferedImage bufImg = new BufferedImage(frameWidth, frameHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bufImg.createGraphics();

        initGraphics(watermarkParameter, g);

        // Drawn while the rotation about (X1,Y1) from initGraphics is in force.
        g.drawImage(watermarkImg, X1, Y1, IMAGE_WIDTH, imageHeight, null);

        reRotateGraphics(g, watermarkParameter);

        // Drawn after reRotateGraphics, so this copy is rotated about (X2,Y2) by the same angle.
        g.drawImage(watermarkImg, X2, Y2, IMAGE_WIDTH, imageHeight, null);

        g.dispose(); // 7、释放资源

        return bufImg;
    }

    /**
     * Builds a frame-sized tile with the image at each anchor and the text lines to its right,
     * vertically centred on the image; returns null for null or empty text.
     */
    protected BufferedImage createLeftRightWatermark(WatermarkParameter watermarkParameter, Image watermarkImg) {
        int frameWidth = watermarkParameter.getStyle().getFrameWidth();
        int frameHeight = watermarkParameter.getStyle().getFrameHeight();
        // 起点水印
        int X1 = watermarkParameter.getStyle().getX1();
        int Y1 = watermarkParameter.getStyle().getY1();
        // 对称水印
        int X2 = watermarkParameter.getStyle().getX2();
        int Y2 = watermarkParameter.getStyle().getY2();

        String text = watermarkParameter.getText();
        int fontSize = watermarkParameter.getSize();

        if ((text != null) && !text.equals("")) {   // 多行居中支持
            // 支持多行文字
            String[] texts = splitNewline(text);
            // Shifts the text block so several lines stay centred on the image; with one line the
            // offset is negative. Example: fontSize 20 gives -10 for one line and +10 for three
            // lines.
            int newLineCenterOffset = (int)((texts.length - 2) * 0.5 * fontSize);

            // 水印图片按照固定大小宽度 缩放
            int imageHeight = (int)this.calImageHeight(watermarkImg.getWidth(null), watermarkImg.getHeight(null), IMAGE_WIDTH);

            BufferedImage bufImg = new BufferedImage(frameWidth, frameHeight, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = bufImg.createGraphics();

            initGraphics(watermarkParameter, g);

            g.drawImage(watermarkImg, X1, Y1, IMAGE_WIDTH, imageHeight, null);

            for (int i = 0; i < texts.length; i++) {
                int x = X1 + IMAGE_WIDTH + 5;
                // Baseline of the first line. Example: imageHeight 25, fontSize 20, one line gives
                // Y1 + (12 - 10 + 10) = Y1 + 12; three lines give Y1 - 8, Y1 + 12 and Y1 + 32,
                // centred around the same point.
                int y = Y1 + (imageHeight / 2 - fontSize / 2 - newLineCenterOffset);
                g.drawString(texts[i], x, y + (i * fontSize)); // 文字覆盖在图片中间5像素处
            }

            reRotateGraphics(g, watermarkParameter);

            g.drawImage(watermarkImg, X2, Y2, IMAGE_WIDTH, imageHeight, null);

            for (int i = 0; i < texts.length; i++) {
                int x = X2 + IMAGE_WIDTH + 5;
                int y = Y2 + (imageHeight / 2 - fontSize / 2 - newLineCenterOffset);
                g.drawString(texts[i], x, y + (i * fontSize)); // 文字覆盖在图片中间5像素处
            }

            g.dispose(); // 7、释放资源

            return bufImg;
        }

        return null;
    }

    /**
     * Builds a frame-sized tile with the image at each anchor and the text lines below it; returns
     * null for null or empty text.
     */
    protected BufferedImage createUpUnderWatermark(WatermarkParameter watermarkParameter, Image watermarkImg) {
        int frameWidth = watermarkParameter.getStyle().getFrameWidth();
        int frameHeight = watermarkParameter.getStyle().getFrameHeight();
        // 起点水印
        int X1 = watermarkParameter.getStyle().getX1();
        int Y1 = watermarkParameter.getStyle().getY1();
        // 对称水印
        int X2 = watermarkParameter.getStyle().getX2();
        int Y2 = watermarkParameter.getStyle().getY2();

        String text = watermarkParameter.getText();
        int fontSize = watermarkParameter.getSize();

        if ((text != null) && !text.equals("")) {   // 多行居中支持
            // 支持多行文字
            String[] texts = splitNewline(text);

            // 水印图片按照固定大小宽度 缩放
            int imageHeight = (int)this.calImageHeight(watermarkImg.getWidth(null), watermarkImg.getHeight(null), IMAGE_WIDTH);

            JLabel label = new JLabel();
            label.setText(watermarkParameter.getText());
            FontMetrics metrics = label.getFontMetrics(label.getFont());
            metrics.getHeight();

            BufferedImage bufImg = new BufferedImage(frameWidth, frameHeight, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = bufImg.createGraphics();

            initGraphics(watermarkParameter, g);

            g.drawImage(watermarkImg, X1, Y1, IMAGE_WIDTH, imageHeight, null);

            for (int i = 0; i < texts.length; i++) {
                String s = texts[i];
                // The first baseline is 10 pixels below the image bottom, and further lines step
                // down by one font size each.
                g.drawString(s, X1, Y1 + imageHeight + 10 + (i * fontSize)); // 文字在图片下 留10的边距
            }

            reRotateGraphics(g, watermarkParameter);

            g.drawImage(watermarkImg, X2, Y2, IMAGE_WIDTH, imageHeight, null);

            for (int i = 0; i < texts.length; i++) {
                String s = texts[i];
                g.drawString(s, X2, Y2 + imageHeight + 10 + (i * fontSize)); // 文字在图片下 留10的边距
            }

            g.dispose(); // 7、释放资源

            return bufImg;
        }

        return null;
    }

    /**
     * Height that keeps the source aspect ratio at a given width, for example 50 * (100 / 200) =
     * 25; the double result is truncated by the callers' int casts.
     */
    protected double calImageHeight(double width, double height, double targetWidth) {
        return targetWidth * (height / width);
    }

    /**
     * 单个水印文字：设置水印字体、大小、颜色和透明度（不旋转，直接画在原图上）
     */
    protected void setTextStyle(WatermarkParameter watermarkParameter, Graphics2D g) {
        // With no loaded font the Graphics2D keeps its default font, yet colour and alpha are
        // still applied; SRC_OVER blends the text over the already drawn source image.
        if (font != null) {
            g.setFont(font.deriveFont(Font.PLAIN, watermarkParameter.getSize().intValue()));
        }
        g.setColor(watermarkParameter.getColor());
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, watermarkParameter.getAlpha().floatValue()));
    }

    /**
     * Prepares a tile's Graphics2D: font at the requested size, colour, rotation about the first
     * anchor, alpha compositing and antialiasing; it must run before the first copy is drawn.
     */
    protected Graphics2D initGraphics(WatermarkParameter watermarkParameter, Graphics2D g) {
        // 起点水印
        int X1 = watermarkParameter.getStyle().getX1();
        int Y1 = watermarkParameter.getStyle().getY1();

        if (font != null) {
            g.setFont(font.deriveFont(Font.PLAIN, watermarkParameter.getSize().intValue())); // 2、设置字体、画笔字体样式、水印大小
        }

        g.setColor(watermarkParameter.getColor()); // 3、设置水印颜色
        // The angle is negated, so a positive rotation value turns the mark counter-clockwise
        // about (X1,Y1).
        g.rotate(Math.toRadians(-watermarkParameter.getRotation().intValue()), X1, Y1); // 4、设置旋转
        // 5、设置水印透明度
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_ATOP, watermarkParameter.getAlpha().floatValue()));
        // 6、设置抗锯齿
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        return g;
    }

    /**
     * Undoes the rotation about (X1,Y1) and then applies the same angle about (X2,Y2), so the
     * second copy has the same tilt as the first but pivots on its own anchor.
     */
    private void reRotateGraphics(Graphics2D g, WatermarkParameter watermarkParameter) {
        // 起点水印
        int X1 = watermarkParameter.getStyle().getX1();
        int Y1 = watermarkParameter.getStyle().getY1();
        // 对称水印
        int X2 = watermarkParameter.getStyle().getX2();
        int Y2 = watermarkParameter.getStyle().getY2();

        // Rotating back by the positive angle about the same point cancels the rotation from
        // initGraphics and leaves the transform as it was before.
        g.rotate(Math.toRadians(watermarkParameter.getRotation().intValue()), X1, Y1); // 4、恢复旋转
        g.rotate(Math.toRadians(-watermarkParameter.getRotation().intValue()), X2, Y2); // 5、旋转到对称位置
    }

    /**
     * Turns a named position into the top-left corner where a single mark of the given size is
     * drawn, or (-1,-1) when the name matches no anchor.
     */
    protected static class BeginPoint {
        private String position;
        private int srcWidth;
        private int srcHeight;
        private int markHeight;
        private int markWidth;
        private int x;
        private int y;

        public BeginPoint(String position, int srcWidth, int srcHeight, int markWidth, int markHeight) {
            this.position = position;
            this.srcWidth = srcWidth;
            this.srcHeight = srcHeight;
            this.markHeight = markHeight;
            this.markWidth = markWidth;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        /**
         * Must be called before getX and getY, which return 0 until then; it returns this so
         * construction and lookup chain in one expression. Example: center with source 800 x 600
         * and mark 200 x 100 gives (300, 250).
         */
        public BeginPoint invoke() {
            // The match is exact and case-sensitive, and a null position makes the switch throw
            // NullPointerException.
            switch (position) {
                case "topLeft":
                    x = 0;
                    y = 0;
                    break;
                case "topRight":
                    x = srcWidth - markWidth;
                    y = 0;
                    break;
                case "topCenter":
                    x = (srcWidth - markWidth) / 2;
                    y = 0;
                    break;
                case "center":
                    x = (srcWidth - markWidth) / 2;
                    y = (srcHeight - markHeight) / 2;
                    break;
                case "centerLeft":
                    x = 0;
                    y = (srcHeight - markHeight) / 2;
                    break;
                case "centerRight":
                    x = srcWidth - markWidth;
                    y = (srcHeight - markHeight) / 2;
                    break;
                case "bottomLeft":
                    x = 0;
                    y = srcHeight - markHeight;
                    break;
                case "bottomCenter":
                    x = (srcWidth - markWidth) / 2;
                    y = srcHeight - markHeight;
                    break;
                case "bottomRight":
                    x = srcWidth - markWidth;
                    y = srcHeight - markHeight;
                    break;
                // Any other name selects tiling; callers test for exactly (-1,-1), which a named
                // anchor can also produce when the mark is one pixel larger than the image in each
                // direction with an odd difference halved, so those sizes fall into tiling too.
                default:
                    x = -1;
                    y = -1;
            }

            return this;
        }
    }
}

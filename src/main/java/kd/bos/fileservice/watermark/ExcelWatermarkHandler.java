/*
 * Renders a single watermark tile as a transparent PNG and hands it back as an in-memory stream.
 * The mode is picked by comparing the parameter's numeric type with WatermarkType ordinals. Every
 * drawing method follows the same steps: it reads the frame size and two anchor points from the
 * style, creates an ARGB canvas, and configures it through initGraphics. It then draws the first
 * copy at (X1,Y1), calls reRotateGraphics to move the rotation pivot, and draws the second copy at
 * (X2,Y2). One font, loaded in a static initializer from a bundled TrueType resource, is shared by
 * all instances.
 */
package kd.bos.fileservice.watermark;

import java.awt.AlphaComposite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

import kd.bos.fileservice.enums.WatermarkType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ExcelWatermarkHandler implements IWatermarkHandler {

    private static Log logger = LogFactory.getLog(ExcelWatermarkHandler.class);

    /**
     * Stays null if loading fails, in which case initGraphics keeps the Graphics2D default font.
     */
    private static Font font;

    static {
        // Any exception here, including a missing resource, is only logged, so class loading still
        // succeeds with no font.
        try (InputStream stream = ExcelWatermarkHandler.class.getResourceAsStream("/resources/SIMHEI.TTF")) {
            font = Font.createFont(Font.PLAIN, stream);
        } catch (Exception e) {
            logger.error("create font failed. ", e);
        }
    }

    @Override
    public InputStream watermark(Map<String, Object> params, InputStream origin, WatermarkParameter watermarkParameter) throws IOException {
        ByteArrayInputStream in = null;
        // The Integer is unboxed in the comparisons below, so a null type throws
        // NullPointerException.
        Integer type = watermarkParameter.getType();

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        // Matching is by ordinal, so reordering the enum constants changes which drawing mode a
        // stored type selects.
        if (WatermarkType.TEXT.ordinal() == type) {
            drawWatermarkTxt(outputStream, watermarkParameter);
        } else if (WatermarkType.IMG.ordinal() == type) {
            drawWatermarkImg(outputStream, watermarkParameter);
        } else if (WatermarkType.UP_IMG_UNDER_TEXT.ordinal() == type) {
            drawWatermarkUpImgUnderTxt(outputStream, watermarkParameter);
        } else if (WatermarkType.LEFT_IMG_RIGHT_TEXT.ordinal() == type) {
            drawWatermarkLeftImgRightTxt(outputStream, watermarkParameter);
        }

        // The stream stays empty for an unrecognised type, or for empty text in any text mode, and
        // the caller then gets null.
        if (outputStream.size() != 0) {
            in = new ByteArrayInputStream(outputStream.toByteArray());
        }
        return in;
    }

    // 绘制文字水印
    private void drawWatermarkTxt(OutputStream outputStream, WatermarkParameter watermarkParameter) throws IOException {
        long startTime = System.currentTimeMillis();
        int frameWidth = watermarkParameter.getStyle().getFrameWidth(); // 单个水印的宽度
        int frameHeight = watermarkParameter.getStyle().getFrameHeight(); // 单个水印的高度
        int X1 = watermarkParameter.getStyle().getX1(); // 会计算出X1, Y1
        int Y1 = watermarkParameter.getStyle().getY1();
        int X2 = watermarkParameter.getStyle().getX2(); // 会计算出X2, Y2
        int Y2 = watermarkParameter.getStyle().getY2();

        String text = watermarkParameter.getText();
        // Null or empty text writes nothing, so watermark returns null instead of a blank image.
        if (null == text || text.equals("")) {
            return;
        }

        // Each resulting element is drawn as its own line.
        String[] texts = splitNewline(text);

        int fontSize = watermarkParameter.getSize();

        // 创建bufferedImage对象
        BufferedImage bufImg = new BufferedImage(frameWidth, frameHeight,
                BufferedImage.TYPE_INT_ARGB);
        // 获取Graphics2D
        Graphics2D g = bufImg.createGraphics();

        // Must run before any drawing, because it installs the rotation about (X1,Y1) that the
        // first copy relies on.
        initGraphics(g, watermarkParameter);

        // 第一个水印
        for (int i = 0; i < texts.length; i++) {
            String s = texts[i];
            // drawString positions the baseline, and lines are spaced exactly fontSize pixels
            // apart: with size 20, three lines sit at Y1, Y1+20 and Y1+40.
            g.drawString(s, X1, Y1 + (i * fontSize));// 画水印字符串
        }

        // From here on, the same tilt pivots about (X2,Y2), so the second copy leans around its
        // own anchor.
        reRotateGraphics(g, watermarkParameter);
        // 第二个水印
        for (int i = 0; i < texts.length; i++) {
            String s = texts[i];
            g.drawString(s, X2, Y2 + (i * fontSize));// 画水印字符串
        }

        g.dispose();
        // PNG keeps the alpha channel, so the areas left undrawn stay transparent.
        ImageIO.write(bufImg, "png", outputStream);

        logger.debug("cost: " + (System.currentTimeMillis() - startTime) + " ms");
    }

    // 绘制图片水印
    private void drawWatermarkImg(OutputStream outputStream, WatermarkParameter watermarkParameter) throws IOException {
        long startTime = System.currentTimeMillis();
        int frameWidth = watermarkParameter.getStyle().getFrameWidth(); // 单个水印的宽度
        int frameHeight = watermarkParameter.getStyle().getFrameHeight(); // 单个水印的高度
        int X1 = watermarkParameter.getStyle().getX1(); // 会计算出X1, Y1
        int Y1 = watermarkParameter.getStyle().getY1();
        int X2 = watermarkParameter.getStyle().getX2(); // 会计算出X2, Y2
        int Y2 = watermarkParameter.getStyle().getY2();

        // ImageIO.read returns null for an unrecognised format, and the getWidth call below would
        // then throw NullPointerException. Unlike the text modes, this mode does not check the
        // text.
        BufferedImage srcImg = ImageIO.read(watermarkParameter.getImage());

        int iconWidth = srcImg.getWidth(null);
        int iconHeight = srcImg.getHeight(null);
        BufferedImage bufImg = new BufferedImage(frameWidth, frameHeight,
                BufferedImage.TYPE_INT_ARGB);
        // 获取Graphics2D
        Graphics2D g = bufImg.createGraphics();

        initGraphics(g, watermarkParameter);

        // Taller icons are scaled to 30 pixels high, keeping the aspect ratio with truncating
        // integer division: a 120x60 icon becomes 60x30, and a 50x45 icon becomes 33x30.
        if (iconHeight > 30) {
            // 如果图片高度大于30，则压缩图片

            int width = 30 * iconWidth / iconHeight;

            // 第一个水印
            g.drawImage(srcImg, X1, Y1, width, 30, null);

            reRotateGraphics(g, watermarkParameter);

            // 第二个水印
            g.drawImage(srcImg, X2, Y2, width, 30, null);
        } else {
            // 第一个水印
            g.drawImage(srcImg, X1, Y1, null);

            reRotateGraphics(g, watermarkParameter);

            // 第二个水印
            g.drawImage(srcImg, X2, Y2, null);
        }

        g.dispose();
        ImageIO.write(bufImg, "png", outputStream);

        logger.debug("cost: " + (System.currentTimeMillis() - startTime) + " ms");
    }

    // 绘制图片在上 文字在下类型的水印
    private void drawWatermarkUpImgUnderTxt(OutputStream outputStream, WatermarkParameter watermarkParameter) throws IOException {
        long startTime = System.currentTimeMillis();
        int frameWidth = watermarkParameter.getStyle().getFrameWidth(); // 单个水印的宽度
        int frameHeight = watermarkParameter.getStyle().getFrameHeight(); // 单个水印的高度
        int X1 = watermarkParameter.getStyle().getX1(); // 会计算出X1, Y1
        int Y1 = watermarkParameter.getStyle().getY1();
        int X2 = watermarkParameter.getStyle().getX2(); // 会计算出X2, Y2
        int Y2 = watermarkParameter.getStyle().getY2();

        String txtWatermark = watermarkParameter.getText();

        if (null == txtWatermark || txtWatermark.equals("")) {
            return;
        }

        String[] texts = splitNewline(txtWatermark);

        int fontSize = watermarkParameter.getSize();

        BufferedImage srcImg = ImageIO.read(watermarkParameter.getImage());
        int iconWidth = srcImg.getWidth(null);
        int iconHeight = srcImg.getHeight(null);

        BufferedImage bufImg = new BufferedImage(frameWidth, frameHeight,
                BufferedImage.TYPE_INT_ARGB);
        // 获取Graphics2D
        Graphics2D g = bufImg.createGraphics();

        initGraphics(g, watermarkParameter);

        if (iconHeight > 30) {
            // 如果图片高度大于30，则压缩图片

            int width = 30 * iconWidth / iconHeight;

            // 第一个水印
            g.drawImage(srcImg, X1, Y1, width, 30, null);

            for (int i = 0; i < texts.length; i++) {
                String s = texts[i];
                // drawImage takes the top-left corner while drawString takes the baseline, so the
                // first line's baseline sits 15 pixels below the 30-pixel icon.
                g.drawString(s, X1, Y1 + 30 + 15 + (i * fontSize));// 画水印字符串
            }

            reRotateGraphics(g, watermarkParameter);

            // 第二个水印
            g.drawImage(srcImg, X2, Y2, width, 30, null);

            for (int i = 0; i < texts.length; i++) {
                String s = texts[i];
                g.drawString(s, X2, Y2 + 30 + 15 + (i * fontSize));// 画水印字符串
            }
        } else {
            // 第一个水印
            g.drawImage(srcImg, X1, Y1, null);

            for (int i = 0; i < texts.length; i++) {
                String s = texts[i];
                // For unscaled icons, the gap below the image is 10 pixels instead of 15.
                g.drawString(s, X1, Y1 + iconHeight + 10 + (i * fontSize));// 画水印字符串
            }

            reRotateGraphics(g, watermarkParameter);

            // 第二个水印
            g.drawImage(srcImg, X2, Y2, null);

            for (int i = 0; i < texts.length; i++) {
                String s = texts[i];
                g.drawString(s, X2, Y2 + iconHeight + 10 + (i * fontSize));// 画水印字符串
            }
        }

        g.dispose();
        ImageIO.write(bufImg, "png", outputStream);

        logger.debug("cost: " + (System.currentTimeMillis() - startTime) + " ms");
    }

    // 绘制图片在左 文字在右类型的水印
    private void drawWatermarkLeftImgRightTxt(OutputStream outputStream, WatermarkParameter watermarkParameter) throws IOException {
        long startTime = System.currentTimeMillis();
        int frameWidth = watermarkParameter.getStyle().getFrameWidth(); // 单个水印的宽度
        int frameHeight = watermarkParameter.getStyle().getFrameHeight(); // 单个水印的高度
        int X1 = watermarkParameter.getStyle().getX1(); // 会计算出X1, Y1
        int Y1 = watermarkParameter.getStyle().getY1();
        int X2 = watermarkParameter.getStyle().getX2(); // 会计算出X2, Y2
        int Y2 = watermarkParameter.getStyle().getY2();

        String txtWatermark = watermarkParameter.getText();

        if (null == txtWatermark || txtWatermark.equals("")) {
            return;
        }

        String[] texts = splitNewline(txtWatermark);

        int fontSize = watermarkParameter.getSize();

        // Shifts the text block up by half a line for each line beyond two. With size 20, one line
        // gives -10 (down), two lines give 0 and three lines give 10. The cast truncates toward
        // zero.
        int newLineCenterOffset = (int) ((texts.length - 2) * 0.5 * fontSize);

        BufferedImage srcImg = ImageIO.read(watermarkParameter.getImage());
        int iconWidth = srcImg.getWidth(null);
        int iconHeight = srcImg.getHeight(null);

        BufferedImage bufImg = new BufferedImage(frameWidth, frameHeight,
                BufferedImage.TYPE_INT_ARGB);

        Graphics2D g = bufImg.createGraphics();

        initGraphics(g, watermarkParameter);

        if (iconHeight > 30) {

            int width = 30 * iconWidth / iconHeight;

            // 第一个水印
            g.drawImage(srcImg, X1, Y1, width, 30, null);

            //文字放在图片右侧，按行数垂直居中
            int x = X1 + width + 5;
            // 15 is half the scaled icon height. With size 20 and one line, the baseline is
            // Y1+15-10+10 = Y1+15. With three lines, the baselines are Y1-5, Y1+15 and Y1+35.
            int y = Y1 + 15 - fontSize / 2 - newLineCenterOffset;
            for (int i = 0; i < texts.length; i++) {
                String s = texts[i];
                g.drawString(s, x, y + (i * fontSize));// 画水印字符串
            }

            reRotateGraphics(g, watermarkParameter);
            // 第二个水印
            g.drawImage(srcImg, X2, Y2, width, 30, null);

            int x2 = X2 + width + 5;
            int y2 = Y2 + 15 - fontSize / 2 - newLineCenterOffset;
            for (int i = 0; i < texts.length; i++) {
                String s = texts[i];
                g.drawString(s, x2, y2 + (i * fontSize));// 画水印字符串
            }
        } else {
            // 第一个水印
            g.drawImage(srcImg, X1, Y1, null);

            //文字放在图片右侧，按行数垂直居中
            int x = X1 + iconWidth + 5;
            // Same centring, but measured against the icon's real half-height. Odd heights and
            // font sizes round down.
            int y = Y1 + iconHeight / 2 - fontSize / 2 - newLineCenterOffset;
            for (int i = 0; i < texts.length; i++) {
                String s = texts[i];
                g.drawString(s, x, y + (i * fontSize));// 画水印字符串
            }

            reRotateGraphics(g, watermarkParameter);
            // 第二个水印
            g.drawImage(srcImg, X2, Y2, null);

            int x2 = X2 + iconWidth + 5;
            int y2 = Y2 + iconHeight / 2 - fontSize / 2 - newLineCenterOffset;
            for (int i = 0; i < texts.length; i++) {
                String s = texts[i];
                g.drawString(s, x2, y2 + (i * fontSize));// 画水印字符串
            }
        }

        g.dispose();
        ImageIO.write(bufImg, "png", outputStream);
        logger.debug("cost: " + (System.currentTimeMillis() - startTime) + " ms");
    }

    /**
     * Leaves the Graphics2D rotated about the first anchor. reRotateGraphics assumes it is in
     * exactly this state.
     */
    private void initGraphics(Graphics2D g, WatermarkParameter watermarkParameter) {
        int X1 = watermarkParameter.getStyle().getX1(); // 会计算出X1, Y1
        int Y1 = watermarkParameter.getStyle().getY1();

        if (null != font) {
            // deriveFont with a float size; the int from getSize is widened.
            g.setFont(font.deriveFont(Font.PLAIN, watermarkParameter.getSize()));// 设置字体
        }

        g.setColor(watermarkParameter.getColor()); // 设置水印颜色
        // 设置倾斜角度
        g.rotate(Math.toRadians(-(watermarkParameter.getRotation())),
                X1, Y1);
        // getInstance throws IllegalArgumentException unless alpha is between 0.0 and 1.0. On the
        // fresh, fully transparent canvas, drawn pixels get the source colour with its alpha
        // scaled by this value.
        g.setComposite(AlphaComposite.getInstance(
                AlphaComposite.DST_ATOP, watermarkParameter.getAlpha())); // 设置透明度
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON); // 抗锯齿
    }

    /**
     * Undoes the first rotation by turning the same angle back about (X1,Y1), then applies the
     * original rotation about (X2,Y2). The call is only correct once, directly after the first
     * copy is drawn.
     */
    private void reRotateGraphics(Graphics2D g, WatermarkParameter watermarkParameter) {
        int X1 = watermarkParameter.getStyle().getX1(); // 会计算出X1, Y1
        int Y1 = watermarkParameter.getStyle().getY1();
        int X2 = watermarkParameter.getStyle().getX2(); // 会计算出X2, Y2
        int Y2 = watermarkParameter.getStyle().getY2();

        // 第二个水印，重设角度
        g.rotate(Math.toRadians((watermarkParameter.getRotation())),
                X1, Y1);
        g.rotate(Math.toRadians(-(watermarkParameter.getRotation())),
                X2, Y2);
    }
}

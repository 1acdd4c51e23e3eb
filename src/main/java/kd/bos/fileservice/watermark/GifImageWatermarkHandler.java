/*
 * Stamps a text and/or image watermark onto every frame of an animated GIF. All four type entry
 * points share one path through watermarkGif. It reads each frame with an ImageIO GIF reader,
 * draws on it through drawWatermark, and writes it back with its own metadata into one write
 * sequence. drawWatermark picks a draw method from the type ordinal. Each draw method either tiles
 * a prebuilt watermark tile over the first frame's area or draws the watermark once at a begin
 * point.
 */
package kd.bos.fileservice.watermark;

import java.awt.AlphaComposite;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

import kd.bos.fileservice.enums.WatermarkType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GifImageWatermarkHandler extends ImageWatermarkHandler {

    private static final Log logger = LogFactory.getLog(GifImageWatermarkHandler.class);


    @Override
    public void watermarkTxt(OutputStream outputStream, InputStream inputStream, WatermarkParameter watermarkParameter) throws IOException {
        // A false result comes only from an oversized watermark image; in that case nothing has
        // been written to outputStream and the success line is not logged.
        boolean success = watermarkGif(outputStream, inputStream, watermarkParameter);
        if (!success) {
            return;
        }
        logger.debug("GifImageWatermarkHandler.watermarkTxt success");
    }

    @Override
    public void watermarkImg(OutputStream outputStream, InputStream inputStream, WatermarkParameter watermarkParameter) throws IOException {
        boolean success = watermarkGif(outputStream, inputStream, watermarkParameter);
        if (!success) {
            return;
        }
        logger.debug("GifImageWatermarkHandler.watermarkImg success");
    }

    @Override
    public void watermarkUpImgUnderTxt(OutputStream outputStream, InputStream inputStream, WatermarkParameter watermarkParameter) throws IOException {
        boolean success = watermarkGif(outputStream, inputStream, watermarkParameter);
        if (!success) {
            return;
        }
        logger.debug("GifImageWatermarkHandler.watermarkUpImgUnderTxt success");
    }

    @Override
    public void watermarkLeftImgRightTxt(OutputStream outputStream, InputStream inputStream, WatermarkParameter watermarkParameter) throws IOException {
        boolean success = watermarkGif(outputStream, inputStream, watermarkParameter);
        if (!success) {
            return;
        }
        logger.debug("GifImageWatermarkHandler.watermarkLeftImgRightTxt success");
    }

    /**
     * The watermark image is decoded only for the three image-bearing types, so for TEXT it stays
     * null. This is safe only because drawWatermarkTxt never reads it. Returns true once every
     * frame has been rewritten to outputStream.
     */
    private boolean watermarkGif(OutputStream outputStream, InputStream inputStream, WatermarkParameter watermarkParameter) throws IOException {
        Integer type = watermarkParameter.getType();
        Image watermarkImg = null;
        if (type == WatermarkType.IMG.ordinal() || type == WatermarkType.UP_IMG_UNDER_TEXT.ordinal() || type == WatermarkType.LEFT_IMG_RIGHT_TEXT.ordinal()) {
            byte[] imgBytes = IOUtils.toByteArray(watermarkParameter.getImage());
            // The whole image stream is read into memory before the size check. With a 10,485,760
            // byte limit, an 11 MB image is rejected before any GIF frame is read.
            if (imgBytes.length > LIMIT_WATER_IMG_SIZE) {
                logger.warn("img size={}, greater than limit size[{}], do nothing", imgBytes.length, LIMIT_WATER_IMG_SIZE);
                return false;
            }
            watermarkImg = new ImageIcon(imgBytes).getImage();
        }

        // Takes the first registered GIF reader; if none were registered, next() would throw
        // NoSuchElementException.
        ImageReader reader = ImageIO.getImageReadersBySuffix("gif").next();
        ImageInputStream imageInputStream = ImageIO.createImageInputStream(inputStream);
        reader.setInput(imageInputStream);
        // The writer is obtained from the reader so that the reader's native GIF metadata can be
        // passed back to it unchanged in writeToSequence.
        ImageWriter writer = ImageIO.getImageWriter(reader);
        ImageOutputStream imageOutputStream = ImageIO.createImageOutputStream(outputStream);
        try {
            writer.setOutput(imageOutputStream);
            // writeToSequence may only be called after prepareWriteSequence; null means no
            // stream-level metadata is supplied.
            writer.prepareWriteSequence(null);
            // Passing true lets the reader scan the whole stream to count frames, since GIF has no
            // frame count in its header.
            int frameCount = reader.getNumImages(true);
            // Later GIF frames can be smaller patches placed somewhere on the logical screen. So
            // the first frame's size is taken as the canvas that every frame's watermark layout is
            // computed against.
            int firstFrameHeight = 0, firstFrameWidth = 0;
            for (int i = 0; i < frameCount; i++) {
                BufferedImage frame = reader.read(i);
                if (i == 0) {
                    firstFrameHeight = frame.getHeight();
                    firstFrameWidth = frame.getWidth();
                }
                IIOMetadata metadata = reader.getImageMetadata(i);
                // The native GIF image metadata tree holds an ImageDescriptor node whose
                // attributes give this frame's offset on the logical screen. If the node is
                // absent, the offset stays 0,0.
                Node tree = metadata.getAsTree("javax_imageio_gif_image_1.0");
                NodeList children = tree.getChildNodes();
                int imageLeftPosition = 0, imageTopPosition = 0;
                for (int j = 0; j < children.getLength(); j++) {
                    Node node = children.item(j);
                    if (node.getNodeName().equals("ImageDescriptor")) {
                        NamedNodeMap map = node.getAttributes();
                        imageLeftPosition = Integer.parseInt(map.getNamedItem("imageLeftPosition").getNodeValue());
                        imageTopPosition = Integer.parseInt(map.getNamedItem("imageTopPosition").getNodeValue());
                        break;
                    }
                }
                Graphics2D g = frame.createGraphics();
                // Passing the frame's offset lets tiles be drawn in frame-local coordinates at the
                // same screen spot on every frame. For example, with a frame at left 100 and top
                // 50, a tile meant for screen point 0,30 lands at -100,-20 inside that frame.
                drawWatermark(watermarkImg, watermarkParameter, g, firstFrameWidth, firstFrameHeight, imageLeftPosition, imageTopPosition);
                // Reusing the frame's own metadata keeps its delay, disposal method and offset, so
                // the animation plays as before.
                writer.writeToSequence(new IIOImage(frame, null, metadata), null);
            }
            // Finishes the GIF trailer, then flushes the buffered image stream into outputStream
            // before the finally block closes it.
            writer.endWriteSequence();
            imageOutputStream.flush();
        } finally {
            // 出错时也释放读写器，关闭图片流（及其缓存文件）
            reader.dispose();
            writer.dispose();
            imageInputStream.close();
            imageOutputStream.close();
        }
        return true;
    }

    /**
     * Any type outside the four known ordinals draws nothing, and the frame is written unchanged.
     */
    private void drawWatermark(Image watermarkImg, WatermarkParameter watermarkParameter, Graphics2D g, int firstFrameWidth, int firstFrameHeight, int imageLeftPosition, int imageTopPosition) {
        Integer type = watermarkParameter.getType();
        if (type == WatermarkType.TEXT.ordinal()) {
            drawWatermarkTxt(watermarkParameter, g, firstFrameWidth, firstFrameHeight, imageLeftPosition, imageTopPosition);
        } else if (type == WatermarkType.IMG.ordinal()) {
            drawWatermarkImg(watermarkImg, watermarkParameter, g, firstFrameWidth, firstFrameHeight, imageLeftPosition, imageTopPosition);
        } else if (type == WatermarkType.UP_IMG_UNDER_TEXT.ordinal()) {
            drawWatermarkUpImgUnderTxt(watermarkImg, watermarkParameter, g, firstFrameWidth, firstFrameHeight, imageLeftPosition, imageTopPosition);
        } else if (type == WatermarkType.LEFT_IMG_RIGHT_TEXT.ordinal()) {
            drawWatermarkLeftImgRightTxt(watermarkImg, watermarkParameter, g, firstFrameWidth, firstFrameHeight, imageLeftPosition, imageTopPosition);
        }
    }

    private void drawWatermarkTxt(WatermarkParameter watermarkParameter, Graphics2D g, int firstFrameWidth, int firstFrameHeight, int imageLeftPosition, int imageTopPosition) {
        int frameWidth = watermarkParameter.getStyle().getFrameWidth();
        int frameHeight = watermarkParameter.getStyle().getFrameHeight();
        int X1 = watermarkParameter.getStyle().getX1();
        int Y1 = watermarkParameter.getStyle().getY1();
        String text = watermarkParameter.getText();
        String position = watermarkParameter.getPosition();
        // A begin point of -1,-1 selects tiling over the whole canvas; any other point means a
        // single watermark placed there.
        BeginPoint beginPoint = new BeginPoint(position, firstFrameWidth, firstFrameHeight, frameWidth, frameHeight).invoke();
        if (beginPoint.getX() == -1 && beginPoint.getY() == -1) {
            BufferedImage watermark = createTxtWatermark(watermarkParameter);
            // Tiles step by the style's frame size, starting at X1,Y1. For a 500 by 200 canvas
            // with a 440 by 120 tile and start 0,30, tiles go at x 0 and 440 and y 30 and 150.
            // Each one is clipped by the frame edge.
            for (int x = X1; x < firstFrameWidth; x = x + frameWidth) {
                for (int y = Y1; y < firstFrameHeight; y = y + frameHeight) {
                    g.drawImage(watermark, x - imageLeftPosition, y - imageTopPosition, frameWidth, frameHeight, null);
                }
            }
        } else {
            setTextStyle(watermarkParameter, g);
            // drawString takes a baseline y, so adding the font ascent puts the top of the text at
            // the begin point.
            g.drawString(text, beginPoint.getX(), beginPoint.getY() + g.getFontMetrics().getAscent());
        }
        g.dispose();
    }

    private void drawWatermarkImg(Image watermarkImg, WatermarkParameter watermarkParameter, Graphics2D g, int firstFrameWidth, int firstFrameHeight, int imageLeftPosition, int imageTopPosition) {
        int frameWidth = watermarkParameter.getStyle().getFrameWidth();
        int frameHeight = watermarkParameter.getStyle().getFrameHeight();
        int X1 = watermarkParameter.getStyle().getX1();
        int Y1 = watermarkParameter.getStyle().getY1();
        String position = watermarkParameter.getPosition();

        BeginPoint beginPoint = new BeginPoint(position, firstFrameWidth, firstFrameHeight, frameWidth, frameHeight).invoke();
        if (beginPoint.getX() == -1 && beginPoint.getY() == -1) {
            BufferedImage watermark = createImgWatermark(watermarkParameter, watermarkImg);
            for (int x = X1; x < firstFrameWidth; x = x + frameWidth) {
                for (int y = Y1; y < firstFrameHeight; y = y + frameHeight) {
                    g.drawImage(watermark, x - imageLeftPosition, y - imageTopPosition, frameWidth, frameHeight, null);
                }
            }
        } else {
            // The watermark image is scaled to the fixed IMAGE_WIDTH. Its height comes from
            // calImageHeight, given the source image's width and height and that target width.
            int imageWidth = IMAGE_WIDTH;
            int imageHeight = (int) calImageHeight(watermarkImg.getWidth(null), watermarkImg.getHeight(null), imageWidth);
            g.drawImage(watermarkImg, beginPoint.getX(), beginPoint.getY(), imageWidth, imageHeight, null);
        }
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));
        g.dispose();
    }

    private void drawWatermarkLeftImgRightTxt(Image watermarkImg, WatermarkParameter watermarkParameter, Graphics2D g, int firstFrameWidth, int firstFrameHeight, int imageLeftPosition, int imageTopPosition) {
        int frameWidth = watermarkParameter.getStyle().getFrameWidth();
        int frameHeight = watermarkParameter.getStyle().getFrameHeight();
        int X1 = watermarkParameter.getStyle().getX1();
        int Y1 = watermarkParameter.getStyle().getY1();
        String text = watermarkParameter.getText();
        String position = watermarkParameter.getPosition();

        BeginPoint beginPoint = new BeginPoint(position, firstFrameWidth, firstFrameHeight, frameWidth, frameHeight).invoke();
        if (beginPoint.getX() == -1 && beginPoint.getY() == -1) {
            BufferedImage watermark = createLeftRightWatermark(watermarkParameter, watermarkImg);
            for (int x = X1; x < firstFrameWidth; x = x + frameWidth) {
                for (int y = Y1; y < firstFrameHeight; y = y + frameHeight) {
                    g.drawImage(watermark, x - imageLeftPosition, y - imageTopPosition, frameWidth, frameHeight, null);
                }
            }
        } else {
            int imageWidth = IMAGE_WIDTH;
            int imageHeight = (int) calImageHeight(watermarkImg.getWidth(null), watermarkImg.getHeight(null), imageWidth);
            JLabel label = new JLabel();
            label.setText(text);
            // Text height is measured with a default JLabel font, not the font later set by
            // setTextStyle, so it only roughly matches the drawn text.
            FontMetrics metrics = label.getFontMetrics(label.getFont());
            int textHeight = metrics.getHeight();
            g.drawImage(watermarkImg, beginPoint.getX(), beginPoint.getY(), imageWidth, imageHeight, null);
            setTextStyle(watermarkParameter, g);
            // Text starts 5 px right of the image. Its baseline sits at (textHeight + imageHeight)
            // / 2 + 5 below the begin point. For example, imageHeight 40 and textHeight 16 give a
            // baseline 33 px below it.
            g.drawString(text, beginPoint.getX() + imageWidth + 5, beginPoint.getY() + (textHeight + imageHeight) / 2 + 5);
        }
        g.dispose();
    }

    private void drawWatermarkUpImgUnderTxt(Image watermarkImg, WatermarkParameter watermarkParameter, Graphics2D g, int firstFrameWidth, int firstFrameHeight, int imageLeftPosition, int imageTopPosition) {
        int frameWidth = watermarkParameter.getStyle().getFrameWidth();
        int frameHeight = watermarkParameter.getStyle().getFrameHeight();
        int X1 = watermarkParameter.getStyle().getX1();
        int Y1 = watermarkParameter.getStyle().getY1();
        String position = watermarkParameter.getPosition();

        BeginPoint beginPoint = new BeginPoint(position, firstFrameWidth, firstFrameHeight, frameWidth, frameHeight).invoke();
        if (beginPoint.getX() == -1 && beginPoint.getY() == -1) {
            BufferedImage watermark = createUpUnderWatermark(watermarkParameter, watermarkImg);
            for (int x = X1; x < firstFrameWidth; x = x + frameWidth) {
                for (int y = Y1; y < firstFrameHeight; y = y + frameHeight) {
                    g.drawImage(watermark, x - imageLeftPosition, y - imageTopPosition, frameWidth, frameHeight, null);
                }
            }
        } else {
            int imageWidth = IMAGE_WIDTH;
            int imageHeight = (int) calImageHeight(watermarkImg.getWidth(null), watermarkImg.getHeight(null), imageWidth);
            g.drawImage(watermarkImg, beginPoint.getX(), beginPoint.getY(), imageWidth, imageHeight, null);
            setTextStyle(watermarkParameter, g);
            // The text baseline is placed 5 px below the bottom edge of the scaled image, with its
            // left edge aligned to the image.
            g.drawString(watermarkParameter.getText(), beginPoint.getX(), beginPoint.getY() + imageHeight + 5);
        }
        g.dispose();
    }
}

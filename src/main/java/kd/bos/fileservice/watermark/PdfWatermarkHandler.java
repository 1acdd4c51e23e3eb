/*
 * Stamps a watermark onto every page of a PDF with OpenPDF. The four public entry points all go
 * through stamp. It reads the source, from a temp file when the optimisation flag is on, and asks
 * ImageWatermarkHandler.BeginPoint where the mark goes on each page. It then either draws one mark
 * in that spot or tiles a cached template of one Style frame over the whole page. Mark lays out
 * the image and text lines once per call, then draws them around any centre with the parameter's
 * rotation and opacity. The shared font is loaded once, when the class initialises.
 */
package kd.bos.fileservice.watermark;

import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfGState;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.RandomAccessFileOrArray;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.config.FileServiceConfig;
import kd.bos.fileservice.enums.WatermarkType;
import kd.bos.fileservice.utils.FileTimeoutUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.FileUtils;

import org.apache.commons.io.IOUtils;

/**
 * PDF 水印：用 OpenPDF 在每一页的内容之上盖水印（doc、docx、ppt、pptx 的预览结果也是 PDF）。
 * 位置为 IWatermarkHandler 中的命名位置时每页只盖一个水印，否则按 Style 的框平铺，每个框两个水印。
 */
public class PdfWatermarkHandler implements IWatermarkHandler {

    private static final Log logger = LogFactory.getLog(PdfWatermarkHandler.class);

    // 水印字体（含中日韩、拉丁字母和数字字形）
    protected static BaseFont font;

    static {
        // The font bytes are read from the classpath and embedded with Identity-H encoding, so any
        // glyph the font has can be written. A failure is only logged and leaves font null.
        try (InputStream is = PdfWatermarkHandler.class.getResourceAsStream("/resources/SIMHEI.TTF")) {
            font = BaseFont.createFont("SIMHEI.TTF", BaseFont.IDENTITY_H, BaseFont.EMBEDDED, BaseFont.CACHED,
                IOUtils.toByteArray(is), null);
        } catch (Exception e) {
            logger.error("create font failed", e);
        }
    }

    /**
     * The four watermark types share one routine; layout differences live in Mark, which branches
     * on the parameter's type.
     */
    @Override
    public void watermarkTxt(OutputStream outputStream, InputStream origin, WatermarkParameter watermarkParameter)
        throws IOException, DocumentException {
        stamp(outputStream, origin, watermarkParameter);
    }

    @Override
    public void watermarkImg(OutputStream outputStream, InputStream origin, WatermarkParameter watermarkParameter)
        throws IOException, DocumentException {
        stamp(outputStream, origin, watermarkParameter);
    }

    @Override
    public void watermarkUpImgUnderTxt(OutputStream outputStream, InputStream origin,
        WatermarkParameter watermarkParameter) throws IOException, DocumentException {
        stamp(outputStream, origin, watermarkParameter);
    }

    @Override
    public void watermarkLeftImgRightTxt(OutputStream outputStream, InputStream origin,
        WatermarkParameter watermarkParameter) throws IOException, DocumentException {
        stamp(outputStream, origin, watermarkParameter);
    }

    private void stamp(OutputStream outputStream, InputStream origin, WatermarkParameter watermarkParameter)
        throws IOException, DocumentException {
        long startTime = System.currentTimeMillis();
        // Mark is built before the reader, so a missing, oversized or undecodable image fails
        // before the PDF is read or any output is written.
        Mark mark = new Mark(watermarkParameter);
        WatermarkParameter.Style style = watermarkParameter.getStyle();

        // Both start null so finally can tell which resources were created.
        String tempFilePath = null;
        PdfReader reader = null;
        try {
            if (FileServiceConfig.WATERMARK_OPT_PDF_ENABLE.getBoolean()) {
                // 优化：先落临时文件，按需读取页面，不把整个 PDF 读进内存
                tempFilePath = FileUtils.checkFileUrl(TEMP_DIR + "/PDFWATERMARK" + UUID.randomUUID().toString().replace("-", ""));
                // The source is copied to disk so the reader can fetch pages from the file on
                // demand.
                org.apache.commons.io.FileUtils.copyToFile(origin, new File(tempFilePath));
                // Scheduled removal after 120000 ms (2 × 60 × 1000) is the fallback in case the
                // immediate delete in finally fails.
                FileTimeoutUtil.removeFile(tempFilePath, null, 2 * 60 * 1000L);
                // forceRead is false, so page data is read from the file as needed rather than
                // loaded whole. The plain-random-access choice comes from the second config flag.
                reader = new PdfReader(new RandomAccessFileOrArray(tempFilePath, false,
                    FileServiceConfig.WATERMARK_OPT_PDF_PLAIN.getBoolean()), null);
            } else {
                // Without the optimisation, the reader loads the whole stream into memory.
                reader = new PdfReader(origin);
            }

            PdfStamper stamper = new PdfStamper(reader, outputStream);
            // The template depends only on style and mark, not on page size. It is built on the
            // first page that needs tiling and reused on later pages.
            PdfTemplate tile = null;
            // OpenPDF numbers pages from 1.
            for (int i = 1; i <= reader.getNumberOfPages(); i++) {
                PdfContentByte over = stamper.getOverContent(i);
                // The size includes page rotation, so width and height match the page as
                // displayed: a 612×792 page rotated 90 degrees gives 792×612.
                Rectangle page = reader.getPageSizeWithRotation(i);
                // The int casts truncate sizes, for example 595.3 to 595.
                ImageWatermarkHandler.BeginPoint beginPoint = new ImageWatermarkHandler.BeginPoint(
                    watermarkParameter.getPosition(), (int) page.getWidth(), (int) page.getHeight(),
                    (int) mark.rotatedWidth, (int) mark.rotatedHeight).invoke();
                // The pair (-1, -1) selects tiling. Any other pair is the mark's top-left offset,
                // measured down from the page's top-left corner.
                if ((beginPoint.getX() == -1) && (beginPoint.getY() == -1)) {
                    // 满框平铺：一个框（两个水印）做成模板，每页重复引用
                    if (tile == null) {
                        tile = PdfTemplate.createTemplate(stamper.getWriter(), style.getFrameWidth(), style.getFrameHeight());
                        // 旋转后的水印可以超出框，不裁掉
                        float margin = mark.width + mark.height;
                        tile.setBoundingBox(new Rectangle(-margin, -margin, style.getFrameWidth() + margin, style.getFrameHeight() + margin));
                        // Style's x1 and y1 give the mark's top-left within the frame, measured
                        // downwards. They are flipped to PDF's upward y and moved to the mark
                        // centre: frame height 200, y1 30 and mark height 20 give a centre y of
                        // 200 − 30 − 10 = 160.
                        mark.draw(tile, style.getX1() + mark.width / 2, style.getFrameHeight() - style.getY1() - mark.height / 2);
                        mark.draw(tile, style.getX2() + mark.width / 2, style.getFrameHeight() - style.getY2() - mark.height / 2);
                    }
                    // Frames are laid from the page's top-left in steps of one frame, so the last
                    // column or row may extend past the page edge.
                    for (float x = 0; x < page.getWidth(); x += style.getFrameWidth()) {
                        for (float y = 0; y < page.getHeight(); y += style.getFrameHeight()) {
                            // The template's origin is its bottom-left corner, hence the frame
                            // height is subtracted. Example: page top 842, y 0 and frame height
                            // 200 place the first row at 642.
                            over.addTemplate(tile, page.getLeft() + x, page.getTop() - y - style.getFrameHeight());
                        }
                    }
                } else {
                    // 单个水印，旋转后仍在页面内
                    mark.draw(over, page.getLeft() + beginPoint.getX() + mark.rotatedWidth / 2,
                        page.getTop() - beginPoint.getY() - mark.rotatedHeight / 2);
                }
            }
            // Closing the stamper writes the stamped document; this runs only after every page
            // succeeds.
            stamper.close();
        } finally {
            if (reader != null) {
                // The reader is closed even on failure, which also releases the temp file before
                // the delete below.
                reader.close();
            }
            // The immediate delete normally succeeds; if it fails, the scheduled removal deletes
            // the file later.
            if (tempFilePath != null && !new File(tempFilePath).delete()) {
                logger.debug("temp file will be removed later: " + tempFilePath);
            }
        }
        // Exceptions skip this line, so only successful runs log their time.
        logger.debug("pdf watermark cost: " + (System.currentTimeMillis() - startTime) + " ms");
    }

    /**
     * 一个水印：图片和/或多行文字的排版，坐标相对水印左上角，向下为正
     */
    private class Mark {
        private final WatermarkParameter parameter;
        /**
         * Stays null for the TEXT type, which draw checks before adding an image.
         */
        private Image image;
        /**
         * imageY is the image's offset down from the mark's top and is non-zero only in the
         * left-image-right-text layout.
         */
        private float imageY, imageHeight;
        private final List<Phrase> lines = new ArrayList<>();
        /**
         * Offsets of the text block from the mark's top-left: textX is set for the left-right
         * layout, textY for both mixed layouts.
         */
        private float textX, textY;
        /**
         * Unrotated mark size in PDF points; an unknown type leaves both at 0.
         */
        private float width, height;
        // 旋转后的外接矩形
        private float rotatedWidth, rotatedHeight;
        /**
         * Applies the parameter's alpha to both fill and stroke.
         */
        private final PdfGState gState = new PdfGState();

        /**
         * Consumes parameter.getImage() fully for every type except TEXT, so that stream cannot be
         * read again afterwards.
         */
        Mark(WatermarkParameter parameter) throws IOException, DocumentException {
            this.parameter = parameter;
            int type = parameter.getType();
            float size = parameter.getSize();

            if (type != WatermarkType.TEXT.ordinal()) {
                byte[] imgBytes = IOUtils.toByteArray(parameter.getImage());
                // The size limit is checked on the raw bytes before decoding.
                if (imgBytes.length > LIMIT_WATER_IMG_SIZE) {
                    throw new KDException(BosErrorCode.paramError, "watermark img size=" + imgBytes.length + ", greater than limit size " + LIMIT_WATER_IMG_SIZE);
                }
                // Example of the scaling below: a 400×200 image is drawn IMAGE_WIDTH wide and
                // IMAGE_WIDTH/2 high.
                image = Image.getInstance(imgBytes);
                // 水印图片按照固定宽度等比缩放
                imageHeight = ImageWatermarkHandler.IMAGE_WIDTH * image.getPlainHeight() / image.getPlainWidth();
            }

            float textWidth = 0;
            if (type != WatermarkType.IMG.ordinal()) {
                Font textFont = new Font(font, size, Font.NORMAL, parameter.getColor());
                // Each line becomes its own Phrase, and the text width is the width of the widest
                // line.
                for (String s : splitNewline(parameter.getText())) {
                    Phrase phrase = new Phrase(s, textFont);
                    lines.add(phrase);
                    textWidth = Math.max(textWidth, ColumnText.getWidth(phrase));
                }
            }
            // Each line is as high as the font size: three lines at size 20 give 60.
            float textHeight = lines.size() * size;

            if (type == WatermarkType.TEXT.ordinal()) {
                width = textWidth;
                height = textHeight;
            } else if (type == WatermarkType.IMG.ordinal()) {
                width = ImageWatermarkHandler.IMAGE_WIDTH;
                height = imageHeight;
            } else if (type == WatermarkType.UP_IMG_UNDER_TEXT.ordinal()) {
                // 图片在上，文字在下，留5的边距
                textY = imageHeight + 5;
                // The text stays left-aligned under the image, with textX left at 0.
                width = Math.max(ImageWatermarkHandler.IMAGE_WIDTH, textWidth);
                height = textY + textHeight;
            } else if (type == WatermarkType.LEFT_IMG_RIGHT_TEXT.ordinal()) {
                // 图片在左，文字在右留5的边距，两者垂直居中
                textX = ImageWatermarkHandler.IMAGE_WIDTH + 5;
                width = textX + textWidth;
                height = Math.max(imageHeight, textHeight);
                // Example: image height 40 and two lines at size 12 give textHeight 24, height 40,
                // imageY 0 and textY 8.
                imageY = (height - imageHeight) / 2;
                textY = (height - textHeight) / 2;
            }

            // Bounding box of the rotated mark. Example: a 100×20 mark at 30 degrees gives
            // 100×0.866 + 20×0.5 = 96.6 wide and 100×0.5 + 20×0.866 = 67.3 high.
            double radians = Math.toRadians(parameter.getRotation());
            rotatedWidth = (float) (width * Math.abs(Math.cos(radians)) + height * Math.abs(Math.sin(radians)));
            rotatedHeight = (float) (width * Math.abs(Math.sin(radians)) + height * Math.abs(Math.cos(radians)));

            gState.setFillOpacity(parameter.getAlpha());
            gState.setStrokeOpacity(parameter.getAlpha());
        }

        /**
         * 以 (centerX, centerY)（PDF 坐标）为中心画一个水印，按 rotation 逆时针旋转
         */
        void draw(PdfContentByte cb, float centerX, float centerY) throws DocumentException {
            double radians = Math.toRadians(parameter.getRotation());
            float cos = (float) Math.cos(radians);
            float sin = (float) Math.sin(radians);

            // saveState and restoreState keep the transform and opacity from leaking into anything
            // drawn later on the same content.
            cb.saveState();
            cb.setGState(gState);
            // After this, coordinates are measured from the mark's centre in the rotated frame,
            // with y pointing up.
            cb.concatCTM(cos, sin, -sin, cos, centerX, centerY);
            // (x0, y0) is the mark's top-left corner, and layout offsets measured downwards are
            // subtracted from y0.
            float x0 = -width / 2;
            float y0 = height / 2;
            if (image != null) {
                // The matrix scales the image to IMAGE_WIDTH by imageHeight, with its bottom-left
                // corner at y0 − imageY − imageHeight.
                cb.addImage(image, ImageWatermarkHandler.IMAGE_WIDTH, 0, 0, imageHeight, x0, y0 - imageY - imageHeight);
            }
            float size = parameter.getSize();
            for (int i = 0; i < lines.size(); i++) {
                // 基线取在行高的 0.8 处
                float baseline = textY + i * size + size * 0.8f;
                ColumnText.showTextAligned(cb, Element.ALIGN_LEFT, lines.get(i), x0 + textX, y0 - baseline, 0);
            }
            cb.restoreState();
        }
    }
}

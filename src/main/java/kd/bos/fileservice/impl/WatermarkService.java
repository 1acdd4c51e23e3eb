/*
 * Applies watermarks to preview content held in a result map, keyed by PreviewParams names, and
 * writes the watermarked stream back under the RESULT key. addWaterPreview takes explicit image,
 * text and type arguments, checks them with checkValid, and chooses by file extension among the
 * PDF, text and image routines, all built on WatermarkUtil. addWatermark takes a
 * WatermarkParameter, copies the stream to a temp file and hands it to a handler chosen by
 * extension. For spreadsheet previews (status XLSX_SUCCESS) no stream is rewritten; a rendered
 * watermark image is registered with the Excel preview under an id taken from the preview URL. On
 * failure both entry points aim to leave readable original content in RESULT.
 */
package kd.bos.fileservice.impl;

import com.lowagie.text.DocumentException;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import kd.bos.fileservice.enums.PreviewParams;
import kd.bos.fileservice.enums.WatermarkType;
import kd.bos.fileservice.excelpreview.ExcelPreviewFactory;
import kd.bos.fileservice.utils.FileTimeoutUtil;
import kd.bos.fileservice.utils.WatermarkUtil;
import kd.bos.fileservice.watermark.IWatermarkHandler;
import kd.bos.fileservice.watermark.WatermarkHandlerFactory;
import kd.bos.fileservice.watermark.WatermarkParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.FileUtils;
import kd.bos.util.StringUtils;

public class WatermarkService {

    private static Log logger = LogFactory.getLog(WatermarkService.class);
    /**
     * Marker in the preview URL; the path segment right after it is used as the spreadsheet
     * preview id.
     */
    private static final String EXCELPREVIEWROOTPATH = "/excelpreview/";
    /**
     * Comma-separated lowercase extensions; addWaterPreview lowercases the file extension before
     * matching against this list.
     */
    private static final String IMGEXT = "bmp,gif,jpg,png,jpeg,dib,emf,jfif,jpe,rle,wmf,tif,pcx,tga,exif,fpx,svg,psd,cdr,pcd,dxf,ufo,eps,ai,raw,webp,avif";

    /**
     * Here RESULT must hold a nested map with its own status and "url" entries. Example: url
     * ".../excelpreview/abc123/index.html" splits into two parts, and the text before the next '/'
     * gives id "abc123". The segment after the marker needs a '/', or substring throws.
     */
    public void addWatermarkExcel(Map<String, Object> result, InputStream imgWatermark, String textWatermark, int watermarkType) throws IOException {
        Map<String, Object> mapResult = (Map<String, Object>) result.get(PreviewParams.RESULT.getEnumName());
        // Any nested status other than SUCCESS, or a url without the marker, makes this a silent
        // no-op.
        if (PreviewParams.SUCCESS.getEnumName().equals(mapResult.get(PreviewParams.STATUS.getEnumName()))) {
            String url = (String) mapResult.get("url");
            if (StringUtils.isNotEmpty(url) && url.contains(EXCELPREVIEWROOTPATH)) {
                String[] tempStrArr = url.split(EXCELPREVIEWROOTPATH);
                String id = tempStrArr[1].substring(0, tempStrArr[1].indexOf('/'));

                // drawImage returns null when it wrote no bytes, for example for a type that none
                // of its branches handles.
                InputStream icon = drawImage(imgWatermark, textWatermark, watermarkType);
                if (icon == null) {
                    throw new RuntimeException("add watermark drawImage fail");
                }

                ExcelPreviewFactory.getExcelPreview().addWartermarkData(id, icon);
            }
        }
    }

    /**
     * Returns null when there is no source, when there is neither image nor text, or when the type
     * matches none of the four branches, because then nothing is written. Callers treat null as
     * "keep the original".
     */
    public InputStream addWatermarkPdf(InputStream src, InputStream imgWatermark, String textWatermark, int watermarkType) throws IOException, DocumentException {
        InputStream watered = null;
        if (src == null || (imgWatermark == null && StringUtils.isEmpty(textWatermark))) {
            return watered;
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        if (WatermarkType.TEXT.ordinal() == watermarkType) {
            WatermarkUtil.pdfWatermarkTxt(outputStream, src, textWatermark);
        } else if (WatermarkType.IMG.ordinal() == watermarkType) {
            WatermarkUtil.pdfWatermarkImg(outputStream, src, imgWatermark, 10);
        } else if (WatermarkType.UP_IMG_UNDER_TEXT.ordinal() == watermarkType) {
            WatermarkUtil.pdfWatermarkUpImgUnderTxt(outputStream, src, imgWatermark, textWatermark);
        } else if (WatermarkType.LEFT_IMG_RIGHT_TEXT.ordinal() == watermarkType) {
            WatermarkUtil.pdfWatermarkLeftImgRightTxt(outputStream, src, imgWatermark, textWatermark);
        }

        // An empty buffer means no routine ran, so null is returned and no empty stream is handed
        // out.
        if (outputStream.size() != 0) {
            watered = new ByteArrayInputStream(outputStream.toByteArray());
        }
        return watered;
    }

    /**
     * Converts the text to PDF using the given charset, then watermarks it. Without any watermark
     * content the plain PDF is returned, so the caller gets a PDF, not the original text. A null
     * from addWatermarkPdf, for an unknown type, is passed through as null.
     */
    public InputStream addWatermarkTxt(InputStream src,String charset, InputStream imgWatermark, String textWatermark, int watermarkType) throws IOException, DocumentException {
        InputStream watered = null;
        if (src != null) {
            InputStream pdf = WatermarkUtil.text2Pdf(src,charset);
            if (pdf != null) {
                if (StringUtils.isNotEmpty(textWatermark) || imgWatermark != null) {
                    watered = addWatermarkPdf(pdf, imgWatermark, textWatermark, watermarkType);
                } else {
                    watered = pdf;
                }
            }
        }
        return watered;
    }

    /**
     * Same contract as addWatermarkPdf: null for missing input or an unmatched type. Position is
     * passed to every branch; colour is passed only to the branches that draw text.
     */
    public InputStream addWatermarkImg(InputStream src, InputStream imgWatermark, String textWatermark, int watermarkType, String position, Color markContentColor) throws IOException {
        InputStream watered = null;

        if (src == null || (imgWatermark == null && StringUtils.isEmpty(textWatermark))) {
            return watered;
        }

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        if (WatermarkType.TEXT.ordinal() == watermarkType) {
            WatermarkUtil.imgWatermarkTxt(outputStream, src, markContentColor, textWatermark, position);
        } else if (WatermarkType.IMG.ordinal() == watermarkType) {
            WatermarkUtil.imgWatermarkImg(outputStream, src, imgWatermark, position);
        } else if (WatermarkType.UP_IMG_UNDER_TEXT.ordinal() == watermarkType) {
            WatermarkUtil.imgWatermarkUpImgUnderTxt(outputStream, src, imgWatermark, markContentColor, textWatermark, position);
        } else if (WatermarkType.LEFT_IMG_RIGHT_TEXT.ordinal() == watermarkType) {
            WatermarkUtil.imgWatermarkLeftImgRightTxt(outputStream, src, imgWatermark, markContentColor, textWatermark, position);
        }

        if (outputStream.size() != 0) {
            watered = new ByteArrayInputStream(outputStream.toByteArray());
        }
        return watered;
    }


    /**
     * Renders the watermark on its own, with no source document, into an image stream. Returns
     * null when no branch wrote anything.
     */
    public InputStream drawImage(InputStream imgWatermark, String textWatermark, int watermarkType) throws IOException {
        ByteArrayInputStream in = null;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        if (WatermarkType.TEXT.ordinal() == watermarkType) {
            WatermarkUtil.drawImageTxt(outputStream, textWatermark);
        } else if (WatermarkType.IMG.ordinal() == watermarkType) {
            WatermarkUtil.drawImageImg(outputStream, imgWatermark);
        } else if (WatermarkType.UP_IMG_UNDER_TEXT.ordinal() == watermarkType) {
            WatermarkUtil.drawImageUpImgUnderTxt(outputStream, imgWatermark, textWatermark);
        } else if (WatermarkType.LEFT_IMG_RIGHT_TEXT.ordinal() == watermarkType) {
            WatermarkUtil.drawImageLeftImgRightTxt(outputStream, imgWatermark, textWatermark);
        }
        if (outputStream.size() != 0) {
            in = new ByteArrayInputStream(outputStream.toByteArray());
        }
        return in;
    }

    /**
     * Rules: NO_WATER is always false, TEXT needs text, IMG needs an image, and any other type
     * needs both. Example: UP_IMG_UNDER_TEXT with text "A" and a null image passes the text check,
     * fails the image check and returns false.
     */
    public boolean checkValid(InputStream imgWatermark, String textWatermark, int watermarkType) {
        if (watermarkType == WatermarkType.NO_WATER.ordinal()) {
            return false;
        }
        if ((textWatermark == null || textWatermark.length() == 0) && WatermarkType.IMG.ordinal() != watermarkType) {
            logger.debug("watermarkType=" + watermarkType + ",but text is empty");
            return false;
        }
        if (imgWatermark == null && WatermarkType.TEXT.ordinal() != watermarkType) {
            logger.debug("watermarkType=" + watermarkType + ",but img is empty");
            return false;
        }
        return true;
    }
    /**
     * The extension is whatever follows the last '.'; with no dot, lastIndexOf gives -1 and the
     * whole file name becomes the extension.
     */
    public void addWaterPreview(Map<String, Object> result, InputStream imgWatermark, String textWatermark, int watermarkType, String fileName, String position, Color textColor){
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1);
        String status = (String) result.get(PreviewParams.STATUS.getEnumName());
        if(PreviewParams.ERROR.getEnumName().equals(status))
        {
            return;
        }
        if (!checkValid(imgWatermark, textWatermark, watermarkType)) {
            return;
        }

        // Logs 1 or 0 for the image instead of the stream object.
        logger.debug("addWaterPreview param: imgWatermark [{}],textWatermark [{}],watermarkType [{}]",
                imgWatermark != null ? 1 : 0, textWatermark, watermarkType);
        // Excel failures are logged and swallowed, so RESULT keeps its unchanged nested map.
        if (PreviewParams.XLSX_SUCCESS.getEnumName().equals(status)) {
            try {
                addWatermarkExcel(result, imgWatermark, textWatermark, watermarkType);
            } catch (Exception e) {
                logger.error("excel add water fail", e);
            }
        } else {
            // Anything other than a stream, including null, leaves the result untouched.
            Object previewRs = result.get(PreviewParams.RESULT.getEnumName());
            if(!(previewRs instanceof InputStream)){
                return;
            }
            InputStream in = (InputStream) previewRs;
            if (!in.markSupported()) {
                //mark上限设为最大，失败时可reset回原始内容；结果中放包装后的流
                in = new BufferedInputStream(in);
                result.put(PreviewParams.RESULT.getEnumName(), in);
            }
            // The maximum read limit lets reset rewind to the start however many bytes a watermark
            // routine consumed before returning null or throwing. It also means a
            // BufferedInputStream may hold the whole content in memory.
            in.mark(Integer.MAX_VALUE);
            try {
                InputStream watered = null;
                if ("txt".equalsIgnoreCase(ext)) {
                    String charset=(String) result.get(PreviewParams.CHARSET.getEnumName());
                    watered = addWatermarkTxt(in,charset, imgWatermark, textWatermark, watermarkType);
                } else if ("docx".equalsIgnoreCase(ext) || "doc".equalsIgnoreCase(ext) || "pptx".equalsIgnoreCase(ext) || "ppt".equalsIgnoreCase(ext) || "pdf".equalsIgnoreCase(ext)) {
                    watered = addWatermarkPdf(in, imgWatermark, textWatermark, watermarkType);
                } else if (Arrays.asList(IMGEXT.split(",")).contains(ext.toLowerCase())) {
                    watered = addWatermarkImg(in, imgWatermark, textWatermark, watermarkType, position, textColor);
                }
                // Rewinding on null matters because the routines may already have read the source,
                // and the same stream object stays in RESULT.
                if (watered != null) {
                    result.put(PreviewParams.RESULT.getEnumName(), watered);
                } else  in.reset();
            } catch (Exception e) {
                // Rewinds so the stream still in RESULT reads from the start. If the reset itself
                // fails, only a warning is logged and the stream may stay partly consumed.
                try {
                    in.reset();
                } catch (IOException e1) {
                    logger.warn("",e);

                }
                logger.error("preview add water fail", e);
            }
        }
    }


    /**
     * Unlike addWaterPreview, validity comes from WatermarkParameter.valid() and is logged before
     * the ERROR status check.
     */
    public void addWatermark(Map<String, Object> result, String fileName, WatermarkParameter watermarkParameter) {
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1);
        String status = (String) result.get(PreviewParams.STATUS.getEnumName());
        boolean checkResult = watermarkParameter.valid();
        logger.debug("addWatermark checkResult[{}], param[{}] ", checkResult, watermarkParameter.toString());
        if(PreviewParams.ERROR.getEnumName().equals(status))
        {
            return;
        }
        if(!checkResult){
            return;
        }
        if (PreviewParams.XLSX_SUCCESS.getEnumName().equals(status)) {
            try {
                addWatermark4Excel(result, watermarkParameter);
            } catch (Exception e) {
                logger.error("excel watermarking failed", e);
            }
        } else {
            Object previewRs = result.get(PreviewParams.RESULT.getEnumName());
            if (!(previewRs instanceof InputStream)) {
                return;
            }

            InputStream in = (InputStream) previewRs;
            // A random suffix keeps concurrent calls from sharing a temp file. The copy lets the
            // content be reread for the fallback paths after the original stream has been
            // consumed.
            String tempFilePath = FileUtils.checkFileUrl(IWatermarkHandler.TEMP_DIR+"/tempFile" + UUID.randomUUID().toString().replace("-", ""));
            try {
                File tempFile = new File(tempFilePath);
                org.apache.commons.io.FileUtils.copyToFile(in, tempFile);
                // 添加定时器清理tempFile
                FileTimeoutUtil.removeFile(tempFilePath, null, 2 * 60 * 1000L);
                // A null handler means the extension is not supported, and the content goes back
                // unchanged.
                IWatermarkHandler handler = WatermarkHandlerFactory.getHandler(ext);
                if (handler != null) {
                    // try-with-resources closes only this reading stream. The fallback puts in a
                    // new stream on the same temp file, so RESULT never holds the closed one.
                    try(InputStream temp = new FileInputStream(tempFilePath)) {
                        InputStream watermarked = handler.watermark(result, temp, watermarkParameter);
                        if (watermarked != null) {
                            result.put(PreviewParams.RESULT.getEnumName(), watermarked);
                        } else {
                            result.put(PreviewParams.RESULT.getEnumName(), new FileInputStream(tempFilePath));
                        }
                    }
                } else {
                    result.put(PreviewParams.RESULT.getEnumName(), new FileInputStream(tempFilePath));
                    logger.debug("no handler fileName[{}]", fileName);
                }
            } catch (Exception e) {
                // Any failure, whether in copying, choosing a handler or watermarking, falls back
                // to a fresh stream on the temp copy. If even that cannot be opened, only a
                // warning is logged and RESULT may still hold the consumed original.
                try {
                    result.put(PreviewParams.RESULT.getEnumName(), new FileInputStream(tempFilePath));
                } catch (IOException e1) {
                    logger.warn("watermarking failed, get inputStream from temp file error", e);
                }
                logger.error("watermarking failed", e);
            }
        }

    }

    /**
     * Parses the id the same way as addWatermarkExcel, but the image comes from the Excel handler,
     * called with a null source stream. A null image aborts with a RuntimeException, which
     * addWatermark catches and logs.
     */
    private void addWatermark4Excel(Map<String, Object> result, WatermarkParameter watermarkParameter) throws IOException, DocumentException {
        Map<String, Object> mapResult = (Map<String, Object>) result.get(PreviewParams.RESULT.getEnumName());
        if (PreviewParams.SUCCESS.getEnumName().equals(mapResult.get(PreviewParams.STATUS.getEnumName()))) {
            String url = (String) mapResult.get("url");
            if (StringUtils.isNotEmpty(url) && url.contains(EXCELPREVIEWROOTPATH)) {
                String[] tempStrArr = url.split(EXCELPREVIEWROOTPATH);
                String id = tempStrArr[1].substring(0, tempStrArr[1].indexOf('/'));
                InputStream icon = WatermarkHandlerFactory.getExcelHandler().watermark(result, null, watermarkParameter);
                if (icon == null) {
                    throw new RuntimeException("add watermark drawImage fail");
                }
                ExcelPreviewFactory.getExcelPreview().addWartermarkData(id, icon);
            }
        }
    }
}

/*
 * Chooses a watermark handler from a file extension, using one instance of each handler that is
 * created in the static block and shared by every caller. getHandler checks the text list, then
 * the image list, then the document lists, and the first list that contains the extension wins.
 * Word and PowerPoint files go to the PDF handler, and an unmatched extension yields null.
 */
package kd.bos.fileservice.watermark;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class WatermarkHandlerFactory {

    private static final String TXT_EXT = "txt";
    private static final String IMG_EXT = "bmp,gif,jpg,png,jpeg,dib,emf,jfif,jpe,rle,wmf,tif,pcx,tga,exif,fpx,"
        + "svg,psd,cdr,pcd,dxf,ufo,eps,ai,raw,webp,avif";
    private static final String PDF_EXT = "pdf";
    private static final String WORD_EXT = "doc,docx";
    private static final String PPT_EXT = "ppt,pptx";
    /**
     * These keys are the only names that getHandler and getExcelHandler look up, so renaming a key
     * here alone makes those lookups return null.
     */
    private static final Map<String, IWatermarkHandler> map = new HashMap<>();

    static {
        map.put("txtWatermarkHandler", new TxtWatermarkHandler());
        map.put("pdfWatermarkHandler", new PdfWatermarkHandler());
        map.put("imageWatermarkHandler", new ImageWatermarkHandler());
        map.put("gifImageWatermarkHandler", new GifImageWatermarkHandler());
        map.put("excelWatermarkHandler", new ExcelWatermarkHandler());
    }

    public static IWatermarkHandler getHandler(String ext) {
        // Lower-casing lets "JPG" match the list entries, and a null extension throws
        // NullPointerException here. Example: "JPG" becomes "jpg", is not found in "txt", is found
        // in the image list and is not "gif", so the image handler is returned.
        ext = ext.toLowerCase();
        if (listed(TXT_EXT, ext)) {
            return map.get("txtWatermarkHandler");
        }
        if (listed(IMG_EXT, ext)) {
            if ("gif".equals(ext)) {
                return map.get("gifImageWatermarkHandler");
            }
            return map.get("imageWatermarkHandler");
        }
        if (listed(PDF_EXT, ext) || listed(WORD_EXT, ext) || listed(PPT_EXT, ext)) {
            return map.get("pdfWatermarkHandler");
        }
        return null;
    }

    /** Whether ext is one of the comma-separated names of list, as a whole name. */
    private static boolean listed(String list, String ext) {
        return Arrays.asList(list.split(",")).contains(ext);
    }

    /**
     * The Excel handler is reachable only through this method, because no extension list in
     * getHandler leads to it.
     */
    public static IWatermarkHandler getExcelHandler() {
        return map.get("excelWatermarkHandler");
    }

}

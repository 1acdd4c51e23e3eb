/*
 * Helpers for a file-service preview cache, text charset detection, extension checks and image
 * shrinking, all sharing one attachment FileService and logger set up in the static block.
 * getPreviewResult drives the preview path: writeFileToDisk copies the caller's stream to a local
 * temp file, savePreviewFile uploads that copy to cachePath with a sibling ".meta" properties
 * file, and the cached file is then downloaded again for the Excel previewer or returned raw.
 * getId reads back the "id" key that savePreviewFile writes. compressPic first applies EXIF
 * rotation via calRotateImage2Bytes and calcRotatedRectangle, then rescales until the encoded
 * bytes fit the requested capacity.
 */
package kd.bos.fileservice.utils;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.enums.PreviewParams;
import kd.bos.fileservice.excelpreview.ExcelPreviewFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ImageUtils;
import kd.bos.util.resource.Resources;

import org.apache.commons.lang3.StringUtils;

/**
 * 文件工具类
 */
public class FileUtil {
    /** 删除文件失败 */
    public static final String FILE_DELETE_FAIL = "file delete fail";
    public static final String UTF_8 = "UTF-8";
    /**
     * Shared by every upload and download here; assigned once in the static block, so all methods
     * talk to the attachment file service.
     */
    private static FileService fileService;
    private static Log logger;
    /**
     * Turns the capacity argument of compressPic into bytes, so capacity is in KB: capacity 100
     * means a limit of 102400 bytes.
     */
    private static final int DEFAULT_TRANS_UNIT = 1024;
    /**
     * Lower-case image suffixes without the dot; compressPic lower-cases the file suffix before
     * the lookup, so "PNG" still matches.
     */
    private static Set<String> picSuffixes = new HashSet<>();
    /**
     * Extensions accepted by isExtExist, covering images plus pdf, Office and txt documents;
     * compared without the leading dot.
     */
    private static final String[] exts = {"jpg","jpeg","gif","bmp","png","dib","rle","emf","jpe","pcx","dcx","pic","tga","tif","wmf","jfif","pdf","pptx","ppt","doc","docx","xls","xlsx","txt"};
    
    static {
        picSuffixes.addAll(Arrays.asList("jpg,jpeg,png,gif,bmp,tiff,tga,ico,dib,rle,emf,jpe,jfif,pcx,pic,tif,wmf,exif,fpx,svg,psd,cdr,pcd,dxf,ufo,eps,hdri,ai,raw".split(",")));
        fileService = FileServiceFactory.getAttachmentFileService();
        logger = LogFactory.getLog(FileUtil.class);
    }    
    /**
     * 获得过期时间，精确到秒
     * @param create 创建时间
     * @param day 预览文件的有效时间
     * @return String 过期时间 yyyy-MM-dd HH:mm:ss格式
     */
    public static String makeOutDatetime(Date create,int day) {
        // Calendar.DATE arithmetic rolls months and years over, and a negative day moves the time
        // backwards.
        Calendar cd = java.util.Calendar.getInstance();
        cd.setTime(create);
        cd.add(Calendar.DATE, day); // 增加天数
        return new SimpleDateFormat(PreviewParams.Date_Formatter.getEnumName()).format(cd.getTime());
    }
    /**
     * 将预览文件的相关信息存到文件服务器上中
     * @param cachePath 预览文件的路径
     * @param cacheFileName 预览文件的文件名
     * @param create 预览文件创建的时刻，与id一起放到属性文件里上传
     * @param id excel文件的唯一标识
     * @param in 原业务场景 上传的流 
     * @throws IOException 写属性文件错误
     */
    public static void savePreviewFile(String cachePath,String cacheFileName,long create,String id,InputStream in)
            throws IOException {
        // The caller's stream is handed straight to the upload; it is not closed here, which
        // getPreviewResult does after this returns.
        FileItem fileItem = new FileItem(cacheFileName, cachePath, in);
        fileItem.setCreateNewFileWhenExists(true);
        try {
           fileService.upload(fileItem);
        } catch (Exception e) {
            throw new KDException(BosErrorCode.uploadFailed, new Object[] {
                "save cacheFile failed in FileUtil:"+e});
        }
        // Metadata name is the cache name with its last extension replaced, e.g. "report.pdf"
        // gives "report.meta"; a cacheFileName without a dot makes substring throw before anything
        // is written locally.
        String cacheFileCreateTime = cacheFileName.substring(0,cacheFileName.lastIndexOf('.')) + ".meta";
        // Local scratch file for the properties; it is deleted in both finally blocks below once
        // the upload has finished or failed.
        File f = File.createTempFile(cacheFileName.substring(0,cacheFileName.lastIndexOf('.')) + ".createTime", ".meta");
        String path = f.getCanonicalPath();
        
        // Blank or null id selects the second branch, whose keys are createTimeStamp/createTime
        // instead of id/timestamp/time, so getId only finds a value in files written here.
        if (StringUtils.isNotBlank(id)) {// 如果id不为空
            FileOutputStream outputStream = new FileOutputStream(f);
            Properties pts = new Properties();
            pts.setProperty("id", id);
            pts.setProperty("timestamp", Long.toString(create));
            pts.setProperty("time", new SimpleDateFormat(PreviewParams.Date_Formatter.getEnumName()).format(new Date(create)));
            pts.store(outputStream, "");
            FileInputStream outIn = new FileInputStream(f.getCanonicalPath());
            // Keeps the directory part of cachePath including its last '/', e.g.
            // "cache/a/report.pdf" gives "cache/a/report.meta"; with no '/' the index becomes 0
            // and the name alone is used.
            String cacheFileCreateTimeId = cachePath.substring(0, cachePath.lastIndexOf('/') + 1) + cacheFileCreateTime;
            FileItem fileCreateTimeIdItem = new FileItem(cacheFileCreateTime, cacheFileCreateTimeId, outIn);
            fileCreateTimeIdItem.setCreateNewFileWhenExists(true);
            try {
                fileService.upload(fileCreateTimeIdItem);
            } catch (Exception e) {
                throw new KDException(BosErrorCode.uploadFailed, new Object[] {
                        "save cacheIdFile failed in FileUtil:"+e});
            } finally {
                outIn.close();
                outputStream.close();
                // Deletion is best effort: a failure is only logged, and the IOException or
                // KDException already in flight still propagates.
                File deleteFile = new File(path);
                if (deleteFile.exists()) {
                    if (!deleteFile.delete()) {
                        logger.warn(FILE_DELETE_FAIL);
                    }
                }
            }
        } else {
            FileOutputStream outputStream = new FileOutputStream(f);
            Properties pts = new Properties();
            pts.setProperty("createTimeStamp", Long.toString(create));
            pts.setProperty("createTime", new SimpleDateFormat(PreviewParams.Date_Formatter.getEnumName()).format(new Date(create)));
            pts.store(outputStream, "");
            FileInputStream outIn = new FileInputStream(f.getCanonicalPath());
            String cacheFileCreateTimeId = cachePath.substring(0, cachePath.lastIndexOf('/') + 1) + cacheFileCreateTime;
            FileItem fileCreateTimeIdItem = new FileItem(cacheFileCreateTime, cacheFileCreateTimeId, outIn);
            fileCreateTimeIdItem.setCreateNewFileWhenExists(true);
            try {
                fileService.upload(fileCreateTimeIdItem);
            } catch (Exception e) {
                throw new KDException(BosErrorCode.uploadFailed, new Object[] {
                    "save cacheDateFile failed in FileUtil:"+e});
            } finally {
                outIn.close();
                outputStream.close();
                File deleteFile = new File(path);
                if (deleteFile.exists()) {
                    if (!deleteFile.delete()) {
                        logger.warn(FILE_DELETE_FAIL);
                    }
                }
            }
        }


    }
    /**
     * 读取文件服务器上属性文件中的id
     * @param path 属性文件在文件服务器上的路径
     * @return String id
     */
    public static String getId(String path) {
        // Any failure, including a missing remote file, is rethrown as a download KDException; a
        // file without an "id" key returns null from getProperty.
        InputStream in = null;
        String id = "";
        try {
            in = fileService.getInputStream(path);
            Properties properties = new Properties();
            properties.load(in);
            id = properties.getProperty("id");
        } catch (Exception e) {
            throw new KDException(BosErrorCode.downloadFailed, new Object[] {
                "get File content failed in FileUtil:"+e});
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
        }
        return id;
    }
    /**
     * 将上传的文件流写到磁盘中（临时文件）
     * @param in 原业务场景文件流
     * @param fileName 原业务场景文件的文件名 包括后缀
     * @return String 写到磁盘路径
     * @throws IOException
     */
    public static String writeFileToDisk(InputStream in,String fileName) throws IOException {
        // The name must contain a dot, otherwise substring(0, -1) throws before the temp file is
        // created.
        String fileNameWithoutExt = fileName.substring(0,fileName.lastIndexOf('.'));  //文件名，不包括后缀
        String fileExt = fileName.substring(fileName.lastIndexOf('.')); //文件后缀,包含.
        FileOutputStream out = null;//写到磁盘的流
        //随机生成一个uuid
        String uuid = UUID.randomUUID().toString().replace("-", "");
        // The random UUID keeps concurrent previews of same-named files apart, and keeping the
        // extension lets later readers judge the type by suffix.
        File tempFile = File.createTempFile("previewcache_"+uuid, fileExt);//创建了一个默认属性的新空文件
        String path = tempFile.getCanonicalPath();
        out = new FileOutputStream(tempFile);
        int byteRead = 0;
        try{
            // Copies one byte per read call until end of stream; the input stream itself is left
            // open for the caller.
            while ((byteRead = in.read()) != -1) {
                out.write(byteRead);
            }
        } finally {
            if (out != null) {
                out.close();
            }
        }
        logger.debug(String.format("临时文件的路径为%s", tempFile.getCanonicalPath()));
        // The caller owns the returned file and must delete it; getPreviewResult does so in its
        // finally block.
        return path;
    }
    /**
     * 获得预览结果
     * @param in 原业务场景文件流
     * @param fileName 原业务场景文件的文件名 包括后缀
     * @param cachePath 预览文件的路径
     * @param cacheFileName 预览文件的文件名
     * @param id excel文件的唯一标识
     * @return Map 预览状态及预览结果
     */
    public static Map<String, Object> getPreviewResult(InputStream in,String fileName,String cachePath ,String cacheFileName, String id) {
        InputStream cacheIn = null;
        InputStream browserIn = null;
        Map<String,Object> result = new HashMap<String,Object>();
        Map<String,Object> previewResult = new HashMap<String,Object>();
        String tmpfilePath = null;
        try {
            //将流写到磁盘的临时文件中
            try{
                // Buffering to disk gives a stream whose length and content are fixed, independent
                // of the caller's stream, for the upload that follows.
                tmpfilePath = FileUtil.writeFileToDisk(in, fileName);
                //创建文件输入流
                cacheIn = new FileInputStream(tmpfilePath);
            } catch (Exception e) {
                result = ExceptionUtil.setErrorInfo(Resources.getString("云盘转换流缓存到磁盘中失败:",
                        "FileUtil_0", "bos-fileservice-sdk", new Object[0]) + e);
                previewResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.ERROR.getEnumName());
                previewResult.put(PreviewParams.RESULT.getEnumName(), result);
                return previewResult;
            }
            //将转换好的流缓存到文件服务器
            try{
                // Any failure here, including a KDException from the metadata upload, ends in an
                // ERROR status map instead of being thrown.
                FileUtil.savePreviewFile(cachePath, cacheFileName,new Date().getTime(), id, cacheIn);
            } catch (Exception e) {
                //如果缓存到服务器中失败，返回错误结果（服务器上没有这次的缓存可取）
                result = ExceptionUtil.setErrorInfo(Resources.getString("pdf流缓存到文件服务器中失败:",
                        "FileUtil_1", "bos-fileservice-sdk", new Object[0]) + e);
                previewResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.ERROR.getEnumName());
                previewResult.put(PreviewParams.RESULT.getEnumName(), result);
                return previewResult;
            }
            // Exceptions from this download or from the Excel previewer are not caught here and
            // reach the caller after the finally cleanup.
            browserIn = fileService.getInputStream(cachePath);//根据文件服务器的路径下载缓存文件
            // Non-null id means Excel: the previewer consumes browserIn and its result map is
            // returned; otherwise the open stream itself is returned and the caller must close it.
            if (id != null) { //id为空时是pdf预览
                result = ExcelPreviewFactory.getExcelPreview().preview(id, browserIn);
                previewResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.XLSX_SUCCESS.getEnumName());
                previewResult.put(PreviewParams.RESULT.getEnumName(), result);
            } else {
                previewResult.put(PreviewParams.STATUS.getEnumName(), PreviewParams.PDF_SUCCESS.getEnumName());
                previewResult.put(PreviewParams.RESULT.getEnumName(), browserIn);//将browserIn作为返回值的结果
            }

            
        } finally {
          //关闭文件流
            if (cacheIn != null) {
                // Only the local copy is closed here; browserIn stays open because in the PDF case
                // it is the returned result.
                try {
                    cacheIn.close();
                } catch (Exception e) {
                    logger.error(e);
                }
            }
            //删除本地的临时文件
            if (tmpfilePath != null && tmpfilePath.length() > 0) {
                // Removes the temp file from writeFileToDisk on every path, including the early
                // error returns above.
                File file = new File(tmpfilePath);
                if (file.exists()) {
                    if (!file.delete()) {
                        logger.warn(FILE_DELETE_FAIL);
                    }
                }
            }
        }
        return previewResult;
    }
    
    /**
     * 判断文件的编码格式
     * @param in:上传文件的输入流
     * @return java.lang.String
     */
    public static String getFilecharset(final InputStream in) {
    	// Defaults to GBK, so empty input, pure ASCII text and any read error all report GBK; the
    	// caller's stream is consumed by the wrapping buffer.
    	String charset = "GBK";
    	byte[] first3Bytes = new byte[3];
    	BufferedInputStream bfIn = new BufferedInputStream(in);
    	try {
    	    boolean checked = false;
            bfIn.mark(0);
    	    int read = bfIn.read(first3Bytes, 0, 3);
    	    if (read == -1) return charset;
    	    // Byte-order marks decide first: FF FE is UTF-16LE, FE FF UTF-16BE, EF BB BF UTF-8.
    	    if (first3Bytes[0] == (byte) 0xFF && first3Bytes[1] == (byte) 0xFE) {
    	        charset = "UTF-16LE";
    	        checked = true;
    	    } else if (first3Bytes[0] == (byte) 0xFE && first3Bytes[1] == (byte) 0xFF) {
                charset = "UTF-16BE";
    	        checked = true;
    	    } else if (first3Bytes[0] == (byte) 0xEF && first3Bytes[1] == (byte) 0xBB && first3Bytes[2] == (byte) 0xBF) {
                charset = "UTF-8";
    	        checked = true;
    	    } 
    	    // Rewinds to the first byte so the scan below also sees the bytes used for the BOM
    	    // check.
    	    bfIn.reset();
    	    if (!checked) {
                int loc = 0;
                // Scans bytes until one settles the answer, e.g. E4 B8 AD is a three-byte lead
                // followed by two continuation bytes and gives UTF-8, while D6 D0 fails the
                // two-byte check and stops with GBK.
                while ((read = bfIn.read()) != -1) {
                    loc++;
                    // Bytes 0xF0 and above are taken as ending the scan, leaving GBK.
                    if (read >= 0xF0) {
                        break;
                    }
                    // 单独出现BF以下的，也算是GBK
                    if (0x80 <= read && read <= 0xBF) {
                        // A continuation byte with no lead byte before it cannot be UTF-8, so GBK
                        // stands.
                        break;
                    }
                    // A valid two-byte pair does not decide anything yet; the scan continues
                    // looking for a three-byte sequence.
                    if (0xC0 <= read && read <= 0xDF) {
                        read = bfIn.read();
                        // 双字节 (0xC0 - 0xDF)
                        if (0x80 <= read && read <= 0xBF) {
                            continue;
                        } else {
                            break;
                        }
                        // 也有可能出错，但是几率较小
                    } else if (0xE0 <= read && read <= 0xEF) {
                        read = bfIn.read();
                        if (0x80 <= read && read <= 0xBF) {
                            read = bfIn.read();
                            if (0x80 <= read && read <= 0xBF) {
                                // Only a full three-byte sequence switches the answer to UTF-8.
                                charset = "UTF-8";
                                break;
                            } else {
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                }
        	}
    	} catch (Exception e) {
    	    // Read errors are only logged, and whatever charset was set so far is returned.
    	    logger.error(e);
    	}
    	return charset;
    }
    /**
     * Same detection as getFilecharset, but it marks the caller's stream itself when that supports
     * mark, with an unlimited read limit, and resets it at the end, so such a stream can be read
     * again from the start; a stream without mark support is wrapped and consumed.
     */
    public static String getFilecharsetNew(final InputStream in) {
        String charset = "GBK";
        byte[] first3Bytes = new byte[3];
        InputStream inputStream = null;
        if(in.markSupported()) {
            inputStream=in;
        } else {
            inputStream=new BufferedInputStream(in);
        }
        try {
            boolean checked = false;
            // Integer.MAX_VALUE lets the later reset succeed however far the scan reads.
            inputStream.mark(Integer.MAX_VALUE);
            int read = inputStream.read(first3Bytes, 0, 3);
            if (read == -1) return charset;
            if (first3Bytes[0] == (byte) 0xFF && first3Bytes[1] == (byte) 0xFE) {
                charset = "UTF-16LE";
                checked = true;
            } else if (first3Bytes[0] == (byte) 0xFE && first3Bytes[1] == (byte) 0xFF) {
                charset = "UTF-16BE";
                checked = true;
            } else if (first3Bytes[0] == (byte) 0xEF && first3Bytes[1] == (byte) 0xBB && first3Bytes[2] == (byte) 0xBF) {
                charset = "UTF-8";
                checked = true;
            } 
            // Reset only happens when no BOM matched; after a BOM, the stream is rewound by the
            // final reset below.
            if (!checked) {
                inputStream.reset();
                int loc = 0;
                while ((read = inputStream.read()) != -1) {
                    loc++;
                    if (read >= 0xF0) {
                        break;
                    }
                    // 单独出现BF以下的，也算是GBK
                    if (0x80 <= read && read <= 0xBF) {
                        break;
                    }
                    if (0xC0 <= read && read <= 0xDF) {
                        read = inputStream.read();
                        // 双字节 (0xC0 - 0xDF)
                        if (0x80 <= read && read <= 0xBF) {
                            continue;
                        } else {
                            break;
                        }
                        // 也有可能出错，但是几率较小
                    } else if (0xE0 <= read && read <= 0xEF) {
                        read = inputStream.read();
                        if (0x80 <= read && read <= 0xBF) {
                            read = inputStream.read();
                            if (0x80 <= read && read <= 0xBF) {
                                charset = "UTF-8";
                                break;
                            } else {
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                }
            }
            // Rewinds after detection so the caller reads the whole content, BOM included.
            inputStream.reset();
        } catch (Exception e) {
            logger.error(e);
        }
        return charset;
    }
    /**
     * 提供对文件后缀的判断接口
     * @param   targetExt
     * @return boolean
     */
    public static boolean isExtExist(String targetExt){
        // Match ignores case but not the dot: "PDF" returns true and ".pdf" returns false; null
        // returns false.
        for (String ext : exts) {
            if (ext.equalsIgnoreCase(targetExt)){
                return true;
            }
        }
        return false;
    }
    /**
     * Returns the original stream untouched for non-image suffixes, otherwise a new in-memory
     * stream holding the rotated and, if needed, shrunk image; capacity is in KB.
     */
    public static InputStream compressPic(String fileName, InputStream srcImgInputStream, long capacity) {
        if (srcImgInputStream == null) {
            throw new KDException(BosErrorCode.paramError, new Object[] {
                    "compressPic srcImgInputStream is null"});
        }
        // A name without a dot yields the whole name lower-cased as the suffix, which normally
        // misses picSuffixes and returns the input as is.
        String suffix = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
        if (!picSuffixes.contains(suffix)) {
            logger.error(fileName + " is not pic suffix, fileName: " + fileName );
            return srcImgInputStream;
        }
        // 没有同名写出器的后缀（如jfif、jpe）按jpg写出
        String format = ImageIO.getImageWritersByFormatName(suffix).hasNext() ? suffix : "jpg";

        try {
            //图片压缩
            byte[] byt = calRotateImage2Bytes(srcImgInputStream, format);
            // Size is measured on the encoded bytes, so re-encoding alone can change it before any
            // scaling.
            long imgSize = byt.length;
            // Repeats because the new encoded size only roughly follows the pixel count; each pass
            // scales again from the latest bytes.
            while (imgSize > capacity * DEFAULT_TRANS_UNIT) {
                ByteArrayInputStream bais = new ByteArrayInputStream(byt);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                BufferedImage bufferedImage = ImageIO.read(bais);
                // Encoded size is treated as proportional to area, so each side scales by the
                // square root: 409600 bytes against a 100 KB limit gives sqrt(0.25) = 0.5, turning
                // 2000x1000 into 1000x500.
                double rate = Math.sqrt(capacity * DEFAULT_TRANS_UNIT / (double) imgSize);
                int newWidth = (int) (bufferedImage.getWidth() * rate);
                int newHeight = (int) (bufferedImage.getHeight() * rate);
                //png格式的图片使用带透明通道的ARGB，其余使用RGB
                int imageType = BufferedImage.TYPE_INT_RGB;
                // Other formats get an RGB canvas, so any alpha channel they had is dropped when
                // redrawn.
                if ("png".equalsIgnoreCase(suffix)) {
                    imageType = BufferedImage.TYPE_INT_ARGB;
                }
                BufferedImage compressImg = new BufferedImage(newWidth, newHeight, imageType);
                compressImg.getGraphics().drawImage(bufferedImage, 0, 0, newWidth, newHeight, null);
                // Encoded in the writer format chosen above, so jfif or jpe files come out as jpg
                // bytes.
                ImageIO.write(compressImg, format, baos);
                byt = baos.toByteArray();
                //关闭连接
                baos.close();
                bais.close();
                imgSize = byt.length;
            }
            return new ByteArrayInputStream(byt);
        } catch (Exception e) {
            // Any failure, including an unreadable image where ImageIO.read returns null, is
            // wrapped as an upload KDException naming the file.
            throw new KDException(e, BosErrorCode.uploadFailed,
                    new Object[] { "compress pic failed: " + fileName });
        }
    }

    /**
     * Reads the whole stream into memory, then returns either those exact bytes when EXIF needs no
     * rotation or a rotated RGB image re-encoded in the given format.
     */
    private static byte[] calRotateImage2Bytes(InputStream srcImgInputStream, String suffix) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] temp = new byte[8192];
        int bytesRead;
        while ((bytesRead = srcImgInputStream.read(temp)) != -1) {
            buffer.write(temp, 0, bytesRead);
        }
        byte[] byt = buffer.toByteArray();

        // Two separate streams over the same bytes because the EXIF reader consumes one before the
        // image is decoded from the other.
        try (ByteArrayInputStream tempByteArray = new ByteArrayInputStream(byt);
             ByteArrayInputStream tempByteArrayRead = new ByteArrayInputStream(byt)
        ) {
            int imageExifOrientation = ImageUtils.getImageExifOrientation(tempByteArray);
            double rotateByOrientation = ImageUtils.getRotateByOrientation(imageExifOrientation);
            if (rotateByOrientation != 0) {
                // The orientation angle is applied as its complement to 360, e.g. 90 becomes a 270
                // degree rotation.
                rotateByOrientation =  360 - rotateByOrientation;
                BufferedImage bufferedImage = ImageIO.read(tempByteArrayRead);
                int srcWidth = bufferedImage.getWidth();
                int srcHeigth = bufferedImage.getHeight();
                //计算图片旋转后新矩形框大小 保持一致
                Rectangle rectangle = calcRotatedRectangle(new Rectangle(new Dimension(srcWidth, srcHeigth)), rotateByOrientation);
                // Canvas is sized for the rotated image; TYPE_INT_RGB means rotated output never
                // keeps transparency.
                BufferedImage fixImage = new BufferedImage(rectangle.width, rectangle.height, BufferedImage.TYPE_INT_RGB);
                Graphics2D g2 = fixImage.createGraphics();
                // Translation centres the original image on the larger canvas before rotating
                // about its own centre, so no corner is clipped.
                g2.translate((rectangle.width - srcWidth) / 2, (rectangle.height - srcHeigth) / 2);
                g2.rotate(Math.toRadians(rotateByOrientation), srcWidth / 2, srcHeigth / 2);
                g2.drawImage(bufferedImage, null, null);
                try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                    ImageIO.write(fixImage, suffix, baos);
                    return baos.toByteArray();
                }
            } else {
                // Unrotated images keep their original encoding and size.
                return byt;
            }
        }
    }

    /**
     * Bounding box of a rectangle rotated about its centre, e.g. 200x100 at 270 degrees gives
     * 100x200.
     */
    private static Rectangle calcRotatedRectangle(Rectangle rectangle, double rotateByOrientation) {
        // Whole quarter turns are handled first: an odd count (90, 270) swaps width and height and
        // the leftover angle becomes the remainder after 90.
        if (rotateByOrientation >= 90) {
            if (((rotateByOrientation / 90) % 2) == 1) {
                int temp = rectangle.height;
                rectangle.height = rectangle.width;
                rectangle.width = temp;
            }
            rotateByOrientation = rotateByOrientation % 90;
        }
        // r is half the diagonal, the distance from the centre to each corner.
        double r = Math.sqrt(rectangle.height * rectangle.height + rectangle.width * rectangle.width) / 2;
        // Chord a corner travels for the remaining angle; at 0 degrees it is 0, so the box is just
        // the possibly swapped rectangle.
        double len = 2 * Math.sin(Math.toRadians(rotateByOrientation) / 2) * r;
        double angelAlpha = (Math.PI - Math.toRadians(rotateByOrientation)) / 2;
        double angelDataWidth = Math.atan((double) rectangle.height / rectangle.width);
        double angelDataHeight = Math.atan((double) rectangle.width / rectangle.height);
        // Horizontal and vertical parts of that chord give how far each side grows; the (int)
        // casts truncate.
        int len_data_width = (int) (len * Math.cos(Math.PI - angelAlpha - angelDataWidth));
        int len_data_height = (int) (len * Math.cos(Math.PI - angelAlpha - angelDataHeight));
        // Growth is added on both sides because rotation is about the centre.
        int desWidth = rectangle.width + len_data_width * 2;
        int desHeight = rectangle.height + len_data_height * 2;
        return new Rectangle(new Dimension(desWidth, desHeight));
    }
}

/*
 * Configures the shared file-service base for the image server. The base is given the image server
 * URL key, the preview URL key, an upload timeout, a preview-cache flag and a buffer size, all
 * read from system properties when the object is built. File size lookups report -1 when a tenant
 * setting and a registered image extension hand the download decision elsewhere.
 */
package kd.bos.fileservice.impl;

import kd.bos.fileservice.config.FileServiceTenantConfig;
import kd.bos.fileservice.extension.FileServiceExt;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 图片服务器文件服务
 */
public class ImageFileService extends AbstractFileService {
    private static final String FILESERVER_HTTP_URL = "imageServer.url";
    private static final String FILESERVER_PREVIEW_URL = "yunpan.previewUrl";
    private static final int DEFAULT_UPLOADTIMEOUT=60;
    private static final String PREVIEW_CACHE_ENABLE="filepreview.cache.enable";
    private static final boolean DEFAULT_PREVIEWCACHEENABLE=true;
    private static Log logger =  LogFactory.getLog(ImageFileService.class);

    /**
     * A non-numeric imageServer.upload.timeout throws NumberFormatException from the constructor;
     * there is no fallback to the default here.
     */
    private static int getUploadTimeout(){
        String s=System.getProperty("imageServer.upload.timeout");
        if(s!=null){
            return Integer.parseInt(s);
        }
        return DEFAULT_UPLOADTIMEOUT;
    }
    /**
     * An unset or empty property means enabled; any other value goes through Boolean.parseBoolean,
     * so only "true" in any letter case keeps the cache on.
     */
    private static boolean isPreviewcacheEnable(){
        String isCacheEnable = System.getProperty(PREVIEW_CACHE_ENABLE);
        if(isCacheEnable == null || "".equals(isCacheEnable)){
            return DEFAULT_PREVIEWCACHEENABLE;
        }else{
            return Boolean.parseBoolean(isCacheEnable);
        }
    }
    private static  int getBufferSize(){
        return Integer.parseInt(System.getProperty("filepreview.bufferSize", "8"));
    }
    public ImageFileService() {
        super(FILESERVER_HTTP_URL, FILESERVER_PREVIEW_URL,getUploadTimeout(), isPreviewcacheEnable(), getBufferSize());
    }
    @Override
    public int getMaxUploadSize() {
        // The default 52428800 equals 50 × 1024 × 1024.
        return Integer.parseInt(System.getProperty("imageServer.maxFileSize", "52428800"));
    }

    @Override
    public FileServiceExt getFileServiceExt() {
        return FileServiceExtFactory.getImageFileServiceExt();
    }

    @Override
    public long getFileSize(String path){
        // Returns -1 instead of asking the server when both the tenant flag and an image
        // file-service extension are present.
        if(FileServiceTenantConfig.DOWNLOAD_EXT_DECIDE_ENABLE.getBooleanTenant() && FileServiceExtFactory.hasImageFileServiceExt()){
            logger.info("has ext, return -1");
            return -1;
        }
        return super.getFileSize(path);
    }
}

/*
 * Configures the shared AbstractFileService base for the attachment file server, reading its
 * settings from JVM system properties. The server and preview URL keys, upload timeout, preview
 * cache switch and buffer size come from static helpers, because they must be ready for the super
 * constructor call. Upload size limits are read fresh on each call, the attachment extension comes
 * from FileServiceExtFactory, and getFileSize reports -1 instead of using the base lookup when a
 * tenant switch is on and an attachment extension is registered.
 */
package kd.bos.fileservice.impl;

import kd.bos.fileservice.config.FileServiceTenantConfig;
import kd.bos.fileservice.extension.FileServiceExt;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkInternal;

/**
 * 附件文件服务
 */
@SdkInternal
public class AttachmentFileService extends AbstractFileService {

	public static final String FILESERVER_HTTP_URL = "attachmentServer.url";

	public static final String FILESERVER_PREVIEW_URL = "yunpan.previewUrl";

	private static final String PREVIEW_CACHE_ENABLE = "filepreview.cache.enable";

	private static final int DEFAULT_UPLOADTIMEOUT = 60;

	private static final boolean DEFAULT_PREVIEWCACHEENABLE = true;

	private static Log logger = LogFactory.getLog(AttachmentFileService.class);

	public static int getUploadTimeout() {
		// 文件上传超时时间
		String s = System.getProperty("attachmentServer.upload.timeout");
		if (s != null) {
			// A value that is not an integer makes parseInt throw NumberFormatException, which
			// fails construction.
			return Integer.parseInt(s);
		} else {
			return DEFAULT_UPLOADTIMEOUT;
		}
	}

	private static int getBufferSize() {
		// 缓存大小，默认值 8
		String bufferSizeSetting = System.getProperty("filepreview.bufferSize", "8");
		// An absent property falls back to "8"; a non-numeric value throws NumberFormatException.
		return Integer.parseInt(bufferSizeSetting);
	}

	public static boolean isPreviewcacheEnable() {
		// 文件预览缓存开关，未配置时默认启用
		String isCacheEnable = System.getProperty(PREVIEW_CACHE_ENABLE);
		// An empty value counts as unset; any other value is true only if it reads "true" ignoring
		// case, so "yes" turns the cache off.
		if(isCacheEnable!=null && !"".equals(isCacheEnable)){
			return Boolean.parseBoolean(isCacheEnable);
		}
		return DEFAULT_PREVIEWCACHEENABLE;
	}

	public AttachmentFileService() {
		super(FILESERVER_HTTP_URL, FILESERVER_PREVIEW_URL, getUploadTimeout(), isPreviewcacheEnable(),
				getBufferSize());

	}

	@Override
	public int getMaxUploadSize() {
		// The default 52428800 is 50 × 1024 × 1024; maxUploadSize parses the same property as a
		// long, so only this int version fails on values above Integer.MAX_VALUE.
		return Integer.parseInt(System.getProperty("attachmentServer.maxFileSize", "52428800"));
	}

	@Override
	public long maxUploadSize() {
		return Long.parseLong(System.getProperty("attachmentServer.maxFileSize", "52428800"));
	}

	@Override
	public FileServiceExt getFileServiceExt() {
		return FileServiceExtFactory.getAttachFileServiceExt();
	}

    @Override
    public long getFileSize(String path) {
        // Both the tenant setting and a registered attachment extension are needed to skip the
        // base computation; otherwise the base class computes the size.
        if(FileServiceTenantConfig.DOWNLOAD_EXT_DECIDE_ENABLE.getBooleanTenant() && FileServiceExtFactory.hasAttachFileServiceExt()){
            logger.info("has ext, return -1");
            return -1;
        }
        return super.getFileSize(path);
    }
}

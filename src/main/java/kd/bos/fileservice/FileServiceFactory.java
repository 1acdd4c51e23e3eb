/*
 * Chooses and builds the FileService for images, attachments and electronic receipts, reading
 * settings from system properties that a tenant-prefixed key can override. In lightweight
 * deployments every getter returns the light service. Otherwise a built-in service is used unless
 * a type or storage class is configured; in that case a FileServiceImpl is built around that
 * storage class. Every result passes through an optional interceptor proxy that is looked up by
 * reflection and skipped when unavailable or disabled.
 */
package kd.bos.fileservice;

import java.lang.reflect.Method;

import kd.bos.fileservice.impl.AttachmentFileService;
import kd.bos.fileservice.impl.EreceiptService;
import kd.bos.fileservice.impl.ImageFileService;
import kd.bos.fileservice.manage.FileServiceType;
import kd.bos.fileservice.spiimpl.AttachmentFileServiceConfig;
import kd.bos.fileservice.spiimpl.EreceiptFileServiceConfig;
import kd.bos.fileservice.spiimpl.FileServiceImpl;
import kd.bos.fileservice.spiimpl.ImageFileServiceConfig;
import kd.bos.filestorage.spi.FileStorageConfig;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class FileServiceFactory {
	private final static String ATTACHMENT_FILESTORAGE_CLASSNAME = "attachmentServer.fileStorage.className";
	private final static String IMAGE_FILESTORAGE_CLASSNAME = "imageServer.fileStorage.className";
	private final static String ERECEIPT_FILESTORAGE_CLASSNAME = "ereceipt.fileStorage.className";
	private final static String LIGHT_FILE_STORAGE_CLASSNAME = "kd.bos.fileservice.lightfilestorage.LightFileStorage";
	private final static String MINIO_IMPLEMENTS_CLASSNAME = "kd.bos.filestorage.minio.MinIOStorage";
	private final static String ATTACHMENTSERVER_TYPE = "attachmentServer.type";
	private final static String IMAGESERVER_TYPE = "imageServer.type";
	private final static String ERECEIPT_TYPE = "ereceipt.type";
	private final static String ENABLE_ATTACHMENT_CENTER = "enable_attachment_center";
	private static final Log log = LogFactory.getLog(FileServiceFactory.class);
	/**
	 * Both stay null if RequestContext cannot be loaded; getTenantId then fails silently and
	 * settings fall back to untenanted keys.
	 */
	private static Method getOrCreateRequestContext;
	private static Method getTenantId;
	/**
	 * Cached interceptor factory method. It is set only after a successful lookup, so a failed
	 * lookup is retried on each call.
	 */
	private static Method fileServiceCreateMethod;
	
    static {
        try {
            Class<?> cls = Class.forName("kd.bos.context.RequestContext");
            getOrCreateRequestContext = cls.getMethod("getOrCreate");
            getTenantId = cls.getMethod("getTenantId");
        } catch (Exception e) {
            log.warn("FileServiceFactory static error.", e);
        }
	}

	public static FileService getImageFileService() {
		// Lightweight deployment takes precedence over all per-tenant type and class settings.
		if (Instance.isLightWeightDeploy()) {
			return getLightFileService();
		}
		FileService fileService;
		if (isDefaultImageFileStorageClass()) {
			fileService = new ImageFileService();
		} else {
			String fileStorageClassName = getPropertyByTenant(IMAGE_FILESTORAGE_CLASSNAME);
			// A type of "minio" overrides any configured class name with the MinIO storage class.
			if ("minio".equals(getPropertyByTenant(IMAGESERVER_TYPE))) {
				fileStorageClassName = MINIO_IMPLEMENTS_CLASSNAME;
			}
			FileStorageConfig fileStorageConfig = new ImageFileServiceConfig().getConfig();
			fileService = new FileServiceImpl(fileStorageConfig, FileServiceType.IMAGE.name(), fileStorageClassName);
		}
		// Image services are wrapped with proxy type "1"; attachment, receipt and light services
		// use "0".
		return newImageService(fileService);
	}
	
	public static FileService getAttachmentFileService() {
		if (Instance.isLightWeightDeploy()) {
			return getLightFileService();
		}
		FileService fileService;
		if (isDefaultAttachmentFileStorageClass()) {
			fileService = new AttachmentFileService();
		} else {
			String fileStorageClassName = getPropertyByTenant(ATTACHMENT_FILESTORAGE_CLASSNAME);
			if ("minio".equals(getPropertyByTenant(ATTACHMENTSERVER_TYPE))) {
				fileStorageClassName = MINIO_IMPLEMENTS_CLASSNAME;
			}
			FileStorageConfig fileStorageConfig = new AttachmentFileServiceConfig().getConfig();
			fileService = new FileServiceImpl(fileStorageConfig, FileServiceType.ATTACHMENT.name(), fileStorageClassName);
		}
		return newFileService(fileService);
	}
	
	@SdkInternal
	public static FileService getEreceiptService() {
		if (Instance.isLightWeightDeploy()) {
			return getLightFileService();
		}
		FileService fileService;
		if (isDefaultEreceiptFileStorageClass()) {
			fileService = new EreceiptService();
		} else {
			String fileStorageClassName = getPropertyByTenant(ERECEIPT_FILESTORAGE_CLASSNAME);
			if ("minio".equals(getPropertyByTenant(ERECEIPT_TYPE))) {
				fileStorageClassName = MINIO_IMPLEMENTS_CLASSNAME;
			}
			FileStorageConfig fileStorageConfig = new EreceiptFileServiceConfig().getConfig();
			fileService = new FileServiceImpl(fileStorageConfig, FileServiceType.ERECEIPT.name(), fileStorageClassName);
		}
		return newFileService(fileService);
	}

	/**
	 * 轻量级部署下使用的文件服务
	 *
	 * @return 文件服务对象，可能为代理对象
	 */
	@SdkInternal
	public static FileService getLightFileService() {
		// Light storage reads its configuration from the attachment config's light settings,
		// whatever service kind was requested.
		FileStorageConfig fileStorageConfig = new AttachmentFileServiceConfig().getLightConfig();
		FileService fileService = new FileServiceImpl(fileStorageConfig, FileServiceType.LIGHT.name(), LIGHT_FILE_STORAGE_CLASSNAME);
		return newFileService(fileService);
	}

	@SdkInternal
	public static boolean isDefaultAttachmentFileStorageClass() {
		// check spi config
		String fileServiceype = getPropertyByTenant(ATTACHMENTSERVER_TYPE);
		// Any non-empty type, not only minio, switches to the configurable path even when no class
		// name is set.
		if (StringUtils.isNotEmpty(fileServiceype)) {
			return false;
		}
		String className = getPropertyByTenant(ATTACHMENT_FILESTORAGE_CLASSNAME);
		return StringUtils.isEmpty(className);
	}
	
	@SdkInternal
	public static boolean isDefaultImageFileStorageClass() {
		String fileServiceype = getPropertyByTenant(IMAGESERVER_TYPE);
		if (StringUtils.isNotEmpty(fileServiceype)) {
			return false;
		}
		String className = getPropertyByTenant(IMAGE_FILESTORAGE_CLASSNAME);
		return StringUtils.isEmpty(className);
	}
	
	@SdkInternal
	public static boolean isDefaultEreceiptFileStorageClass() {
		String fileServiceype = getPropertyByTenant(ERECEIPT_TYPE);
		if (StringUtils.isNotEmpty(fileServiceype)) {
			return false;
		}
		String className = getPropertyByTenant(ERECEIPT_FILESTORAGE_CLASSNAME);
		return StringUtils.isEmpty(className);
	}

	private static FileService newFileService(FileService fileService){
		return newFileServiceProxy(fileService,"0");
	}

	private static FileService newImageService(FileService fileService){
		return newFileServiceProxy(fileService,"1");
	}

    /**
     * 除非附件中心开关为false，否则返回代理FileService
     * @param fileService
     * @param type
     * @return
     */
	private static FileService newFileServiceProxy(FileService fileService,String type){
		String isEnableAttachCenter = System.getProperty(ENABLE_ATTACHMENT_CENTER);
		// Only the exact string "false" disables the proxy, and it is read as a plain system
		// property, not per tenant.
		if("false".equals(isEnableAttachCenter))
			return fileService;

		String className = "kd.bos.service.attachment.FileServiceInterceptor";
		try {
			if(fileServiceCreateMethod==null){
				Class cs = Class.forName(className);
				fileServiceCreateMethod = cs.getMethod("createFileService", FileService.class,String.class);
			}
			// Static factory invoked with a null target; it receives the service and its type
			// code.
			return (FileService) fileServiceCreateMethod.invoke(null, fileService,type);
		} catch (Exception e) {
			// 拦截器不可用时返回原服务
			log.error("init class " + className + " error:", e);
		}
		// Any lookup or invocation failure is logged and the unwrapped service is returned, so
		// callers still receive a service.
		return fileService;
	}

	public static String getPropertyByTenant(String property) {
        String tenantId = getTenantId();
		if (StringUtils.isEmpty(tenantId)) {
			return System.getProperty(property);
		}
		// Example: with tenant t1, imageServer.type is read first as t1_imageServer.type; if that
		// is empty or unset, the plain imageServer.type value is used.
		String pValue = System.getProperty(tenantId + "_" + property);
		if (StringUtils.isEmpty(pValue)) {
			pValue = System.getProperty(property);
		}
		return pValue;
    }
    
    private static String getTenantId() {
        try {
            // Any failure, including null reflective handles or a non-string result, yields an
            // empty tenant id.
            return (String) getTenantId.invoke(getOrCreateRequestContext.invoke(null));
        } catch (Exception e) {
        }
        return "";
    }
}

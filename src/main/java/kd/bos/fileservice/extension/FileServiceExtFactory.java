/*
 * Chooses, separately for attachments and images, which FileServiceExt to use. The class name is
 * read through FileServiceFactory.getPropertyByTenant from three keys, newest generation first.
 * The class is instantiated by reflection once and kept in a volatile static field. The has*
 * methods report whether a non-stock extension is configured. Once a cached instance is set, it is
 * returned on every later call even if the tenant property changes.
 */
package kd.bos.fileservice.extension;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * 持有附件和图片两个 FileServiceExt 实例。
 * 根据租户参数指定的类名加载这些类，创建相应的实例；未指定时使用默认实现。
 */
@SdkPublic
public class FileServiceExtFactory {

    private static final Log logger = LogFactory.getLog(FileServiceExtFactory.class);
    
    /**
     * Each kind has three key generations: V3 is read first, then V2, then V1, and the first
     * non-empty value wins.
     */
    private static final String ATTACHMENT_SERVICE_CLASSNAME_V3 ="custom.fileservice.ext.impl.classname";
    private static final String IMAGE_SERVICE_CLASSNAME_V3 ="custom.image.fileservice.ext.impl.classname";
    private static final String ATTACHMENT_SERVICE_CLASSNAME_V2 ="fileservice.ext.impl.classname";
    private static final String IMAGE_SERVICE_CLASSNAME_V2 ="image.fileservice.ext.impl.classname";
    private static final String ATTACHMENT_SERVICE_CLASSNAME_V1 ="filepath.impl.classname";
    private static final String IMAGE_SERVICE_CLASSNAME_V1 ="image.filepath.impl.classname";
    
    
    /**
     * Filled lazily by the getters under the class lock. It is volatile so that a thread seeing a
     * non-null reference also sees the fully constructed object.
     */
    private static volatile FileServiceExt attachFileServiceExt = null;
    private static volatile FileServiceExt imageFileServiceExt = null;
    
    /**
     * Any V3 value counts as an extension, while a V2 or V1 value counts only when it differs from
     * the stock FilePathService name. The first non-empty key decides: with V2 set to
     * FilePathService and V1 set to another class, the result is false and V1 is never read.
     */
    public static boolean hasAttachFileServiceExt() {
    	String className = FileServiceFactory.getPropertyByTenant(ATTACHMENT_SERVICE_CLASSNAME_V3);
    	if (StringUtils.isNotEmpty(className)) {
    		return true;
    	}
    	className = FileServiceFactory.getPropertyByTenant(ATTACHMENT_SERVICE_CLASSNAME_V2);
    	if (StringUtils.isNotEmpty(className)) {
    	    return !"kd.bos.service.attachment.FilePathService".equals(className);
    	}
    	className = FileServiceFactory.getPropertyByTenant(ATTACHMENT_SERVICE_CLASSNAME_V1);
    	if (StringUtils.isNotEmpty(className)) {
    	    return !"kd.bos.service.attachment.FilePathService".equals(className);
    	}
    	return false;
    }
    
    /**
     * Same rule for images, with ImageFilePathService as the stock name.
     */
    public static boolean hasImageFileServiceExt() {
    	String className = FileServiceFactory.getPropertyByTenant(IMAGE_SERVICE_CLASSNAME_V3);
    	if (StringUtils.isNotEmpty(className)) {
    		return true;
    	}
    	className = FileServiceFactory.getPropertyByTenant(IMAGE_SERVICE_CLASSNAME_V2);
    	if (StringUtils.isNotEmpty(className)) {
    		return !"kd.bos.service.image.ImageFilePathService".equals(className);
    	}
    	className = FileServiceFactory.getPropertyByTenant(IMAGE_SERVICE_CLASSNAME_V1);
    	if (StringUtils.isNotEmpty(className)) {
    		return !"kd.bos.service.image.ImageFilePathService".equals(className);
    	}
    	return false;
    }
    
    
    /**
     * The second null test inside the synchronized block stops two racing threads from both
     * creating an instance.
     */
    public static FileServiceExt getAttachFileServiceExt() {
    	if (attachFileServiceExt == null) {
            synchronized (FileServiceExtFactory.class) {
                if (attachFileServiceExt == null) {
                    String className = getAttachFileServiceExtClass();
                    // Unlike hasAttachFileServiceExt, a value naming FilePathService is loaded
                    // here like any other class. Only an empty result from all three keys falls
                    // back to DefaultFileServiceExt.
                    if (!StringUtils.isEmpty(className)) {
                        try {
                            logger.info("getAttachFileServiceExt ext class " + className);
                            attachFileServiceExt = (FileServiceExt) Class.forName(className).newInstance();
                        } catch (Exception t) {
                            logger.error("getAttachFileServiceExt init class " + className + " error:", t);
                        }
                    } else {
                        attachFileServiceExt = new DefaultFileServiceExt();
                    }
                }
            }
        }
        return attachFileServiceExt;
    }
    
    
    /**
     * Returns the V3 value, else V2, else V1; when none is set, whatever the V1 lookup yields is
     * returned as is.
     */
    private static String getAttachFileServiceExtClass() {
    	//附件3.0
        String className = FileServiceFactory.getPropertyByTenant(FileServiceExtFactory.ATTACHMENT_SERVICE_CLASSNAME_V3);
        if (StringUtils.isEmpty(className)) {
            //附件2.0
            className = FileServiceFactory.getPropertyByTenant(FileServiceExtFactory.ATTACHMENT_SERVICE_CLASSNAME_V2);
        }
        if (StringUtils.isEmpty(className)) {
            //附件1.0
            className = FileServiceFactory.getPropertyByTenant(FileServiceExtFactory.ATTACHMENT_SERVICE_CLASSNAME_V1);
        }
        return className;
    }
    

    
    
    /**
     * Image counterpart of getAttachFileServiceExt, with the same null-on-failure behaviour. Both
     * lock on the class object, so attachment and image initialisation never run at the same time.
     */
    public static FileServiceExt getImageFileServiceExt() {
    	if (imageFileServiceExt == null) {
            synchronized (FileServiceExtFactory.class) {
                if (imageFileServiceExt == null) {
                    String className = getImageFileServiceExtClass();
                    if (!StringUtils.isEmpty(className)) {
                        try {
                            logger.info("ext class " + className);
                            imageFileServiceExt = (FileServiceExt) Class.forName(className).newInstance();
                        } catch (Exception t) {
                            logger.error("init class " + className + " error:", t);
                        }
                    } else {
                    	imageFileServiceExt = new DefaultFileServiceExt();
                    }
                }
            }
        }
        return imageFileServiceExt;
    }
    
    
    
    private static String getImageFileServiceExtClass() {
    	//图片3.0
        String className = FileServiceFactory.getPropertyByTenant(FileServiceExtFactory.IMAGE_SERVICE_CLASSNAME_V3);
        if (StringUtils.isEmpty(className)) {
            //图片2.0
            className = FileServiceFactory.getPropertyByTenant(FileServiceExtFactory.IMAGE_SERVICE_CLASSNAME_V2);
        }
        if (StringUtils.isEmpty(className)) {
            //图片1.0
            className = FileServiceFactory.getPropertyByTenant(FileServiceExtFactory.IMAGE_SERVICE_CLASSNAME_V1);
        }
        return className;
    }
    
    /**
     * Creates a fresh pass-through instance on each call rather than returning a cached one.
     */
    public static FileServiceExt getDefaultFileServiceExt() {
        return new DefaultFileServiceExt();
    }

    /**
     * Inherits every default method, so each operation returns its input unchanged.
     */
    static class DefaultFileServiceExt implements FileServiceExt {
    }

}

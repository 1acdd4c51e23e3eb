/*
 * Creates file storage implementations by reflection from a fully qualified class name, making a
 * new instance on every call. The second method creates the instance first and then applies the
 * given FileStorageConfig through setConfig once before returning it.
 */
package kd.bos.fileservice.spiimpl;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.filestorage.spi.FileStorageConfig;
import kd.bos.filestorage.spi.FileStorageService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 按类名加载文件存储实现
 */
public class FileStorageSPIFactory {
    private static final Log logger = LogFactory.getLog(FileStorageSPIFactory.class);

    public static FileStorageService getFileStorageService(String className) {
        try {
            // The class needs a public no-argument constructor. A missing class, a failed
            // construction or a class that is not a FileStorageService all throw inside the try,
            // and each is logged and rethrown as KDException with bOSNotImplemented.
            return (FileStorageService) Class.forName(className).newInstance();
        } catch (Exception e) {
            logger.error("init file storage class " + className + " error:", e);
            throw new KDException(e, BosErrorCode.bOSNotImplemented, "file storage class " + className + " can't be loaded");
        }
    }

    public static FileStorageService getFileStorageService(String fileServiceType, String className,
            FileStorageConfig fileStorageConfig) {
        FileStorageService fileStorageService = getFileStorageService(className);
        fileStorageService.setConfig(fileStorageConfig);
        return fileStorageService;
    }
}

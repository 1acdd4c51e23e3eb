/*
 * Builds FileStorageConfig objects from JVM system properties. The ereceipt and image config
 * classes reuse the static config method with their own keys.
 */
package kd.bos.fileservice.spiimpl;

import kd.bos.filestorage.spi.FileStorageConfig;

/**
 * 二开文件存储配置，取自与文件服务相同的参数
 */
public class AttachmentFileServiceConfig {
    private static final String FILESERVER_HTTP_URL = "attachmentServer.url";
    private static final String MAX_FILE_SIZE = "attachmentServer.maxFileSize";
    /**
     * 52428800 is 50 × 1024 × 1024 bytes, used when the max-size property is unset.
     */
    private static final String DEFAULT_MAX_FILE_SIZE = "52428800";

    public FileStorageConfig getConfig() {
        return config(FILESERVER_HTTP_URL, MAX_FILE_SIZE);
    }

    /**
     * 轻量级部署：文件存在本地，没有文件服务器地址
     */
    public FileStorageConfig getLightConfig() {
        return config(null, MAX_FILE_SIZE);
    }

    /**
     * 按参数名取文件服务器地址（可为空）和单个文件上传最大限制
     */
    static FileStorageConfig config(String httpUrlKey, String maxFileSizeKey) {
        FileStorageConfig config = new FileStorageConfig();
        // A null key (the light deployment) leaves the server URL unset. A key whose property is
        // missing sets it to null.
        if (httpUrlKey != null) {
            config.setFileServerHttpUrl(System.getProperty(httpUrlKey));
        }
        // A non-numeric value, or one above Integer.MAX_VALUE, makes parseInt throw
        // NumberFormatException.
        config.setMaxUploadSize(Integer.parseInt(System.getProperty(maxFileSizeKey, DEFAULT_MAX_FILE_SIZE)));
        return config;
    }
}

package kd.bos.fileservice.spiimpl;

import kd.bos.filestorage.spi.FileStorageConfig;

/**
 * 二开文件存储配置，取自与文件服务相同的参数
 */
public class AttachmentFileServiceConfig {
    private static final String FILESERVER_HTTP_URL = "attachmentServer.url";
    private static final String MAX_FILE_SIZE = "attachmentServer.maxFileSize";
    private static final String DEFAULT_MAX_FILE_SIZE = "52428800";

    public FileStorageConfig getConfig() {
        FileStorageConfig config = new FileStorageConfig();
        config.setFileServerHttpUrl(System.getProperty(FILESERVER_HTTP_URL));
        config.setMaxUploadSize(Integer.parseInt(System.getProperty(MAX_FILE_SIZE, DEFAULT_MAX_FILE_SIZE)));
        return config;
    }

    /**
     * 轻量级部署：文件存在本地，没有文件服务器地址
     */
    public FileStorageConfig getLightConfig() {
        FileStorageConfig config = new FileStorageConfig();
        config.setMaxUploadSize(Integer.parseInt(System.getProperty(MAX_FILE_SIZE, DEFAULT_MAX_FILE_SIZE)));
        return config;
    }
}

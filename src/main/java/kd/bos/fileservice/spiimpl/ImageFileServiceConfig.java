package kd.bos.fileservice.spiimpl;

import kd.bos.filestorage.spi.FileStorageConfig;

/**
 * 二开文件存储配置，取自与文件服务相同的参数
 */
public class ImageFileServiceConfig {
    private static final String FILESERVER_HTTP_URL = "imageServer.url";
    private static final String MAX_FILE_SIZE = "imageServer.maxFileSize";
    private static final String DEFAULT_MAX_FILE_SIZE = "52428800";

    public FileStorageConfig getConfig() {
        FileStorageConfig config = new FileStorageConfig();
        config.setFileServerHttpUrl(System.getProperty(FILESERVER_HTTP_URL));
        config.setMaxUploadSize(Integer.parseInt(System.getProperty(MAX_FILE_SIZE, DEFAULT_MAX_FILE_SIZE)));
        return config;
    }
}

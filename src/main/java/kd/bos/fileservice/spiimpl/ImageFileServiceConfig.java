/*
 * Uses the attachment config builder with image server keys. A missing max size falls back to
 * 52428800 bytes, and a missing URL property leaves the server URL null.
 */
package kd.bos.fileservice.spiimpl;

import kd.bos.filestorage.spi.FileStorageConfig;

/**
 * 二开文件存储配置，取自与文件服务相同的参数
 */
public class ImageFileServiceConfig {
    private static final String FILESERVER_HTTP_URL = "imageServer.url";
    private static final String MAX_FILE_SIZE = "imageServer.maxFileSize";

    public FileStorageConfig getConfig() {
        return AttachmentFileServiceConfig.config(FILESERVER_HTTP_URL, MAX_FILE_SIZE);
    }
}

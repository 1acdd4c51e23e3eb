/*
 * Plain holder of an upload size limit and a file server HTTP address, handed to storage
 * implementations through FileStorageService.setConfig; the fields stay 0 and null until set.
 */
package kd.bos.filestorage.spi;

/**
 * 文件存储配置
 */
public class FileStorageConfig {
    private int maxUploadSize;
    private String fileServerHttpUrl;

    public int getMaxUploadSize() {
        return maxUploadSize;
    }

    public void setMaxUploadSize(int maxUploadSize) {
        this.maxUploadSize = maxUploadSize;
    }

    public String getFileServerHttpUrl() {
        return fileServerHttpUrl;
    }

    public void setFileServerHttpUrl(String fileServerHttpUrl) {
        this.fileServerHttpUrl = fileServerHttpUrl;
    }
}

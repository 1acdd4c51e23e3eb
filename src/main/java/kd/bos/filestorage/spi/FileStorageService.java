/*
 * Contract for a pluggable file store: it is configured through setConfig, reports which
 * extensions it refuses or allows, hands out a ticket, and uploads, reads, deletes, checks and
 * sizes files by path. Extending Closeable lets callers release an implementation with
 * try-with-resources.
 */
package kd.bos.filestorage.spi;

import java.io.Closeable;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 文件存储底层实现接口（二开存储、轻量级存储实现此接口）
 */
public interface FileStorageService extends Closeable {

    void setConfig(FileStorageConfig fileStorageConfig);

    List<String> getForbiddenExtensions() throws Exception;

    /**
     * 允许上传的扩展名，默认不限制（空列表）
     */
    default List<String> getAllowExtensions() throws Exception {
        // Collections.emptyList is immutable, so callers must not add to the returned list.
        return Collections.emptyList();
    }

    String getTicket() throws Exception;

    /**
     * @return 保存后的文件路径
     */
    String upload(InputStream inputStream, String path, String fileName, boolean isCreateNewFileWhenExists,
            Map<String, String> headers) throws Exception;

    InputStream getInputStream(String path, String userAgent) throws Exception;

    void delete(String path) throws Exception;

    boolean exists(String path) throws Exception;

    /**
     * 文件大小，默认未知（-1）
     */
    default long getFileSize(String path) throws Exception {
        return -1;
    }
}

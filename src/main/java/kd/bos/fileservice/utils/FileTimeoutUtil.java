/*
 * Defers cleanup of temporary files. Each removeFile call schedules one task on a shared scheduler
 * that, after the delay, closes the given stream if there is one and then deletes the file.
 * Failures in either step are logged as warnings, never thrown.
 */
package kd.bos.fileservice.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 临时文件定时清理：延时后关闭流并删除文件
 */
public class FileTimeoutUtil {
    private static final Log logger = LogFactory.getLog(FileTimeoutUtil.class);

    /**
     * A single daemon thread runs the tasks one after another. Because it is a daemon, pending
     * removals do not keep the JVM alive, and tasks still waiting at exit never run.
     */
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "fileservice-temp-file-remover");
        thread.setDaemon(true);
        return thread;
    });

    public static void removeFile(String path, InputStream in, long delayMillis) {
        scheduler.schedule(() -> {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    logger.warn("close stream of temp file error: " + path, e);
                }
            }
            File file = new File(path);
            // A file that is already gone, for example deleted by the caller first, is skipped
            // without a warning, so this works as a fallback behind an immediate delete.
            if (file.exists() && !file.delete()) {
                logger.warn("delete temp file fail: " + path);
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
    }
}

/*
 * Stand-in for the platform's attachment path service kd.bos.service.attachment.FilePathService,
 * loaded by name (FileServiceExtTestImpl, FileServiceExtTestImpl2, and the keys
 * fileservice.ext.impl.classname / filepath.impl.classname, read as a FileServiceExt or FilePath).
 * It hands out ids for stored paths: save(path) answers a new id and remembers its path,
 * getRealPath(id) answers that path, and a plain path (no id of this service) passes through.
 * The ids live in memory for the life of the JVM.
 */
package kd.bos.service.attachment;

import java.io.InputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.extension.FileServiceExt;
import kd.bos.fileservice.path.FilePath;
import kd.bos.util.StringUtils;

public class FilePathService implements FileServiceExt, FilePath {

    private static final Map<String, String> PATHS = new ConcurrentHashMap<>();

    private final String idPrefix;

    public FilePathService() {
        this("attachment-");
    }

    protected FilePathService(String idPrefix) {
        this.idPrefix = idPrefix;
    }

    @Override
    public String save(String path) {
        String id = idPrefix + UUID.randomUUID().toString().replace("-", "");
        PATHS.put(id, path);
        return id;
    }

    @Override
    public String getRealPath(String idOrPath) {
        String path = PATHS.get(idOrPath);
        return path == null ? idOrPath : path;
    }

    /** A file needs a name to be stored; the stream is handed on as it is. */
    @Override
    public InputStream checkFile(InputStream in, String fileName) {
        if (StringUtils.isBlank(fileName)) {
            throw new KDException(BosErrorCode.paramError, "file name is empty");
        }
        return in;
    }
}

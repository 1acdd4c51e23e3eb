/*
 * Pass-through FilePath that the factory falls back to. save and getRealPath return their
 * argument, and checkFile returns the same stream, so paths and content go through unchanged.
 */
package kd.bos.fileservice.path;

import java.io.InputStream;

/**
 * The type Default file path impl.
 */
@Deprecated
public class DefaultFilePathImpl implements FilePath {
    /**
     * Save string.
     *
     * @param path the path
     * @return the string
     */
    @Override
    public String save(String path) {
        return path;
    }

    /**
     * Gets real path.
     *
     * @param idOrPath the id or path
     * @return the real path
     */
    @Override
    public String getRealPath(String idOrPath) {
        return idOrPath;
    }

    /**
     * Check file input stream.
     *
     * @param in       the in
     * @param fileName the file name
     * @return the input stream
     */
    @Override
    public InputStream checkFile(InputStream in, String fileName) {
        return in;
    }
}

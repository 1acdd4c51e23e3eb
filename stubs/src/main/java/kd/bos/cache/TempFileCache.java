/*
 * Stand-in for the platform's temp-file cache kd.bos.cache.TempFileCache. A temp file is held by
 * the stand-in file server (its /tempfile/upload.do endpoint) and named by its URL; the stream of
 * a URL is read over HTTP.
 */
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class TempFileCache {

    public InputStream getInputStream(String url) throws IOException {
        return new URL(url).openStream();
    }
}

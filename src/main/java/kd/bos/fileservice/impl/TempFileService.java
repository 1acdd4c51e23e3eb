/*
 * Configures the shared file-service base for temporary files, using the attachment server URL key
 * and an upload timeout and maximum size read from system properties. Unset or unparsable values
 * fall back silently to the defaults instead of failing.
 */
package kd.bos.fileservice.impl;

/**
 * 临时文件服务
 */
public class TempFileService extends AbstractFileService {
    
    private static final String FILESERVER_HTTP_URL = "attachmentServer.url";
    private static final String TEMPFILE_UPLOAD_TIMEOUT_S = "tempfile.upload.timeout";
    private static final String TEMPFILE_UPLOAD_MAXSIZE_B = "tempfile.upload.maxsize";
    
    private static final int DEFAULT_UPLOAD_TIMEOUT = 60;
    /**
     * 100 * 1024 * 1024 = 104857600.
     */
    private static final int DEFAULT_UPLOAD_MAXSIZE = 100 * 1024 * 1024;
    
    public TempFileService() {
        super(FILESERVER_HTTP_URL, getUploadTimeout());
    }

    /**
     * 默认60秒
     */
    public static int getUploadTimeout() {
    	// Read again on every call; a value that Integer.parseInt rejects is ignored and 60 is
    	// returned.
    	String s = System.getProperty(TEMPFILE_UPLOAD_TIMEOUT_S);
    	if (s != null) {
        	try {
        		return Integer.parseInt(s);
        	} catch (Exception e) {    		
        	}
    	}
        return DEFAULT_UPLOAD_TIMEOUT;
    }

    
    /**
     * 默认为100M
     * @return max file size
     */
    @Override
    public int getMaxUploadSize() {
        // Same fallback rule as the timeout: an unset or non-integer property yields the default.
        String max = System.getProperty(TEMPFILE_UPLOAD_MAXSIZE_B);
        if (max != null) {
	    	try {
	    		return Integer.parseInt(max);
	    	} catch (Exception e) {    		
	    	}
        }
        return DEFAULT_UPLOAD_MAXSIZE;
    }
}

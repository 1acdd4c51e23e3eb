/*
 * Hook points that the file service calls around saving, resolving, checking, encrypting,
 * decrypting and serving files. Every default returns its input unchanged, so an implementation
 * overrides only the steps it needs.
 */
package kd.bos.fileservice.extension;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface FileServiceExt {
	
	/**
	 * Map key under which beforeWrite returns the stream to be written out.
	 */
	String RETURN_IN = "returnInputStream";
    String FILE_SIZE = "fileSize";

	default String save(String path) {
        return path;
    }

    default String getRealPath(String idOrPath) {
        return idOrPath;
    }
    
    @SdkInternal
    default InputStream checkFile(InputStream in, String fileName) {
        return in;
    }
    
   
    /**
     * 加密
     */
    @SdkInternal
    default InputStream encode(String path, InputStream inputStream) {
        return inputStream;
    }
    
    
    /**
     * 解密
     */
    @SdkInternal
    default InputStream decode(String path, InputStream inputStream) {
        return inputStream;
    }

    /**
     * 文件删除后扩展
     */
    default void afterDeleteFile(String idOrPath) {
    }

    @SdkInternal
    default InputStream beforeWriteToResponse(String idOrPath, InputStream inputStream, String userAgent) {
        return decode(idOrPath,inputStream);
    }
    
    /**
     * The default chain is beforeWrite, then beforeWriteToResponse, then decode. An override of
     * decode alone therefore already changes what is written. The returned map is a new mutable
     * HashMap holding only the RETURN_IN entry.
     */
    @SdkInternal
    default Map<String, Object> beforeWrite(String idOrPath, InputStream inputStream, String userAgent, Map<String, Object> condition) {
        InputStream in = beforeWriteToResponse(idOrPath,inputStream,userAgent);
        Map<String, Object> ret = new HashMap<>();
        ret.put(FileServiceExt.RETURN_IN, in);
        return ret;
    }
}

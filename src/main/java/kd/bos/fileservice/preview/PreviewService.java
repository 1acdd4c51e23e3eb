/*
 * Contract for file preview. It has plain and WPS variants, each in a direct form that takes a
 * path and a cache form that takes an already-open stream, plus matching removals. Results are
 * maps keyed by PreviewParams names. init is optional and does nothing by default;
 * PreviewServiceFactory calls it once before handing out an instance.
 */
package kd.bos.fileservice.preview;

import java.io.InputStream;
import java.util.Map;

import kd.bos.fileservice.FileService;

/**
 * <p>
 * 文件预览接口<br/>
 */
public interface PreviewService {

	/**
	 * 以文件服务初始化预览服务
	 * @param fileService 文件所在的文件服务
	 */
	default void init(FileService fileService) {
	}

	Map<String, Object> preview(String fileName, String path, String userAgent);

	void removePreview(String id);

	Map<String, Object> previewFromCache(String fileName, String path, String userAgent, InputStream cacheIn);

	Map<String, Object> previewWPS(String fileName, String path, String userAgent, Map<String, String> config);

	Map<String, Object> previewFromCacheWPS(String fileName, String path, String userAgent, InputStream cacheIn,
			Map<String, String> config);

	void deletePreviewCacheWps(String url, Map<String, String> config);

	void deletePreviewWps(String path, Map<String, String> config);
}

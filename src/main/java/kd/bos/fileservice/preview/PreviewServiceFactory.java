/*
 * Builds a new DefaultPreviewServiceImpl on each call and runs init with the given file service
 * before returning it.
 */
package kd.bos.fileservice.preview;

import kd.bos.fileservice.FileService;

/**
 * <p>
 * 预览服务工厂<br/>
 */
public class PreviewServiceFactory {

	public static PreviewService getPreviewService(FileService fileService) {
		PreviewService previewService = new DefaultPreviewServiceImpl();
		previewService.init(fileService);
		return previewService;
	}
}

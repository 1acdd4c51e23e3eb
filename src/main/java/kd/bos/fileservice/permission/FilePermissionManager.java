/*
 * Rejects any path that has a ".." segment, splitting on both slash and backslash, by throwing
 * KDException with the upload or download error code; any other path is returned unchanged.
 * Example: "a/../b" and "a\..\b" fail, while "a/..b" and "..x" pass.
 */
package kd.bos.fileservice.permission;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;

/**
 * <p>
 * 文件路径权限校验：不允许通过..越出存储目录<br/>
 */
public class FilePermissionManager {

	public static String checkUploadPath(String path) {
		if (hasParentSegment(path)) {
			throw new KDException(BosErrorCode.uploadFailed, "invalid file path: " + path);
		}
		return path;
	}

	public static String checkDownloadPath(String path, FileService fileService) {
		if (hasParentSegment(path)) {
			throw new KDException(BosErrorCode.downloadFailed, "invalid file path: " + path);
		}
		return path;
	}

	/**
	 * A null path counts as having no parent segment, so both checks return it as null.
	 */
	private static boolean hasParentSegment(String path) {
		if (path == null) {
			return false;
		}
		for (String segment : path.split("[/\\\\]")) {
			if ("..".equals(segment)) {
				return true;
			}
		}
		return false;
	}
}

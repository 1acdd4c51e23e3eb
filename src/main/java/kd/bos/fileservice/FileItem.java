/*
 * Carries one file to upload: its name, target path and content stream, plus option flags and
 * identifiers that callers set as needed. close is the only method that does more than get or set
 * a field. It closes the stream and then deletes any temp files registered through setTempFiles.
 * Failures at either step are logged rather than thrown, so close itself never throws.
 */
package kd.bos.fileservice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.annotation.SdkPublic;

/**
 * <p>
 * 要上传（或转存）的一个文件<br/>
 */
@SdkPublic
public class FileItem {
	/**
	 * Shared by all instances and used only by close to report failures.
	 */
	private static Log logger = LogFactory.getLog(FileItem.class);

	private String fileName;
	private String path;
	private InputStream inputStream;
	private boolean createNewFileWhenExists;
	private boolean verified;
	private String appId;
	private String fId;
	private String type;
	private String pageId;
	private String tempFileUrl;
	// FileItemParser 解析请求时产生的磁盘临时文件，close 时删除
	private File[] tempFiles;

	/**
	 * The flags start false and the identifiers null until their setters run. This class closes
	 * the stream only in close().
	 */
	public FileItem(String fileName, String path, InputStream inputStream) {
		this.fileName = fileName;
		this.path = path;
		this.inputStream = inputStream;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	public boolean isCreateNewFileWhenExists() {
		return createNewFileWhenExists;
	}

	public void setCreateNewFileWhenExists(boolean createNewFileWhenExists) {
		this.createNewFileWhenExists = createNewFileWhenExists;
	}

	public boolean isVerified() {
		return verified;
	}

	public void setVerified(boolean verified) {
		this.verified = verified;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getFId() {
		return fId;
	}

	public void setFId(String fId) {
		this.fId = fId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPageId() {
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public String getTempFileUrl() {
		return tempFileUrl;
	}

	public void setTempFileUrl(String tempFileUrl) {
		this.tempFileUrl = tempFileUrl;
	}

	/**
	 * The array is kept as given and has no getter, so these files are reached only through
	 * close().
	 */
	public void setTempFiles(File[] tempFiles) {
		this.tempFiles = tempFiles;
	}

	/**
	 * 关闭文件流，并删除解析请求时产生的临时文件
	 */
	public void close() {
		// A failed stream close is only logged, so the temp files below are still deleted.
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				logger.error("close FileItem stream error", e);
			}
		}
		if (tempFiles != null) {
			for (File file : tempFiles) {
				// Files that are already gone are skipped. A failed delete logs a warning and the
				// loop moves on to the next file.
				if (file.exists() && !file.delete()) {
					logger.warn("delete temp file fail: " + file.getPath());
				}
			}
			// Clearing the array makes a second close() skip the delete loop. The stream field is
			// not cleared, so its close() is called again.
			tempFiles = null;
		}
	}
}

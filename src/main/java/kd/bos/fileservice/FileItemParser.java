/*
 * Turns a multipart servlet request into one FileItem. commons-fileupload parses the parts and
 * buffers any part over 100 KB in a temp directory. Known form fields are then copied onto the
 * item, and the last file part's stream becomes its content. Temp files found on disk are attached
 * to the item, and parse failures are rethrown as KDException with uploadFailed.
 */
package kd.bos.fileservice;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;

/**
 * <p>
 * 将HttpRequest解析为FileItem<br/>
 * 
 */
public class FileItemParser {
	private static Log logger = LogFactory.getLog(FileItemParser.class);
	
	// 缓存文件默认存放在tmp目录下的ierpupload
	private static String uploadTempDir = System.getProperty("java.io.tmpdir") + "/ierpupload";

	/**
	 * Uses the shared default directory under java.io.tmpdir; callers needing another location
	 * call the two-argument overload.
	 */
	public static FileItem parseHttpRequest(HttpServletRequest request) {
		return parseHttpRequest(request,uploadTempDir);
	}

	/**
	 * <将Httprequestparse为FileItem><br/>
	 * 
	 * @param request
	 * @param uploadTempDir 临时文件目录
	 * @return FileItem
	 */
	public static FileItem parseHttpRequest(HttpServletRequest request,String uploadTempDir) {
		DiskFileItemFactory factory = new DiskFileItemFactory();
		factory.setSizeThreshold(102400);// 内存缓存100k
		// 当inputstream超过配置的sizeThreshold时，使用uploadTempDir承载临时文件
		Path tempDir = Paths.get(uploadTempDir);
		// A missing directory is created with its parents. A failure is logged and rethrown as
		// createDirectoryFailed; this happens outside the try below, so it is not reported as
		// uploadFailed.
		if (!tempDir.toFile().exists()) {
			try {
				Files.createDirectories(tempDir);
			} catch (Exception ex) {
				logger.error("createDirectories error", ex);
				throw new KDException(ex, BosErrorCode.createDirectoryFailed, "can't create directory, path:'" + uploadTempDir + "'");
			}
		}
		factory.setRepository(tempDir.toFile());// 文件内容当大小超过sizeThreshold时放入临时文件
		ServletFileUpload upload = new ServletFileUpload(factory);
		List<File> tempFiles = new ArrayList<>();
		InputStream in = null;
		try {
			List<org.apache.commons.fileupload.FileItem> fileItems = upload.parseRequest(request);// 解析request

			String appId = null;
			String fId = null;
			String fileName = null;
			String type = null;
			String url = null;
			String pageId = null;
			String createNewFileWhenExistsStr = null;
			for (org.apache.commons.fileupload.FileItem fileItem : fileItems) {
				if (fileItem instanceof DiskFileItem) {
					File tempfile = ((DiskFileItem) fileItem).getStoreLocation();
					// Only parts already written to disk are collected, so in-memory parts, whose
					// store location does not yet exist, are skipped.
					if (tempfile != null && tempfile.exists()) {
						tempFiles.add(tempfile);
					}
				}
				// Unrecognised field names are ignored, and a repeated field keeps its last value.
				if (fileItem.isFormField()) {// 参数
					String name = fileItem.getFieldName();
					if (name.equals("url"))
						url = fileItem.getString("UTF-8");
					else if (name.equals("createNewFileWhenExists"))
						createNewFileWhenExistsStr = fileItem.getString("UTF-8").trim();
                    else if (name.equals("appId"))
                    	appId = fileItem.getString("UTF-8");
                    else if (name.equals("fId"))
                    	fId = fileItem.getString("UTF-8");
                    else if (name.equals("type")) 
						type = fileItem.getString("UTF-8");
                    else if (name.equals("pageId"))
                    	pageId = fileItem.getString("UTF-8");
				} else {// 文件，只保留最后一个文件的流，关闭之前的
					// With several file parts, each earlier stream is closed before the next is
					// opened, so only the last file's stream and name are kept.
					IOUtils.closeQuietly(in);
					in = fileItem.getInputStream();
					fileName = fileItem.getName();
					// filename 可能含路径，只保留最后一个/之后的部分
                    fileName = fileName.replaceAll("\\\\", "/");
					// Example: a browser-supplied name C:\docs\a.txt becomes C:/docs/a.txt and
					// then a.txt.
					int index = -1;
					if ((index = fileName.lastIndexOf('/')) != -1) {
						fileName = fileName.substring(index + 1);
                    }
				}

			}

			// With no file part, both the name and the stream stay null.
			FileItem item = new FileItem(fileName, url, in);

			// 设置临时文件，当close的时候，删除临时文件
			if (!tempFiles.isEmpty()) {
				item.setTempFiles(tempFiles.toArray(new File[tempFiles.size()]));
			}

			if (createNewFileWhenExistsStr != null) {
				// parseBoolean yields true only for "true" in any case; any other text, including
				// an empty trimmed value, sets false.
				item.setCreateNewFileWhenExists(Boolean.parseBoolean(createNewFileWhenExistsStr));
			}
			// Blank values leave the item's own defaults untouched.
			if (!StringUtils.isBlank(appId)) {
				item.setAppId(appId);
			}
			if (!StringUtils.isBlank(fId)) {
                item.setFId(fId);
			}
			if (!StringUtils.isBlank(type)) {
                item.setType(type);
			}
			if (!StringUtils.isBlank(pageId)) {
                item.setPageId(pageId);
			}
			return item;
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.uploadFailed, "parse HttpRequest FileItem error.");
		}
	}

	
}

/*
 * Stores uploaded files on local disk in a filestorage directory under the process working
 * directory, with no ticket and no forbidden extensions. Every read, existence check, delete and
 * size call first passes its path through checkInRoot, which rejects anything that normalizes
 * outside the root or to the root itself. upload builds its target with createFilePath, which runs
 * the same check and creates parent directories. getInputStream and getFileSize convert separators
 * with formatPath first, while download, delete and exists use the path as given. After a
 * successful delete, empty directories under the root are pruned.
 */
package kd.bos.fileservice.lightfilestorage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.filestorage.spi.FileStorageConfig;
import kd.bos.filestorage.spi.FileStorageService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

import org.apache.commons.io.FilenameUtils;

public class LightFileStorage implements FileStorageService {
	private FileStorageConfig fileStorageConfig;

	/**
	 * Absolute storage root, fixed once at class load; every path check compares against it.
	 */
	private static String rootPath;

	/**
	 * Read at class load from the attachmentServer.maxFileSize system property, with the literal
	 * default when unset; a non-numeric value makes static initialization fail.
	 */
	private static int maxUploadSize;

	private static final String STORAGE_DIR = "filestorage";

	private static Log logger = LogFactory.getLog(LightFileStorage.class);

	static {
		String userDir = System.getProperty("user.dir");
		String path = userDir + File.separator + STORAGE_DIR;
		// 对文件路径正规化，替换掉..
		rootPath = FilenameUtils.normalize(path);
		maxUploadSize = Integer.parseInt(System.getProperty("attachmentServer.maxFileSize", "52428800"));
	}

	@Override
	public void setConfig(FileStorageConfig fileStorageConfig) {
		this.fileStorageConfig = fileStorageConfig;
		// The config must be non-null; it receives this storage's static upload limit.
		this.fileStorageConfig.setMaxUploadSize(maxUploadSize);
	}

	@Override
	public List<String> getForbiddenExtensions() throws Exception {
		// An empty list means this storage rejects no extension.
		return new ArrayList<String>();
	}

	@Override
	public String getTicket() throws Exception {
		// No ticket is issued, so callers get null.
		return null;
	}

	@Override
	public String upload(InputStream inputStream, String path, String fileName, boolean isCreateNewFileWhenExists,
			Map<String, String> headers) throws Exception {
		// When path is non-empty, fileName is ignored and path alone names the file relative to
		// the root.
		String filePath = createFilePath(path, fileName);
		// 文件已存在且要求新建文件时，另存为 name(n).ext
		String basePath = FilenameUtils.removeExtension(filePath);
		// The extension keeps its dot: root/a/report.pdf gives basePath root/a/report and
		// extension .pdf, and a name with no extension gives an empty one.
		String extension = filePath.substring(basePath.length());
		// Tries (1), (2) and so on until a name is free: if report.pdf and report(1).pdf exist,
		// the file becomes report(2).pdf. Without the flag, FileOutputStream truncates and
		// overwrites an existing file.
		for (int i = 1; isCreateNewFileWhenExists && new File(filePath).exists(); i++) {
			filePath = basePath + "(" + i + ")" + extension;
		}
		// The caller's input stream is read to its end but not closed here; only the output
		// streams are closed by try-with-resources.
		try (FileOutputStream fos = new FileOutputStream(filePath);
				BufferedOutputStream bos = new BufferedOutputStream(fos);) {
			byte[] writeByte = new byte[8192];
			int len = 0;
			while ((len = inputStream.read(writeByte)) != -1) {
				bos.write(writeByte, 0, len);
			}
			bos.flush();
		}
		// Returns the absolute stored path, including any (n) suffix.
		return filePath;
	}

	@Override
	public InputStream getInputStream(String path, String userAgent) throws Exception {
		path = formatPath(path);
		checkInRoot(path);
		// The returned stream is open, and closing it falls to the caller.
		return new FileInputStream(path);
	}

	public void download(String path, OutputStream out, String userAgent) throws Exception {
		checkInRoot(path);
		// out is flushed but left open for the caller.
		try (FileInputStream fis = new FileInputStream(path); BufferedInputStream bis = new BufferedInputStream(fis);) {
			byte[] writeByte = new byte[8192];
			int len = 0;
			while ((len = bis.read(writeByte)) != -1) {
				out.write(writeByte, 0, len);
			}
			out.flush();
		}
	}

	@Override
	public void delete(String path) throws Exception {
		checkInRoot(path);
		File file = new File(path);
		// File.delete returns false for a missing file or a non-empty directory; that failure is
		// only logged, not thrown.
		boolean delete = file.delete();
		if (delete) {
			// Pruning starts from the root, not the deleted file's parent, so every empty
			// directory in the tree is removed, including the root when nothing is left.
			deleteEmptyDir(new File(rootPath));
		} else {
			logger.error("Delete file fail :" + path);
		}
	}

	@Override
	public boolean exists(String path) throws Exception {
		checkInRoot(path);
		File file = new File(path);
		return file.exists();
	}

	@Override
	public long getFileSize(String path) throws Exception {
		path = formatPath(path);
		checkInRoot(path);
		try (FileInputStream fis = new FileInputStream(path)) {
			// The size comes from the opened file's channel, so a missing file throws
			// FileNotFoundException instead of returning 0.
			return fis.getChannel().size();
		}
	}

	@Override
	public void close() throws IOException {

	}

	/**
	 * 删除空目录
	 * 
	 * @param dir
	 *            将要删除的目录路径
	 */
	private static void deleteEmptyDir(File dir) {
		if (!dir.exists() || dir.isFile()) {
			return;
		}
		// Children go first, so a directory emptied by the recursion can then be removed;
		// File.delete fails on non-empty directories, which stay with an error logged.
		for (File sub : dir.listFiles()) {
			deleteEmptyDir(sub);
		}
		if (!dir.delete()) {
			logger.error("delete dir fail");
		}
	}

	/**
	 * 创建文件路径
	 *
	 * @param targetPath
	 *            filePath
	 * @param fileName
	 *            fileName
	 */
	private String createFilePath(String targetPath, String fileName) {
		String saveRootPath = rootPath;
		String filePath = saveRootPath;
		if (StringUtils.isNotEmpty(targetPath)) {
			targetPath = formatPath(targetPath);
			// Strips one leading separator so a target like /a/b.txt is appended under the root.
			if (targetPath.startsWith(File.separator)) {
				targetPath = targetPath.substring(1);
			}
			filePath = filePath + File.separator + targetPath;
			int index = targetPath.lastIndexOf(File.separator);
			// Parent part of the target: a/b/c.txt gives a/b, while c.txt (index -1) gives an
			// empty string, so only the root is ensured.
			String saveDir = index > 0 ? targetPath.substring(0, index) : "";
			saveRootPath = saveRootPath + File.separator + saveDir;
		} else {
			filePath = filePath + File.separator + fileName;
		}
		// Checked before mkdirs so that a target containing .. cannot create directories outside
		// the root.
		checkInRoot(filePath);
		File dir = new File(saveRootPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return filePath;
	}

	private static void checkInRoot(String path) {
		// Both sides are made absolute and normalized so .. is resolved first: with root
		// /app/filestorage, /app/filestorage/../x becomes /app/x and is rejected. Path.startsWith
		// compares whole name elements, so /app/filestorage2/x is rejected too.
		Path root = Paths.get(rootPath).toAbsolutePath().normalize();
		Path target = Paths.get(path).toAbsolutePath().normalize();
		if (!target.startsWith(root) || target.equals(root)) {
			throw new IllegalArgumentException("Invalid file path: " + path);
		}
	}

	private String formatPath(String path) {
		String format = "";
		// Both the regex and the replacement treat backslash as an escape, so each four-backslash
		// literal means one backslash: a/b becomes a\b where the separator is a backslash, and a\b
		// becomes a/b where it is a slash.
		if (File.separator.equals("\\")) {
			format = path.replaceAll("/", "\\\\");
		}

		if (File.separator.equals("/")) {
			format = path.replaceAll("\\\\", "/");
		}
		return format;
	}
}

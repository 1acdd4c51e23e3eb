/*
 * Holds the tree of entries for one batch download. It has top-level files and directories, and
 * each Dir repeats the same shape with its own files and subdirectories, so nesting has no fixed
 * depth. Every member is a plain getter or setter: arrays are stored and returned as given, and
 * any array that was never set stays null.
 */
package kd.bos.fileservice;

import kd.sdk.annotation.SdkPublic;

/**
 * <p>
 * 批量下载参数：文件及目录（目录可嵌套），可由批量下载json构造<br/>
 */
@SdkPublic
public class BatchDownloadRequest {
	private File[] files;
	private Dir[] dirs;

	public File[] getFiles() {
		return files;
	}

	public void setFiles(File[] files) {
		this.files = files;
	}

	public Dir[] getDirs() {
		return dirs;
	}

	public void setDirs(Dir[] dirs) {
		this.dirs = dirs;
	}

	/**
	 * 压缩包中的一个文件：name 为条目名，url 为文件服务上的路径
	 */
	public static class File {
		private String name;
		private String url;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}
	}

	/**
	 * 压缩包中的一个目录
	 */
	public static class Dir {
		private String name;
		private File[] files;
		private Dir[] dirs;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public File[] getFiles() {
			return files;
		}

		public void setFiles(File[] files) {
			this.files = files;
		}

		public Dir[] getDirs() {
			return dirs;
		}

		public void setDirs(Dir[] dirs) {
			this.dirs = dirs;
		}
	}
}

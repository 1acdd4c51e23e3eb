/*
 * Value holder that describes one entry on the file server: its name, path, whether it is a
 * directory, its size and its last-modified value. Nothing here is computed or validated. Fields
 * that were never set read as null, false or 0, and the units of size and time are not fixed by
 * this class.
 */
package kd.bos.fileservice.manage;

/**
 * 文件服务器上一个文件或目录的信息
 */
public class FileMsgInfo {
  private String fileName;
  private String filePath;
  private boolean directory;
  private long fileSize;
  private long lastModified;

  public String getFileName() {
    return fileName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public String getFilePath() {
    return filePath;
  }

  public void setFilePath(String filePath) {
    this.filePath = filePath;
  }

  public boolean isDirectory() {
    return directory;
  }

  public void setDirectory(boolean directory) {
    this.directory = directory;
  }

  public long getFileSize() {
    return fileSize;
  }

  public void setFileSize(long fileSize) {
    this.fileSize = fileSize;
  }

  public long getLastModified() {
    return lastModified;
  }

  public void setLastModified(long lastModified) {
    this.lastModified = lastModified;
  }
}

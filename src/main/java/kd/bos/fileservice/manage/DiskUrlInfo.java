/*
 * Value holder for one storage directory on the file server and its space figures in bytes: total,
 * free and usable. The setters store values as given, with no check that usable is at most free or
 * that free is at most total. Longs that were never set read as 0, and the directory string reads
 * as null.
 */
package kd.bos.fileservice.manage;

/**
 * 文件服务器的一个磁盘（存储目录）及其空间信息，单位字节
 */
public class DiskUrlInfo {
  private String diskUrl;
  private long totalSpace;
  private long freeSpace;
  private long usableSpace;

  public String getDiskUrl() {
    return diskUrl;
  }

  public void setDiskUrl(String diskUrl) {
    this.diskUrl = diskUrl;
  }

  public long getTotalSpace() {
    return totalSpace;
  }

  public void setTotalSpace(long totalSpace) {
    this.totalSpace = totalSpace;
  }

  public long getFreeSpace() {
    return freeSpace;
  }

  public void setFreeSpace(long freeSpace) {
    this.freeSpace = freeSpace;
  }

  public long getUsableSpace() {
    return usableSpace;
  }

  public void setUsableSpace(long usableSpace) {
    this.usableSpace = usableSpace;
  }
}

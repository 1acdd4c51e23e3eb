/*
 * Mutable holder for one file server's status report: whether it is available, a message about
 * that availability, the FileServiceVersion it reports and a maximum directory scan depth. Each
 * field is set and read only through its plain getter and setter, with no checks. Fields that are
 * never set keep Java defaults: false, null and 0.
 */
package kd.bos.fileservice.manage;

import kd.bos.fileservice.impl.FileServiceVersion;

/**
 * The type File server msg info.
 */
public class FileServerMsgInfo {
  /**
   * The Is available.
   */
  private boolean isAvailable;
  /**
   * The File service version.
   */
  private FileServiceVersion fileServiceVersion;
  /**
   * The Available msg.
   */
  private String availableMsg;
  /**
   * The Max directory scan depth.
   */
  private int maxDirectoryScanDepth;

  /**
   * Gets max directory scan depth.
   *
   * @return the max directory scan depth
   */
  public int getMaxDirectoryScanDepth() {
    // Zero until setMaxDirectoryScanDepth is called, and the setter accepts any int, negatives
    // included.
    return maxDirectoryScanDepth;
  }

  /**
   * Sets max directory scan depth.
   *
   * @param maxDirectoryScanDepth the max directory scan depth
   */
  public void setMaxDirectoryScanDepth(int maxDirectoryScanDepth) {
    this.maxDirectoryScanDepth = maxDirectoryScanDepth;
  }

  /**
   * Is available boolean.
   *
   * @return the boolean
   */
  public boolean isAvailable() {
    return isAvailable;
  }

  /**
   * Sets available.
   *
   * @param available the available
   */
  public void setAvailable(boolean available) {
    // The field is named isAvailable, but the accessor pair is isAvailable/setAvailable, so
    // JavaBeans tools see a property named available.
    isAvailable = available;
  }

  /**
   * Gets file service version.
   *
   * @return the file service version
   */
  public FileServiceVersion getFileServiceVersion() {
    return fileServiceVersion;
  }

  /**
   * Sets file service version.
   *
   * @param fileServiceVersion the file service version
   */
  public void setFileServiceVersion(FileServiceVersion fileServiceVersion) {
    this.fileServiceVersion = fileServiceVersion;
  }

  /**
   * Gets available msg.
   *
   * @return the available msg
   */
  public String getAvailableMsg() {
    return availableMsg;
  }

  /**
   * Sets available msg.
   *
   * @param availableMsg the available msg
   */
  public void setAvailableMsg(String availableMsg) {
    this.availableMsg = availableMsg;
  }
}

/*
 * Contract for mapping a path on save and mapping an id or path to a real path. It also has a
 * stream check whose default returns the stream untouched.
 */
package kd.bos.fileservice.path;

import java.io.InputStream;

/**
 * The interface File path.
 * 参考DecodeFile
 */
@Deprecated
public interface FilePath {
  /**
   * Save string.
   *
   * @param path the path
   * @return the string
   */
  String save(String path);

  /**
   * Gets real path.
   *
   * @param idOrPath the id or path
   * @return the real path
   */
  String getRealPath(String idOrPath);

  /**
   * Check file input stream.
   * <p>
   * 默认原样返回文件流
   *
   * @param in       the in
   * @param fileName the file name
   * @return the input stream
   */

  default InputStream checkFile(InputStream in, String fileName) {
    return in;
  }
}

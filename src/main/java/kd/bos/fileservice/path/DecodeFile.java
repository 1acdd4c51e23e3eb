/*
 * Hooks for turning a stored path or stream into its decoded form. Both defaults return the
 * argument unchanged, so implementers override only the step they need.
 */
package kd.bos.fileservice.path;

import java.io.InputStream;

/**
 * The interface Decode file.
 */
public interface DecodeFile {
  /**
   * Gets decode file path.
   *
   * @param originPath the origin path
   * @return the decode file path
   */
  default String getDecodeFilePath(String originPath) {
    return originPath;
  }

  /**
   * Gets decode file stream.
   *
   * @param inputStream the input stream
   * @return the decode file stream
   */
  default InputStream getDecodeFileStream(InputStream inputStream) {
    return inputStream;
  }
}

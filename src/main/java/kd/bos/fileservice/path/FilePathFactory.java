/*
 * Chooses a FilePath by reflection from system properties, with a separate property for the image
 * service type. A new instance is created on every call.
 */
package kd.bos.fileservice.path;

import kd.bos.fileservice.impl.AbstractFileService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * The type File path factory.
 */
@Deprecated
public class FilePathFactory {
  private static Log logger = LogFactory.getLog(AbstractFileService.class);
  /**
   * The constant CLASSNAME_KEY.
   */
  private static final String CLASSNAME_KEY = "filepath.impl.classname";
  private static final String IMAGE_CLASSNAME_KEY = "image.filepath.impl.classname";

  /**
   * Gets file path.
   *
   * @return the file path
   */
  public static FilePath getFilePath() {
    String className =
        System.getProperty(CLASSNAME_KEY, "kd.bos.fileservice.path.DefaultFilePathImpl");
    // The default value names DefaultFilePathImpl, so the property changes the result only when
    // set. An explicitly empty value skips reflection and returns the default directly.
    if (!className.isEmpty()) {
      try {
        return (FilePath) (Class.forName(className).newInstance());
      } catch (Exception t) {
        // A load, construction or cast failure is logged and replaced by the pass-through default.
        logger.error("init class " + className + " error:", t);
      }
    }
    return new DefaultFilePathImpl();
  }

  /**
   * Get FilePath
   *
   * @param type the file service type, "image" selects the image implementation
   * @return FilePath
   */
  public static FilePath getFilePath(String type) {
    // Only the exact lowercase string "image" reads the image property. Null, blank, "IMAGE" or
    // any other type falls back to getFilePath().
    if (!StringUtils.isBlank(type) && "image".equals(type)) {
      String className =
          System.getProperty(IMAGE_CLASSNAME_KEY, "kd.bos.fileservice.path.DefaultFilePathImpl");
      if (!className.isEmpty()) {
        try {
          return (FilePath) (Class.forName(className).newInstance());
        } catch (Exception t) {
          logger.error("init class " + className + " error:", t);
        }
      }
      return new DefaultFilePathImpl();
    } else {
      return getFilePath();
    }
  }
}

/*
 * Creates the DecodeFile named by the decodefile.impl.classname system property through its
 * no-argument constructor, making a new instance on every call.
 */
package kd.bos.fileservice.path;

import kd.bos.fileservice.impl.AbstractFileService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * The type Decode file factory.
 */
public class DecodeFileFactory {

  private static Log logger = LogFactory.getLog(AbstractFileService.class);

  /**
   * The constant CLASSNAME_KEY.
   */
  private static final String CLASSNAME_KEY = "decodefile.impl.classname";

  /**
   * Gets decode service.
   *
   * @return the decode service
   */
  public static DecodeFile getDecodeService() {
    String className =
            System.getProperty(CLASSNAME_KEY);
    if (StringUtils.isNotEmpty(className)) {
      try {
        // A missing class, a failed construction or a class that is not a DecodeFile is logged and
        // falls through to the pass-through default, so this never returns null.
        return (DecodeFile) (Class.forName(className).newInstance());
      } catch (Exception t) {
        logger.error("init class " + className + " error:", t);
      }
    }
    //默认返回原值
    return new DefaultDecodeFileImpl();
  }

}

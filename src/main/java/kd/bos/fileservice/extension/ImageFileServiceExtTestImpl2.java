/*
 * Second image-side reflective delegate, identical in behaviour to the first apart from its log
 * prefixes. checkFile, getRealPath and save are invoked on a shared ImageFilePathService object
 * after a debug log line. encode and decode return their input stream untouched, so image bytes
 * are stored and served as they are.
 */
package kd.bos.fileservice.extension;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ImageFileServiceExtTestImpl2 implements FileServiceExt {

	private static final Log logger = LogFactory.getLog(ImageFileServiceExtTestImpl2.class);
	private static Method getRealPath, checkFile, save;
	private static Object instance;

	static {
		// Executed once when the class is initialised. If the class or any method cannot be found,
		// the warning is the only signal, and the Method fields left null make later calls throw
		// NullPointerException.
		try {
			Class<?> clazz = Class.forName("kd.bos.service.image.ImageFilePathService");
			instance = clazz.newInstance();
			getRealPath = clazz.getMethod("getRealPath", String.class);
			checkFile = clazz.getMethod("checkFile", InputStream.class, String.class);
            save = clazz.getMethod("save", String.class);
		} catch (Exception e) {
			logger.warn("FileServiceExtTestImpl static error.", e);
			
		}
	}
	
	@Override
	public InputStream checkFile(InputStream in, String fileName) {
		logger.debug("扩展实现二，checkFile, fileName: " +fileName);
		try {
			// Errors from the target method surface as RuntimeException, with the
			// InvocationTargetException as cause and the real error beneath it.
			return (InputStream) checkFile.invoke(instance, in, fileName);
		} catch (IllegalAccessException | InvocationTargetException e) {
			logger.error("checkFile, fileName: " +fileName,  e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public String getRealPath(String idOrPath) {
		logger.debug("扩展实现二，getRealPath, idOrPath: " +idOrPath);
		try {
			return (String) getRealPath.invoke(instance, idOrPath);
		} catch (IllegalAccessException | InvocationTargetException e) {
			logger.error("getRealPath, idOrPath: " +idOrPath, e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public String save(String path) {
		logger.debug("扩展实现二，save, path: " +path);
		try {
			return (String) save.invoke(instance, path);
		} catch (IllegalAccessException | InvocationTargetException e) {
			logger.error("save, path: " +path, e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public InputStream encode(String originalPath, InputStream inputStream) {
		logger.debug("扩展实现二，进入加密算法，文件："+originalPath);
		return inputStream;
	}

	@Override
	public InputStream decode(String originalPath,InputStream inputStream) {
		logger.debug("扩展实现二，进入解密算法，文件： "+originalPath);
		return inputStream;
	}
}

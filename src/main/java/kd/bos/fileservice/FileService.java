package kd.bos.fileservice;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import kd.bos.cache.TempTransResult;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.extension.FileServiceExt;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.fileservice.preview.PreviewService;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

/**
 * <p>
 * 文件服务接口<br/>
 */
@SdkPublic
public interface FileService extends PreviewService {

	/**
	 * 上传文件
	 * 
	 * @param item 上传文件
	 * @return String 文件的相对路径
	 */
	String upload(FileItem item);

	/**
	 * 上传文件（批量）
	 * 
	 * @param item 要批量上传的文件
	 * @return List<String> 文件相对路径列表
	 */
	List<String> upload(FileItem[] item);
	
	/**
	 * 上传图片并压缩
	 * @param item
	 * @param defaultMaxSize 图片最大的大小
	 * @return String 图片的相对路径
	 */
	String compressPicUpload(FileItem item,long defaultMaxSize);
	
	/**
	 * 下载文件到输出流，仅支持单文件下载
	 * @param path 文件路径(已经存储到文件服务的文件标识)
	 * @param out 要输出的流
	 */
    void download(String path, OutputStream out, String downloadFileName);
	
	/**
	 * 将文件写入响应内容
	 * @param path 文件路径
	 * @param response 
	 */
    void download(String path, HttpServletResponse response, String downloadFileName);

    Map<String, Object> download(String path, String fileName, String contenttype);
	
	/**
	 * 下载文件（返回文件内容）
	 * @param path 文件路径
	 * @param headers 下载文件请求头参数
	 * @param params 下载文件参数
	 * @return InputStream 
	 * 
	 */
	public InputStream download(String path, Map<String, String> headers, Map<String, String> params);

	
	/**
	 * 根据路径获得输入流
	 * @param path 文件路径
	 * @return InputStream 
	 */
	public InputStream getInputStream(String path);

	/**
	 * 根据路径删除
	 * @param path 文件路径
	 */
	public void delete(String path);

	/**
	 * 根据批量下载json参数，下载文件或压缩包
	 * @param batchDownloadRequest 需要的文件参数
	 * @param out 
	 * @param downloadfileName 下载文件名
	 */
	void batchDownload(BatchDownloadRequest batchDownloadRequest, OutputStream out, String downloadfileName);
    void batchDownload(BatchDownloadRequest batchDownloadRequest, HttpServletResponse response, String downloadFileName);

	/**
	 * 获取不允许上传的文件扩展名list
	 * @return list List<String> 
	 */
	public List<String> getForbiddenExtensions();

	/**
	 * 获取允许上传的文件扩展名list
	 * @return list List<String> 
	 */
	public List<String> getAllowExtensions();
	
	/**
	 * 获取单个文件上传最大限制
	 * @return 最大限制
	 */
	@SdkInternal
	public int getMaxUploadSize();
	default long maxUploadSize() {
	    return getMaxUploadSize();
	}
	/**
	 * 获取ticket
	 * @return String 
	 */
	public String getTicket();
	
	/**
	 * 校验文件是否存在
	 * @param path 
	 * @return
	 */
	public boolean exists(String path);

	/**
	 * 
	 * @return boolean 是否需要鉴权，默认不需要
	 */
	@SdkInternal
	default boolean needAuth() {
		return false;
	}
	
	/**
	 * 
	 * @return 获取http url前缀
	 */
	default String getHttpUrlPrefix() {
		return "";
	}
	
	/**
	 * 获取鉴权用户名
	 * @return String 
	 */
	@SdkInternal
	default String authUserName() {
		return null;
	}
	
	/**
	 * 获取鉴权密码
	 * @return String 
	 */
	@SdkInternal
	default String authPassWord() {
		return null;
	}

	/**
	 * 获取真实路径
	 * @param path 
	 * @return 真实路径 
	 */
	@Deprecated
	@SdkInternal
	default String getRealPath(String path) {
		return path;
	}

	/**
	 * 保存路径 
	 * @param path 
	 * @return path 
	 */
	@Deprecated
	@SdkInternal
	default String savePath(String path) {
		return path;
	}
	
	/**
	 * 文件辅助校验
	 * @param source 文件流
	 * @param fileName 文件名
	 * @return 文件流
	 */
	@Deprecated
	@SdkInternal
	default InputStream checkFile(InputStream source, String fileName) {
		return source;
	}
	
	/**
	 * 获取文件服务扩展
	 * @return fileServiceExt 
	 */
	default FileServiceExt getFileServiceExt() {
		return FileServiceExtFactory.getDefaultFileServiceExt();
	}
	
	/**
	 * 获取文件服务列表
	 * @return List 文件服务列表
	 */
	@SdkInternal
	default List<String> getFileServerList()
	{
        return Collections.emptyList();
	}

	/**
	 * 检查服务
	 * @param url
	 */
	@SdkInternal
    default void checkServer(String url) {
    }
	
	/**
	 * 获取文件大小
	 * 
	 * @param path
	 * @return
	 */
	@SdkInternal
	default long getFileSize(String path) {
		return -1;
	}
	
	/**
	 * 是否支持临时文件
	 * @return
	 */
	@SdkInternal
	default boolean supportTempfile() {
	    return false;
	}
	
	/**
	 * 是否支持临时文件转持久
	 * @return
	 */
	@SdkInternal
	default boolean supportTempTransToPersist() {
	    return false;
	}
	
	default boolean _existsNopm(String path) {
        return exists(path);
    }
	
	/**
	 * 移动临时文件为正式文件
	 * @param persistFileItems
	 * @return 转换结果列表
	 */
	@SdkInternal
	default List<TempTransResult> moveTempFile(List<FileItem> persistFileItems){
	    String msg = "current fileservice mode is not support the persistence of trans temp file";
	    throw new KDException(BosErrorCode.uploadFailed, msg);
	}
	
	@SdkInternal
    default String getPublicKey() {
         return "";
    }
}

package kd.bos.fileservice.manage;

import java.io.IOException;
import java.util.List;

/**
 * 文件服务器管理相关接口
 */
public interface FileServerManage {
	/**
	 * 获取文件服务的信息
	 */
	FileServerMsgInfo getFileServerMsgInfo();

	/**
	 * 获取文件服务器中各个磁盘的存储信息
	 * 
	 * @param withSpaceMsg
	 *            是否包含存储空间信息
	 *
	 * @return 文件服务器中所有磁盘、存储空间等信息
	 */
	List<DiskUrlInfo> getDiskUrlInfoList(boolean withSpaceMsg) throws IOException;

	/**
	 * 获取文件目录树(json数据)
	 *
	 * @param diskUrl
	 *            磁盘 url
	 * @param depth
	 *            目录深度
	 *
	 * @return 返回文件目录树字符串
	 */
	String getFileMsgTreeJsonData(String diskUrl, int depth);

	/**
	 * 获取文件信息
	 *
	 * @param diskUrl
	 *            磁盘 url
	 * @param filePath
	 *            文件路径
	 *
	 * @return 文件信息
	 */
	FileMsgInfo getFileMsgInfo(String diskUrl, String filePath) throws IOException;

	/**
	 * 获取子文件目录列表
	 *
	 * @param diskUrl
	 *            磁盘 url
	 * @param filePath
	 *            文件路径
	 *
	 * @return 文件信息
	 */
	List<FileMsgInfo> getChildrenFileMsgInfoList(String diskUrl, String filePath) throws IOException;

	/**
	 * 获取匹配子文件目录列表
	 *
	 * @param diskUrl
	 *            磁盘 url
	 * @param matchRules
	 *            匹配规则
	 * @param depth
	 *            目录深度
	 * @return 返回匹配子文件目录的文件信息
	 */
	List<FileMsgInfo> getMatchFileMsgInfoList(String diskUrl, String matchRules, int depth) throws IOException;

	/**
	 * 批量生成拷贝命令
	 *
	 * @param diskUrl
	 *            磁盘 url
	 * @param targetDiskUrl
	 *            目标磁盘
	 * @param filePaths
	 *            文件路径，可变参数
	 *
	 * @return 返回批量生成拷贝命令
	 */
	String buildCopyScript(String diskUrl, String targetDiskUrl, String... filePaths);

	/**
	 * 批量生成删除文件命令
	 *
	 * @param diskUrl
	 *            磁盘 url
	 * @param filePaths
	 *            文件路径，可变参数
	 *
	 * @return 返回批量生成的删除文件命令
	 */
	String buildRmScript(String diskUrl, String... filePaths);

}

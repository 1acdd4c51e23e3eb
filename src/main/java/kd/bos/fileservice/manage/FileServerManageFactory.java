/*
 * Creates a new attachment-type management client on every call; instances are not shared.
 */
package kd.bos.fileservice.manage;

/**
 * 文件服务管理工厂类
 */
public class FileServerManageFactory {
	/**
	 * 获取附件文件服务管理类
	 */
	public static FileServerManage getAttachmentFileServerManage() {
		return new FileServerManageImpl(FileServiceType.ATTACHMENT);
	}
}

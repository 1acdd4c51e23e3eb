/*
 * Builds an electronic-receipt download URL from the ereceipt.url property, the path and the
 * receipt service's ticket.
 */
package kd.bos.fileservice;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * URL服务 获取对应的下载URL
 *
 */
public class UrlServiceForEreceipt {
	
    /** 
     * 获取电子回单下载路径
     * @param path
     * @return
     * */
	public static final String getEreceiptFullUrl(String path) {
		if (path == null)
			throw new KDException(BosErrorCode.downloadFailed, "path is null");
			
		String ticket = FileServiceFactory.getEreceiptService().getTicket();
		
		String httpprefex = System.getProperty("ereceipt.url");
		
		// Example: path /r?id=5 yields prefix/r?id=5&ticket=T, while /r yields prefix/r?ticket=T.
		if (path.indexOf('?') != -1)
			return httpprefex+ path + "&ticket=" + ticket;
		else
			return httpprefex+ path + "?ticket=" + ticket;
	}

}

/*
 * Points the shared AbstractFileService base at the electronic receipt server, with a default
 * upload timeout of 10 and credentials taken from system properties. needAuth always returns true.
 * The user name is read as stored, and the password is decoded through Encrypters each time it is
 * requested.
 */
package kd.bos.fileservice.impl;

import kd.bos.encrypt.Encrypters;

/**
 * 电子回单文件服务
 */
public class EreceiptService extends AbstractFileService {

	public static final String FILESERVER_HTTP_URL = "ereceipt.url";

	private static final String FILESERVER_AUTH_USER = "ereceipt.authuser";

	private static final String FILESERVER_AUTH_PASS = "ereceipt.authpass";

	private static final int DEFAULT_UPLOADTIMEOUT = 10;

	private static int getUploadTimeout() {
		// 文件上传超时时间
		String s = System.getProperty("ereceipt.upload.timeout");
		if (s != null) {
			// A value that is not an integer makes parseInt throw NumberFormatException, which
			// fails construction.
			return Integer.parseInt(s);
		} else {
			return DEFAULT_UPLOADTIMEOUT;
		}
	}

	public EreceiptService() {
		super(FILESERVER_HTTP_URL, getUploadTimeout());

	}

	@Override
	public boolean needAuth() {

		return true;
	}

	@Override
	public String authUserName() {
		return System.getProperty(FILESERVER_AUTH_USER);
	}

	@Override
	public String authPassWord() {
		String authPass = System.getProperty(FILESERVER_AUTH_PASS);
		// The property holds the encoded form, which is decoded again on every call.
		authPass = Encrypters.decode(authPass);
		return authPass;
	}

	@Override
	public String getTicket() {
		return super.getTicket();
	}

	@Override
	public int getMaxUploadSize() {
		// Parsed on every call, so a changed property takes effect without rebuilding the service;
		// the default is 52428800.
		return Integer.parseInt(System.getProperty("ereceiptServer.maxFileSize", "52428800"));
	}

}

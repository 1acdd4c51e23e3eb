/*
 * Lists the file service versions as labels beginning with v, and lets callers look one up by its
 * label, compare two numerically and find the newest. getLatestVersion builds on myCompareTo,
 * which parses the text after the v as a double, so a new constant needs a label of the form v
 * followed by a number.
 */
package kd.bos.fileservice.impl;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * 文件服务版本号
 */
public enum FileServiceVersion
{
	VERSION0("v0.0"),
	
	VERSION1("v1.0"),
	
	VERSION5("v5.0");

	private String versionNumber;

	FileServiceVersion(String versionNumber)
	{
		this.versionNumber = versionNumber;
	}

	@Override
	public String toString()
	{
		return versionNumber;
	}

	public static FileServiceVersion getValueOf(String versionNumber)
	{
		// Returns null when no constant's label equals the argument, including for null input.
		FileServiceVersion[] types = FileServiceVersion.values();
		FileServiceVersion result = null;
		for (FileServiceVersion _version : types)
		{
			if (_version.versionNumber.equals(versionNumber))
			{
				result = _version;
			}
		}
		return result;
	}

	/**
	 * 获取最新版本
	 */
	public static FileServiceVersion getLatestVersion()
	{
		FileServiceVersion[] types = FileServiceVersion.values();
		FileServiceVersion latestVersion = VERSION0;
		for (FileServiceVersion _version : types)
		{
			// Trace: starting from VERSION0, VERSION1 compares 1.0 against 0.0 and replaces it,
			// then VERSION5 compares 5.0 against 1.0 and wins, so VERSION5 is returned.
			if (_version.myCompareTo(latestVersion) == 1)
			{
				latestVersion = _version;
			}
		}
		return latestVersion;
	}

	/**
	 * 只用于比较v开头的版本号
	 * 
	 * @param anotherVersion
	 *            传入的版本号
	 * @return 1：传入版本低，0：和传入的版本相同，-1：传入版本高
	 */
	public int myCompareTo(FileServiceVersion anotherVersion)
	{
		if (anotherVersion == null)
		{
			throw new KDException(BosErrorCode.bOS, new Object[]{"FileServiceVersion can not be null!"});
		}
		// substring(1) drops the leading v, so v5.0 becomes 5.0; a label such as v1.10 would
		// compare as 1.1, which is below 1.2.
		Double v1 = Double.parseDouble(this.toString().substring(1));
		Double v2 = Double.parseDouble(anotherVersion.toString().substring(1));
		return Double.compare(v1, v2);
	}

}

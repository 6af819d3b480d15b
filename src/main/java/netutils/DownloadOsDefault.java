/*
 * Fallback backend for unsupported systems: each method returns a fault marked as a bug, saying
 * the operation is not implemented, and does nothing else.
 */
package netutils;

import gbase.ArrayString;
import gbase.InfoRet;
import gbase.InfoRetString;
import gbase.MAC;

public class DownloadOsDefault implements DownloadOsInterface
{

	private final String ClassName = "DownloadOsDefault";

	@Override
	public InfoRetString UploadFile(MAC mac, String url, ArrayString GET, String formname, String filepath,
			boolean runUnprivileged, boolean http1)
	{
		return new InfoRetString(ClassName, "UploadFile", "Not yet implemented for your os", true);
	}

	@Override
	public InfoRet Download(MAC mac, String srcUrl, String dstPath, ArrayString post)
	{
		return new InfoRet(ClassName, "Download", "Not yet implemented for your os", true);
	}
	
	@Override
	public InfoRet Download(MAC mac, String srcUrl, String dstPath)
	{
		return new InfoRet(ClassName, "Download", "Not yet implemented for your os", true);
	}

}

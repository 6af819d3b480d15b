/*
 * Contract each download backend implements: file upload with form fields, and download to a path
 * with or without post data.
 */
package netutils;

import gbase.ArrayString;
import gbase.InfoRet;
import gbase.InfoRetString;
import gbase.MAC;

public interface DownloadOsInterface
{
	//Upload
	public InfoRetString UploadFile(MAC mac, String url, ArrayString GET, String formname, String filepath,
			boolean runUnprivileged, boolean forceHttp1);

	//Download
	public InfoRet Download(MAC mac, String srcUrl, String dstPath, ArrayString post);
	/**
	 * Same as the four-argument form, but without post data.
	 */
	public InfoRet Download(MAC mac, String srcUrl, String dstPath);
}

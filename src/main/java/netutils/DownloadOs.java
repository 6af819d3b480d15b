/*
 * Delegates downloads and uploads to a backend chosen from the running operating system and adds
 * FileGet, which downloads into a temporary file, reads it back as a string and deletes it. The
 * backend is chosen anew on each call, and failures from the temp folder, download or read are
 * wrapped into the returned InfoRetString.
 */
package netutils;

import gbase.ArrayString;
import gbase.GString;
import gbase.InfoRet;
import gbase.InfoRetBool;
import gbase.InfoRetString;
import gbase.MAC;
import gbase.OS;
import gbase.VFS;

import localutils.tmp.Tmp;

import lanralor.DownloadOsLinux;
import lanralor.DownloadOsWine;

public class DownloadOs implements DownloadOsInterface
{

	private final String ClassName = "DownloadOs";

	private DownloadOsInterface FinalDestination()
	{
		// Linux, Mac, BSD and Solaris are checked before Windows; any other system falls back to
		// DownloadOsDefault, whose methods only return faults.
		OS os = new OS();
		if (os.isLinux() || os.isMac() || os.isBsd() || os.isSolaris())
		{
			return new DownloadOsLinux();
		}
		if (os.isWindows())
		{
			return new DownloadOsWine();
		}

		return new DownloadOsDefault();
	}

	public InfoRetString FileGet(MAC mac, String srcUrl, ArrayString post)
	{
		return FileGet(mac,srcUrl,post,"");
	}
	
	public InfoRetString FileGet(MAC mac, String srcUrl, ArrayString post,String noteToReport)
	{
		Tmp tmp = new Tmp();
		InfoRetString path = tmp.GetTmpPath(mac, "http-downloados");
		if (path.noFault() == false)
		{
			return new InfoRetString(ClassName, "FileGet", path);
		}

		// A generated UUID gives each call its own file inside the temporary folder.
		String dst = path.retVar + new GString().GenerateUUID(1);

		InfoRet job = Download(mac, srcUrl, dst, post);
		if (job.noFault() == false)
		{
			return new InfoRetString(ClassName, "FileGet", job);
		}

		VFS vfs = new VFS();
		InfoRetString read = vfs.FileGet(mac, dst);
		if (read.noFault() == false)
		{
			return new InfoRetString(ClassName, "FileGet", read);
		}
		// The temporary file is deleted only after a successful read.
		vfs.FileKillIfExist(mac, dst); //kill the tmp file

		return new InfoRetString(read.retVar);
	}

	public InfoRetString UploadFile(MAC mac, String url, ArrayString GET, String formname, String filepath,
			boolean runUnprivileged)
	{
		return UploadFile(mac, url, GET, formname, filepath, runUnprivileged, false);
	}

	@Override
	public InfoRetString UploadFile(MAC mac, String url, ArrayString GET, String formname, String filepath,
			boolean runUnprivileged, boolean forceHttp1)
	{
		// The file must exist before the backend is called; a missing file yields a fault with the
		// bug flag false.
		VFS vfs = new VFS();
		InfoRetBool exist = vfs.FileExist(mac, filepath);
		if (exist.noFault())
		{
			if (exist.retVar)
			{
				return FinalDestination().UploadFile(mac, url, GET, formname, filepath, runUnprivileged, forceHttp1);
			}
			else
			{
				return new InfoRetString(ClassName, "UploadFile", "File to upload do not exist [" + filepath + "]",
						false);
			}

		}
		else
		{
			return new InfoRetString(ClassName, "UploadFile", exist);
		}
	}

	@Override
	public InfoRet Download(MAC mac, String srcUrl, String dstPath, ArrayString post)
	{
		// No checks here; all work and all errors come from the chosen backend.
		return FinalDestination().Download(mac, srcUrl, dstPath, post);
	}
	
	@Override
	public InfoRet Download(MAC mac, String srcUrl, String dstPath)
	{
		return FinalDestination().Download(mac, srcUrl, dstPath);
	}
	//FileGet = Down + Read + Kill files in destination

	public void CDispose()
	{

	}
}

/*
 * Runs wget.exe and curl on Windows by passing command lines through VFS /exec/ paths, with wget
 * located on disk or through App Paths registry keys. GetExePath resolves the executable at the
 * start of each Download call, and Quote escapes arguments for cmd.exe. The upload and download
 * paths use only the useInsecureMode constant, which is false, so no certificate flag of either
 * kind is added. Download success is judged from wget's summary line by comparing transferred and
 * expected byte counts, and post bodies travel in a temp file that is removed afterwards.
 */
package lanralor;

import gbase.ArrayString;
import gbase.GString;
import gbase.InfoRet;
import gbase.InfoRetBool;
import gbase.InfoRetString;
import gbase.InfoTransfertConsole;
import gbase.MAC;
import gbase.OS;
import gbase.Report;
import gbase.VFS;

import localutils.RunAs;
import localutils.osusers.OsUsers;
import localutils.tmp.Tmp;

import netutils.DownloadOsInterface;

/**
 * Download operation for Windows (Wine).
 * uses wget and curl
 *
 */
public class DownloadOsWine implements DownloadOsInterface {
    /**
     * Used only as the MAC label inside ExistCertificate.
     */
    private final String ClassName = "DownloadOsWine";
    private final VFS vfs=new VFS();
    /**
     * Fixed at false, so the --insecure and --no-check-certificate branches below are never taken
     * and curl and wget keep their default verification.
     */
    private final boolean useInsecureMode=false;
    
    /**
     * Application names probed under App Paths when wget is not found in a fixed location; the
     * list is rebuilt on each call.
     */
    private ArrayString knowApplication()
    {
         ArrayString ret=new ArrayString();
         ret.Add("SiteofSite");
         ret.Add("OpenAV");
         return ret;
    }
    
    private InfoRetString GetExePath(MAC mac,String exename)
    {
          
        // Adds .exe when missing, so wget is looked up as wget.exe.
        if (!exename.endsWith(".exe"))
        {
            exename=exename+".exe";
        }
        
        // Search order, first hit wins: System32 (skipped for names starting with convert), the
        // current directory, C:/bin, then the registry. Existence checks use forward slashes,
        // while the returned paths use backslashes for cmd.exe.
        if (exename.startsWith("convert")==false && vfs.FileExist(mac,"C:/Windows/System32/"+exename).retVar) {
            return new InfoRetString("C:\\Windows\\System32\\"+exename);
        }
        if (vfs.FileExist(mac,"./"+exename).retVar) {
            return new InfoRetString(".\\"+exename);
        }
        if (vfs.FileExist(mac,"C:/bin/"+exename).retVar) {
            return new InfoRetString("C:\\bin\\"+exename);
        }
        // possible find into registry
        
        
        
        ArrayString know=knowApplication();
        // For each known application the path value under its App Paths key is read and exename
        // appended, e.g. a value C:\Tools\App gives C:\Tools\App\wget.exe; only this result comes
        // back wrapped in double quotes.
        for(int i=0;i<know.Size();i++)
        {
            if (vfs.FileExist(mac,"/HKEY_LOCAL_MACHINE/SOFTWARE/Microsoft/Windows/CurrentVersion/App Paths/"+know.Get(i)+"/path").retVar)
            {
               // read the install path of the application and append the exe name
               InfoRetString ret=vfs.FileGet(mac,"/HKEY_LOCAL_MACHINE/SOFTWARE/Microsoft/Windows/CurrentVersion/App Paths/"+know.Get(i)+"/path");
               if (ret.noFault())
               {
                   String path=ret.retVar+"\\"+exename;
                   if (vfs.FileExist(mac,path).retVar)
                   {
                       return new InfoRetString("\""+path+"\"");
                   }
                   else
                   {
                     // A missing file is logged through Report and the loop moves on to the next
                     // application.
                     new Report().Error(path,"GetExePath","Not found ["+exename+"] in ["+path+"] resume next possible path");
                   }
               }
            }
        }
        
        // No location matched: a fault naming the executable is returned, which both Download
        // overloads pass straight back.
        return new InfoRetString("DownloadOsWine","GetExePath",exename+" not found in System32 or others paths",false);
    }

    // One word for cmd.exe, which runs "/exec/" lines under Windows: in double quotes, each inner " doubled so the quotes hold
    private String Quote(String s)
    {
        // e.g. say "hi" becomes "say ""hi""" once the outer quotes are added.
        return "\""+s.replace("\"","\"\"")+"\"";
    }

    
    
    /**
     * Upload throw multipart/form-data using an array of post
     * @param mac Security Mac
     * @param url url to post <br>
     * example https://dest/service.php
     * @param GET array of post's objects<br>
     * example:ArrayString GET=new ArrayString;<br>
     * GET.Add("key1=value1");<br>
     * GET.Add("key2=value2");
     * @param formname name of Multipart item (name of object in webpage)
     * @param filepath file to upload
     * @param runUnprivileged run the command as nobody (only when root under Linux)
     * @param forceHttp1 force HTTP1.1
     * @return error<br>
     * info return
     */    
    @Override
    public InfoRetString UploadFile(MAC mac, String url, ArrayString GET, String formname, String filepath, boolean runUnprivileged,boolean forceHttp1) {
        OsUsers users=new OsUsers();
        OS os=new OS();
        String pathTmpDownload;
        // The 777 or 700 choice and the switch to nobody depend on isLinux and isRoot, as in the
        // Linux class; the temp file name again gets a UUID suffix.
        if (runUnprivileged==true && os.isLinux() && users.isRoot()) {
            Tmp tmp=new Tmp();
            pathTmpDownload=tmp.GetTmpPath(mac, "http-download", 777).retVar + new GString().GenerateUUID(1);
        } else {
 
            Tmp tmp=new Tmp();
            pathTmpDownload=tmp.GetTmpPath(mac, "http-download", 700).retVar + new GString().GenerateUUID(1);
        }
        StringBuilder cmd = new StringBuilder();
        cmd.append("curl -i ");
        if (forceHttp1) {
            cmd.append("--http1.1 ");
        }
        cmd.append("-F ");
        // The formname=@path file argument and every GET field are escaped with the local cmd.exe
        // Quote rather than FileTask.Quote.
        cmd.append(Quote(formname+"=@"+vfs.GetAfterSanitize(mac, filepath)));
        cmd.append(" ");
        for(int i=0;i<GET.Size();i++) {
           cmd.append("-F "+Quote(GET.Get(i))+" ");
        }
        
        
        if (useInsecureMode==true)
        {
               cmd.append("--insecure ");
        }
        cmd.append(Quote(url));
        cmd.append(" -o ");
        cmd.append(pathTmpDownload);
        InfoRetString shell;

        if (runUnprivileged == true && os.isLinux() && users.isRoot()) {
            RunAs R = new RunAs();
            shell = R.Get(mac, cmd.toString(), "nobody");
        } else {
            shell = vfs.FileGet(mac, "/exec/" + cmd);

        }
        

        // The reply is read from the temp file, which is deleted before the read result is
        // checked; a read fault gives a generic message without the command output.
        if (shell.noFault()) {
            InfoRetString read = vfs.FileGet(mac, pathTmpDownload);
            vfs.FileKillIfExist(mac, pathTmpDownload);
            if (read.noFault()) {
                return new InfoRetString(read.retVar);
            } else {
            return new InfoRetString("DownloadOsWine", "UploadFile", "Impossible to upload the file, network problem? certificate problem?", false);
            }
        } else {
           
            // Command fault: the shell fault is wrapped with this class and method name.
            return new InfoRetString("DownloadOsWine", "UploadFile", shell); 
        }
      
    }
    
    
    // For HTTPS links the host and port are searched and the certificate is looked up in /etc/wgetpem/certificate-<host>-<port>.pem
    
    
    // Getting IP from URL
    public String GetIpForCertificate(String line) {
        //https://xxxx:2233/
        if (line.startsWith("https://") && line.length()>8)
        {
            line=line.substring(8);
            int splitterPort=line.lastIndexOf(":");
            if (splitterPort!=-1)
            {
                return line.substring(0,splitterPort);
            }
        }
        return "";
    }
    // Getting Port from URL
    public String GetPortForCertificate(String line) {
        //https://xxxx:2233/
        if (line.startsWith("https://") && line.length()>8)
        {
            // The port is the text between the last colon and the first slash, returned only when
            // the slash comes after the colon: host:2233/ gives 2233.
            line=line.substring(8);
            int splitterPort=line.lastIndexOf(":");
            int splitterSlash=line.indexOf("/");
            if (splitterPort!=-1 && splitterSlash!=-1 && splitterSlash>splitterPort)
            {
                return line.substring(splitterPort+1,splitterSlash);
            }
        }
        return "";
    }
    // return true if exist a certificate for web site in ip:port
    public InfoRetBool ExistCertificate(String ip, String port) {
        // Checks existence under a MAC labelled DownloadOsWine and wraps any fault, so callers
        // check noFault first.
        MAC mac = new MAC(ClassName);
        InfoRetBool exist=vfs.FileExist(mac, CompilePathCertificate(ip,port));
        if (exist.noFault()) return new InfoRetBool(exist.retVar);
        else return new  InfoRetBool("DownloadOsWine","ExistCertificate",exist);
    }
    
    public String CompilePathCertificate(String ip,String port)
    {
        // e.g. host h and port 443 give /etc/wgetpem/certificate-h-443.pem.
        return "/etc/wgetpem/certificate-"+ip+"-"+port+".pem";
    }
    
    /**
     * implements Download
     * @param mac Security Mac
     * @param srcUrl url to download
     * @param dstPath destination file
     * @param post array of post (web post)
     * @return error or empty info return
     */
    @Override
    public InfoRet Download(MAC mac, String srcUrl, String dstPath, ArrayString post)
    {
      { //todo extract this for multiple call
        // The wget location is resolved before the MAC checks, so a missing executable is reported
        // even when permission would also be refused.
        InfoRetString wgetExe=GetExePath(mac,"wget");
        if (!wgetExe.noFault())
        {
          return new InfoRet("DownloadOsWine","Download",wgetExe);
        }
        
        // Read permission on the URL, then write permission on the sanitized destination, gate all
        // file work.
        if (mac.CanRemoteFileRead(srcUrl))
        {
          if (mac.CanFileWrite(vfs.GetAfterSanitize(mac,dstPath)))
          {

              Tmp tmp = new Tmp();
              // The post body, entries joined with &, goes to a 700 temp file named with a UUID
              // and is sent by wget through --post-file.
              String pathPost = tmp.GetTmpPath(mac, "http-post", 700).retVar + new GString().GenerateUUID(1);
              String pathTmpDownload = "";
              vfs.FileSet(mac, pathPost, post.toString("&"));
              {
                InfoRetString shell;
                StringBuilder cmd=new StringBuilder();
                cmd.append(wgetExe.retVar).append(" ");
                if (useInsecureMode==true)
                {
                    cmd.append("--no-check-certificate ");
                }
                
                // wget writes straight to the sanitized dstPath; -nd and -nv keep its output to
                // one summary line and -t 2 allows two tries.
                cmd.append("-nd -nv -t 2 -O "+Quote(vfs.GetAfterSanitize(mac,dstPath))+" "+Quote(srcUrl)+" --post-file="+vfs.GetAfterSanitize(mac,pathPost));

                shell = vfs.FileGet(mac, "/exec/" + cmd);
              
              
              if (shell.noFault())
              {
                  
                    // The first bracket after a space holds transferred/total bytes: [2048/2048]
                    // passes, [100/2048] fails, a lone [2048] passes, and empty output also counts
                    // as success.
                    boolean sameBytes=false;
                    int start=shell.retVar.indexOf(" ["); // the sizes follow the url, which may hold brackets
                    int end=shell.retVar.indexOf("]",start);
                    if (start!=-1 && end!=-1 && end>start)
                    {
                       ArrayString sizes=new ArrayString(shell.retVar.substring(start+2,end),"/");
                        if (sizes.Size()==2)
                        {
                            GString a=new GString(sizes.Get(0));
                            GString b=new GString(sizes.Get(1));
                            
                            if (a.ParseInt()==b.ParseInt())
                            {
                                sameBytes=true;
                            }
                        } 
                        else if (sizes.Size()==1)
                        {
                            sameBytes=true;
                        }
                    }
                    
                  if (shell.retVar.trim().isEmpty() || sameBytes==true)
                  {
                      // pathTmpDownload is never reassigned in this method, so success deletes the
                      // post file and returns an empty InfoRet without a move.
                      vfs.FileKillIfExist(mac, pathPost);

                      if (pathTmpDownload.isEmpty()==false) {
                          
                          InfoRet job = vfs.FileMove(mac, new InfoTransfertConsole(), pathTmpDownload, dstPath);

                          if (job.noFault() == true) {

                              return new InfoRet();

                          } else {
                             return new InfoRet("DownloadOsWine","Download",job); 
                          }
                      } else {
                              
                              return new InfoRet();
                   
                          
                      }
                      
                  } else
                  {
                       
                      // On a size mismatch the written destination and the post file are deleted,
                      // and a server error page is replaced by a hint before the message is built.
                      vfs.FileKillIfExist(mac, dstPath);
                      vfs.FileKillIfExist(mac,pathPost);
                      if (pathTmpDownload.isEmpty()==false) {
                          vfs.FileKillIfExist(mac, pathTmpDownload);
                      }
                      
                      if (shell.retVar.indexOf("Internal Server Error.")!=-1)
                      {
                          
                          shell.retVar="Internal Server Error: Note: if there is PHP is possible a php script error";
                      }
                    return new InfoRet("DownloadOsWine", "Download", "wget error [" + srcUrl + "][" + shell.retVar + "]", false);       
                  }
              
              }
              else
              {
                  // Command fault: only the post file is removed and the shell fault is wrapped.
                  vfs.FileKillIfExist(mac, pathPost);
                  return new InfoRet("DownloadOsWine","Download",shell);
                 
              }
          }
          } else
          {
              return new InfoRet("DownloadOsWine","Download","MAC write protection [" + vfs.GetAfterSanitize(mac,dstPath) + "]", false);
          }
        } else
        {
             return new InfoRet("DownloadOsWine","Download","MAC read protection [" + srcUrl + "]", false);
        }
      }
    }

      /**
       * Manual run that calls the three-argument Download of DownloadOsLinux with a debug MAC and
       * prints the result.
       */
      public static void main(String[] args)
      {
          DownloadOsLinux A=new DownloadOsLinux();
          MAC mac=new MAC("Debug");
          System.out.println(A.Download(mac,"https://download.nextcloud.com/server/releases/nextcloud-13.0.2.zip","/var/nextcloud.zip"));
      }
    
     
     /**
      * Variant without a post body or temp files: wget, found by GetExePath, writes straight to
      * dstPath, which is checked and passed without GetAfterSanitize.
      */
     @Override
     public InfoRet Download(MAC mac, String srcUrl, String dstPath)
     {
       {//todo extract this for multiple call
        InfoRetString wgetExe=GetExePath(mac,"wget");
        if (!wgetExe.noFault())
        {
          return new InfoRet("DownloadOsWine","Download",wgetExe);
        }
        
        if (mac.CanRemoteFileRead(srcUrl))
        {
       
          if (mac.CanFileWrite(dstPath))
          {
            StringBuilder cmd=new StringBuilder();
            // The /exec/ prefix is part of the command string, which goes to vfs.FileGet as a
            // path; its result carries wget's output.
            cmd.append("/exec/"+wgetExe.retVar+" ");
            
            if (useInsecureMode==true)
            {
                cmd.append("--no-check-certificate ");
            }
            cmd.append("-nd -nv -t 2 -O "+ Quote(dstPath) + " "+Quote(srcUrl));
            InfoRetString shell = vfs.FileGet(mac, cmd.toString());
            if (shell.noFault())
            {
               // check if file is corrupted, size of remote equal size of dest
               
               boolean sameBytes=false;
               int start=shell.retVar.indexOf(" ["); // the sizes follow the url, which may hold brackets
               int end=shell.retVar.indexOf("]",start);
               if (start!=-1 && end!=-1 && end>start)
               {
                  ArrayString sizes=new ArrayString(shell.retVar.substring(start+2,end),"/");
                   if (sizes.Size()==2)
                   {
                       GString a=new GString(sizes.Get(0));
                       GString b=new GString(sizes.Get(1));
                       
                       if (a.ParseInt()==b.ParseInt())
                       {
                           sameBytes=true;
                       }
                   } 
                   else if (sizes.Size()==1)
                   {
                       sameBytes=true;
                   }
               }
               
                  // Same size rule as the post overload: empty output or matching byte counts
                  // return success; otherwise dstPath is deleted and a wget error naming the URL
                  // is returned.
                  if (shell.retVar.trim().isEmpty() || sameBytes==true)
                  {
                      return new InfoRet();
                  } else
                  {
                      
                      vfs.FileKillIfExist(mac, dstPath);
                      
                      if (shell.retVar.indexOf("Internal Server Error.")!=-1)
                      {
                          
                          shell.retVar="Internal Server Error: Note: if there is PHP is possible a php script error";
                      }
                    return new InfoRet("DownloadOsWine", "Download", "wget error [" + srcUrl + "][" + shell.retVar + "]", false);       
                  }
               
            }else
            {
                return new InfoRet("DownloadOsWine","Download",shell);
            }
          }else
          {
              return new InfoRet("DownloadOsWine","Download","MAC write protection [" + dstPath + "]", false);
          }
        } else
        {
             return new InfoRet("DownloadOsWine","Download","MAC read protection [" + srcUrl + "]", false);
        }
      }
    }
    
}

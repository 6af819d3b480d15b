/*
 * Fetches and posts over HTTP(S) by building wget and curl command lines and running them through
 * VFS. Commands run either directly behind an /exec/ path or, when isLinux and isRoot both hold,
 * as user nobody through RunAs. UploadFile sends a multipart form with curl and returns the
 * response, read back from a temp file. The two Download overloads run wget and judge success from
 * its one-line output by comparing transferred and expected byte counts. Certificate choice is
 * shared: a loopback https URL or the /etc/wgetpem/skip marker turns verification off; otherwise
 * GetIpForCertificate, GetPortForCertificate and ExistCertificate pick a per-host pem file named
 * by CompilePathCertificate.
 */
package lanralor;

import gbase.ArrayString;
import gbase.FileTask;
import gbase.GString;
import gbase.InfoRet;
import gbase.InfoRetBool;
import gbase.InfoRetString;
import gbase.InfoTransfertConsole;
import gbase.MAC;
import gbase.OS;
import gbase.VFS;

import localutils.RunAs;
import localutils.osusers.OsUsers;
import localutils.tmp.Tmp;

import netutils.DownloadOsInterface;

/**
 * Download operation for **nix system.
 * uses wget and curl
 *
 */
public class DownloadOsLinux implements DownloadOsInterface {
    /**
     * Used only as the MAC label in ExistCertificate, which checks certificate files under its own
     * MAC rather than the caller's.
     */
    private final String ClassName = "DownloadOsLinux";
    /**
     * Single VFS instance the methods share for existence checks, reads, writes, deletes, moves
     * and command execution.
     */
    private final VFS vfs=new VFS();
 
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
        // When the command will run as nobody, the temp directory is requested with mode 777 so
        // that user can write curl's output there; otherwise 700 is requested. The UUID suffix
        // gives each call its own file name.
        if (runUnprivileged==true && os.isLinux() && users.isRoot()) {
            Tmp tmp=new Tmp();
            pathTmpDownload=tmp.GetTmpPath(mac, "http-download", 777).retVar + new GString().GenerateUUID(1);
        } else {
 
            Tmp tmp=new Tmp();
            pathTmpDownload=tmp.GetTmpPath(mac, "http-download", 700).retVar + new GString().GenerateUUID(1);
        }
        StringBuilder cmd = new StringBuilder();
        // -i makes curl write the response headers ahead of the body, so the string returned on
        // success holds both.
        cmd.append("curl -i ");
        if (forceHttp1) {
            cmd.append("--http1.1 ");
        }
        cmd.append("-F ");
        // The file part uses curl's formname=@path syntax for attaching a file's contents, e.g.
        // formname doc and path /tmp/a.txt form the single argument doc=@/tmp/a.txt.
        cmd.append(FileTask.Quote(formname + "=@" + vfs.GetAfterSanitize(mac, filepath)));
        cmd.append(" ");
        // Each GET entry becomes its own -F field, so entries must already be in key=value form.
        for(int i=0;i<GET.Size();i++) {
           cmd.append("-F "+FileTask.Quote(GET.Get(i))+" ");
        }
        
        // First match wins: loopback https skips verification, the skip marker file skips it for
        // every host, otherwise a pinned pem for host and port is passed with --cacert when one
        // exists. If the lookup faults or finds nothing, no flag is added and curl verifies as it
        // normally would.
        if (url.startsWith("https://127.0.0.1:")==true || url.startsWith("https://127.0.0.1/")==true) {
            cmd.append("--insecure ");
        } else if (vfs.FileExist(mac,"/etc/wgetpem/skip").retVar)
        {
            cmd.append("--insecure ");
        } else {
            String ip=GetIpForCertificate(url);
            String port=GetPortForCertificate(url);
            InfoRetBool existCert=ExistCertificate(ip,port);
            if (existCert.noFault())
            {
                if (existCert.retVar)
                {
                    cmd.append("--cacert ").append(FileTask.Quote(CompilePathCertificate(ip,port))).append(" ");
                }
            }
            
        }
        // The response goes to the temp file so it can be read back apart from the command's own
        // output, which is kept for the error messages below.
        cmd.append(FileTask.Quote(url));
        cmd.append(" -o ");
        cmd.append(FileTask.Quote(pathTmpDownload));

        InfoRetString shell;
 
        // The same three conditions as above are tested again, so the command runs as nobody
        // exactly when the temp directory was requested with 777.
        if (runUnprivileged == true && os.isLinux() && users.isRoot()) {
            RunAs R = new RunAs();
            shell = R.Get(mac, cmd.toString(), "nobody");
        } else {
            shell = vfs.FileGet(mac, "/exec/" + cmd);

        }

        // A successful command alone is not enough: the reply counts only if the output file can
        // be read. The temp file is deleted before the read result is examined, so it does not
        // outlive the call.
        if (shell.noFault()) {
            InfoRetString read = vfs.FileGet(mac, pathTmpDownload); 
            vfs.FileKillIfExist(mac, pathTmpDownload);
            if (read.noFault()) {
                return new InfoRetString(read.retVar);
            } else {
                // HTTP/2 failure detected, HTTP1.1 needs to be forced (apache server for example)
                if (shell.retVar.indexOf("HTTP/2 stream 0 was not closed cleanly") != -1) {
                    return new InfoRetString("DownloadOsLinux", "UploadFile", "server problem HTTP2 protocol, force HTTP1.1", false);
                } else {
                    return new InfoRetString("DownloadOsLinux", "UploadFile", "Impossible to upload the file, network problem? certificate problem? ["+shell.retVar+"]", false);
                }
            }
        } else {
            vfs.FileKillIfExist(mac, pathTmpDownload);
            // Command fault: the temp file is removed and the shell fault is wrapped with this
            // class and method name.
            return new InfoRetString("DownloadOsLinux", "UploadFile", shell); 
        }
      
    }
    
    
    // For HTTPS links the host and port are searched and the certificate is looked up in /etc/wgetpem/certificate-<host>-<port>.pem
    // the file /etc/wgetpem/skip disables the certificate check
    
    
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
        // The existence check runs under a MAC labelled with ClassName, not the caller's.
        MAC mac = new MAC(ClassName);
        InfoRetBool exist=vfs.FileExist(mac, CompilePathCertificate(ip,port));
        // Faults from FileExist are passed on wrapped, so callers check noFault before trusting
        // retVar.
        if (exist.noFault()) return new InfoRetBool(exist.retVar);
        else return new  InfoRetBool("DownloadOsLinux","ExistCertificate",exist);
    }
    
    public String CompilePathCertificate(String ip,String port)
    {
        return "/etc/wgetpem/certificate-"+ip+"-"+port+".pem";
    }
    
    @Override
    public InfoRet Download(MAC mac, String srcUrl, String dstPath, ArrayString post)
    {
        
        
        // Read permission on the URL is checked first, then write permission on the sanitized
        // destination; failing either returns an error naming the blocked resource, before any
        // temp file is created.
        if (mac.CanRemoteFileRead(srcUrl))
        {
          if (mac.CanFileWrite(vfs.GetAfterSanitize(mac,dstPath)))
          {

              Tmp tmp = new Tmp();
              String pathPost = tmp.GetTmpPath(mac, "http-post", 711).retVar + new GString().GenerateUUID(1);
              String pathTmpDownload = "";
              // Post entries are joined with &, e.g. a=1 and b=2 become a=1&b=2, and written to a
              // temp file that wget sends as the request body through --post-file.
              vfs.FileSet(mac, pathPost, post.toString("&"));
              vfs.FileGet(mac, "/exec/chmod 600 " + FileTask.Quote(pathPost)); // the post body is for wget alone
              OsUsers users = new OsUsers();
                OS os = new OS();
              InfoRetString shell ;
              // As root on Linux wget runs as nobody, so it writes into a 777 temp directory and
              // the file is moved to dstPath afterwards. The post file is given to nobody with
              // chown so it stays readable under mode 600.
              if (os.isLinux() && users.isRoot())
              { // possible not enought privilege, linux, no set directly dstPath 
                
                RunAs R=new RunAs();
                vfs.FileGet(mac, "/exec/chown nobody " + FileTask.Quote(pathPost));
                // download to tmp directory, after that move to final destination
                pathTmpDownload = tmp.GetTmpPath(mac, "http-download", 777).retVar + new GString().GenerateUUID(1);
                StringBuilder cmd=new StringBuilder();
                cmd.append("wget ");
                // Same certificate order as UploadFile, using wget's flags: --no-check-certificate
                // for loopback or the skip marker, --ca-certificate for a pinned pem.
                if (srcUrl.startsWith("https://127.0.0.1:") || srcUrl.startsWith("https://127.0.0.1/"))
                {
                    cmd.append("--no-check-certificate ");
                }
                else if (vfs.FileExist(mac,"/etc/wgetpem/skip").retVar)
                {
                    cmd.append("--no-check-certificate ");
                } 
                else 
                {
                    String ip=GetIpForCertificate(srcUrl);
                    String port=GetPortForCertificate(srcUrl);
                    InfoRetBool existCert=ExistCertificate(ip,port);
                    if (existCert.noFault())
                    {
                        if (existCert.retVar)
                        {
                            cmd.append("--ca-certificate=").append(FileTask.Quote(CompilePathCertificate(ip,port))).append(" ");
                        }
                    }
                }
                // -nd and -nv stop wget from creating directories and cut its output to one
                // summary line, which the size check below parses; -t 2 allows two tries and -O
                // fixes the output file.
                cmd.append("-nd -nv -t 2 -O "+ FileTask.Quote(vfs.GetAfterSanitize(mac,pathTmpDownload))+ " "+FileTask.Quote(srcUrl)+" --post-file="+FileTask.Quote(vfs.GetAfterSanitize(mac,pathPost)));
                // run like nobody for secure (need to be root)
                shell = R.Get(mac, cmd.toString(), "nobody");
              } 
              else
              {
                // Otherwise wget runs directly and writes straight to dstPath, leaving
                // pathTmpDownload empty; later steps use that empty value to tell the two branches
                // apart.
                StringBuilder cmd=new StringBuilder();
                cmd.append("wget ");
                if (srcUrl.startsWith("https://127.0.0.1:") || srcUrl.startsWith("https://127.0.0.1/"))
                {
                    cmd.append("--no-check-certificate ");
                }
                else if (vfs.FileExist(mac,"/etc/wgetpem/skip").retVar)
                {
                    cmd.append("--no-check-certificate ");
                } 
                else 
                {
                    String ip=GetIpForCertificate(srcUrl);
                    String port=GetPortForCertificate(srcUrl);
                    InfoRetBool existCert=ExistCertificate(ip,port);
                    if (existCert.noFault())
                    {
                        if (existCert.retVar)
                        {
                            cmd.append("--ca-certificate=").append(FileTask.Quote(CompilePathCertificate(ip,port))).append(" ");
                        }
                    }
                }
                
                cmd.append("-nd -nv -t 2 -O "+FileTask.Quote(vfs.GetAfterSanitize(mac,dstPath))+" "+FileTask.Quote(srcUrl)+" --post-file="+FileTask.Quote(vfs.GetAfterSanitize(mac,pathPost)));
                shell = vfs.FileGet(mac, "/exec/" + cmd);
              }
              if (shell.noFault())
              {
                  
                    // In the summary line, the bracket after the URL holds transferred/total
                    // bytes: [1024/1024] splits into two equal numbers and passes, [512/1024]
                    // fails, and a single number such as [1024] is accepted.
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
                    
                  // Empty output also counts as success. On success the post file is removed and,
                  // in the root branch, the temp download is moved onto dstPath, with a move fault
                  // becoming the result.
                  if (shell.retVar.trim().isEmpty() || sameBytes==true)
                  {
                      vfs.FileKillIfExist(mac, pathPost);
 
                      if (pathTmpDownload.isEmpty()==false) {
                          
                          InfoRet job = vfs.FileMove(mac, new InfoTransfertConsole(), pathTmpDownload, dstPath);
 
                          if (job.noFault() == true) {
 
                              return new InfoRet();
 
                          } else {
                             return new InfoRet("DownloadOsLinux","Download",job); 
                          }
                      } else {
                              
                              return new InfoRet();
                   
                          
                      }
                      
                  } else
                  {
                       
                      if (pathTmpDownload.isEmpty()==true) { // as root wget wrote a temp file only
                          vfs.FileKillIfExist(mac, dstPath);
                      }
                      // The post file and any temp download are removed before reporting, so a
                      // failed call leaves neither temp file behind.
                      vfs.FileKillIfExist(mac,pathPost);
                      if (pathTmpDownload.isEmpty()==false) {
                          vfs.FileKillIfExist(mac, pathTmpDownload);
                      }
                      
                      // A server error page is replaced by a hint about server-side scripts before
                      // the error message is built.
                      if (shell.retVar.indexOf("Internal Server Error.")!=-1)
                      {
                          
                          shell.retVar="Internal Server Error: Note: if there is PHP is possible a php script error";
                      }
                    return new InfoRet("DownloadOsLinux", "Download", "wget error [" + srcUrl + "][" + shell.retVar + "]", false);       
                  }
              
              }
              else
              {
                  // Command fault: the temp files are cleaned up but dstPath is left as it is, and
                  // the shell fault is wrapped.
                  vfs.FileKillIfExist(mac, pathPost);
                  if (pathTmpDownload.isEmpty()==false) {
                      vfs.FileKillIfExist(mac, pathTmpDownload);
                  }
                  return new InfoRet("DownloadOsLinux","Download",shell);
                 
              }
          } else
          {
              return new InfoRet("DownloadOsLinux","Download","MAC write protection [" + vfs.GetAfterSanitize(mac,dstPath) + "]", false);
          }
        } else
        {
             return new InfoRet("DownloadOsLinux","Download","MAC read protection [" + srcUrl + "]", false);
        }
    }

      /**
       * Manual run that calls the three-argument Download on a fixed remote archive with a debug
       * MAC and prints the returned InfoRet.
       */
      public static void main(String[] args)
      {
          DownloadOsLinux A=new DownloadOsLinux();
          MAC mac=new MAC("Debug");
          System.out.println(A.Download(mac,"https://download.nextcloud.com/server/releases/nextcloud-13.0.2.zip","/var/nextcloud.zip"));
      }
    
     
     /**
      * Variant with no post body, no temp files and no user switch: wget writes straight to
      * dstPath, and only loopback https disables verification; the skip marker and
      * pinned-certificate lookups are not consulted.
      */
     @Override
     public InfoRet Download(MAC mac, String srcUrl, String dstPath)
     {
        
        if (mac.CanRemoteFileRead(srcUrl))
        {
       
          // Unlike the four-argument overload, the write check and -O use dstPath without
          // GetAfterSanitize.
          if (mac.CanFileWrite(dstPath))
          {
            StringBuilder cmd=new StringBuilder();
            // /exec/ starts the command string so the whole line can go to vfs.FileGet, whose
            // result carries wget's output.
            cmd.append("/exec/wget ");
            
            if (srcUrl.startsWith("https://127.0.0.1:") || srcUrl.startsWith("https://127.0.0.1/"))
            {
                cmd.append("--no-check-certificate ");
            }
            
            cmd.append("-nd -nv -t 2 -O "+ FileTask.Quote(dstPath) + " "+FileTask.Quote(srcUrl));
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
               
                  // Same size rule as the four-argument overload; on a mismatch the written
                  // dstPath is deleted before the error is returned.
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
                    return new InfoRet("DownloadOsLinux", "Download", "wget error [" + srcUrl + "][" + shell.retVar + "]", false);       
                  }
               
            }else
            {
                return new InfoRet("DownloadOsLinux","Download",shell);
            }
          } else
          {
              return new InfoRet("DownloadOsLinux","Download","MAC write protection [" + dstPath + "]", false);
          }
        } else
        {
             return new InfoRet("DownloadOsLinux","Download","MAC read protection [" + srcUrl + "]", false);
        }
     }
}

/*
 * Keeps a per-machine license record in local files, downloading it from a list of license servers
 * and falling back to an anonymous community license when nothing has been downloaded yet. Each
 * public operation first picks a storage folder through GetLocalMachineLicensePath and creates it
 * if needed. Download and local reads also register the embedded GPG public key first, once per
 * process. The file "license" holds the client code and "license-download" holds the serialized
 * GApiInfo. LicenseDownloadIfExistACode re-fetches using the stored code, and GetUserAccount
 * queries the servers in list order, accepting the first reply that passes the content checks.
 */
package melvevik;

import encryption.gpg.GPGPublic;
import encryption.gpg.GPGPublicInterface;

import gbase.ArrayString;
import gbase.InfoRet;
import gbase.InfoRetBool;
import gbase.InfoRetString;
import gbase.MAC;
import gbase.OS;
import gbase.VFS;
import gbase.XML;

import localutils.osusers.OsUsers;

/**
 * Supplies its own fingerprint and key block through GPGPublicInterface, so an instance can be
 * handed to GPGPublic for key registration.
 */
public class GApiAccount implements GPGPublicInterface{

   private final String ClassName="GApiAccount";
   /**
    * Server endpoints, queried in insertion order by GetUserAccount. The one-argument constructor
    * fills four; the two-argument constructor uses only the given one.
    */
   private final ArrayString url=new ArrayString();

   private final String appName;
    private final VFS vfs=new VFS();
   /**
    * Static, so the flag is shared by every instance in the process. After the first successful
    * registration, later calls skip GPGPublic entirely.
    */
   private static boolean PublicKeyInserited=false;
   /**
    * While true, non-Windows machines store the license under the /etc folder even for non-root
    * users. It must be cleared with MultiUserLicense before the path-dependent methods run to get
    * per-user storage.
    */
   private boolean onlyMasterLicense=true;

   public void MultiUserLicense()
   {
       onlyMasterLicense=false;
   }

   /**
    * Demo run: downloads a commercial code into the local folder, then reads it back and prints
    * the license classification flags.
    */
   public static void main(  String args[] )
    {
        GApiAccount G=new GApiAccount("exampledesktop");
        MAC mac = new MAC("debug");
        InfoRet job=G.LicenseDownload(mac,"commercial:LICENSE-CODE-PLACEHOLDER:RSA" );
        if(job.noFault())
        {
            System.out.println("License -> OK");
        }
        else
        {
           System.out.println(job.getFault());
        }
        GApiInfo info=G.GetLocalMachineLicense(mac);
        if(info.noFault())
        {
            System.out.println("Is commercial -> "+info.IsCommercial()+" is valid? -> "+info.IsCommercialStillValid());
            System.out.println("Is Community -> "+info.IsCommunity());
            System.out.println("Is Gift -> "+info.IsGift());
            System.out.println("Is Tester -> "+info.IsTester());
            System.out.println("\n\n========Downloaded========\n"+info.toString());
        }
        else
        {
            System.out.println(info.getFault());
        }
    }

   public GApiAccount(String fappName)
   {
      url.Add("https://www.license-server.example/vhosts/web/apiaccount.php");
      url.Add("https://www.av-server.example/vhosts/multiantivirus/apiaccount.php");
      url.Add("https://www.license-server.example/vhosts/dev/apiaccount.php");
      url.Add("https://www.license-server.example/vhosts/ipcam/apiaccount.php");
      this.appName = fappName;
   }

   public GApiAccount(String furl,String fappName)
   {
      url.Add(furl);
      this.appName = fappName;
   }

   /**
    * Returns the stored license if one exists; otherwise it writes and returns a new anonymous
    * community license. Every failing step is wrapped in a GApiInfo fault that carries this
    * method's name, rather than being thrown.
    */
   public GApiInfo GetLocalMachineLicense(MAC mac)
   {
      InfoRet job=AddPublicKeyIfNotAdd();
       if(!job.noFault())
       {
           return(new GApiInfo(ClassName,"GetLocalMachineLicense",job));
       }

      // Read mode ('r') is passed so the access check in GetLocalMachineLicensePath tests
      // readability.
      String path=GetLocalMachineLicensePath(mac,'r');
      job=vfs.FolderMakeIfNotExist(mac,path);
      if(job.noFault())
      {
        InfoRetBool exist=vfs.FileExist(mac,path+"license-download");
         if(exist.noFault())
         {
            if(exist.retVar==true )
            {
                InfoRetString read=vfs.FileGet(mac,path+"license-download" );
                if(read.noFault())
                {
                   // The MAC is passed along with the text, so parsing may fail for this machine
                   // even when the file was read without error.
                   GApiInfo ret=new GApiInfo(mac,read.retVar);
                   if(ret.noFault())
                   {
                       return ret;
                   }
                   else
                   {
                       return (new GApiInfo(ClassName,"GetLocalMachineLicense",ret));
                   }
                }
                else
                {
                    return (new GApiInfo(ClassName,"GetLocalMachineLicense",read));
                }
            }
            else
            {
                // no license downloaded yet: store an anonymous community license
                GApiInfo ret=new GApiInfo();
                ret.LicenseGenerateAnonimusCommunity();
                // The generated key name goes to "license" before the full record goes to
                // "license-download". If the second write fails, a code file is left without a
                // record, and the next call generates again.
                job=vfs.FileSet(mac,path+"license",ret.keyname );
                if(job.noFault())
                {
                    job=vfs.FileSet(mac,path+"license-download",ret.toString() );
                    if(job.noFault())
                    {
                        return ret;
                    }
                    else
                    {
                        return (new GApiInfo(ClassName,"GetLocalMachineLicense",job));
                    }
                }
                else
                {
                    return(new GApiInfo(ClassName,"GetLocalMachineLicense",job));
                }
            }
         }
         else
         {
            return (new GApiInfo(ClassName,"GetLocalMachineLicense",exist));
         }
      }
      else
      {
         return (new GApiInfo(ClassName,"GetLocalMachineLicense",job));
      }
   }

   /**
    * Registers the public key only while the static flag is false. On a fault the flag stays
    * false, so the next call retries.
    */
   private InfoRet AddPublicKeyIfNotAdd()
   {
      if(!PublicKeyInserited)
      {
         GPGPublic gpgp=new GPGPublic();
         // Passes this object, whose GpgPublicFingerprint and GpgPublicKey are the
         // GPGPublicInterface methods it implements.
         InfoRet job=gpgp.AddPublicKeyIfNotExist(this);
          if(!job.noFault())
            {
                return (new InfoRet("GApiAccount","AddPublicKeyIfNotAdd",job));
            }
         PublicKeyInserited=true;
      }
        return(new InfoRet());
   }
   
   /**
    * Picks the storage folder. On Windows it is always "/etc/" plus appName with its case kept,
    * with no creation or access check. Elsewhere it is "/etc/" plus lowercase appName for the
    * master license or for root, else a hidden folder in the running user's home. For example,
    * appName "Foo" run by user bob with MultiUserLicense gives "/home/bob/.foo/".
    */
   private String GetLocalMachineLicensePath(MAC mac,char operation)
   {
       String path;
       OS os=new OS();
       if(os.isWindows())
       {
            path="/etc/"+appName+"/";
       }
       else
       {
           OsUsers user=new OsUsers();
           // appName is lowercased only on this non-Windows branch.
           if(onlyMasterLicense==true||user.isRoot()==true)path="/etc/"+appName.toLowerCase()+"/";
           else path="/home/"+user.getRunningUser()+"/."+appName.toLowerCase()+"/";
            // fall back to the user path when the folder cannot be made or accessed
            InfoRet job=vfs.FolderMakeIfNotExist(mac,path);
            if(!job.noFault()) path=vfs.Extends.GetUserPath()+appName+"/";
            InfoRet canWrite=vfs.HaveAccess(mac, path,operation);
            // The second fallback can replace the first, and the final path is not rechecked, so
            // callers create and use it even if the fallback is also unwritable.
            if(!canWrite.noFault()) path=vfs.Extends.GetUserPath()+appName+"/";
       }
       return path;
   }
   /**
    * Re-downloads using the code saved in "license". A missing file is not an error and returns an
    * empty success.
    */
   public InfoRet LicenseDownloadIfExistACode(MAC mac)
   {
      // Write mode ('w') is used because LicenseDownload will rewrite both files in this folder.
      String path=GetLocalMachineLicensePath(mac,'w');
      InfoRet job=vfs.FolderMakeIfNotExist(mac,path);
      if(job.noFault())
      {
            InfoRetBool exist=vfs.FileExist(mac,path+"license" );
            if(exist.noFault())
            {
                if(exist.retVar)
                {
                    InfoRetString code=vfs.FileGet(mac,path+"license");
                    if(code.noFault())
                    {
                        boolean downloaded=false;
                         // ntry starts at 2 and the loop stops at 3, so LicenseDownload is called
                         // once. A failure sleeps 2000 ms before leaving the loop, and the last
                         // fault is returned.
                         for(int ntry=2;ntry<3&&downloaded==false;ntry++)
                         {
                             job=LicenseDownload(mac,code.retVar);
                             if(job.noFault()) downloaded=true;
                             else try{Thread.sleep(2000);}catch(Exception e){;}
                         }
                         if(downloaded)
                         {
                             return (new InfoRet());
                         }
                         else
                         {
                             return (new InfoRet("GApiAccount","LicenseDownloadIfExist",job));
                         }
                    }
                    else
                    {
                        return (new InfoRet("GApiAccount","LicenseDownloadIfExist",code));
                    }
                }
                else
                {
                    return (new InfoRet());
                }

            }
            else
            {
                return(new InfoRet("GApiAccount","LicenseDownloadIfExist",exist));
            }

      }
      else
      {
        return(new InfoRet("GApiAccount","LicenseDownloadIfExist",job));
      }
   }
   /**
    * Fetches the account for clientid and, on success, stores the record and the code. Nothing is
    * written if the download or any earlier step fails.
    */
   public InfoRet LicenseDownload(MAC mac,String clientid)
   {
       // Trimming matters because GetUserAccount compares the server's key name to clientid
       // exactly, and the trimmed value is what gets saved to "license". It throws if clientid is
       // null.
       clientid=clientid.trim();
      InfoRet job=AddPublicKeyIfNotAdd();
       if(!job.noFault())
       {
           return(new InfoRet("GApiAccount","LicenseDownload",job));
       }

      String path=GetLocalMachineLicensePath(mac,'w');
      job=vfs.FolderMakeIfNotExist(mac,path);
      if(job.noFault())
      {
          GApiInfo download=this.GetUserAccount(mac,clientid);
          if(download.noFault())
          {
                // Only the fault of the returned InfoRetBool is checked; its boolean result is not
                // used by either write.
                InfoRetBool renew=vfs.FileSetIfIsDIfferent(mac,path+"license-download",download.toString() );
                 if(!renew.noFault())
                {
                    return(new InfoRet("GApiAccount","LicenseDownload",renew));
                }
                // Written after the record, so a failure here leaves the new "license-download"
                // beside the old "license".
                renew=vfs.FileSetIfIsDIfferent(mac,path+"license", clientid);
                if(!renew.noFault())
                {
                    return(new InfoRet("GApiAccount","LicenseDownload",renew));
                }
                else
                {
                    return(new InfoRet());
                }
          }
          else
          {
            return(new InfoRet("GApiAccount","LicenseDownload",download));
          }
      }
      else
      {
        return(new InfoRet("GApiAccount","LicenseDownload",job));
      }
   }
   /**
    * Tries each server URL in order. A reply that fails the signer, version or KEY checks moves on
    * to the next URL, but a fetch fault on any URL ends the search at once with that fault.
    */
   public GApiInfo GetUserAccount(MAC mac, String clientid)
   {
              for(int u=0;u<url.Size();u++)
              {
                  // appName and clientid are concatenated into the query string as they are,
                  // without URL encoding.
                  String link=url.Get(u)+"?CMD=accountget&APPNAME="+appName+"&ACCOUNTFNAME="+clientid;
                  InfoRetString get=vfs.FileGet(mac,link);

                  if(get.noFault()==false)
                  {
                      return(new GApiInfo(ClassName,"GetUserAccount",get));
                  }
                  XML xml=new XML(get.retVar);
                  // Both checks are plain substring searches over the whole reply, and a KEY
                  // element must also exist before parsing.
                  if(CheckAviability(get.retVar)&&CheckCompatibilityVersion(get.retVar)&&xml.SubExist("KEY"))
                  {
                      GApiInfo ret=new GApiInfo(mac,xml.Sub("KEY").toString());
                      // Exact, case-sensitive match. A server returning a record for a different
                      // code is reported as a fault rather than skipped to the next server.
                      if(ret.keyname.compareTo(clientid)==0)
                      {
                        return ret;
                      }
                      else
                      {
                          return(new GApiInfo(ClassName,"GetUserAccount","License id not equale to license downloaded ["+clientid+"]["+ret.keyname+"]",false));
                      }
                  }
              }
        // Reached only when every server replied without a fetch fault but none passed the checks;
        // an empty url list also ends here.
        return(new GApiInfo(ClassName,"GetUserAccount","License not found ["+clientid+"] on all server-key",false));
   }
    /**
     * Matches anywhere in the text, so a reply containing "Version: 1.0.01" also passes, because
     * it contains "Version: 1.0.0".
     */
    public boolean CheckCompatibilityVersion(String s)
    {
        if(s.indexOf("Version: 1.0.0")!=-1) return true;
        else return false;
    }
    // the server reply must carry the expected signer name
    public boolean CheckAviability(String s)
    {
        if(s.indexOf("Example Author")!=-1) return true;
        else return false;
    }
    /**
     * Returned through GPGPublicInterface together with GpgPublicKey, so the two must describe the
     * same key if the key block is replaced.
     */
    public String GpgPublicFingerprint()
    {
        return "AB94E0378AD439753CC3A3BD6E215DC2DEB59F45";
    }
    /**
     * Builds the armored key block line by line, with a newline after every line except the
     * closing END marker.
     */
    public String GpgPublicKey()
    {
        StringBuilder publickey=new StringBuilder();
publickey.append("-----BEGIN PGP PUBLIC KEY BLOCK-----\n");
publickey.append("mQINBFs6YMEBEACwck4bSYYPZe4kS5k4MRoqIHSTULy2thPmMnzuwNXT0JjlTbiu\n");
publickey.append("WuIByt//PXNhZQIzkZITuUT6uWC+dO0vCYDNpuInlxZ82VdMKkTjfCLxBmgqfv9w\n");
publickey.append("ssOl7q94JD9BjleiL0D3KvZhRCmTz/yW72S/KXNt7VbGRytay8HIlPMJalhpKBYp\n");
publickey.append("wsoQpHjBKWtL0w72DCa1TERxi1MtsE+3SgG6q+yFOTJ4RTHlAj27vjfw5aD4I9DZ\n");
publickey.append("ay20SNYmqo2QaAfPU2t/Yhc6RqogKeep4k9ttxmwa1eQ6FU5TM2hBubMHN3OxaCY\n");
publickey.append("kQeAJ2cYeEwwRfPGF8Lz2VlqX4XipB8rnR/TayF/ikGXkpbmprPjwmx8wi6JQjZO\n");
publickey.append("gYXz8vfAXBReujt2HFpeCepY/cQv3U+oEwihWt7qP8nQO/Eo9yPrCmN9CrUhV4V5\n");
publickey.append("9HnkflJ4DmW8zsZ/9TlApBkrm6Hu7ACnAl52uRdJpa7pvuTxrhVyiU2H7i8kf51Q\n");
publickey.append("8PHWtgSbKX2w88nfG3VKAHSwmx7k3uOoMvo7iQsV+DuAUVQA3K2PzggDQdwMxe2Q\n");
publickey.append("u2yJNEkZLw6kdrW9Fp1sF5hsM9lppKl0hWW1SiHySvb9I9e0xrhQ+OpNHnKKNlvK\n");
publickey.append("AM91mryloPDQoOgU82C4bQW4wywQsMRZSDMn6snbwtsyNdzCIdqqEPXXtwARAQAB\n");
publickey.append("tD1HaWFuY2FybG8gR2llc2EgKEdpZXNhTGFicyBMaWNlbnNlKSA8Z2lhbmNhcmxv\n");
publickey.append("QGdpZXNhbGFicy5jb20+iQJOBBMBCAA4FiEEq5TgN4rUOXU8w6O9biFdwt61n0UF\n");
publickey.append("Als6YMECGwMFCwkIBwIGFQgJCgsCBBYCAwECHgECF4AACgkQbiFdwt61n0Utww//\n");
publickey.append("S2dGzWlmjipM8YNpjLXZXDyfzaBI9vSxL1QP0twcDNoXnyCCFtqgJA0pElgayArB\n");
publickey.append("oHVWSZ57/m15D+uybufKPZbU0gPZRJydZ5EWKJjoSj7t4VDEk/16y1x9c7Ijo0xV\n");
publickey.append("eGKf0eWLGq3cQOZ2TVdfFXxonl61DiTiOWFdXSqqrVHzyLTpyx/d71VfqRaGzz4S\n");
publickey.append("QcFetZ4+Qesw29WM0Xw9z0RZPCW0ifIBMiMnTk3OOBFdRN7ArWhSD4ixMLEKAdKb\n");
publickey.append("PWrahC6JddDFGT14hqC1u7X0uiS5Dv99hecNZdNRhkSUTamHdgvYKaA/McgBFFLp\n");
publickey.append("kCBRdXsKdKoDfcSw9yHfDktrvQ8mQ6gnIaoHeSnu8u2LGEzjWZohK4uhDjqEbuzk\n");
publickey.append("OtNsLg77bDCrlaN8Wu42DVYX2VYhyFTpWlJtVeOFLxprXunQVK4t2K6OGHKOOF5M\n");
publickey.append("JB8GEX5NNkGT75TSbJnKm7R7bFquBH/Lip9dCuMu/k76WGwE7j+Lev06H0PAxuuJ\n");
publickey.append("tj/aedD9KVGzmdnSei+qIuw0cRDxb/M/aTVyRmQjx3nMSUcOkPcVLgZk7yuQyGzG\n");
publickey.append("51QhJcEL59mX22X6du1khav6cVeNIa/AB/I51W6CFAQeDulWhI13nqxszjYBNvL/\n");
publickey.append("1SwcX6VMrv1XdY8g7LuzjI/8J90Jc3PdOdqDrtSTIfC5Ag0EWzpgwQEQALzuHZws\n");
publickey.append("1mbH+KDYGe5M6geiRo15bW3Y/e9SPSzUWTtZJLPUe1JcKrKyPdHoK3NLj4DcA118\n");
publickey.append("XThlMF5kKaTWMRNs0esHcBDR+cyXI7TFq1LvX4J7tdrp+rZ9LbKKGAR5KJADEH1f\n");
publickey.append("b0/hM/MI1xVGkHsU/jrDq+5DgaKvjGpHGljjUovj473pQCklYCFXqfIBsLzEQCm0\n");
publickey.append("sZD8cB/hLVtyP920Vew7/ByjY7xzLOSnAGLlonIbeiaKAaVYk6YaflLjkO/nTIDu\n");
publickey.append("VtfiQGqCp0F8bDfWZp4qQ9jalaVSe/lOBDeZUG0zsajQRSxPvFWJ/H5yPbN3KKCS\n");
publickey.append("pC9ig118ZIJIiRBbSF14U8Y6PCYqdteR5t4/Qc3/bmxf27oAS0tn9JcX308SV4pI\n");
publickey.append("ezIh6RV+DZMjYnM0o8+IgslgJYBSYXCS1P4Imh9ulVM+loOA5QWh+cnZI/M9sqo6\n");
publickey.append("56IvQvlc04iKuYW921JXmeCyoAMWjEHWtvnQVq5GbCm+ld+7pNEA8ur7DOTQgiGY\n");
publickey.append("Vq+xSIyeV8n8krlUf0foyNPosf0vQu3QP0CSlZ/SxaEKG3vSVY2/NyELKYjQ9WcT\n");
publickey.append("Qp2dZ/hBg5q0Ff+s3inqPWrHpGnadVh1zZYTHmb/0t2K1pXNpXg6durG8YXecUD4\n");
publickey.append("Hg20Grx/omAnloH9tAGzVUHlPCztSICfPezhABEBAAGJAjYEGAEIACAWIQSrlOA3\n");
publickey.append("itQ5dTzDo71uIV3C3rWfRQUCWzpgwQIbDAAKCRBuIV3C3rWfReC4D/49ng6TBAF6\n");
publickey.append("lUE5U53xWxCrWGFb6JvYvuVlyBj/VXdH9SJgVBwQrX1mVjhB6ItGxk5SRl21sazk\n");
publickey.append("1AxzUEPGu/dcKr2aXnc6YtqDzITOIIZmh1YNMKgkBH2Go2R4CUZWzpE3q499FgLO\n");
publickey.append("hmad31D62hb/9/gx6I0W15ppnnZWqx7jXM2+e+BpYsfzTitob0ojbEYBngNHSJ9p\n");
publickey.append("35BUnPcb8Do2zGprpwomuiLLtRDUVJ90HsxSrg1s2MQXMu3gL2Q+rH3OVPLAyMBK\n");
publickey.append("4y8FS4YWjcS7UEP7IwqDGrGn+b4/C0fFbnpgxn4I6kQvG52yURgmp9uJm4SDqKPU\n");
publickey.append("anUBjHQk9F1cF+3xk18Ftnz+Pkj3U7bYVlb7M8P/JQvcUwas2LFScs7HRnb8g1M3\n");
publickey.append("WkkySxiViEtamKW46KReNquO9k16JbT5s06S4YPDukR2b6RFlCtIofcqGdHvDfmV\n");
publickey.append("v0Pe47W//znuFcyefHcf5GiEAr3I/eXQU3JK/P24vFme10W1BCW33NkQR24f4noP\n");
publickey.append("zFLAPyiymFqaHWLcDtpDFCDLrS+IxJ6ig9tOrWNsMzbXAtlGdVR+X4NQazJzkCsW\n");
publickey.append("g3RF6R5m3BEnbEnTcIySQAZVXcI3OZH8rNSN93ekUG55LqPuukj7txUxnl5FDr6x\n");
publickey.append("kFQL9G8Uu93zOYTHX1oxQSEVMQHpuKGSCw==\n");
publickey.append("=49ei\n");
publickey.append("-----END PGP PUBLIC KEY BLOCK-----");
        return publickey.toString();
    }
}

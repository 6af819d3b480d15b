/*
 * Loads a settings file through VFS once and keeps its text in memory: an existing file is read,
 * and a missing one is written with the default through Set. Any fault from the existence check,
 * the read or the write is chained into this object's own fault. GetString answers the kept text
 * and does not read the file again.
 */
package gbase;

/**
 * A text file of settings. When the file does not exist yet it is made with the default content.
 */
public class ConfFile extends InfoRetClass implements InfoRetInterface
{
  private final String ClassName = "ConfFile";
  private final VFS vfs = new VFS();
  private final String path;
  private String content = "";

  public ConfFile( MAC mac, ProfileInterface profile, String fpath, String defaultContent )
  {
    path = fpath;
    InfoRetBool exist = vfs.FileExist( mac, path );
    if( exist.noFault() == false )
    {
      ReturnInit( ClassName, "ConfFile", exist );
      return;
    }
    if( exist.retVar )
    {
      InfoRetString read = vfs.FileGet( mac, path );
      if( read.noFault() == false )
      {
        ReturnInit( ClassName, "ConfFile", read );
        return;
      }
      content = read.retVar;
      ReturnInit();
    }
    else
    {
      InfoRet job = Set( mac, defaultContent );
      if( job.noFault() )
        ReturnInit();
      else
        ReturnInit( ClassName, "ConfFile", job );
    }
  }
  public String GetString()
  {
    return content;
  }
  public InfoRet Set( MAC mac, String s )
  {
    InfoRet job = vfs.FileSet( mac, path, s );
    if( job.noFault() == false )
      return new InfoRet( ClassName, "Set", job );
    // The kept text changes only after the write succeeds, so on a fault it still matches the
    // file.
    content = s;
    return new InfoRet();
  }
}

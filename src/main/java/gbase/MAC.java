package gbase;

/**
 * The access checks of a named caller: which remote files it may read and which local paths it may
 * write.
 */
public class MAC
{
  private final String ClassName = "MAC";
  private final String name;
  private boolean root = false;

  public MAC( String fname )
  {
    name = fname;
  }
  String GetName()
  {
    return name;
  }
  public void setRoot( boolean froot )
  {
    root = froot;
  }
  /**
   * Only urls that a download can fetch: http, https and ftp.
   */
  public boolean CanRemoteFileRead( String url )
  {
    String u = url.trim().toLowerCase();
    return u.startsWith( "http://" ) || u.startsWith( "https://" ) || u.startsWith( "ftp://" );
  }
  /**
   * Whether this process may write the path: the file when it exists, otherwise its nearest existing
   * folder.
   */
  public boolean CanFileWrite( String path )
  {
    return FileFile.Existing( path ).canWrite();
  }
}

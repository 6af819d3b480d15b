package gbase;

/**
 * Paths that belong to the user running the program.
 */
public class VFSExtends
{
  private final String ClassName = "VFSExtends";
  private final VFS vfs;

  public VFSExtends( VFS fvfs )
  {
    vfs = fvfs;
  }
  /**
   * The home folder of the running user, ending in "/".
   */
  public String GetUserPath()
  {
    String home = System.getProperty( "user.home" ).replace( '\\', '/' );
    return home.endsWith( "/" ) ? home : home + "/";
  }
}

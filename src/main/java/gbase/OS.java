package gbase;

/**
 * Which operating system this program runs on.
 */
public class OS
{
  private final String ClassName = "OS";
  private final String name = System.getProperty( "os.name" ).toLowerCase();

  public boolean isLinux()
  {
    return name.contains( "linux" );
  }
  public boolean isWindows()
  {
    return name.contains( "windows" );
  }
  public boolean isMac()
  {
    return name.contains( "mac" );
  }
  public boolean isBsd()
  {
    return name.contains( "bsd" );
  }
  public boolean isSolaris()
  {
    return name.contains( "sunos" ) || name.contains( "solaris" );
  }
  public void CDispose()
  {
  }
}

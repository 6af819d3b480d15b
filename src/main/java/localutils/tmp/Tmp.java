package localutils.tmp;

import gbase.InfoRetString;
import gbase.MAC;
import gbase.OS;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;

/**
 * Temporary folders, one a name, under "gbase-tmp-USER" in the system's temporary folder, one for
 * each user. That folder is open to every user (755) so that a folder made with mode 777 can be
 * reached by another user.
 */
public class Tmp
{
  private final String ClassName = "Tmp";

  public InfoRetString GetTmpPath( MAC mac, String name )
  {
    return GetTmpPath( mac, name, 700 );
  }
  /**
   * mode is written as chmod takes it, e.g. 700 or 777. Answers the folder, ending in "/".
   */
  public InfoRetString GetTmpPath( MAC mac, String name, int mode )
  {
    String base = System.getProperty( "java.io.tmpdir" ).replace( '\\', '/' );
    if( base.endsWith( "/" ) == false )
      base += "/";
    base += "gbase-tmp-" + System.getProperty( "user.name" ) + "/";
    String path = base + name + "/";
    try
    {
      Files.createDirectories( new File( path ).toPath() );
      if( new OS().isWindows() == false )
      {
        SetMode( new File( base ).toPath(), 755 );
        SetMode( new File( path ).toPath(), mode );
      }
      return new InfoRetString( path );
    }
    catch( IOException | RuntimeException e )
    {
      return new InfoRetString( ClassName, "GetTmpPath", "Unable to make [" + path + "] [" + e.getMessage() + "]", false );
    }
  }
  // A folder of another user keeps its mode: only its owner may change it.
  private void SetMode( Path p, int mode ) throws IOException
  {
    PosixFilePermission[] all = PosixFilePermission.values(); // owner rwx, group rwx, others rwx
    Set<PosixFilePermission> set = EnumSet.noneOf( PosixFilePermission.class );
    int[] digits = { mode / 100 % 10, mode / 10 % 10, mode % 10 };
    for( int d=0; d<3; d++ )
      for( int b=0; b<3; b++ )
        if( ( digits[ d ] & ( 4 >> b ) ) != 0 )
          set.add( all[ d * 3 + b ] );
    if( Files.getPosixFilePermissions( p ).equals( set ) == false && Files.getOwner( p ).getName().equals( System.getProperty( "user.name" ) ) )
      Files.setPosixFilePermissions( p, set );
  }
}

/*
 * Serves "/package/" paths from the classpath: the prefix is replaced by "/", so
 * "/package/conf/a.txt" reads the resource "/conf/a.txt". Only reading and existence are given;
 * the other operations keep the faults of FileInterface.
 */
package gbase;

import gstream.GeneralProposeInputStream;

import java.io.InputStream;

/**
 * "/package/&lt;name&gt;": a resource of the classpath (inside the jar), read only.
 */
public class FilePackageJar implements FileInterface
{
  private final String ClassName = "FilePackageJar";

  @Override
  public boolean Competentie( String path )
  {
    return path.startsWith( "/package/" );
  }
  @Override
  public GeneralProposeInputStream FileGetStream( MAC mac, String path, String log )
  {
    // The leading "/" makes the resource name absolute, not relative to the package of this class.
    InputStream in = FilePackageJar.class.getResourceAsStream( "/" + path.substring( "/package/".length() ) );
    if( in == null )
      return new GeneralProposeInputStream( ClassName, "FileGetStream", "Resource not found [" + path + "]", false );
    return new GeneralProposeInputStream( in );
  }
  @Override
  public InfoRetBool FileExist( MAC mac, String path )
  {
    return new InfoRetBool( FilePackageJar.class.getResource( "/" + path.substring( "/package/".length() ) ) != null );
  }
}

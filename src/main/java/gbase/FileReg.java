/*
 * Maps registry paths onto the /exec/ command path: Key builds a backslash key, Query runs reg
 * query through VFS, and the callers parse the text it prints. FileGetStream splits the path into
 * a key and a value name, FolderList reads subkeys and values from one query, and the existence
 * checks reuse those two.
 */
package gbase;

import gstream.GeneralProposeInputStream;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * The Windows registry as paths: "/HKEY_LOCAL_MACHINE/SOFTWARE/Key/value" (also without the leading
 * "/", or under "/reg/"). A key is a folder and a value is a file; read through `reg query`, on
 * Windows only.
 */
public class FileReg implements FileInterface
{
  private final String ClassName = "FileReg";
  private final VFS vfs = new VFS();

  @Override
  public boolean Competentie( String path )
  {
    return path.startsWith( "HK" ) || path.startsWith( "/HK" ) || path.startsWith( "/reg/" );
  }
  // "HKEY_LOCAL_MACHINE\SOFTWARE\Key\value", without a trailing separator
  private String Key( String path )
  {
    // Example: "/reg/HKEY_CURRENT_USER/Software/App/" becomes "HKEY_CURRENT_USER\Software\App".
    String key = path.startsWith( "/reg/" ) ? path.substring( 5 ) : path.startsWith( "/" ) ? path.substring( 1 ) : path;
    while( key.endsWith( "/" ) )
      key = key.substring( 0, key.length() - 1 );
    return key.replace( '/', '\\' );
  }
  private InfoRetString Query( MAC mac, String key, String value )
  {
    if( new OS().isWindows() == false )
      return new InfoRetString( ClassName, "Query", "The registry exists only on Windows [" + key + "]", false );
    InfoRetString shell = vfs.FileGet( mac, "/exec/reg query \"" + key + "\"" + ( value == null ? "" : " /v \"" + value + "\"" ) );
    if( shell.noFault() == false )
      return new InfoRetString( ClassName, "Query", shell );
    // The text of the command is the only outcome the /exec/ path gives, so text holding ERROR is
    // taken as a failed query.
    if( shell.retVar.contains( "ERROR" ) )
      return new InfoRetString( ClassName, "Query", shell.retVar, false );
    return shell;
  }
  @Override
  public GeneralProposeInputStream FileGetStream( MAC mac, String path, String log )
  {
    String key = Key( path );
    // Example: "HKEY_CURRENT_USER\Software\App\Ver" queries key "HKEY_CURRENT_USER\Software\App"
    // for value "Ver"; with no backslash, cut is -1, the whole key is the name and the key is
    // empty.
    int cut = key.lastIndexOf( '\\' );
    String name = key.substring( cut + 1 );
    InfoRetString shell = Query( mac, key.substring( 0, Math.max( cut, 0 ) ), name );
    if( shell.noFault() == false )
      return new GeneralProposeInputStream( ClassName, "FileGetStream", shell.getFault(), false );
    for( String line : shell.retVar.split( "\r?\n" ) )
    {
      // "    name    REG_SZ    data"
      String[] items = line.trim().split( " {4}", 3 );
      // Columns are split on four spaces with a limit of 3, so data holding spaces stays whole;
      // the name matches without regard to case.
      if( items.length == 3 && items[ 0 ].equalsIgnoreCase( name ) && items[ 1 ].startsWith( "REG_" ) )
        return new GeneralProposeInputStream( new ByteArrayInputStream( items[ 2 ].getBytes( StandardCharsets.UTF_8 ) ) );
    }
    return new GeneralProposeInputStream( ClassName, "FileGetStream", "Value not found [" + path + "]", false );
  }
  @Override
  public InfoRetBool FileExist( MAC mac, String path )
  {
    // Off Windows a value does not exist; on Windows any failing read, a missing value included,
    // means false.
    if( new OS().isWindows() == false )
      return new InfoRetBool( false );
    return new InfoRetBool( FileGetStream( mac, path, "" ).noFault() );
  }
  @Override
  public InfoRetBool FolderExist( MAC mac, String path )
  {
    return new InfoRetBool( Query( mac, Key( path ), null ).noFault() );
  }
  /**
   * Subkeys are the folders, values the files.
   */
  @Override
  public ArrayString FolderList( MAC mac, InfoTransfert IT, String path, boolean folders, boolean files )
  {
    String key = Key( path );
    InfoRetString shell = Query( mac, key, null );
    if( shell.noFault() == false )
      return new ArrayString( ClassName, "FolderList", shell );
    ArrayString ret = new ArrayString();
    for( String line : shell.retVar.split( "\r?\n" ) )
    {
      String[] items = line.trim().split( " {4}", 3 );
      // Subkey lines repeat the full key plus a backslash, compared in upper case, and the rest is
      // the subkey name: "HKEY_CURRENT_USER\Software\App" under "HKEY_CURRENT_USER\Software" gives
      // "App". The line of the key itself has no trailing backslash and is skipped.
      if( folders && line.toUpperCase().startsWith( key.toUpperCase() + "\\" ) )
        ret.Add( line.substring( key.length() + 1 ).trim() );
      else if( files && items.length == 3 && items[ 1 ].startsWith( "REG_" ) )
        ret.Add( items[ 0 ] );
    }
    return ret;
  }
}

/*
 * Carries out each file operation directly on the local file system through java.io.File and
 * java.nio.file, and its Competentie accepts any path. Methods answer a result object instead of
 * throwing: exceptions and false answers from File become a fault text naming the path and, where
 * there is one, the exception message. Paths are used as given, so relative ones resolve against
 * the working folder of the process. The three drive-space methods share Existing to find a path
 * that exists on the same drive.
 */
package gbase;

import gstream.GeneralProposeInputStream;
import gstream.GeneralProposeOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;

/**
 * The disk: every path that no other handler takes. Text is written and read back exactly, as UTF-8.
 */
public class FileFile implements FileInterface
{
  private final String ClassName = "FileFile";
  private final VFSAntiVirus antivirus;

  public FileFile( VFSAntiVirus fantivirus )
  {
    antivirus = fantivirus;
  }
  @Override
  public boolean Competentie( String path )
  {
    return true;
  }
  @Override
  public InfoRetLong FileSize( MAC mac, String path )
  {
    File f = new File( path );
    // isFile is false for folders as well as for missing paths, so both give a fault.
    if( f.isFile() == false )
      return new InfoRetLong( ClassName, "FileSize", "File not exist [" + path + "]", false );
    return new InfoRetLong( f.length() );
  }
  @Override
  public InfoRet FileSet( MAC mac, String path, String content )
  {
    try
    {
      // Files.write with no options creates the file or truncates an existing one; a missing
      // parent folder is an IOException and so a fault.
      Files.write( Paths.get( path ), content.getBytes( StandardCharsets.UTF_8 ) );
      return new InfoRet();
    }
    catch( IOException | RuntimeException e )
    {
      return new InfoRet( ClassName, "FileSet", "Unable to write [" + path + "] [" + e.getMessage() + "]", false );
    }
  }
  @Override
  public GeneralProposeInputStream FileGetStream( MAC mac, String path, String log )
  {
    try
    {
      return new GeneralProposeInputStream( new FileInputStream( path ) );
    }
    catch( IOException e )
    {
      return new GeneralProposeInputStream( ClassName, "FileGetStream", "Unable to read [" + path + "] [" + e.getMessage() + "]", false );
    }
  }
  @Override
  public InfoRetLong FileDate( MAC mac, String path )
  {
    File f = new File( path );
    // Unlike FileSize, folders pass here; the value is File.lastModified, milliseconds since the
    // epoch.
    if( f.exists() == false )
      return new InfoRetLong( ClassName, "FileDate", "File not exist [" + path + "]", false );
    return new InfoRetLong( f.lastModified() );
  }
  @Override
  public GeneralProposeOutputStream FileSetStream( MAC mac, String path )
  {
    return Open( path, false );
  }
  @Override
  public GeneralProposeOutputStream FileAppendStream( MAC mac, String path )
  {
    return Open( path, true );
  }
  private GeneralProposeOutputStream Open( String path, boolean append )
  {
    try
    {
      // append false truncates the file and true writes after its end; both create the file when
      // it is missing.
      return new GeneralProposeOutputStream( new FileOutputStream( path, append ) );
    }
    catch( IOException e )
    {
      return new GeneralProposeOutputStream( ClassName, "Open", "Unable to write [" + path + "] [" + e.getMessage() + "]", false );
    }
  }
  @Override
  public String Sanitize( MAC mac, String path )
  {
    return path;
  }
  @Override
  public InfoRet FileKill( MAC mac, String path )
  {
    File f = new File( path );
    // Only files: a folder path fails isFile and gives a fault.
    if( f.isFile() && f.delete() )
      return new InfoRet();
    return new InfoRet( ClassName, "FileKill", "Unable to delete [" + path + "]", false );
  }
  @Override
  public InfoRet FolderKilll( MAC mac, String path )
  {
    File f = new File( path );
    // File.delete removes only an empty folder, so a folder with content gives a fault.
    if( f.isDirectory() && f.delete() )
      return new InfoRet();
    return new InfoRet( ClassName, "FolderKill", "Unable to delete the folder [" + path + "]", false );
  }
  /**
   * newPath is a whole path, or a bare name that stays in the same folder.
   */
  @Override
  public InfoRet FileRename( MAC mac, String path, String newPath )
  {
    File src = new File( path );
    // Example: path "/data/a.txt" with newPath "b.txt" renames to "/data/b.txt"; any "/" in
    // newPath makes it a path of its own.
    File dst = newPath.contains( "/" ) ? new File( newPath ) : new File( src.getParentFile(), newPath );
    if( src.exists() && src.renameTo( dst ) )
      return new InfoRet();
    return new InfoRet( ClassName, "FileRename", "Unable to rename [" + path + "] to [" + newPath + "]", false );
  }
  @Override
  public InfoRetBool FileExist( MAC mac, String path )
  {
    return new InfoRetBool( new File( path ).isFile() );
  }
  @Override
  public InfoRetBool FolderExist( MAC mac, String path )
  {
    return new InfoRetBool( new File( path ).isDirectory() );
  }
  /**
   * Names only, in alphabetical order; a folder that cannot be read gives an empty list.
   */
  @Override
  public ArrayString FolderList( MAC mac, InfoTransfert IT, String path, boolean folders, boolean files )
  {
    ArrayString ret = new ArrayString();
    File[] list = new File( path ).listFiles();
    if( list == null )
      return ret;
    // Arrays.sort orders File objects by their path text, before filtering, so folders and files
    // come out in one shared order.
    Arrays.sort( list );
    for( File f : list )
      if( ( folders && f.isDirectory() ) || ( files && f.isFile() ) )
        ret.Add( f.getName() );
    return ret;
  }
  /**
   * action is 'r' (read), 'w' (write) or 'x' (execute or enter).
   */
  @Override
  public InfoRet HaveAccess( MAC mac, String path, char action )
  {
    File f = new File( path );
    // Any other action letter gives false and so a fault, as does a missing path.
    boolean ok = f.exists() && ( ( action == 'r' && f.canRead() ) || ( action == 'w' && f.canWrite() ) || ( action == 'x' && f.canExecute() ) );
    if( ok )
      return new InfoRet();
    return new InfoRet( ClassName, "HaveAccess", "No access [" + action + "] to [" + path + "]", false );
  }
  @Override
  public InfoRetString Informations( MAC mac, String path )
  {
    Path p = Paths.get( path );
    try
    {
      StringBuilder sb = new StringBuilder();
      sb.append( "type=" ).append( Files.isDirectory( p ) ? "folder" : "file" );
      sb.append( "\nsize=" ).append( Files.size( p ) );
      sb.append( "\nmodified=" ).append( Files.getLastModifiedTime( p ) );
      sb.append( "\nowner=" ).append( Files.getOwner( p ).getName() );
      // getPosixFilePermissions throws UnsupportedOperationException on a file system without
      // POSIX attributes; being a RuntimeException, it is caught below.
      if( new OS().isWindows() == false )
        sb.append( "\npermissions=" ).append( PosixFilePermissions.toString( Files.getPosixFilePermissions( p ) ) );
      return new InfoRetString( sb.toString() );
    }
    catch( IOException | RuntimeException e )
    {
      return new InfoRetString( ClassName, "Informations", "Unable to read [" + path + "] [" + e.getMessage() + "]", false );
    }
  }
  @Override
  public long DriveSpaceSize( MAC mac, String path )
  {
    return Existing( path ).getTotalSpace();
  }
  @Override
  public long DriveSpaceUsed( MAC mac, String path )
  {
    File f = Existing( path );
    // Used is total minus free space, while DriveSpaceFree answers usable space, which can be
    // smaller, so used plus free may not equal the size.
    return f.getTotalSpace() - f.getFreeSpace();
  }
  @Override
  public long DriveSpaceFree( MAC mac, String path )
  {
    return Existing( path ).getUsableSpace();
  }
  // The drive of a path that does not exist yet is the one of its nearest existing folder.
  static File Existing( String path )
  {
    File f = new File( path ).getAbsoluteFile();
    // Example: "/data/new/x" with only "/data" existing stops at "/data"; the root has no parent,
    // so the walk ends there at the latest.
    while( f.getParentFile() != null && f.exists() == false )
      f = f.getParentFile();
    return f;
  }
  @Override
  public InfoRet FolderMake( MAC mac, String path )
  {
    // mkdirs answers false when the folder already exists, so an existing folder gives a fault.
    if( new File( path ).mkdirs() )
      return new InfoRet();
    return new InfoRet( ClassName, "FolderMake", "Unable to make the folder [" + path + "]", false );
  }
  @Override
  public InfoRet FolderRename( MAC mac, String path, String newPath )
  {
    // newPath is taken as a whole path here; a bare name is not placed in the old parent as
    // FileRename does.
    if( new File( path ).isDirectory() && new File( path ).renameTo( new File( newPath ) ) )
      return new InfoRet();
    return new InfoRet( ClassName, "FolderRename", "Unable to rename [" + path + "] to [" + newPath + "]", false );
  }
}

/*
 * Declares the operations a path handler offers: each handler must give Competentie, FileGetStream
 * and FileExist, and may override the rest. The default write, delete, rename, size, date, access,
 * information and folder-making methods answer a fault built from Unsupported and labelled with
 * the runtime class of the handler. The query defaults answer a plain value instead: FolderExist
 * false, FolderList an empty list, the drive sizes 0, and Sanitize the path unchanged.
 */
package gbase;

import gstream.GeneralProposeInputStream;
import gstream.GeneralProposeOutputStream;

/**
 * A handler of the paths VFS routes to it. Where an operation means nothing for a handler it answers
 * a fault: that is what the default methods here do, and each handler overrides what it can do.
 */
public interface FileInterface
{
  public boolean Competentie( String path );
  public GeneralProposeInputStream FileGetStream( MAC mac, String path, String log );
  public InfoRetBool FileExist( MAC mac, String path );

  /**
   * Private interface helper shared by the defaults, so every unsupported message has one form.
   */
  private String Unsupported( String operation, String path )
  {
    return "Operation " + operation + " not supported on [" + path + "]";
  }
  default InfoRetLong FileSize( MAC mac, String path )
  {
    // getClass() is the implementing class, so the fault reads e.g. "FilePackageJar.FileSize:
    // Operation FileSize not supported on [/package/a.txt]".
    return new InfoRetLong( getClass().getSimpleName(), "FileSize", Unsupported( "FileSize", path ), false );
  }
  default InfoRet FileSet( MAC mac, String path, String content )
  {
    return new InfoRet( getClass().getSimpleName(), "FileSet", Unsupported( "FileSet", path ), false );
  }
  default InfoRetLong FileDate( MAC mac, String path )
  {
    return new InfoRetLong( getClass().getSimpleName(), "FileDate", Unsupported( "FileDate", path ), false );
  }
  default GeneralProposeOutputStream FileSetStream( MAC mac, String path )
  {
    return new GeneralProposeOutputStream( getClass().getSimpleName(), "FileSetStream", Unsupported( "FileSetStream", path ), false );
  }
  default GeneralProposeOutputStream FileAppendStream( MAC mac, String path )
  {
    return new GeneralProposeOutputStream( getClass().getSimpleName(), "FileAppendStream", Unsupported( "FileAppendStream", path ), false );
  }
  default String Sanitize( MAC mac, String path )
  {
    return path;
  }
  default InfoRet FileKill( MAC mac, String path )
  {
    return new InfoRet( getClass().getSimpleName(), "FileKill", Unsupported( "FileKill", path ), false );
  }
  default InfoRet FolderKilll( MAC mac, String path )
  {
    return new InfoRet( getClass().getSimpleName(), "FolderKill", Unsupported( "FolderKill", path ), false );
  }
  default InfoRet FileRename( MAC mac, String path, String newPath )
  {
    return new InfoRet( getClass().getSimpleName(), "FileRename", Unsupported( "FileRename", path ), false );
  }
  default InfoRetBool FolderExist( MAC mac, String path )
  {
    // Unlike the defaults above, this one answers no fault, so false here also covers handlers
    // that have no folders.
    return new InfoRetBool( false );
  }
  default ArrayString FolderList( MAC mac, InfoTransfert IT, String path, boolean folders, boolean files )
  {
    // The list carries no fault, so a caller sees it the same as an empty folder.
    return new ArrayString();
  }
  default InfoRet HaveAccess( MAC mac, String path, char action )
  {
    return new InfoRet( getClass().getSimpleName(), "HaveAccess", Unsupported( "HaveAccess", path ), false );
  }
  default InfoRetString Informations( MAC mac, String path )
  {
    return new InfoRetString( getClass().getSimpleName(), "Informations", Unsupported( "Informations", path ), false );
  }
  default long DriveSpaceSize( MAC mac, String path )
  {
    // The drive-space defaults answer 0 rather than a fault, since their return type is a bare
    // long.
    return 0;
  }
  default long DriveSpaceUsed( MAC mac, String path )
  {
    return 0;
  }
  default long DriveSpaceFree( MAC mac, String path )
  {
    return 0;
  }
  default InfoRet FolderMake( MAC mac, String path )
  {
    return new InfoRet( getClass().getSimpleName(), "FolderMake", Unsupported( "FolderMake", path ), false );
  }
  default InfoRet FolderRename( MAC mac, String path, String newPath )
  {
    return new InfoRet( getClass().getSimpleName(), "FolderRename", Unsupported( "FolderRename", path ), false );
  }
}

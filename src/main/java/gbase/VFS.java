/*
 * Routes file-system style operations to a handler chosen from the path, and builds compound
 * operations such as compare, conditional write, copy, move and tree walks on top of those
 * handlers. Nearly every call goes through FileManager, which builds a process, registry,
 * jar-package or plain-file handler for each call, or returns the first registered extension that
 * accepts the path. The ext list is the only handler state kept between calls. On non-Windows
 * hosts most paths get a journaled write: FileSet stores the content in a ".transational" sidecar
 * and a ".transational-status" marker before the real file, and FileGet replays an interrupted
 * write before it reads. Tree operations walk folders through FolderList and report progress
 * through an InfoTransfert.
 */
package gbase;

import gstream.GeneralProposeInputStream;
import gstream.GeneralProposeOutputStream;
import gstream.StreamInvestigation;
import gstream.StreamReaderVariable;

import java.util.ArrayList;
import java.util.List;

import netutils.DownloadOs;

public class VFS
{
  /**
   * Source tag placed in every fault result built here, together with the method name, so faults
   * can be traced back to this class.
   */
  private final String          ClassName = "VFS";
  /**
   * Passed to each plain-file handler that FileManager creates for paths no other handler claims.
   */
  private VFSAntiVirus          externalAntivirus;
  /**
   * Extension handlers in registration order. FileManager returns the first one whose Competentie
   * accepts a path, and a listing of "/" appends the root listing of every one of them.
   */
  private final List<FileInterface> ext;
  /**
   * Field initializers run before the constructor body, so VFSExtends receives this instance while
   * ext is still unassigned.
   */
  public VFSExtends       Extends   = new VFSExtends( this );
  public VFS()
  {
    ext = new ArrayList<FileInterface>();
  }
  /**
   * Registration order matters: a handler added earlier wins over a later one for any path both
   * accept. Built-in prefixes are checked before any extension is consulted.
   */
  public void AddFileInterface( FileInterface externalFuse )
  {
    ext.add( externalFuse );
  }
  // Picks the file system handler responsible for the given path
  private FileInterface FileManager( String path )
  {
    if( path.startsWith( "process." ) || 
        path.startsWith( "/exec/" ) )
      return new FileTask();
    if( path.startsWith( "HK" ) || 
        path.startsWith( "/HK" ) ||
        path.startsWith( "/reg/" ) )
      return new FileReg();
    if( path.startsWith( "/package/" ) )//In java to read jar file under here
      return new FilePackageJar();
    
    for( byte i=0; i< ext.size(); i++ )
      if( ext.get( i ).Competentie( path ) )
        return ext.get( i );
    
    
    return new FileFile( externalAntivirus );
  }
  public InfoRetBool FileCompareTo( MAC mac, String pathA, String pathB )
  {
    return FileCompareTo( mac, pathA, pathB, "" );
  }
  /**
   * Both streams are opened before the try-with-resources block, so each is closed on every return
   * path, including the early fault return.
   */
  public InfoRetBool FileCompareTo( MAC mac, String pathA, String pathB, String log )
  {
    GeneralProposeInputStream streamA = FileGetStream( mac, pathA, log );
    GeneralProposeInputStream streamB = FileGetStream( mac, pathB, log );
    int countB = 0;
    // Compares in 1 MiB chunks, so memory use stays fixed whatever the file size.
    byte[] bufferA = new byte[  1024*1024  ];
    byte[] bufferB = new byte[ bufferA.length ];
    try( streamA; streamB )
    {
      if( streamA.noFault() == false || streamB.noFault() == false )
        return new InfoRetBool( ClassName, "FileCompare", streamA.noFault() ? streamB.getFault() : streamA.getFault(), false );
      int countA;
      // The non-short-circuit "|" makes both reads happen on every pass, which keeps the two
      // buffers aligned on the same file offset. For example, with files of 10 and 12 bytes the
      // first pass reads 10 and 12, the counts differ, and the result is false.
      while( ( countA =  streamA.read( bufferA ) ) > 0 | ( countB = streamB.read( bufferB ) ) > 0 )
      {
        if( countA != countB )
        {
          return new InfoRetBool( false );
        }
        for( int i=0; i<countA; i++ )
          if( bufferA[ i ] != bufferB[ i ] )
            return new InfoRetBool( false );
      }
      
      return new InfoRetBool( true );
    }
    catch( Exception e )
    {
      return new InfoRetBool( ClassName, "FileCompare", e.getMessage(), false );
    }
  }
  /**
   * Returns true when it wrote value and false when the existing content already matched. A
   * missing file is always written. Faults from the existence check, read or write come back as
   * faulted results.
   */
  public InfoRetBool FileSetIfIsDIfferent( MAC mac, String path, String value )
  {
    InfoRetBool ex = FileExist( mac, path );
    if( ex.noFault() )
    {
      if( ex.retVar )
      {
        InfoRetString val = FileGet( mac, path );
        if( val.noFault() )
        {
          // Leading and trailing whitespace is ignored on both sides, so existing "abc\n" and
          // value "abc" count as equal and nothing is written.
          if( val.retVar.trim().compareTo( value.trim() ) == 0 )
          {
            return new InfoRetBool( false );
          }
          else
          {            
            InfoRet set = FileSet( mac, path, value );
            if( set.noFault() )
              return new InfoRetBool( true );
            else
              return new InfoRetBool( ClassName, "FileSetIfIsDIfferent", set );
          }
        }
        else
          return new InfoRetBool( ClassName, "FileSetIfIsDIfferent", val );
      }
      else
      {
        InfoRet set = FileSet( mac, path, value );
        if( set.noFault() )
          return new InfoRetBool( true );
        else
          return new InfoRetBool( ClassName, "FileSetIfIsDIfferent", set );
     
      }
    }
    else
      return new InfoRetBool( ClassName, "FileSetIfIsDIfferent", ex );
    
  } 
  /**
   * True only when every search string appears somewhere in the file text. An empty search array
   * yields true.
   */
  public boolean FileCountain( MAC mac, String path, String[] search )
  {
    String tmp = FileGet( mac, path ).retVar;
    for( int i=0; i<search.length; i++ )
      if( tmp.indexOf( search[ i ] ) == -1 )
        return false;
    return true;
  }
  public InfoRetLong FileSize( MAC mac, String path )
  {
    return FileManager( path ).FileSize( mac, path );
    
  }
  public InfoRetString FileGet( MAC mac, String path )
  {
    return FileGet( mac, path, "" );
  }

  /**
   * Reads the whole file as text with CRLF line endings turned into LF. Before reading, it
   * completes any journaled FileSet that did not finish.
   */
  public InfoRetString FileGet( MAC mac, String path, String log )
  {
    // HTTP and HTTPS URLs are downloaded instead of being dispatched through FileManager.
    if( path.startsWith( "http://" ) || path.startsWith( "https://" ) )
      return new DownloadOs().FileGet( mac, path, new ArrayString(), log );
    InfoRetBool exist;
    if( isTransitionalCompatible( path ) == true )
    {
      // A status marker next to the file means an earlier FileSet stopped before it removed its
      // sidecars.
      exist = FileExist( mac, path + ".transational-status" );
      if( exist.noFault() )
      {
        if( exist.retVar )
        {
          GeneralProposeInputStream status = this.FileGetStream( mac, path +  ".transational-status", log );
          InfoRetString readStatus = status.noFault() ? new InfoRetString( status.toString().trim() ) : new InfoRetString( ClassName, "FileGet", status.getFault(), false );
          if( readStatus.noFault() == false )
            return new InfoRetString( ClassName, "FileGet", readStatus );
          
            // The marker FileSet writes is "1" and is present only after the full content reached
            // the ".transational" sidecar. The sidecar is therefore taken as the authoritative
            // content: it is copied over the real file, and then both sidecars are removed.
            if( readStatus.retVar.indexOf( "1" ) != -1 )//Se lo stato è 1 devo tornare il transational
            {
              GeneralProposeInputStream copy = this.FileGetStream( mac, path + ".transational", log );
              InfoRetString read = copy.noFault() ? new InfoRetString( copy.toString().replace("\r\n", "\n") ) : new InfoRetString( ClassName, "FileGet", copy.getFault(), false );
              if( read.noFault() == false )
                return new InfoRetString( ClassName, "FileGet", read );

              // Writes through the handler directly rather than through FileSet, so the recovery
              // does not start a new journaled write of its own.
              InfoRet write = FileManager( path ).FileSet(mac, path, read.retVar );
              if( write.noFault() == false )
                return new InfoRetString( ClassName, "FileGet", write );

              InfoRet kill = this.FileKillIfExist( mac, path + ".transational-status");
              if( kill.noFault() == false )
                return new InfoRetString( ClassName, "FileGet", kill ); 

              kill = this.FileKillIfExist( mac, path + ".transational" );
              if( kill.noFault() == false )
                return new InfoRetString( ClassName, "FileGet", kill ); 
            }
            else if( readStatus.retVar.indexOf( "2" ) != -1 )
            {
            
            }
            
          
        }
        // Existence is checked again after the recovery, because the replay may have just created
        // the file.
        exist = FileExist( mac, path );
        if( exist.noFault() == false )
          return new InfoRetString( ClassName, "FileGet", exist );
      }
      else
        return new InfoRetString( ClassName, "FileGet", exist );
    }
    else
      exist = new InfoRetBool( true );
   
    if( exist.retVar )
    {
      GeneralProposeInputStream in = FileGetStream( mac, path, log );
      if( in.noFault() )
        return new InfoRetString(  in.toString().replace("\r\n", "\n") );
      else
        return new InfoRetString( ClassName, "FileGet", in.getFault(), false );
    }
    else
      return new InfoRetString( ClassName, "FileGet", "File not exist [" + path + "]", false );
    
  }
  public InfoRetString FileGet( MAC mac, InfoRetString path )
  {
    if( path.noFault() )
      return FileGet( mac, path.retVar );
    else
      return new InfoRetString( ClassName, "FileGet", path );
  }
  public GeneralProposeInputStream FileGetStream( MAC mac, String path )
  {
    return FileGetStream( mac, path, "" );
  }
  public GeneralProposeInputStream FileGetStream( MAC mac, String path, String log)
  {
    return FileManager( path ).FileGetStream( mac, path, log );
  }
  public InfoRetLong FileDate( MAC mac, String path )
  {
    return FileManager( path ).FileDate( mac, path );
  }
  /**
   * Returns the text only for files worth showing. Binary, archive and media extensions, and
   * anything over 10000000 bytes, give an empty string; a 12 MB ".txt" file also gives "".
   * Extensions are matched in lower case, so "X.EXE" is caught as well.
   */
  public InfoRetString FileShow( MAC mac, String path )
  {
    String fPath = path.toLowerCase();
    if( 
        fPath.endsWith( ".exe" ) ||
        fPath.endsWith( ".dll" ) ||
        fPath.endsWith( ".iso" ) ||
        fPath.endsWith( ".vdi" ) ||
        fPath.endsWith( ".flv" ) ||
        fPath.endsWith( ".avi" ) ||
        fPath.endsWith( ".mp4" ) ||
        fPath.endsWith( ".mp3" ) ||
        fPath.endsWith( ".ogg" ) ||
        fPath.endsWith( ".zip" ) ||
        fPath.endsWith( ".tar.gz" ) ||
        fPath.endsWith( ".jar" ) ||
        FileSize( mac, path ).retVar > 10000000
        )
    {
      return new InfoRetString( "" );
    }
    else if(
        fPath.endsWith( ".jpg" ) ||
        fPath.endsWith( ".jpeg" ) ||
        fPath.endsWith( ".png" ) ||
        fPath.endsWith( ".raw" ) ||
        fPath.endsWith( ".tif" ) ||
        fPath.endsWith( ".tiff" ) ||
        fPath.endsWith( ".bmp" ) 
        )
    {
      return new InfoRetString(  "" );
    }
    else
    {
      return FileGet( mac, path );
    }
  }
  public InfoRet FileSet( MAC mac, String path, InfoRetString str )
  {
    if( str.noFault() )
    {
      return FileSet( mac, path,  str.retVar );
    }
    return new InfoRet( ClassName, "FileSet", str );
  }
  private boolean isTransitionalCompatible( String path )// Serve per il transational
  {
    // Journaling is off on Windows and for prefixes handled by special handlers or non-disk
    // locations. The OS helper is disposed on both return paths.
    OS os = new OS();
 
    if( os.isWindows() )
    {
      os.CDispose();
      return false;
    }
    os.CDispose();
    return  !path.startsWith( "/dev/shm" ) &&
            !path.startsWith(  "/proc/" ) &&
            !path.startsWith(  "/package/" ) &&
            !path.startsWith( "/exec/" ) &&
            !path.startsWith( "/http://" ) &&
            !path.startsWith( "http://" ) &&
            !path.startsWith( "/https://" ) &&
            !path.startsWith( "https://" ) &&
            !path.startsWith( "/HK" ) &&
            !path.startsWith( "HK" ) &&
            !path.startsWith( "/giesacloudfs/" ) &&
            !path.startsWith( "giesacloudfs/" ) ;

  }
  public InfoRet FileSet( MAC mac, String path, GString content )
  {
    return FileSet( mac, path, content.toString() );
  }
  /**
   * On journaled paths the order is sidecar content, status "1", real file, remove status, remove
   * sidecar. A stop at any step leaves either the old file with no marker, or the marker with a
   * complete sidecar that FileGet replays.
   */
  public InfoRet FileSet( MAC mac, String path, String content )
  {
    if( isTransitionalCompatible( path ) )
    {
      // Writing the journal files directly is refused, so a caller cannot create a marker or
      // sidecar that FileGet would later treat as a pending write.
      if( path.endsWith( ".transational" ) || path.endsWith( ".transational-status" ) )
        return new InfoRet( ClassName, "FileSet", "File firewall [" + path + "]", false );
        //Operations to make high error tolerance sistem on riscrive (set)
      InfoRet jobSet = FileManager( path ).FileSet( mac, path + ".transational", content );
      if( jobSet.noFault() == false )
        return new InfoRet( ClassName, "FileSet", jobSet );
      
      jobSet = FileManager( path ).FileSet(mac, path + ".transational-status", "1");
      if( jobSet.noFault() == false )
        return new InfoRet( ClassName, "FileSet", jobSet );
      
      // The real file is written only after both sidecars exist, which is what lets FileGet
      // recover from a failure during this write.
      jobSet = FileManager( path ).FileSet( mac,path , content );
      if( jobSet.noFault() == false )
        return new InfoRet( ClassName, "FileSet", jobSet );
      
      // The marker is removed before the sidecar. Removing the sidecar first and then stopping
      // would leave a marker with no content to replay.
      jobSet = FileKillIfExist( mac, path + ".transational-status");
      if( jobSet.noFault() == false )
        return new InfoRet( ClassName, "FileSet", jobSet );
      
      jobSet = FileKillIfExist( mac, path + ".transational");
      if( jobSet.noFault() == false )
        return new InfoRet( ClassName, "FileSet", jobSet );
     
      
    }
    else
    {
      InfoRet jobSet = FileManager( path ).FileSet( mac, path, content );
      if( jobSet.noFault() == false )
        return new InfoRet( ClassName, "FileSet", jobSet );
    }
    return new InfoRet();
  }
  /**
   * Streams the text into the handler's append stream through StreamInvestigation, with console
   * progress reporting.
   */
  public InfoRet FileAppendSimple( MAC mac, String path, String text )
  {
    StreamReaderVariable reader = new StreamReaderVariable( text );
    StreamInvestigation SI = new StreamInvestigation();
    
    InfoRet job = SI.CopyStream( new InfoTransfertConsole(), reader, FileAppendStream( mac, path ), true );
    if( job.noFault() )
      return new InfoRet();
    else
      return new InfoRet( ClassName, "FileAppend", job );
  }
  
  /**
   * Adds a line feed, so each call appends one complete line.
   */
  public InfoRet FileAppend( MAC mac, String path, String text )
  {
    return FileAppendSimple( mac, path, text + "\n" );
  }
  public GeneralProposeOutputStream FileSetStream( MAC mac, String path )
  {
    return FileManager( path ).FileSetStream( mac, path );
  }
  public GeneralProposeOutputStream FileAppendStream( MAC mac, String path )
  {
    return FileManager( path ).FileAppendStream( mac, path );
  }
  public String GetAfterSanitize( MAC mac, String path )
  {
    return FileManager( path ).Sanitize( mac, path );
  }
  /**
   * A missing file counts as success. Only a failing existence check or a failing delete is
   * reported.
   */
  public InfoRet FileKillIfExist( MAC mac, String path)
  {
    InfoRetBool ex = FileExist( mac, path );
    if( ex.noFault() )
    {
      if( ex.retVar )
      {
        InfoRet job = FileKill( mac, path );
        if( job.noFault() == false )
          return new InfoRet(  ClassName, "FileKillIfExist", job );
      }
      else 
        return new InfoRet();//File not exist
    }
    else
      return new InfoRet(ClassName,  "FileKillIfExist", ex );
    return new InfoRet();
  }
  public InfoRet FileKill( MAC mac, String path )
  {
    return FileManager( path ).FileKill( mac, path );
  }
  public InfoRet FolderKill( MAC mac, String path )
  {
    return FileManager( path ).FolderKilll( mac, path );
  }
  /**
   * Like FileKillIfExist but for folders: a missing folder is success, and the delete is not
   * recursive.
   */
  public InfoRet FolderKillIfExist( MAC mac, String path )
  {
    InfoRetBool exist = FolderExist( mac, path );
    if( exist.noFault() )
    {
      if( exist.retVar )
      {
        InfoRet job = FileManager( path ).FolderKilll( mac, path );
        if( job.noFault() == false )
          return new InfoRet(  ClassName, "FolderKillIfExist", job );
        else
          return new InfoRet();
      }
      else
        return new InfoRet();//Folder not exist
    }
    else
      return new InfoRet(  ClassName, "FolderKillIfExist", exist );
  }
  public InfoRet FileRename( MAC mac, String path, String s )
  {
    return FileManager( path ).FileRename( mac,  path, s );
  }
  /**
   * Renames only when the source exists. A missing source is reported as success with nothing
   * done.
   */
  public InfoRet FileRenameIfExist( MAC mac, String path, String s )
  {
    InfoRetBool exist = FileExist( mac, path );
    if( exist.noFault() )
    {
      if( exist.retVar )
      {
        InfoRet job = FileRename( mac, path, s );
        if( job.noFault() == false )
          return new InfoRet(  ClassName, "FileRenameIfExist", job );
        else
          return new InfoRet();
      }
      else
        return new InfoRet();//File not exist
    }
    else
      return new InfoRet(  ClassName, "FileRenameIfExist", exist );
  }
  /**
   * True when a copy was made and false when the destination already held identical text. Both
   * files are read whole as strings, and if only the destination cannot be read, the copy still
   * goes ahead. When the source cannot be read the result is a fault.
   */
  public InfoRetBool FileCopyIfNotTheSame( MAC mac, InfoTransfert info, String src, String dst )
  {
    InfoRetBool exist = FileExist( mac, dst );

    if( exist.retVar )
    {
      InfoRetString readA = FileGet( mac, src );
      InfoRetString readB = FileGet( mac, dst );
      if( readA.noFault() && readB.noFault() )
      {
        if( readA.retVar.compareTo( readB.retVar ) == 0 )
        {
          return new InfoRetBool( false );
        }
        InfoRet job = FileCopy( mac, info, src, dst );
        if( job.noFault() == true )
          return new InfoRetBool( true );
        else
          return new InfoRetBool( ClassName, "FileCopyIfNotTheSame", job );
      }
      else if( readA.noFault() )
      {
        InfoRet job = FileCopy( mac, info, src, dst );
        if( job.noFault() == true )
          return new InfoRetBool( true );
        else
          return new InfoRetBool( ClassName, "FileCopyIfNotTheSame", job );
      }
      else
        return new InfoRetBool( ClassName, "FileCopyIfNotTheSame", "Src file not ready [" + src + "]", false );

    }
    else
    {
      InfoRet job = FileCopy( mac, info, src, dst );
      if( job.noFault() == true )
        return new InfoRetBool( true );
      else
        return new InfoRetBool( ClassName, "FileCopyIfNotTheSame", job );

    }

  }
  /**
   * Copies only when the destination is missing. An existing destination is left untouched and
   * reported as success.
   */
  public InfoRet FileCopyIfNotExist( MAC mac, InfoTransfert info, String src, String dst )
  {
    InfoRetBool exist = FileExist( mac, dst );
    if( exist.noFault() )
    {
      if( exist.retVar == false )
      {
        return FileCopy( mac, info, src, dst );
      }
    }
    else
    {
      return new InfoRet(  ClassName, "FileCopyIfNotExist", exist );
    }

    return new InfoRet();
  }
  /**
   * The destination stream is opened only after the source stream opened without fault, so a
   * missing source does not create or truncate the destination.
   */
  public InfoRet FileCopy( MAC mac, InfoTransfert info, String src, String dst )
  {
    StreamInvestigation SI = new StreamInvestigation();
    GeneralProposeInputStream in = FileGetStream( mac, src, ""  );
    if( in.noFault() )
    {
      return SI.CopyStream( info, in, FileSetStream( mac, dst ) );
    }
    else
      return new InfoRet( ClassName, "FileCopy", in.getFault(), false);
  }
  /**
   * Deletes the source only after the copy succeeded. A failed copy leaves both files as they
   * were, while a failed delete leaves the source in place next to a complete copy.
   */
  public InfoRet FileMove( MAC mac, InfoTransfert info, String src, String dst )
  {
    InfoRet copy = FileCopy( mac, info, src, dst );
    if( copy.noFault() )
    {
      InfoRet kill = FileKill( mac, src );
      if( kill.noFault() )
        return new InfoRet();
      else
        return new InfoRet( ClassName, "FileMove", "Subrutine", kill );
    }
    else
      return new InfoRet( ClassName, "FileMove", "Unable to copy the file [" + src + "] to [" + dst + "]" , copy );
  }
  
  /**
   * Always returns "File", whatever the path and its handler.
   */
  public String FileType( MAC mac, String path )
  {
    return "File";
  }
  private boolean isSameFS( String path, String other )
  {
    boolean ret = true;
    int indexA = path.indexOf( (char) 58 );
    int indexB = other.indexOf( (char) 58 );
    if( indexA != -1 &&  indexB != -1 && indexA != 1 && indexB != 1)
    {
      if( path.substring( indexA ).compareTo(  other.substring( indexB) ) != 0 )
        ret = false;
    }
    return ret;
  }
  public InfoRet FolderMake( MAC mac, String path )
  {
    return FileManager( path ).FolderMake( mac, path );
  }
  /**
   * Creates only the given folder when it is missing; whether parents are created depends on the
   * handler's FolderMake.
   */
  public InfoRet FolderMakeIfNotExist( MAC mac, String path )
  {
    InfoRetBool ex = FolderExist( mac, path );
    if( ex.noFault() )
    {
      if( ex.retVar == false )
      {
        InfoRet mk = FolderMake( mac, path );
        if( mk.  noFault() == false )
          return new InfoRet(  ClassName, "FolderMakeIfNotExist", mk );
      }
    }
    else
      return new InfoRet(  ClassName, "FolderMakeIfNotExist", ex );
    
    return new InfoRet();
  }
  /**
   * A missing folder is success. An existing one is removed with all its contents through
   * TreeKill.
   */
  public InfoRet TreeKillIfExist( MAC mac, InfoTransfert IT, String path )
  {
    InfoRetBool exist = FolderExist( mac, path );
    if( exist.noFault() )
    {
      if( exist.retVar )
      {
        return TreeKill( mac, IT, path );
      }
    }
    else
    {
      return new InfoRet( ClassName, "TreeKillIfExist", exist );
    }
    return new InfoRet();
  }

  /**
   * Deletes every file first, so the folders are empty when their own deletion runs. Failed paths
   * are collected and the walk continues, so one locked file does not stop the rest.
   */
  public InfoRet TreeKill( MAC mac, InfoTransfert IT, String path )
  {
    ArrayString v = this.GetTree(mac,  IT, path, false, true, null, null );
    
    if( v.noFault() == false )
      return new InfoRet( ClassName, "TreeKill", v );

    
    ArrayString errDesc = new ArrayString();
    for( int i=0; i<v.Size(); i++ )
    {
      if( this.FileKill( mac, v.Get( i ) ).noFault() == false )
        errDesc.Add( v.Get( i ) );
      IT.SetPercent( i, v.Size() );
    }
    
    v = GetTree( mac, IT, path, true, false, null, null );

    if( v.noFault() == false )
      return new InfoRet( ClassName, "TreeKill", v );
    
    // GetTree lists each folder before its subfolders, so reversing the list puts children before
    // parents.
    v=v.OrderRevers();
    
    for( int i=0; i<v.Size(); i++ )
    {
      InfoRet job = FolderKill( mac, v.Get( i ) );//Folders are deleted deepest first, after their contents
      if( job.noFault() == false )
      {
        System.out.println( job.getFault() );
        errDesc.Add( v.Get( i ) );
      }
      IT.SetPercent( i, v.Size() );
    }
   
    // Any path that could not be deleted is listed in the fault message, joined by commas.
    if( errDesc.IsEmpty() )
      return new InfoRet();
    else
      return new InfoRet( ClassName, "TreeKill", "Not all file was deleted form path [" + path + "] [" + errDesc.toString( "," )+ "]", true );
    
  }
  public InfoRetBool FileExist( MAC mac, String path )
  {
    return FileManager( path ).FileExist( mac, path );
    
  }
  public InfoRetBool FolderExist( MAC mac, String path )
  {
    return FileManager( path ).FolderExist( mac, path );
  }
  public ArrayString FolderListOnlyFolders( MAC mac, InfoTransfert IT, String path )
  {
    return FolderList( mac, IT, path, true, false );
  }
  public ArrayString FolderListOnlyFiles( MAC mac, InfoTransfert IT, String path )
  {
    return FolderList( mac, IT, path, false, true );    
  }
  public ArrayString FolderList( MAC mac, InfoTransfert IT, String path )
  {
    return FolderList( mac, IT, path, true, true );    
  }
  public ArrayString FolderList( MAC mac, InfoTransfert IT, String path, boolean folders, boolean files, ArrayString extensionException, ArrayString extensionOnly )
  {
    return FilterFiles( FolderList( mac, IT, path, folders, files ), extensionException, extensionOnly );
  }
  /**
   * Lists the direct entries of one folder through its handler. At "/" it also adds Windows
   * registry hive names, when folders are requested, and the root entries of every registered
   * extension.
   */
  public ArrayString FolderList( MAC mac, InfoTransfert IT, String path, boolean folders, boolean files )
  {
    IT.SetStart();
    IT.SetOperationName( "Folder list: " + path );
    
    ArrayString ret = new  ArrayString( FileManager( path ).FolderList( mac, IT, path, folders, files) );
    
    if( path.compareTo( "/" ) == 0 )
    {
      if( folders )
      {
        OS os = new OS();
        if( os.isWindows() )
        {
          ret.Add( "HKEY_LOCAL_MACHINE" );
          ret.Add( "HKEY_CURRENT_USER" );
          ret.Add( "HKEY_CLASSES_ROOT" );
          ret.Add( "HKEY_CURRENT_CONFIG" );
          ret.Add( "HKEY_USERS" );
        }
      }  
        
      for( byte i=0; i< ext.size(); i++ )
      {
        ret.Add( ext.get( i ).FolderList( mac, IT, path, folders, files ) );
      }
    }
    IT.SetEnd();
    return ret;

  }
  /**
   * Total bytes of every file under path. The sizes come straight from retVar without any fault
   * check.
   */
  public long FolderSize( MAC mac, InfoTransfert IT, String path )
  {
    ArrayString v = GetTree( mac, IT, path, false, true, null, null );
    long ret = 0;
    for( int i=0; i<v.Size(); i++ )
    {
      ret += FileSize( mac, v.Get( i ) ).retVar;
    }
    return ret;
  }
  /**
   * A file matches when the key appears in its full path or in its text. Because the text comes
   * from FileShow, binary, media, image and oversized files can match only by path.
   */
  public ArrayString SearchFilesWithKey( MAC mac, InfoTransfert IT, String path, String key, ArrayString extensionException, ArrayString extensionOnly )
  {
    ArrayString ret = new ArrayString();
    ArrayString files = GetTree( mac, IT, path, false, true, extensionException, extensionOnly );
    for( int i=0; i<files.Size(); i++ )
    {
      if( files.Get( i ).indexOf( key ) != -1 )
      {
        ret.Add( files.Get( i ) );
      }
      else if( this.FileShow( mac, files.Get( i ) ).retVar.indexOf( key ) != -1 )
      {
        ret.Add( files.Get( i ) );
      }
    }
    return ret;
    
  }
  public ArrayString GetTreeOnlyFiles( MAC mac, InfoTransfert IT, String path )
  {
    return GetTree( mac, IT, path, false, true, null, null );
  }
  public ArrayString GetTreeOnlyFolders( MAC mac, InfoTransfert IT, String path )
  {
    return GetTree( mac, IT, path, true, false, null, null );
  }
  public ArrayString GetTree( MAC mac, InfoTransfert IT, String path )
  {
    return GetTree( mac, IT, path, true, true, null, null );
  }
  /**
   * Depth-first pre-order walk. The first pending folder is taken out, and its subfolders are
   * inserted at the front in listing order, so a folder's whole subtree is listed before its next
   * sibling. Folder entries end with "/" and file entries are full paths; for example, "/a"
   * becomes "/a/", which yields "/a/", "/a/x.txt", "/a/b/".
   */
  public ArrayString GetTree( MAC mac, InfoTransfert IT, String path, boolean folders, boolean files, ArrayString extensionException, ArrayString extensionOnly )
  {
    if( path.endsWith( "/" ) == false )
      path += "/";
    ArrayString ret = new ArrayString();
    ArrayString start = new ArrayString();
    start.Add( path );
    while( start.Size() != 0  )
    {
      String actPath = start.Get( 0 );
      if( folders )
        ret.Add( actPath );
      if( files )
      {
        ArrayString tmp = FilterFiles( FolderListOnlyFiles( mac, IT, actPath ),  extensionException, extensionOnly );

        if( tmp != null )
          for( int k=0; k<tmp.Size(); k++ )
            ret.Add( actPath + tmp.Get( k ) );
      }
      ArrayString tmp = FolderListOnlyFolders( mac, IT, actPath );
      start.Kill( 0 );
      if( tmp != null )
        for( int k=0; k<tmp.Size(); k++ )
        {
          // Inserting at index k instead of 0 keeps the subfolders in their listed order at the
          // head of the queue.
          start.Insert( k, actPath + tmp.Get( k ) + "/" );
        }
    }
    IT.SetEnd();
    return ret;
  }
  /**
   * Unlike FolderSize, stops at the first file whose size cannot be read and returns that fault.
   */
  public InfoRetLong TreeSpace( MAC mac, InfoTransfert IT, String path )
  {
    if( path.endsWith( "/" ) == false )
      path +="/";
    ArrayString files = this.GetTreeOnlyFiles( mac, IT, path );
    IT.SetOperationName( "Space calculation: " + path );
    long retVal = 0;
    for( int i=0; i<files.Size(); i++ )
    {
      InfoRetLong tmp = FileSize( mac, files.Get( i ) );
      if( tmp.noFault() == false )
        return new InfoRetLong( ClassName, "TreeSpace", tmp );
      retVal += FileSize( mac, files.Get( i ) ).retVar;
    }
    return new InfoRetLong( retVal );
    
  }
  /**
   * srcFiles and dstFiles are paired by index. Destination folders are created first, then files
   * are copied when the destination is missing, or when it differs and IT allows overwriting.
   * Returns the destination paths actually written; files that were skipped are not listed.
   */
  public ArrayString TreeCopy( MAC mac, InfoTransfert IT, ArrayString srcFiles, ArrayString dstFolders, ArrayString dstFiles )
  {
    ArrayString ret = new ArrayString();
    if( srcFiles.Size() == dstFiles.Size() )
    {
      IT.SetStart();
      
      boolean folderErr = dstFolders.IsEmpty() == false;// no folder to make, none failed
      IT.SetOperationName( "End scan" );
      // Folder creation is repeated while any attempt failed, up to one pass per folder, so with
      // three folders listed child-first the parent is made in pass one and each child in a later
      // pass.
      for( int tryy=0; folderErr && tryy < dstFolders.Size(); tryy++)
      {
        folderErr = false;
        for( int i=0; i<dstFolders.Size() && IT.canContinue( dstFolders.Get( i ) ); i++)
        {
          if( FolderExist( mac, dstFolders.Get( i ) ).retVar == false )
          {
            if( FolderMake( mac, dstFolders.Get( i ) ).noFault() == false )
              folderErr = true;
          }
        }
      }
      if( folderErr == false )
      {
        IT.SetOperationName( "Check space" );
        IT.SetOperationName( "Start transfert" );
        for( int i=0; i<srcFiles.Size() && IT.canContinue( srcFiles.Get( i ) ); i++ )
        {
          IT.SetPercent( i, srcFiles.Size() );
          String fileDst = dstFiles.Get( i );
          String fileSrc = srcFiles.Get( i );
          if( FileExist( mac, fileDst ).retVar == false || ( FileExist( mac, fileDst ).retVar == true && FileCompareTo( mac, fileSrc, fileDst ).retVar == false &&
                  IT.canOverwrite( fileSrc, fileDst ) ) )
          {
            // The free-space check is per file against the destination drive, and needs strictly
            // more free bytes than the source size.
            long spaceReq = this.FileSize( mac, fileSrc ).retVar;
            if( ThereIsSpace( mac, fileDst, spaceReq ) == false )
            {
              ClearRead CR = new ClearRead(); 
              IT.Error(  ( "Not enought space [" + CR.SizeDesc(spaceReq )+ "]" )  );
              return new ArrayString( ClassName, "TreeCopy", "Not enought space [" + CR.SizeDesc(spaceReq )+ "]" , false/*warning*/);
              
            }
            else if( FileCopy( mac, new InfoTransfertConsole(), fileSrc, fileDst ).noFault() == false )
            {
              IT.Error(  ( "Copy fail [" + fileSrc + "] not enought space or permissione denied"  ) );
              return new ArrayString( ClassName, "TreeCopy", "Copy fail [" + fileSrc + "] not enought space or permissione denied" , false/*warning*/);
            }
            
            IT.SetFilePath(    fileSrc );
            ret.Add( fileDst );
            
          }
        }
        IT.SetEnd();
      }
      else 
      {
        IT.Error(  ( "Unable to make path" ) );
        return new ArrayString( ClassName, "TreeCopy", "Unable to make path" , false/*warning*/);
      }

    }
    else
    {
      IT.Error(  ( "Array SRC and DST have different size" ) );
      return new ArrayString( ClassName, "TreeCopy", "Array SRC and DST have different size" , false/*warning*/);
    }
    return ret;
  }
  /**
   * Both folders must already exist. Each source path is mapped to the destination by replacing
   * the src prefix: with src "/a/" and dst "/b/", "/a/x/y.txt" becomes "/b/x/y.txt" and the root
   * "/a/" becomes "/b/".
   */
  public ArrayString TreeCopy( MAC mac, InfoTransfert IT, String src, String dst )
  {
    
    // Trailing slashes are added first, so the prefix length used in the mapping matches the form
    // GetTree returns.
    if( dst.endsWith( "/" ) == false )
      dst += "/";
    if( src.endsWith( "/" ) == false )
      src += "/";

    
    InfoRetBool exist = FolderExist( mac, src );
    if( exist.noFault() )
    {
      if( exist.retVar )
      {
        exist = FolderExist( mac, dst );
        if( exist.noFault() )
        {
          if( exist.retVar )
          {
            ArrayString foldersSrc = GetTreeOnlyFolders( mac, IT, src );
            ArrayString filesSrc = GetTreeOnlyFiles( mac, IT, src );
            
            ArrayString foldersDst = new ArrayString();
            ArrayString filesDst = new ArrayString();
            
            
            for( int i=0; i<foldersSrc.Size(); i++ )
              foldersDst.Add( dst + foldersSrc.Get( i ).substring( src.length() ) );

            for( int i=0; i<filesSrc.Size(); i++ )
              filesDst.Add( dst + filesSrc.Get( i ).substring( src.length() ) );

            return this.TreeCopy( mac, IT, filesSrc, foldersDst, filesDst );
          }
          else
          {
            IT.Error(  ( "Destination path not aviable [" + dst + "]" )  );
            return new ArrayString( ClassName, "TreeCopy", "Destination path not aviable [" + dst + "]" , false/*warning*/);
          }
        }
        else
          return new ArrayString( ClassName, "TreeCopy", exist );
      }
      else
      {
        IT.Error(  ( "Source path not aviable [" + src + "]" )  );
        return new ArrayString( ClassName, "TreeCopy", "Source path not aviable [" + src + "]" , false/*warning*/);
      }
    }
    else
      return new ArrayString( ClassName, "TreeCopy", exist );
    
  }
  private long TreeSpace( MAC mac, ArrayString filesToTransfert )
  {
    long sizeRequest = 0;
    for( int i=0; i<filesToTransfert.Size(); i++ )
      sizeRequest += FileSize( mac, filesToTransfert.Get( i ) ).retVar;
    return sizeRequest;
  }
  private boolean ThereIsSpace( MAC mac, String dst, long spaceRequired )
  {
    return DriveSpaceFree( mac, dst ) > spaceRequired;
  }
  /**
   * extensionOnly takes precedence: when it is set, extensionException is not consulted.
   * Extensions are matched as given or fully upper-cased, so ".txt" matches "a.txt" and "A.TXT"
   * but not "a.Txt". With both filters null the same list object is returned unchanged.
   */
  public ArrayString FilterFiles( ArrayString v, ArrayString extensionException, ArrayString extensionOnly )
  {
    if( extensionException == null && extensionOnly == null )
      return v;
    ArrayString ret = new ArrayString();
    boolean valid = true;
    for( int i=0; i<v.Size(); i++ )
    {
      if( extensionOnly != null )
      {
        valid = false;
        for( int j=0; j<extensionOnly.Size(); j++ )
        {
          if( v.Get( i ).endsWith( extensionOnly.Get( j ) ) || v.Get( i ).endsWith( extensionOnly.Get( j ).toUpperCase() ) )
            valid = true;
        }
      }
      else if( extensionException != null )
      {
        valid = true;
        for( int j=0; j<extensionException.Size(); j++ )
        {
          if( v.Get( i ).endsWith( extensionException.Get( j ) ) || v.Get( i ).endsWith( extensionException.Get( j ).toUpperCase() ) )
            valid = false;
        }
        
      }
      
      if( valid )
      {
        ret.Add( v.Get( i ) );
      }
    }
    return ret;
  }
  
  /**
   * Dispatches the access check to the handler for the path; the meaning of action is left to that
   * handler.
   */
  public InfoRet HaveAccess( MAC mac, String path, char action )
  {
    return FileManager( path ).HaveAccess( mac, path, action );
  }
  public InfoRetString Informations( MAC mac, String path )
  {
    return FileManager( path ).Informations( mac, path );
  }
  
  
  /**
   * Drive figures come from the handler for the path, so a path under an extension reports that
   * extension's storage.
   */
  public long DriveSpaceSize( MAC mac, String path )
  {
    return FileManager( path ).DriveSpaceSize( mac, path );
  }
  public long DriveSpaceUsed( MAC mac, String path )
  {
    return FileManager( path ).DriveSpaceUsed( mac, path );
  }
  public long DriveSpaceFree( MAC mac, String path )
  {
    return FileManager( path ).DriveSpaceFree( mac, path );
  }
  public void CDispose()
  {
    
  }

  /**
   * Only the handler for the source path is used; the new path is not dispatched separately.
   */
  public InfoRet FolderRename( MAC mac, String path, String newpath )
  {
    return FileManager( path ).FolderRename(mac,  path, newpath );
  }

}

/*
 * Checks VFS, which serves files, folders, "/exec/" commands, "/package/" resources and HTTP pages
 * by path, inside a JUnit temporary folder. One test covers the write journal kept in
 * ".transational" and ".transational-status" files, which the next read replays. Others cover tree
 * listing, sizing, searching, copying and deletion, single-file copy, move, compare and show,
 * command and page reads, ArrayString's splitting and XML round trip, and chains of InfoRet
 * faults.
 */
package gbase;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VFSTest
{
  private final VFS vfs = new VFS();
  private final MAC mac = new MAC( "test" );
  private final InfoTransfert IT = new InfoTransfertConsole();
  @TempDir
  Path tmp;

  private String dir( String name )
  {
    // Folder paths end in "/" because the tree listings below give folders with a trailing slash.
    String p = tmp + "/" + name + "/";
    assertTrue( vfs.FolderMake( mac, p ).noFault() );
    return p;
  }

  @Test
  void setGetReplaysAnInterruptedWrite()
  {
    String f = tmp + "/a.txt";
    assertTrue( vfs.FileSet( mac, f, "uno\r\ndue" ).noFault() );
    // FileSet turns "\r\n" into "\n", and a finished write leaves no ".transational" copy behind.
    assertEquals( "uno\ndue", vfs.FileGet( mac, f ).retVar );
    assertFalse( new File( f + ".transational" ).exists() );
    // a write stopped after its status "1": the next read puts the saved copy in place
    vfs.FileSet( mac, f + "-copy", "saved" );
    assertTrue( vfs.FileRename( mac, f + "-copy", f + ".transational" ).noFault() );
    new FileFile( null ).FileSet( mac, f + ".transational-status", "1" );
    assertEquals( "saved", vfs.FileGet( mac, f ).retVar );
    // Replaying the write also removes the status file.
    assertFalse( vfs.FileExist( mac, f + ".transational-status" ).retVar );
    // A name ending in ".transational" cannot be written through VFS.
    assertFalse( vfs.FileSet( mac, f + ".transational", "x" ).noFault() );
    assertFalse( vfs.FileGet( mac, tmp + "/missing" ).noFault() );
    assertTrue( vfs.FileAppend( mac, f, "tre" ).noFault() );
    // The read shows a newline after the appended text, "saved" plus "tre" giving "savedtre\n".
    assertEquals( "savedtre\n", vfs.FileGet( mac, f ).retVar );
    // Surrounding whitespace is ignored, so " savedtre " counts as equal to the stored text,
    // nothing is written and false is returned.
    assertFalse( vfs.FileSetIfIsDIfferent( mac, f, " savedtre " ).retVar );
    assertTrue( vfs.FileSetIfIsDIfferent( mac, f, "other" ).retVar );
    assertTrue( vfs.FileDate( mac, f ).retVar > 0 );
    assertTrue( vfs.HaveAccess( mac, f, 'r' ).noFault() );
    // The file now holds "other", five bytes, hence "size=5".
    assertTrue( vfs.Informations( mac, f ).retVar.contains( "size=5" ) );
    assertFalse( vfs.HaveAccess( mac, tmp + "/missing", 'r' ).noFault() );
    // a status "1" whose copy can't be read: a fault, and the file stays as it was
    new FileFile( null ).FileSet( mac, f + ".transational-status", "1" );
    assertFalse( vfs.FileGet( mac, f ).noFault() );
    assertEquals( "other", new FileFile( null ).FileGetStream( mac, f, "" ).toString() );
  }

  @Test
  void treesAreListedCopiedMeasuredAndKilled()
  {
    String src = dir( "src" ), dst = dir( "dst" );
    dir( "src/b" );
    dir( "src/b/c" );
    dir( "src/d" );
    vfs.FileSet( mac, src + "one.txt", "key inside" );
    vfs.FileSet( mac, src + "b/two.JPG", "key" );
    vfs.FileSet( mac, src + "b/c/three.txt", "12345" );
    // The FolderListOnly methods give bare names of the direct children, while the GetTree methods
    // give full paths of the whole tree, root folder first.
    assertEquals( "b,d", vfs.FolderListOnlyFolders( mac, IT, src ).toString( "," ) );
    assertEquals( "one.txt", vfs.FolderListOnlyFiles( mac, IT, src ).toString( "," ) );
    assertEquals( src + "," + src + "b/," + src + "b/c/," + src + "d/", vfs.GetTreeOnlyFolders( mac, IT, src ).toString( "," ) );
    assertEquals( src + "one.txt," + src + "b/two.JPG," + src + "b/c/three.txt", vfs.GetTreeOnlyFiles( mac, IT, src ).toString( "," ) );
    // 18 bytes is "key inside" (10) plus "key" (3) plus "12345" (5).
    assertEquals( 18, vfs.TreeSpace( mac, IT, src ).retVar );
    assertEquals( 18, vfs.FolderSize( mac, IT, src ) );
    ArrayString only = new ArrayString( ".jpg", "," );
    // The first list drops and the second keeps files by extension, with case ignored, so ".jpg"
    // acts on "two.JPG", as the FilterFiles lines below show.
    assertEquals( src + "one.txt", vfs.SearchFilesWithKey( mac, IT, src, "key", only, null ).toString( "," ) );
    assertEquals( src + "one.txt", vfs.SearchFilesWithKey( mac, IT, src, "inside", null, null ).toString( "," ) );
    assertEquals( "one.txt", vfs.FilterFiles( new ArrayString( "one.txt,two.JPG", "," ), only, null ).toString( "," ) );
    assertEquals( "two.JPG", vfs.FilterFiles( new ArrayString( "one.txt,two.JPG", "," ), null, only ).toString( "," ) );
    // TreeCopy returns the files it copied: three the first time, none when the target already
    // matches, and one after three.txt in dst has been emptied.
    assertEquals( 3, vfs.TreeCopy( mac, IT, src, dst ).Size() );
    assertEquals( "12345", vfs.FileGet( mac, dst + "b/c/three.txt" ).retVar );
    assertEquals( 0, vfs.TreeCopy( mac, IT, src, dst ).Size() );
    vfs.FileSet( mac, dst + "b/c/three.txt", "" );
    assertEquals( 1, vfs.TreeCopy( mac, IT, src, dst ).Size() );
    assertFalse( vfs.TreeCopy( mac, IT, src, tmp + "/none" ).noFault() );
    assertTrue( vfs.DriveSpaceSize( mac, src ) >= vfs.DriveSpaceUsed( mac, src ) );
    assertTrue( vfs.DriveSpaceFree( mac, src ) > 0 );
    assertTrue( vfs.TreeKill( mac, IT, dst ).noFault() );
    assertFalse( vfs.FolderExist( mac, dst ).retVar );
  }

  @Test
  void filesAreCopiedMovedComparedAndShown()
  {
    String a = tmp + "/a.bin", b = tmp + "/b.bin", c = tmp + "/c.bin";
    vfs.FileSet( mac, a, "same" );
    assertTrue( vfs.FileCopy( mac, IT, a, b ).noFault() );
    assertTrue( vfs.FileCompareTo( mac, a, b ).retVar );
    vfs.FileSet( mac, b, "diff" );
    assertFalse( vfs.FileCompareTo( mac, a, b ).retVar );
    // a file against an empty or a missing one, in either order
    vfs.FileSet( mac, tmp + "/empty.bin", "" );
    // A file differs from an empty one and from a missing one in either order, and comparing a
    // missing file with an empty one is a fault.
    assertFalse( vfs.FileCompareTo( mac, a, tmp + "/empty.bin" ).retVar || vfs.FileCompareTo( mac, tmp + "/empty.bin", a ).retVar );
    assertFalse( vfs.FileCompareTo( mac, a, tmp + "/none" ).retVar || vfs.FileCompareTo( mac, tmp + "/none", a ).retVar );
    assertFalse( vfs.FileCompareTo( mac, tmp + "/none", tmp + "/empty.bin" ).noFault() );
    // Open descriptors are counted through /proc/self/fd, so this check needs Linux.
    int fds = new File( "/proc/self/fd" ).list().length;
    vfs.FileCompareTo( mac, a, b );
    assertTrue( new File( "/proc/self/fd" ).list().length <= fds, "both files are closed" );
    assertTrue( vfs.FileMove( mac, IT, b, c ).noFault() );
    assertFalse( vfs.FileExist( mac, b ).retVar );
    // FileRename takes a bare new name within the same folder, so c.bin becomes tmp/d.bin.
    assertTrue( vfs.FileRename( mac, c, "d.bin" ).noFault() );
    assertEquals( "diff", vfs.FileShow( mac, tmp + "/d.bin" ).retVar );
    vfs.FileSet( mac, tmp + "/e.PNG", "image" );
    // FileShow gives empty text for the .PNG file, while it shows the content of d.bin.
    assertEquals( "", vfs.FileShow( mac, tmp + "/e.PNG" ).retVar );
    assertTrue( vfs.FileKill( mac, tmp + "/d.bin" ).noFault() );
    // Killing a missing file is a fault, whereas FileKillIfExist accepts it.
    assertFalse( vfs.FileKill( mac, tmp + "/d.bin" ).noFault() );
    assertTrue( vfs.FileKillIfExist( mac, tmp + "/d.bin" ).noFault() );
  }

  @Test
  void commandsPackagesAndPagesAreRead() throws Exception
  {
    // The command's stderr joins stdout and trailing blank lines are dropped, leaving "out\nerr".
    assertEquals( "out\nerr", vfs.FileGet( mac, "/exec/echo out; echo err >&2; echo; echo" ).retVar );
    assertEquals( "a b", vfs.FileGet( mac, "/exec/printf '%s %s' a b" ).retVar );
    assertEquals( "packaged text", vfs.FileGet( mac, "/package/vfs-package.txt" ).retVar.trim() );
    assertFalse( vfs.FileGet( mac, "/package/none.txt" ).noFault() );
    // Port 0 lets the system choose a free port, which is read back through getAddress.
    HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
    server.createContext( "/", ex -> {
      byte[] body = ( "page " + ex.getRequestURI().getQuery() ).getBytes( StandardCharsets.UTF_8 );
      ex.sendResponseHeaders( 200, body.length );
      ex.getResponseBody().write( body );
      ex.close();
    } );
    server.start();
    try
    {
      String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/p?a=1&b=2";
      // The query reaches the server unchanged, so the page echoes "a=1&b=2".
      assertEquals( "page a=1&b=2", vfs.FileGet( mac, url ).retVar );
    }
    finally
    {
      server.stop( 0 );
    }
  }

  @Test
  void arrayStringSplitsAndReadsBackItsXml()
  {
    // Empty pieces are kept except at the end: "$6$salt$hash" gives "", "6", "salt", "hash", and
    // "a..b.." gives a, "", b.
    assertEquals( 4, new ArrayString( "$6$salt$hash", "$" ).Size() );
    assertEquals( 3, new ArrayString( "a..b..", "." ).Size() );
    ArrayString l = new ArrayString( "x<y>&z,,w", "," );
    // The XML round trip must bring back the special characters and the empty item unchanged.
    ArrayString back = new ArrayString( new XML( l.toXml() ) );
    assertTrue( back.noFault() );
    assertEquals( "x<y>&z||w", back.toString( "|" ) );
    assertFalse( new ArrayString( new XML( "nothing" ) ).noFault() );
    assertFalse( l.Add( "w", true ) );
    // OrderRevers gives the items backwards: w, "", x<y>&z.
    assertEquals( "w,,x<y>&z", l.OrderRevers().toString( "," ) );
    // SubtractRet removes the items found in the other list, here "" and "w".
    assertEquals( "x<y>&z", l.SubtractRet( new ArrayString( ",w", "," ) ).toString( "," ) );
  }

  @Test
  void faultsChainWithTheirCause()
  {
    InfoRet first = new InfoRet( "A", "One", "broken", true );
    InfoRetString second = new InfoRetString( "B", "Two", first );
    assertFalse( second.noFault() );
    // toString chains a fault with its cause as "Class.Method > Class.Method: text", and the true
    // flag on the cause shows as "(bug)".
    assertEquals( "B.Two > A.One: broken (bug)", second.toString() );
    assertEquals( "C.Three: x", new InfoRetBool( "C", "Three", "x", false ).getFault() );
  }
}

package gbase;

import gstream.GeneralProposeInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * "/exec/&lt;command line&gt;": reading the path runs the line through the system shell and gives
 * what it wrote, standard output and error together, without the trailing newlines (as shell $(...)
 * does). The exit status is not a fault: callers read the text.
 */
public class FileTask implements FileInterface
{
  private final String ClassName = "FileTask";

  @Override
  public boolean Competentie( String path )
  {
    return path.startsWith( "/exec/" );
  }
  @Override
  public GeneralProposeInputStream FileGetStream( MAC mac, String path, String log )
  {
    if( Competentie( path ) == false )
      return new GeneralProposeInputStream( ClassName, "FileGetStream", "Not a command [" + path + "]", false );
    String cmd = path.substring( "/exec/".length() );
    ProcessBuilder pb = new OS().isWindows() ? new ProcessBuilder( "cmd", "/c", cmd ) : new ProcessBuilder( "/bin/sh", "-c", cmd );
    pb.redirectErrorStream( true );
    try
    {
      Process p = pb.start();
      p.getOutputStream().close();
      String out = new String( p.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
      p.waitFor();
      int end = out.length();
      while( end > 0 && ( out.charAt( end - 1 ) == '\n' || out.charAt( end - 1 ) == '\r' ) )
        end--;
      return new GeneralProposeInputStream( new ByteArrayInputStream( out.substring( 0, end ).getBytes( StandardCharsets.UTF_8 ) ) );
    }
    catch( IOException e )
    {
      return new GeneralProposeInputStream( ClassName, "FileGetStream", "Unable to run [" + cmd + "] [" + e.getMessage() + "]", false );
    }
    catch( InterruptedException e )
    {
      Thread.currentThread().interrupt();
      return new GeneralProposeInputStream( ClassName, "FileGetStream", "Interrupted [" + cmd + "]", false );
    }
  }
  /**
   * One word for the shell of "/exec/" lines: single quotes, each inner ' written as '\''.
   */
  public static String Quote( String s )
  {
    return "'" + s.replace( "'", "'\\''" ) + "'";
  }
  /**
   * A command always "exists": reading it is running it.
   */
  @Override
  public InfoRetBool FileExist( MAC mac, String path )
  {
    return new InfoRetBool( Competentie( path ) );
  }
}

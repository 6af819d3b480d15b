package gstream;

import gbase.InfoRetInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * An input stream that is also a result: a stream that could not be opened carries the fault and
 * reads nothing.
 */
public class GeneralProposeInputStream extends InputStream implements InfoRetInterface
{
  private final String ClassName = "GeneralProposeInputStream";
  private final InputStream in;
  private final String fault;

  public GeneralProposeInputStream( InputStream fin )
  {
    in = fin;
    fault = "";
  }
  public GeneralProposeInputStream( String ClassName, String method, String err, boolean bug )
  {
    in = InputStream.nullInputStream();
    fault = ClassName + "." + method + ": " + err + ( bug ? " (bug)" : "" );
  }
  @Override
  public boolean noFault()
  {
    return fault.isEmpty();
  }
  @Override
  public String getFault()
  {
    return fault;
  }
  @Override
  public int read() throws IOException
  {
    return in.read();
  }
  /**
   * Fills the whole buffer unless the stream ends first, so equal data always comes in equal chunks.
   */
  @Override
  public int read( byte[] b ) throws IOException
  {
    int n = in.readNBytes( b, 0, b.length );
    return n == 0 && b.length > 0 ? -1 : n;
  }
  @Override
  public int read( byte[] b, int off, int len ) throws IOException
  {
    return in.read( b, off, len );
  }
  @Override
  public void close() throws IOException
  {
    in.close();
  }
  /**
   * The whole remaining content as UTF-8 text; the stream is closed after.
   */
  @Override
  public String toString()
  {
    try( InputStream s = in )
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      s.transferTo( out );
      return out.toString( StandardCharsets.UTF_8 );
    }
    catch( IOException e )
    {
      return "";
    }
  }
}

package gstream;

import gbase.InfoRetInterface;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that is also a result: a stream that could not be opened carries the fault.
 */
public class GeneralProposeOutputStream extends OutputStream implements InfoRetInterface
{
  private final String ClassName = "GeneralProposeOutputStream";
  private final OutputStream out;
  private final String fault;

  public GeneralProposeOutputStream( OutputStream fout )
  {
    out = fout;
    fault = "";
  }
  public GeneralProposeOutputStream( String ClassName, String method, String err, boolean bug )
  {
    out = OutputStream.nullOutputStream();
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
  public void write( int b ) throws IOException
  {
    out.write( b );
  }
  @Override
  public void write( byte[] b, int off, int len ) throws IOException
  {
    out.write( b, off, len );
  }
  @Override
  public void close() throws IOException
  {
    out.close();
  }
}

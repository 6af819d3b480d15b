package gstream;

import gbase.InfoRet;
import gbase.InfoTransfert;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a stream into another, telling the InfoTransfert how far it is.
 */
public class StreamInvestigation
{
  private final String ClassName = "StreamInvestigation";

  /**
   * Both streams are closed at the end.
   */
  public InfoRet CopyStream( InfoTransfert IT, GeneralProposeInputStream in, GeneralProposeOutputStream out )
  {
    if( in.noFault() == false )
      return new InfoRet( ClassName, "CopyStream", in );
    if( out.noFault() == false )
      return new InfoRet( ClassName, "CopyStream", out );
    return Copy( IT, in, out, true );
  }
  /**
   * The output is closed at the end when closeOut is true.
   */
  public InfoRet CopyStream( InfoTransfert IT, StreamReaderVariable in, GeneralProposeOutputStream out, boolean closeOut )
  {
    if( out.noFault() == false )
      return new InfoRet( ClassName, "CopyStream", out );
    return Copy( IT, in, out, closeOut );
  }
  private InfoRet Copy( InfoTransfert IT, InputStream in, OutputStream out, boolean closeOut )
  {
    IT.SetStart();
    byte[] buffer = new byte[ 64 * 1024 ];
    try
    {
      int n;
      while( ( n = in.read( buffer ) ) > 0 )
        out.write( buffer, 0, n );
      in.close();
      if( closeOut )
        out.close();
      else
        out.flush();
      IT.SetEnd();
      return new InfoRet();
    }
    catch( IOException e )
    {
      IT.Error( e.getMessage() );
      return new InfoRet( ClassName, "CopyStream", "" + e.getMessage(), false );
    }
  }
}

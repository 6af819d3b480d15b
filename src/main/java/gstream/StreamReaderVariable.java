package gstream;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads a string as a stream of its UTF-8 bytes.
 */
public class StreamReaderVariable extends ByteArrayInputStream
{
  private final String ClassName = "StreamReaderVariable";

  public StreamReaderVariable( String text )
  {
    super( text.getBytes( StandardCharsets.UTF_8 ) );
  }
}

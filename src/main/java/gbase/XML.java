package gbase;

/**
 * A piece of XML text. Sub finds the first &lt;name&gt;...&lt;/name&gt; and gives its inner text.
 */
public class XML
{
  private final String ClassName = "XML";
  private final String text;

  public XML( String ftext )
  {
    text = ftext == null ? "" : ftext;
  }
  public boolean SubExist( String name )
  {
    int start = text.indexOf( "<" + name + ">" );
    return start != -1 && text.indexOf( "</" + name + ">", start ) != -1;
  }
  /**
   * An empty XML when the element is missing.
   */
  public XML Sub( String name )
  {
    int start = text.indexOf( "<" + name + ">" );
    if( start == -1 )
      return new XML( "" );
    start += name.length() + 2;
    int end = text.indexOf( "</" + name + ">", start );
    if( end == -1 )
      return new XML( "" );
    return new XML( text.substring( start, end ) );
  }
  public int toInt( int fallback )
  {
    try
    {
      return Integer.parseInt( text.trim() );
    }
    catch( NumberFormatException e )
    {
      return fallback;
    }
  }
  @Override
  public String toString()
  {
    return text;
  }
}

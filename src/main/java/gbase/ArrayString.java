/*
 * Keeps an ordered list of strings in an ArrayList and adds the fault state of InfoRetClass, so a
 * list returned from a failing call carries its fault text in place of entries. Index reads and
 * writes check the range and answer "", false or nothing instead of throwing. toXml and the XML
 * constructor form a pair: tot holds the count, and item-0, item-1 and so on hold the escaped
 * entries.
 */
package gbase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Pattern;

/**
 * List of strings read by index. Kill, Set and Get out of range do nothing: Get answers "".
 */
public class ArrayString extends InfoRetClass implements InfoRetInterface, IteratorSimpleInterface
{
  private final String ClassName = "ArrayString";
  private final ArrayList<String> l = new ArrayList<String>();

  public ArrayString()
  {
    ReturnInit();
  }
  /**
   * Entries are copied even when other has a fault; the fault is then chained, so the copy still
   * reports it.
   */
  public ArrayString( ArrayString other )
  {
    l.addAll( other.l );
    if( other.noFault() )
      ReturnInit();
    else
      ReturnInit( ClassName, "ArrayString", other );
  }
  /**
   * Splits on the literal separator as String.split does: leading and inner empty parts stay,
   * trailing ones go.
   */
  public ArrayString( String text, String sep )
  {
    // Example: text "a,,b," with sep "," gives a, "" and b; an empty text gives one empty entry,
    // not an empty list. Pattern.quote keeps characters such as "." or "|" literal.
    Collections.addAll( l, text.split( Pattern.quote( sep ) ) );
    ReturnInit();
  }
  /**
   * Reads back what toXml wrote.
   */
  public ArrayString( XML xml )
  {
    if( xml.SubExist( "tot" ) == false )
    {
      ReturnInit( ClassName, "ArrayString", "Not a list [" + xml.toString() + "]", false );
      return;
    }
    int tot = xml.Sub( "tot" ).toInt( 0 );
    for( int i=0; i<tot; i++ )
    {
      // Entries read before a missing item stay in the list along with the fault.
      if( xml.SubExist( "item-" + i ) == false )
      {
        ReturnInit( ClassName, "ArrayString", "Missing item [" + i + "]", false );
        return;
      }
      // &amp; is undone last: for the entry "&lt;" toXml wrote "&amp;lt;", and undoing &amp; first
      // would turn that into "<".
      l.add( xml.Sub( "item-" + i ).toString().replace( "&lt;", "<" ).replace( "&gt;", ">" ).replace( "&amp;", "&" ) );
    }
    ReturnInit();
  }
  public ArrayString( String ClassName, String method, String err, boolean bug )
  {
    ReturnInit( ClassName, method, err, bug );
  }
  public ArrayString( String ClassName, String method, String err, InfoRetInterface other )
  {
    ReturnInit( ClassName, method, err, other );
  }
  public ArrayString( String ClassName, String method, MAC other, String path )
  {
    ReturnInit( ClassName, method, other, path );
  }
  public ArrayString( String ClassName, String method, InfoRetInterface other )
  {
    ReturnInit( ClassName, method, other );
  }

  public void Add( String s )
  {
    l.add( s );
  }
  /**
   * With noDouble a string already in the list is not added again; answers whether it was added.
   */
  public boolean Add( String s, boolean noDouble )
  {
    if( noDouble && l.contains( s ) )
      return false;
    l.add( s );
    return true;
  }
  public void Add( ArrayString other )
  {
    l.addAll( other.l );
  }
  public void Add( ArrayString other, boolean noDouble )
  {
    // Each entry is checked against this list as it grows, so duplicates inside other are dropped
    // too: [a] plus [b, b, a] gives [a, b].
    for( int i=0; i<other.Size(); i++ )
      Add( other.Get( i ), noDouble );
  }
  public void Add( InfoRetString s )
  {
    l.add( s.retVar );
  }
  public void Add( XML xml )
  {
    l.add( xml.toString() );
  }
  public String Get( int i )
  {
    if( i < 0 || i >= l.size() )
      return "";
    return l.get( i );
  }
  public boolean Set( int i, String s )
  {
    if( i < 0 || i >= l.size() )
      return false;
    l.set( i, s );
    return true;
  }
  public int Size()
  {
    return l.size();
  }
  public boolean Kill( int i )
  {
    if( i < 0 || i >= l.size() )
      return false;
    l.remove( i );
    return true;
  }
  /**
   * Removes the first entry equal to s.
   */
  public boolean Kill( String s )
  {
    return l.remove( s );
  }
  public boolean Kill( GString s )
  {
    return Kill( s.toString() );
  }
  public void Insert( int i, String s )
  {
    // The index is clamped: -3 inserts at the front, and any index past the end appends, e.g. 10
    // on a list of 2 inserts at 2.
    l.add( Math.min( Math.max( i, 0 ), l.size() ), s );
  }
  public boolean IsEmpty()
  {
    return l.isEmpty();
  }
  public void Clear()
  {
    l.clear();
  }
  public boolean Contain( String s )
  {
    return l.contains( s );
  }
  public boolean Exist( String s )
  {
    return l.contains( s );
  }
  /**
   * True when every entry of this list is in other.
   */
  public boolean IsInVector( ArrayString other )
  {
    // An empty list is in any other, and duplicates need only one match.
    return other.l.containsAll( l );
  }
  /**
   * A new list: the entries of this one that other does not hold.
   */
  public ArrayString SubtractRet( ArrayString other )
  {
    ArrayString ret = new ArrayString();
    // Every entry not in other is kept, repeats included: [a, a, b] minus [b] is [a, a].
    for( String s : l )
      if( other.l.contains( s ) == false )
        ret.Add( s );
    return ret;
  }
  /**
   * A new list in the reverse order.
   */
  public ArrayString OrderRevers()
  {
    ArrayString ret = new ArrayString( this );
    Collections.reverse( ret.l );
    return ret;
  }
  public boolean OrderCompareIsMoreThan( int i1, int i2 )
  {
    // Out-of-range indexes compare as "". String.compareTo works on UTF-16 code units, so "b" is
    // more than "a" but "B" is less than "a".
    return Get( i1 ).compareTo( Get( i2 ) ) > 0;
  }
  public String toString( String sep )
  {
    return String.join( sep, l );
  }
  @Override
  public String toString()
  {
    // A faulty list prints its fault text instead of its entries.
    return noFault() ? toString( "\n" ) : getFault();
  }
  public String[] toArray()
  {
    return l.toArray( new String[ 0 ] );
  }
  public String toXml()
  {
    StringBuilder sb = new StringBuilder();
    // Example: the list [a<b] gives "<tot>1</tot>" then "<item-0>a&lt;b</item-0>", each on its own
    // line; & is escaped first so the &lt; added after it is not escaped again.
    sb.append( "<tot>" ).append( l.size() ).append( "</tot>\n" );
    for( int i=0; i<l.size(); i++ )
      sb.append( "<item-" ).append( i ).append( ">" )
        .append( l.get( i ).replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ) )
        .append( "</item-" ).append( i ).append( ">\n" );
    return sb.toString();
  }
  public void CDispose()
  {
  }
}

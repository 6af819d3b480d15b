/*
 * Checks gbase helpers by example. Covered are GString's mode-driven constructor ("between",
 * "inclusive", "trim", "fromline") and its split, count, parse and compare methods, ClearRead's
 * size text, ArrayGetPost's query string, and Binary's printed demo and bit operations. It also
 * covers the two lists that persist themselves, ArrayStringStatic and ConfDb, each reopened from
 * disk to see what was saved.
 */
package gbase;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BaseTest
{
  private final MAC mac = new MAC( "test" );

  @Test
  void gstringParsesSplitsAndCounts()
  {
    // The mode takes comma-joined options: "between" keeps the text between the two marks, and
    // adding "inclusive" keeps the marks as well.
    assertEquals( "x", new GString( "..[A]x[B]..", "between", "[A]", "[B]" ).toString() );
    assertEquals( "[A]x[B]", new GString( "..[A]x[B]..", "between,inclusive", "[A]", "[B]" ).toString() );
    // When a mark is missing the result is a fault, but the text comes back unchanged.
    GString missing = new GString( "abc", "between", "[", "]" );
    assertFalse( missing.noFault() );
    assertEquals( "abc", missing.toString() );
    // "fromline" with "2" keeps lines from index 2 on, here "c" and "d", so lines are counted from
    // 0.
    assertEquals( "c\nd", new GString( "a\nb\nc\nd", "fromline", "2", "" ).toString() );
    assertEquals( "x", new GString( " [x] ", "between,trim", "[", "]" ).toString() );
    // The same mark can open and close, since the end mark is looked for after the start one,
    // giving "x".
    assertEquals( "x", new GString( "|x|", "between", "|", "|" ).toString() );
    assertEquals( "", new GString( "[A][B]", "between", "[A]", "[B]" ).toString() );
    assertEquals( "x", new GString( " x ", "trim", "", "" ).toString() );
    assertFalse( new GString( "abc", "nothing", "", "" ).noFault() );
    // SplitN with 2 cuts at the first '#' only and leaves "BBB#CCC" whole.
    assertArrayEquals( new String[] { "AAA", "BBB#CCC" }, new GString( "AAA#BBB#CCC" ).SplitN( '#', 2 ) );
    assertArrayEquals( new String[] { "a", "b" }, new GString( "a.b" ).Split( '.' ) );
    // Count does not overlap matches: "aaaa" holds "aa" twice, not three times.
    assertEquals( 2, new GString( "aaaa" ).Count( "aa" ) );
    // ParseIntFlexible truncates "-12.7" to -12 and keeps only the digits of "a1b2", giving 12.
    assertEquals( -12, new GString( "-12.7" ).ParseIntFlexible() );
    assertEquals( 12, new GString( "a1b2" ).ParseIntFlexible() );
    assertEquals( 0, new GString( "-5" ).ParseInt() );
    // ParseFloat accepts a comma as the decimal mark.
    assertEquals( 3.5f, new GString( "3,5" ).ParseFloat() );
    // 3000000000 is above int's maximum of 2147483647, so isInt is false.
    assertFalse( new GString( "3000000000" ).isInt() );
    assertFalse( new GString( "x" ).ToInt().noFault() );
    GString uuid = new GString();
    uuid.initGenerateUUID();
    assertTrue( uuid.toString().matches( "[a-z0-9]{8}-[a-z0-9]{4}-[a-z0-9]{4}-[a-z0-9]{4}-[a-z0-9]{12}" ) );
  }

  @Test
  void gstringComparesSearchesAndReplaces()
  {
    // isMin and isMinAndEqual order strings so that a prefix such as "ab" ranks before the longer
    // "abc".
    assertTrue( new GString( "ab" ).isMin( new GString( "abc" ) ) );
    assertFalse( new GString( "ab" ).isMinAndEqual( new GString( "aa" ) ) );
    assertFalse( new GString( "abc" ).isMinAndEqual( new GString( "ab" ) ) );
    assertEquals( 1, new GString().IndexOf( "aab", "ab", 0, 0 ) );
    assertEquals( 0, new GString().IndexOf( "ab", "ab", 0, 0 ) );
    GString r = new GString( "a.b.c" );
    r.ReplaceFirst( '.', '$' );
    assertEquals( "a$b.c", r.toString() );
    r = new GString( "a|x|b" );
    // ReplaceFromTo swaps the whole span from the first '|' through the second, marks included,
    // for "-".
    r.ReplaceFromTo( "-", "|", "|" );
    assertEquals( "a-b", r.toString() );
  }

  @Test
  void clearReadPostAndBinary()
  {
    ClearRead cr = new ClearRead();
    assertEquals( "1024 B", cr.SizeDesc( 1024 ) );
    // SizeDesc keeps 1024 in bytes but turns 1536 into a whole "1 KB", cutting off the fraction.
    assertEquals( "1 KB", cr.SizeDesc( 1536 ) );
    assertEquals( "2KB", cr.DescB( 2048 ) );
    assertEquals( 2, cr.Get( 2L * 1024 * 1024, "MB" ) );
    ArrayGetPost post = new ArrayGetPost();
    post.Add( "a", 1 );
    post.Add( "b", true );
    assertEquals( "a=1&b=true", post.toString() );
    assertTrue( post.DependencesOk( new ArrayString( "b", "," ) ) );
    assertFalse( post.DependencesOk( new ArrayString( "c", "," ) ) );
    // System.out is swapped for a buffer to capture Binary.main's printing and restored in
    // finally, so later output is not lost.
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut( new PrintStream( out ) );
    try
    {
      Binary.main( new String[ 0 ] );
    }
    finally
    {
      System.setOut( old );
    }
    assertEquals( "1100100\n1111101000\n\n\n1111101100\n", out.toString() );
    // 12 (1100) AND 10 (1010) is 1000, which is 8, and NOT of 5 (101) within its three bits is
    // 010, which is 2.
    assertEquals( 8, new Binary( 12 ).And( new Binary( 10 ) ).toInt() );
    assertEquals( 2, new Binary( 5 ).Not().toInt() );
  }

  @Test
  void arrayStringStaticIsSavedAfterEachChange()
  {
    String name = "test-" + new GString().GenerateUUID( 1 );
    ArrayStringStatic a = new ArrayStringStatic( mac, name, true );
    assertTrue( a.Add( "one" ) );
    assertTrue( a.Add( "two<&>" ) );
    // Adding "one" again with the true flag is refused as a duplicate.
    assertFalse( a.Add( "one", true ) );
    assertTrue( a.Kill( "one" ) );
    // b, opened with false, reads what a stored, so each Add and Kill reached disk. Opening with
    // true starts the list empty, and a later open with false then finds nothing.
    ArrayStringStatic b = new ArrayStringStatic( mac, name, false );
    assertTrue( b.noFault() );
    assertEquals( "two<&>", b.toArrayString().toString( "," ) );
    assertEquals( 0, new ArrayStringStatic( mac, name, true ).Size() );
    assertEquals( 0, new ArrayStringStatic( mac, name, false ).Size() );
  }

  @Test
  void confDbKeepsItsListOnDisk( @TempDir Path tmp )
  {
    String path = tmp + "/conf";
    ConfDb db = new ConfDb( mac, null, path, new ArrayString( "def", "," ) );
    assertTrue( db.noFault() );
    assertTrue( db.Add( mac, "a", true ).noFault() );
    // Add with true refuses a second "a" while false allows it, so the list becomes def, a, a, and
    // Kill(2) removes the second copy.
    assertFalse( db.Add( mac, "a", true ).noFault() );
    assertTrue( db.Add( mac, "a", false ).noFault() );
    assertTrue( db.Kill( mac, 2 ).noFault() );
    // At this point the list holds two items, so indexes 5 and -1 are out of range for both Kill
    // and Set.
    assertFalse( db.Kill( mac, 5 ).noFault() || db.Kill( mac, -1 ).noFault() || db.Set( mac, 5, "x" ).noFault() );
    assertTrue( db.Set( mac, 1, "b" ).noFault() );
    assertEquals( "def,b", new ConfDb( mac, null, path, new ArrayString( "def", "," ) ).toString( "," ) );
    assertTrue( db.Kill( mac, "def" ).noFault() );
    assertFalse( db.Kill( mac, "def" ).noFault() );
    assertTrue( db.Save( mac, new ArrayString( "x,y", "," ) ).noFault() );
    assertEquals( "x,y", new ConfDb( mac, null, path, new ArrayString() ).toString( "," ) );
    // GetListUnsafe hands out the live list, so "z" added to it is stored by the following Save.
    db.GetListUnsafe().Add( "z" );
    assertTrue( db.Save( mac, db.GetListUnsafe() ).noFault() );
    assertEquals( "x,y,z", new ConfDb( mac, null, path, new ArrayString() ).toString( "," ) );
    // After Clear, reopening with a default list gives back only that default.
    db.Clear( mac );
    assertEquals( "def", new ConfDb( mac, null, path, new ArrayString( "def", "," ) ).toString( "," ) );
  }
}

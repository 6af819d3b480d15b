package testing;

import java.util.ArrayList;

/**
 * The modules that a self-check runs, in the order they were added.
 */
public class ArrayTest
{
  private final String ClassName = "ArrayTest";
  private final ArrayList<TestingInterface> l = new ArrayList<TestingInterface>();

  public void Add( TestingInterface module )
  {
    l.add( module );
  }
  public int Size()
  {
    return l.size();
  }
  public TestingInterface Get( int i )
  {
    return l.get( i );
  }
}

package gbase;

/**
 * A list that an ordering can read, write and compare by index.
 */
public interface ArrayInterface
{
  public Object OrderGet( int i );
  public void OrderSet( int i, Object o );
  public boolean OrderCompareIsMoreThan( int i1, int i2 );
}

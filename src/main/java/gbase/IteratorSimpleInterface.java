package gbase;

/**
 * A list read by index.
 */
public interface IteratorSimpleInterface
{
  public String Get( int i );
  public int Size();
}

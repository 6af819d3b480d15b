/*
 * Pairs an int with a fault state: only the value constructor sets retVar, and every fault form
 * leaves it 0, so 0 alone does not tell a result from a failure. toString prints the number or, on
 * a fault, the fault text.
 */
package gbase;

public class InfoRetInt extends InfoRetClass implements InfoRetInterface
{
  public int retVar = 0;

  public InfoRetInt( int value )
  {
    retVar = value;
    ReturnInit();
  }
  public InfoRetInt( String ClassName, String method, String err, boolean bug )
  {
    ReturnInit( ClassName, method, err, bug );
  }
  public InfoRetInt( String ClassName, String method, String err, InfoRetInterface other )
  {
    ReturnInit( ClassName, method, err, other );
  }
  public InfoRetInt( String ClassName, String method, MAC other, String path )
  {
    ReturnInit( ClassName, method, other, path );
  }
  public InfoRetInt( String ClassName, String method, InfoRetInterface other )
  {
    ReturnInit( ClassName, method, other );
  }
  @Override
  public String toString()
  {
    return noFault() ? String.valueOf( retVar ) : getFault();
  }
}

/*
 * Pairs a boolean with a fault state: the value constructor sets retVar and clears the fault,
 * while each fault constructor leaves retVar false. Since false is also a real answer, as from
 * FileExist, callers check noFault before trusting it; toString gives "true", "false" or the fault
 * text.
 */
package gbase;

public class InfoRetBool extends InfoRetClass implements InfoRetInterface
{
  public boolean retVar = false;

  public InfoRetBool( boolean value )
  {
    retVar = value;
    ReturnInit();
  }
  public InfoRetBool( String ClassName, String method, String err, boolean bug )
  {
    ReturnInit( ClassName, method, err, bug );
  }
  public InfoRetBool( String ClassName, String method, String err, InfoRetInterface other )
  {
    ReturnInit( ClassName, method, err, other );
  }
  public InfoRetBool( String ClassName, String method, MAC other, String path )
  {
    ReturnInit( ClassName, method, other, path );
  }
  public InfoRetBool( String ClassName, String method, InfoRetInterface other )
  {
    ReturnInit( ClassName, method, other );
  }
  public boolean GetVar()
  {
    return retVar;
  }
  @Override
  public String toString()
  {
    return noFault() ? String.valueOf( retVar ) : getFault();
  }
}

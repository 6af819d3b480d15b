/*
 * A string result or a fault: the value constructor clears the fault through ReturnInit, and each
 * other constructor builds the fault text through the matching InfoRetClass form, leaving retVar
 * "".
 */
package gbase;

public class InfoRetString extends InfoRetClass implements InfoRetInterface
{
  public String retVar = "";

  public InfoRetString( String value )
  {
    retVar = value;
    ReturnInit();
  }
  public InfoRetString( String ClassName, String method, String err, boolean bug )
  {
    ReturnInit( ClassName, method, err, bug );
  }
  public InfoRetString( String ClassName, String method, String err, InfoRetInterface other )
  {
    ReturnInit( ClassName, method, err, other );
  }
  public InfoRetString( String ClassName, String method, MAC other, String path )
  {
    ReturnInit( ClassName, method, other, path );
  }
  public InfoRetString( String ClassName, String method, InfoRetInterface other )
  {
    ReturnInit( ClassName, method, other );
  }
  public String GetVar()
  {
    return retVar;
  }
  @Override
  public String toString()
  {
    // String.valueOf turns a null retVar into "null" instead of throwing.
    return noFault() ? String.valueOf( retVar ) : getFault();
  }
}

/*
 * Reports success or failure with no value; its constructors set the fault through the four
 * ReturnInit forms of InfoRetClass. Example: new InfoRet( "FileFile", "FileKill", "Unable to
 * delete [x]", false ) prints "FileFile.FileKill: Unable to delete [x]", and the no-argument form
 * prints "OK".
 */
package gbase;

/**
 * A result with no value: no fault, or the fault text.
 */
public class InfoRet extends InfoRetClass implements InfoRetInterface
{
  public InfoRet()
  {
    ReturnInit();
  }
  public InfoRet( String ClassName, String method, String err, boolean bug )
  {
    ReturnInit( ClassName, method, err, bug );
  }
  public InfoRet( String ClassName, String method, String err, InfoRetInterface other )
  {
    ReturnInit( ClassName, method, err, other );
  }
  public InfoRet( String ClassName, String method, MAC other, String path )
  {
    ReturnInit( ClassName, method, other, path );
  }
  public InfoRet( String ClassName, String method, InfoRetInterface other )
  {
    ReturnInit( ClassName, method, other );
  }
  @Override
  public String toString()
  {
    return noFault() ? "OK" : getFault();
  }
}

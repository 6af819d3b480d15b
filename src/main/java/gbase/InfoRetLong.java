/*
 * Holds a long result, such as FileSize or FileDate from FileFile, or a fault. The fault forms
 * leave retVar 0, the same as the size of an empty file, so noFault decides which it is; toString
 * prints the number or the fault text.
 */
package gbase;

public class InfoRetLong extends InfoRetClass implements InfoRetInterface
{
  public long retVar = 0;

  public InfoRetLong( long value )
  {
    retVar = value;
    ReturnInit();
  }
  public InfoRetLong( String ClassName, String method, String err, boolean bug )
  {
    ReturnInit( ClassName, method, err, bug );
  }
  public InfoRetLong( String ClassName, String method, String err, InfoRetInterface other )
  {
    ReturnInit( ClassName, method, err, other );
  }
  public InfoRetLong( String ClassName, String method, MAC other, String path )
  {
    ReturnInit( ClassName, method, other, path );
  }
  public InfoRetLong( String ClassName, String method, InfoRetInterface other )
  {
    ReturnInit( ClassName, method, other );
  }
  @Override
  public String toString()
  {
    return noFault() ? String.valueOf( retVar ) : getFault();
  }
}

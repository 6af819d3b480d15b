package gbase;

/**
 * Base of every result: no fault after ReturnInit(), or a fault text built by one of the fault forms.
 * A fault text is "Class.Method: text", with " (bug)" when the fault is a bug and not a warning;
 * a chained fault adds " > " and the fault of the other result.
 */
public class InfoRetClass implements InfoRetInterface
{
  private boolean fault = false;
  private String faultText = "";

  protected void ReturnInit()
  {
    fault = false;
    faultText = "";
  }
  protected void ReturnInit( String ClassName, String method, String err, boolean bug )
  {
    fault = true;
    faultText = ClassName + "." + method + ": " + err + ( bug ? " (bug)" : "" );
  }
  protected void ReturnInit( String ClassName, String method, String err, InfoRetInterface other )
  {
    fault = true;
    faultText = ClassName + "." + method + ": " + err + " > " + other.getFault();
  }
  protected void ReturnInit( String ClassName, String method, MAC other, String path )
  {
    fault = true;
    faultText = ClassName + "." + method + ": MAC [" + other.GetName() + "] refused [" + path + "]";
  }
  protected void ReturnInit( String ClassName, String method, InfoRetInterface other )
  {
    fault = true;
    faultText = ClassName + "." + method + " > " + other.getFault();
  }
  @Override
  public boolean noFault()
  {
    return !fault;
  }
  @Override
  public String getFault()
  {
    return faultText;
  }
}

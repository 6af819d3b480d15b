package gbase;

/**
 * An InfoTransfert for programs without a window: it keeps the progress, writes errors to the console,
 * and always lets the operation go on and overwrite.
 */
public class InfoTransfertConsole implements InfoTransfert
{
  private final String ClassName = "InfoTransfertConsole";
  private String operation = "";
  private int percent = 0;

  @Override
  public void SetStart()
  {
    percent = 0;
  }
  @Override
  public void SetEnd()
  {
    percent = 100;
  }
  @Override
  public void SetOperationName( String name )
  {
    operation = name;
  }
  @Override
  public void SetPercent( int done, int total )
  {
    percent = new Percent().Get( done, total );
  }
  @Override
  public void SetFilePath( String path )
  {
  }
  @Override
  public void Error( String text )
  {
    new Report().Error( ClassName, operation, text + " at " + percent + "%" );
  }
  @Override
  public boolean canContinue( String path )
  {
    return true;
  }
  @Override
  public boolean canOverwrite( String src, String dst )
  {
    return true;
  }
}

package gbase;

import testing.TestingInterface;

/**
 * The whole percentage of done over total.
 */
public class Percent implements TestingInterface
{
  private final String ClassName = "Percent";

  /**
   * Rounded down; 0 when total is 0.
   */
  public int Get( long done, long total )
  {
    if( total == 0 )
      return 0;
    return (int) ( done * 100 / total );
  }
  @Override
  public InfoRet Test( MAC mac )
  {
    if( Get( 1, 4 ) != 25 || Get( 2, 3 ) != 66 || Get( 5, 0 ) != 0 || Get( 7, 7 ) != 100 )
      return new InfoRet( ClassName, "Test", "Wrong percentage", true );
    return new InfoRet();
  }
  @Override
  public String ModuleName()
  {
    return ClassName;
  }
  @Override
  public boolean TestRequireRoot()
  {
    return false;
  }
}

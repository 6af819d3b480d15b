package testing;

import gbase.InfoRet;
import gbase.MAC;

/**
 * A module that can check itself: Test answers a fault when its capability is broken.
 */
public interface TestingInterface
{
  public InfoRet Test( MAC mac );
  public String ModuleName();
  public boolean TestRequireRoot();
}

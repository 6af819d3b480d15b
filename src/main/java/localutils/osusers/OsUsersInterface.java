package localutils.osusers;

import gbase.ArrayString;
import gbase.InfoRet;
import gbase.InfoRetBool;
import gbase.InfoRetString;
import gbase.MAC;

/**
 * The users and groups of an operating system.
 */
public interface OsUsersInterface
{
  public ArrayString GetUserGroups( MAC mac, String GroupName );
  public InfoRet AddUserToGroup( MAC mac, String UserName, String Group );
  public InfoRetString LoginOsHash( MAC mac );
  public InfoRetBool Login( MAC mac, String UserName, String Password );
}

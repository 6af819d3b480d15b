package localutils.osusers;

import gbase.ArrayString;
import gbase.InfoRet;
import gbase.InfoRetBool;
import gbase.InfoRetString;
import gbase.MAC;
import gbase.OS;

import lanralor.OsUsersLinux;

/**
 * The running user, and the users and groups of the system: on Linux the work is handed to
 * OsUsersLinux; other systems answer a fault.
 */
public class OsUsers implements OsUsersInterface
{
  private final String ClassName = "OsUsers";

  public boolean isRoot()
  {
    return new OS().isWindows() == false && getRunningUser().compareTo( "root" ) == 0;
  }
  public String getRunningUser()
  {
    return System.getProperty( "user.name" );
  }
  private boolean Supported()
  {
    return new OS().isLinux();
  }
  @Override
  public ArrayString GetUserGroups( MAC mac, String GroupName )
  {
    if( Supported() )
      return new OsUsersLinux().GetUserGroups( mac, GroupName );
    return new ArrayString( ClassName, "GetUserGroups", "OS not supported yet.", true );
  }
  @Override
  public InfoRet AddUserToGroup( MAC mac, String UserName, String Group )
  {
    if( Supported() )
      return new OsUsersLinux().AddUserToGroup( mac, UserName, Group );
    return new InfoRet( ClassName, "AddUserToGroup", "OS not supported yet.", true );
  }
  @Override
  public InfoRetString LoginOsHash( MAC mac )
  {
    if( Supported() )
      return new OsUsersLinux().LoginOsHash( mac );
    return new InfoRetString( ClassName, "LoginOsHash", "OS not supported yet.", true );
  }
  @Override
  public InfoRetBool Login( MAC mac, String UserName, String Password )
  {
    if( Supported() )
      return new OsUsersLinux().Login( mac, UserName, Password );
    return new InfoRetBool( ClassName, "Login", "OS not supported yet.", true );
  }
}

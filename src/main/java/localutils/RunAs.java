package localutils;

import gbase.FileTask;
import gbase.InfoRetString;
import gbase.MAC;
import gbase.VFS;

/**
 * Runs a command line as another user (the caller must be root), through the system shell.
 */
public class RunAs
{
  private final String ClassName = "RunAs";

  /**
   * The output is what VFS "/exec/" gives: standard output and error together.
   */
  public InfoRetString Get( MAC mac, String command, String user )
  {
    InfoRetString shell = new VFS().FileGet( mac, "/exec/runuser -u " + user + " -- /bin/sh -c " + FileTask.Quote( command ) );
    if( shell.noFault() )
      return shell;
    return new InfoRetString( ClassName, "Get", shell );
  }
}

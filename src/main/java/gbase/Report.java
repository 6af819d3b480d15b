package gbase;

/**
 * Writes log lines and errors to the standard error.
 */
public class Report
{
  private final String ClassName = "Report";

  public void Log( String where, String text )
  {
    System.err.println( "[" + where + "] " + text );
  }
  public void Error( String ClassName, String method, String text )
  {
    System.err.println( "ERROR [" + ClassName + "." + method + "] " + text );
  }
}

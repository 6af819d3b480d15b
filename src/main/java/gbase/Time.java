package gbase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import testing.TestingInterface;

/**
 * A point in time: now, or a date parsed with a SimpleDateFormat pattern.
 */
public class Time extends InfoRetClass implements InfoRetInterface, TestingInterface
{
  private final String ClassName = "Time";
  private final Calendar cal = Calendar.getInstance();

  public Time()
  {
    ReturnInit();
  }
  /**
   * The third argument is not used. A value that does not parse gives a fault, and the time stays now.
   */
  public Time( String value, String format, String unused )
  {
    try
    {
      SimpleDateFormat sdf = new SimpleDateFormat( format );
      sdf.setLenient( false );
      Date d = sdf.parse( value.trim() );
      cal.setTime( d );
      ReturnInit();
    }
    catch( ParseException | IllegalArgumentException e )
    {
      ReturnInit( ClassName, "Time", "Unable to parse [" + value + "] with [" + format + "]", false );
    }
  }
  public int GetYear()
  {
    return cal.get( Calendar.YEAR );
  }
  /**
   * 1 for January to 12 for December.
   */
  public int GetMounth()
  {
    return cal.get( Calendar.MONTH ) + 1;
  }
  @Override
  public String toString()
  {
    return new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" ).format( cal.getTime() );
  }
  @Override
  public InfoRet Test( MAC mac )
  {
    Time t = new Time( "2019-07-21 10:20:30", "yyyy-MM-dd HH:mm:ss", "" );
    if( t.noFault() == false )
      return new InfoRet( ClassName, "Test", t );
    if( t.GetYear() != 2019 || t.GetMounth() != 7 )
      return new InfoRet( ClassName, "Test", "Wrong date read [" + t.toString() + "]", true );
    if( new Time( "21/07/2019", "yyyy-MM-dd", "" ).noFault() )
      return new InfoRet( ClassName, "Test", "A wrong date was parsed", true );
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

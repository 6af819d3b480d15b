package gbase;

/**
 * Follows a long operation (a copy, a listing, a deletion): its steps, its progress and its errors,
 * and decides whether it may go on and overwrite.
 */
public interface InfoTransfert
{
  public void SetStart();
  public void SetEnd();
  public void SetOperationName( String name );
  public void SetPercent( int done, int total );
  public void SetFilePath( String path );
  public void Error( String text );
  public boolean canContinue( String path );
  public boolean canOverwrite( String src, String dst );
}

package gbase;

/**
 * What every result and every list can be asked: did it go well, and if not, why.
 */
public interface InfoRetInterface
{
  public boolean noFault();
  public String getFault();
}

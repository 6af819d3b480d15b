package netutils;

/**
 * Bytes that went through a network device since it came up.
 */
public interface NetworkMonitorInterface
{
  public long ByteTransefered( String DeviceName, boolean Received, boolean Sent );
}

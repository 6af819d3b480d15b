package gbase;

/**
 * The profile a configuration file belongs to; handed in by the caller of ConfDb.
 */
public interface ProfileInterface
{
}

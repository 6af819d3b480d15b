package gbase;

/**
 * An antivirus that the disk handler may be given; VFS gives none.
 */
public interface VFSAntiVirus
{
}

package memoryleaks.cs;

import gbase.MAC;

/**
 * A module that keeps memory growing while it lives: MemoryLeaksManager calls Free at a fixed
 * interval so it can drop what it no longer needs.
 */
public interface MemoryLeaksInterfaces {

    public void Free(MAC mac);

    public String ModuleName();
}

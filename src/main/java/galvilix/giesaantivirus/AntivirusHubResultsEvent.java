package galvilix.giesaantivirus;

import gbase.InfoRet;

import galvilix.giesaantivirus.engine.InfoScanResult;

/**
 * The listener that the caller hands to AntivirusHub: it gets every infected result.
 */
public interface AntivirusHubResultsEvent {

    public InfoRet EventEndScan(InfoScanResult result);

    /**
     * Called by AntivirusHub.Free: drop what is no longer needed and answer the listener to keep.
     */
    public AntivirusHubResultsEvent FreeRam();
}

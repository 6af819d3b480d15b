package galvilix.giesaantivirus;

import gbase.InfoRet;
import gbase.Json;
import gbase.MAC;

import galvilix.giesaantivirus.engine.InfoScanResult;

import supercomputer.hub.HubJobInterface;

/**
 * The job AntivirusHub queues on its HubGeneric: scans the file named by "path" in its Json and
 * hands the result to AntivirusHub.EventEndScan.
 */
public class AntivirusThread implements HubJobInterface {

    private final String ClassName = "AntivirusThread";

    @Override
    public InfoRet Run(Json job) {
        InfoScanResult result = new EngineScanner().Scan(new MAC(ClassName), job.Get("path"));
        if (result.noFault() == false) {
            return new InfoRet(ClassName, "Run", result);
        }
        return new AntivirusHub().EventEndScan(result);
    }
}

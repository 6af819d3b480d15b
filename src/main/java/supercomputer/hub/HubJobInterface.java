package supercomputer.hub;

import gbase.InfoRet;
import gbase.Json;

/**
 * A job that HubGeneric runs: the hub calls Run on one of its threads with the Json handed to
 * AddJob. A faulted answer is logged by the hub.
 */
public interface HubJobInterface {

    public InfoRet Run(Json job);
}

/*
 * Contract for platform-specific machine identity queries, chosen by MachineInfo.
 */
package localutils.machineinfo;

import gbase.InfoRetString;

public interface MachineInfoInterface
{
    public InfoRetString MachineVersion();

    public InfoRetString MachineProduceName();

    public InfoRetString MachineManufacturer();
}

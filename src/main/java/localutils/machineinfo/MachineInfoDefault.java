/*
 * Fallback for operating systems without their own implementation: each query returns a result
 * built with the message "OS not supported yet." and the flag true.
 */
package localutils.machineinfo;

import gbase.InfoRetString;

public class MachineInfoDefault implements MachineInfoInterface
{
    private final String ClassName = "MachineInfoDefault";

    @Override
    public InfoRetString MachineVersion()
    { return new InfoRetString(ClassName, "MachineVersion", "OS not supported yet.", true); }

    @Override
    public InfoRetString MachineProduceName()
    { return new InfoRetString(ClassName, "MachineProduceName", "OS not supported yet.", true); }

    @Override
    public InfoRetString MachineManufacturer()
    { return new InfoRetString(ClassName, "MachineManufacturer", "OS not supported yet.", true); }
}

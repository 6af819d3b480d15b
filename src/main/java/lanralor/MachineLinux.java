/*
 * Reports the machine's product name, version and manufacturer by having the VFS layer run
 * dmidecode through an /exec/ path under one shared MAC. Each method returns the command output on
 * success, or wraps the failed result with the class and method name so the caller sees where it
 * failed.
 */
package lanralor;

import gbase.InfoRetString;
import gbase.MAC;
import gbase.VFS;

import localutils.machineinfo.MachineInfoInterface;

public class MachineLinux implements MachineInfoInterface {
    private final String       ClassName = "MachineLinux";
    private final VFS          vfs = new VFS();
    private final MAC          mac = new MAC("MachineInformation");

    @Override
    public InfoRetString MachineProduceName() {
        // The dmidecode output is passed on as returned, with no trimming or parsing.
        InfoRetString Shell = vfs.FileGet(mac, "/exec/dmidecode -s system-product-name");
        if(Shell.noFault()) {
            return new InfoRetString(Shell.retVar);
        } else {
            return new InfoRetString(ClassName, "MachineProduceName", Shell);
        }
    }

    @Override
    public InfoRetString MachineVersion() {
        InfoRetString Shell = vfs.FileGet(mac, "/exec/dmidecode -s system-version");
        if(Shell.noFault()) {
            return new InfoRetString(Shell.retVar);
        } else {
            return new InfoRetString(ClassName, "MachineVersion", Shell);
        }
    }

    @Override
    public InfoRetString MachineManufacturer() {
        InfoRetString Shell = vfs.FileGet(mac, "/exec/dmidecode -s system-manufacturer");
        if(Shell.noFault()) {
            return new InfoRetString(Shell.retVar);
        } else {
            return new InfoRetString(ClassName, "MachineManufacturer", Shell);
        }
    }

}

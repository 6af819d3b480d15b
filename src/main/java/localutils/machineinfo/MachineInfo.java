/*
 * Reports machine identity (manufacturer, product name, version) by passing each query to a
 * platform-specific implementation, and builds model checks on top of those answers or on `lshw
 * -short` output. A new implementation object is created for every query, so no state is kept
 * between calls.
 */
package localutils.machineinfo;

import gbase.InfoRetBool;
import gbase.InfoRetString;
import gbase.MAC;
import gbase.OS;
import gbase.VFS;

import lanralor.MachineLinux;

public class MachineInfo
{
    private final String ClassName = "MachineInfo";

    /**
     * Picks MachineLinux when OS reports Linux, otherwise the default implementation.
     */
    private MachineInfoInterface FinalDestination()
    {
        OS os = new OS();
        if (os.isLinux()) { return new MachineLinux(); }
        else { return new MachineInfoDefault(); }
    }

    public InfoRetBool isRaspberry3()
    {
        //lshw -short
        VFS vfs = new VFS();
        MAC mac = new MAC(ClassName);
        InfoRetString shell = vfs.FileGet(mac,"/exec/lshw -short");
        // Any fault from running lshw gives false rather than a fault, so "not a Raspberry Pi 3"
        // and "could not check" look the same to the caller.
        if (shell.noFault())
        {
            if (shell.retVar.indexOf("Raspberry Pi 3")!=-1) { return new InfoRetBool(true); }
            else { return new InfoRetBool(false); }
        } else { return new InfoRetBool(false); }
    }

    public InfoRetBool isRaspberry4()
    {
        //lshw -short
        VFS vfs = new VFS();
        MAC mac = new MAC(ClassName);
        InfoRetString shell = vfs.FileGet(mac,"/exec/lshw -short");
        // Matches the text "Raspberry Pi 4" anywhere in the output; a fault from running lshw also
        // gives false.
        if (shell.noFault())
        {
            if (shell.retVar.indexOf("Raspberry Pi 4")!=-1) { return new InfoRetBool(true); }
            else { return new InfoRetBool(false); }
        } else { return new InfoRetBool(false); }
    }

    /*
     * Check if the machine is Asus EEEBox 206.
     * Chack if is Asus xxx
     * Check if the modelName is b206
     */
    public InfoRetBool isAsusEeeBox206()
    {
        InfoRetString tmp = MachineManufacturer();
        if (tmp.noFault())
        {
            // The manufacturer only needs to contain "asus" in any case; the product name must
            // then equal "b206", ignoring case. Faults from either lookup are passed on instead of
            // being turned into false.
            if (tmp.retVar.toLowerCase().indexOf("asus")!=-1)
            {
                tmp = MachineProduceName();
                if (tmp.noFault())
                { return new InfoRetBool(tmp.retVar.compareToIgnoreCase("b206")==0);
                }
                else { return new InfoRetBool(ClassName, "isAsusEeeBox206", tmp); }
            }
            else { return new InfoRetBool(false); }
        } else { return new InfoRetBool(ClassName, "isAsusEeeBox206", tmp); }
    }

    public InfoRetString MachineProduceName()
    { return FinalDestination().MachineProduceName(); }

    public InfoRetString MachineVersion()
    { return FinalDestination().MachineVersion(); }

    public InfoRetString MachineManufacturer()
    { return FinalDestination().MachineManufacturer(); }

    public static void main(String[] args)
    {
        MachineInfo A = new MachineInfo();
        System.out.println(A.toString());
    }

    @Override
    public String toString()
    {
        // Joins the manufacturer, product name and version results on three lines; each query runs
        // again here.
        StringBuilder sb = new StringBuilder();
        sb.append(MachineManufacturer());sb.append("\n");
        sb.append(MachineProduceName());sb.append("\n");
        sb.append(MachineVersion());
        return sb.toString();
    }
}

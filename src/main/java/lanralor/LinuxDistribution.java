package lanralor;

import gbase.ArrayString;
import gbase.InfoRetBool;
import gbase.InfoRetString;
import gbase.MAC;
import gbase.VFS;

/*
 * Which family the Linux distribution belongs to, read from /etc/os-release:
 * its ID, or one of the IDs its ID_LIKE names.
 */
public class LinuxDistribution {
    private final String ClassName = "LinuxDistribution";

    public InfoRetBool isDebianBased() {
        return IsBasedOn("isDebianBased", "debian");
    }

    public InfoRetBool isUbunutnBased() {
        return IsBasedOn("isUbunutnBased", "ubuntu");
    }

    private InfoRetBool IsBasedOn(String Method, String Id) {
        VFS Vfs = new VFS();
        InfoRetString Job = Vfs.FileGet(new MAC(ClassName), "/etc/os-release");
        if(Job.noFault()) {
            ArrayString Lines = new ArrayString(Job.retVar, "\n");
            for(int i=0;i<Lines.Size();i++) {
                String Line = Lines.Get(i).trim();
                if(Line.startsWith("ID=") || Line.startsWith("ID_LIKE=")) {
                    String Value = Line.substring(Line.indexOf('=')+1).replace("\"", "").replace("'", "");
                    for(String Item : Value.trim().split("\\s+")) {
                        if(Item.compareToIgnoreCase(Id)==0) {
                            return new InfoRetBool(true);
                        }
                    }
                }
            }
            return new InfoRetBool(false);
        } else {
            return new InfoRetBool(ClassName, Method, Job);
        }
    }
}

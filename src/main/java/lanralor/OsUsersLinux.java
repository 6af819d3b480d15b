/*
 * Handles Linux account tasks through the VFS layer: listing a group's members from /etc/group,
 * adding a user to a group with usermod, and naming or checking password hashes in /etc/shadow.
 * Each file read or command goes through VFS.FileGet with the caller's MAC, and faults from it are
 * wrapped with the class and method name. The two shadow methods first require root through
 * OsUsers.isRoot and return an error otherwise. Login re-hashes the given password with the salt
 * from the user's shadow entry and compares the result to the whole stored field.
 */
package lanralor;

import encryption.MD5;
import encryption.SHA256;
import encryption.SHA512;
import encryption.Yescrypt;

import gbase.ArrayString;
import gbase.InfoRet;
import gbase.InfoRetBool;
import gbase.InfoRetString;
import gbase.MAC;
import gbase.Report;
import gbase.VFS;

import localutils.osusers.OsUsers;
import localutils.osusers.OsUsersInterface;

public class OsUsersLinux implements OsUsersInterface {
    private final String ClassName = "OsUsersLinux";

    @Override
    public ArrayString GetUserGroups(MAC mac, String GroupName) {
        VFS Vfs = new VFS();
        InfoRetString Job = Vfs.FileGet(mac, "/etc/group");
        if(Job.noFault()) {
            ArrayString Ret = new ArrayString();
            ArrayString Lines = new ArrayString(Job.retVar, "\n");
            for(int i=0;i<Lines.Size();i++) {
                if(Lines.Get(i).startsWith(GroupName+":")) {
                    ArrayString Items = new ArrayString(Lines.Get(i), ":");
                    if(Items.Size()>1) {
                        Items.Kill(0);
                        Items.Kill(0);
                        Items.Kill(0);
                        for(int j=0;j<Items.Size();j++)
                            Ret.Add(new ArrayString(Items.Get(j), ","));
                    }
                }
            }
            return Ret;
        } else {
            return new ArrayString(ClassName, "GetUserGroups", Job);
        }
    }

    @Override
    public InfoRet AddUserToGroup(MAC mac, String UserName, String Group) {
        VFS Vfs = new VFS();
        InfoRetString Shell = Vfs.FileGet(mac, "/exec/usermod -a -G "+Group+" "+UserName);
        if(Shell.noFault()) {
            // usermod prints nothing when it succeeds, so any output is treated as the failure
            // reason and returned inside a fault.
            if(Shell.retVar.trim().isEmpty()) {
                return new InfoRet();
            } else {
                return new InfoRet(ClassName, "AddUserToGroup", "Unable to add the user ["+UserName+"] to the group ["+Group+"] because ["+Shell.retVar+"]", false);
            }
        } else {
            return new InfoRet(ClassName, "AddUserToGroup", Shell);
        }
    }

    @Override
    public InfoRetString LoginOsHash(MAC mac) {
        OsUsers Osusr = new OsUsers();

        if(Osusr.isRoot()) {
            VFS Vfs = new VFS();
            InfoRetString Job = Vfs.FileGet(mac, "/etc/shadow");

            if(Job.noFault()) {
                ArrayString Lines = new ArrayString(Job.retVar, "\n");

                for(int i=0;i<Lines.Size();i++) {
                    ArrayString Items = new ArrayString(Lines.Get(i), ":");
                    if(Items.Size()>1) {
                        if(Items.Get(1).startsWith("$")) {
                            // the prefix of the stored hash identifies the crypt algorithm
                            if((Items.Get(1).startsWith("$6$"))) {
                                return new InfoRetString("sha512");
                            } else if((Items.Get(1).startsWith("$5$"))) {
                                return new InfoRetString("sha256");
                            } else if((Items.Get(1).startsWith("$2a$"))) {
                                return new InfoRetString("eksblowfish");
                            } else if((Items.Get(1).startsWith("$2$"))) {
                                return new InfoRetString("Blowfish");
                            } else if((Items.Get(1).startsWith("$1$"))) {
                                return new InfoRetString("md5");
                            } else if((Items.Get(1).startsWith("$y$"))) {
                                return new InfoRetString("yescrypt");
                            }
                        }
                    }
                }
                return new InfoRetString(ClassName, "LoginHash", "shadow file not valid", false);
            } else {
                return new InfoRetString(ClassName, "LoginHash", Job);
            }
        } else {
            return new InfoRetString(ClassName, "LoginHash", "You must be root to read /etc/shadow", false);
        }
    }

    @Override
    public InfoRetBool Login(MAC mac, String UserName, String Password) {
        OsUsers Osusr = new OsUsers();

        if(Osusr.isRoot()) {
            VFS Vfs = new VFS();
            InfoRetString Job = Vfs.FileGet(mac, "/etc/shadow");
            if(Job.noFault()) {
                ArrayString Lines = new ArrayString(Job.retVar, "\n");

                for(int i=0;i<Lines.Size();i++) {
                    if(Lines.Get(i).startsWith(UserName+":")) {
                        ArrayString Act = new ArrayString(Lines.Get(i), ":");
                        if(Act.Size()>2) {
                            // stored password is in the form $algorithm$salt$hash, or $y$parameters$salt$hash for yescrypt
                            ArrayString Items = new ArrayString(Act.Get(1), "$");
                            // Yescrypt adds a parameter segment, so $y$params$salt$hash splits
                            // into five items. Item 2 becomes params$salt and item 3 is removed,
                            // which gives the same four-item shape as the other schemes.
                            if(Items.Size()==5 && Items.Get(1).compareTo("y")==0) {
                                Items.Set(2, Items.Get(2)+"$"+Items.Get(3));
                                Items.Kill(3);
                            }
                            if(Items.Size()==4) {
                                String   CryptAlgorithm;
                                String   UserHash;
                                String   SavedHash;

                                UserHash = "none";
                                CryptAlgorithm = Items.Get(1);
                                SavedHash = Items.Get(2);

                                if(CryptAlgorithm.compareTo("6")==0) {
                                    // Each hasher gets only the salt segment, and its result must
                                    // be a complete $id$salt$hash string because it is compared
                                    // with the whole stored field below. A failed hash leaves
                                    // UserHash as none, which cannot equal a $-prefixed field, so
                                    // the login answers false.
                                    InfoRetString hs = new SHA512().HashUnixLixe(Password, SavedHash, true);
                                    if(hs.noFault()) UserHash = hs.retVar;
                                } else if(CryptAlgorithm.compareTo("5")==0) {
                                    InfoRetString hs = new SHA256().HashUnixLixe(mac, Password, SavedHash, true);
                                    if(hs.noFault()) UserHash = hs.retVar;
                                } else if(CryptAlgorithm.compareTo("y")==0) {
                                    InfoRetString hs = new Yescrypt().HashUnixLixe(mac, Password, SavedHash, true);
                                    if(hs.noFault()) UserHash = hs.retVar;
                                } else if(CryptAlgorithm.compareTo("1")==0) {
                                    InfoRetString hs = new MD5().HashUnixLixe(mac, Password, SavedHash, true);
                                    if(hs.noFault()) UserHash = hs.retVar;
                                } else {
                                    // Any other id, including the blowfish ids that LoginOsHash
                                    // can name, ends here as a fault rather than a false answer.
                                    return new InfoRetBool(ClassName, "Login", "Only strong SHA512 is accepted by Norvane but your linux is set with different hash ["+CryptAlgorithm+"]", false);
                                }
                                SavedHash = Items.Get(3);

                                // The comparison ignores case and uses the full stored password
                                // field, not just the hash segment.
                                if(Act.Get(1).compareToIgnoreCase(UserHash)==0) {
                                    return new InfoRetBool(true);
                                } else {
                                    return new InfoRetBool(false);
                                }
                            } else {
                                return new InfoRetBool(ClassName, "Login", "Unknow hash format /etc/shadow ["+Items.Size()+"]", false);
                            }
                        }
                    }
                }

                // Reached when no line matched the user, or when each matching line had too few
                // fields. The result is logged and answered as false, not as a fault.
                new Report().Log(ClassName+".Login", "User don't exist ["+UserName+"]");
                return new InfoRetBool(false);
            } else {
                return new InfoRetBool(ClassName, "Login", Job);
            }
        } else {
            return new InfoRetBool(ClassName, "Login", "You must be root to read /etc/shadow", false);
        }
    }

}

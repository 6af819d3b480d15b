/*
 * Computes a "$y$" crypt string for a password by writing the password to a temp file and running
 * a perl one-liner that calls crypt with a setting built from salt. It returns either the whole
 * crypt output or only its last $-separated field.
 */
package encryption;

import gbase.ArrayString;
import gbase.GString;
import gbase.InfoRet;
import gbase.InfoRetString;
import gbase.MAC;
import gbase.VFS;

import localutils.tmp.Tmp;

public class Yescrypt {

    private final String ClassName = "SHA256";

    public Yescrypt() {
    }//Constructor

    /* salt: the parameters and the salt of the setting, as "j9T$salt" in "$y$j9T$salt$hash" */
    public synchronized InfoRetString HashUnixLixe(MAC emac, String pwd, String salt, boolean fullReturn) {

        // salt must be two non-empty runs of ./0-9A-Za-z joined by one "$", such as "j9T$abc";
        // anything else, including null, fails before a file is written.
        if (salt == null || !salt.matches("[./0-9A-Za-z]+\\$[./0-9A-Za-z]+")) {
            return new InfoRetString(this.ClassName, "HashUnixLixe", "Wrong salt format", true);
        }

        MAC mac = new MAC("gbase.encryption");

        VFS vfs = new VFS();

        Tmp tmp = new Tmp();

        GString rnd = new GString();

        rnd.GenerateUUID(1);

        InfoRetString path = tmp.GetTmpPath(mac, this.ClassName, 700);

        if (path.noFault()) {

            // The password is stored in a file rather than put on the command line, and perl reads
            // it back through the path argument.
            InfoRet job = vfs.FileSet(mac, path.retVar + rnd.toString(), pwd);

            if (job.noFault()) {

                // perl opens the file named by its first argument and passes its content, with the
                // setting "$y$" + salt + "$", to crypt, printing the result.
                InfoRetString shell = vfs.FileGet(mac,
                        "/exec/perl -e 'open F,shift;print crypt(<F>,shift)' "
                        + path.retVar + rnd.toString()
                        + " '$y$" + salt + "$'"
                );

                if (shell.noFault()) {

                    vfs.FileKill(mac, path.retVar + rnd.toString());

                    if (fullReturn) {
                        return new InfoRetString(shell.retVar.trim());
                    } else {

                        // Splitting a result such as "$y$j9T$abc$xyz" on "$" is expected to give
                        // five items with an empty first one, so item 4 is the hash "xyz"; any
                        // other count returns a format fault holding the raw output.
                        ArrayString items = new ArrayString(shell.retVar.trim(), "$");

                        if (items.Size() == 5) {
                            return new InfoRetString(items.Get(4));
                        } else {
                            return new InfoRetString(this.ClassName, "HashUnixLixe", "Wrong retrun format [" + shell.retVar + "]", true);
                        }

                    }//else

                } else {
                    return new InfoRetString(this.ClassName, "HashUnixLixe", shell);
                }

            } else {
                return new InfoRetString(this.ClassName, "HashUnixLixe", job);
            }

        } else {
            return new InfoRetString(this.ClassName, "HashUnixLixe", path);
        }

    }//HashUnixLixe

}//Yescrypt

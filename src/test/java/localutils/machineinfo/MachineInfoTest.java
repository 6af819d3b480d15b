/*
 * Drives MachineInfo through the dmidecode program that comes first on PATH, which answers from a
 * dmidecode.conf file beside it. Each case rewrites that file with manufacturer, product and
 * version lines. The three lines printed by main and the answer of isAsusEeeBox206 are checked for
 * an exact match and for near misses. The file's original bytes are written back in finally.
 */
package localutils.machineinfo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import gbase.InfoRetBool;
import gbase.MAC;
import gbase.VFS;

/* dmidecode is the stand-in of stubs/dmidecode (first on PATH): each case writes its settings file. */
class MachineInfoTest
{
    static Path conf;

    /**
     * Writes the three keys that the cases need, one per line, replacing the whole settings file.
     */
    static void dmi(String manufacturer, String product, String version) throws Exception
    {
        Files.writeString(conf, "system-manufacturer=" + manufacturer
                + "\nsystem-product-name=" + product + "\nsystem-version=" + version + "\n");
    }

    static String main() throws Exception
    {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try { System.setOut(new PrintStream(buf)); MachineInfo.main(new String[0]); }
        finally { System.setOut(out); }
        return buf.toString().trim();
    }

    @Test
    void machineAndAsusEeeBox206() throws Exception
    {
        String stub = new VFS().FileGet(new MAC("MachineInfoTest"), "/exec/command -v dmidecode").retVar;
        // Stops early and shows the path found when another dmidecode comes first, since the cases
        // would then read the real machine's data.
        assertTrue(stub.endsWith("stubs/dmidecode/dmidecode"), "put stubs/dmidecode first on PATH, not [" + stub + "]");
        conf = Path.of(stub).resolveSibling("dmidecode.conf");
        // Saved so that the shared settings file is left exactly as it was.
        byte[] saved = Files.readAllBytes(conf);
        try
        {
            dmi("ASUSTeK Computer INC.", "b206", "Rev 1.02");
            assertEquals("ASUSTeK Computer INC.\nb206\nRev 1.02", main());
            InfoRetBool eee = new MachineInfo().isAsusEeeBox206();
            assertTrue(eee.noFault() && eee.retVar, eee.toString());
            // A product name that only starts with b206 must not match.
            dmi("ASUSTeK Computer INC.", "b2060", "Rev 1.02");
            assertFalse(new MachineInfo().isAsusEeeBox206().retVar);
            // Another manufacturer with the same product name must not match either.
            dmi("Dell Inc.", "b206", "A01");
            assertEquals("false", new MachineInfo().isAsusEeeBox206().toString());
        }
        finally { Files.write(conf, saved); }
    }

    @Test
    void notARaspberryHere()
    {
        assertEquals("false", new MachineInfo().isRaspberry3().toString());
        assertEquals("false", new MachineInfo().isRaspberry4().toString());
    }
}

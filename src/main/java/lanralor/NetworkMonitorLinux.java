/*
 * Reads the kernel's per-interface counters from /proc/net/dev and returns a byte total for one
 * device. ByteTransefered reads the whole file as text and scans it line by line. It looks for the
 * line whose trimmed text starts with the device name plus a colon, then picks space-separated
 * fields by position.
 */
package lanralor;

import gbase.Report;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.StringTokenizer;

import netutils.NetworkMonitorInterface;

public class NetworkMonitorLinux implements NetworkMonitorInterface {

    @Override
    public long ByteTransefered(String DeviceName, boolean Received, boolean Sent) {
        long nRC = 0;
        long nTX = 0;
        // The trailing colon keeps a name such as eth1 from matching the line for eth10.
        DeviceName = DeviceName + ":";
        String S = readFile();
        int i;
        StringTokenizer Tok = new StringTokenizer(S, "\n");
        while (Tok.hasMoreTokens()) {
            String Line = Tok.nextToken();
            if (Line.trim().startsWith(DeviceName)) {
                StringTokenizer Tokenizer = new StringTokenizer(Line, " ");
                i = 0;
                while (Tokenizer.hasMoreTokens()) {
                    String Act = Tokenizer.nextToken();
                    // field 1 holds the received bytes, field 9 the transmitted bytes
                    if (Received && i == 1) {
                        nRC = Long.parseLong(Act);
                    }
                    if (Sent && i == 9) {
                        nTX = Long.parseLong(Act);
                    }
                    i++;
                }
                // Returns the sum of the selected counters, so passing both flags false gives 0,
                // while -1 below means no line matched the device.
                return nRC + nTX;
            }
        }
        return -1;
    }

    private String readFile() {
        try {
            File file=new File("/proc/net/dev");
            StringBuilder builder = new StringBuilder();
            byte [] buffer = new byte [1024];
            InputStream fs = new FileInputStream(file);

            int l;
            while ((l = fs.read(buffer)) != -1) {
                builder.append(new String(buffer, 0, l));
            }
            fs.close();
            return builder.toString();
        } catch (Exception Ex) {
            new Report().Error("NetworkMonitorLinux", "readFile", Ex.getLocalizedMessage());
            Ex.printStackTrace();
            // The empty string makes ByteTransefered find no matching line and return -1.
            return "";
        }
    }
}

package encryption;

import gbase.InfoRet;
import gbase.InfoRetBool;
import gbase.InfoRetString;
import gbase.MAC;
import gbase.VFS;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Base64 text of strings and files. The file bytes are read and written as they are, so binary
 * content (an rsautl output, a signature) survives the round trip.
 */
public class Base64 {

    private final String ClassName = "Base64";

    public Base64() {
    }//Constructor

    /**
     * Decodes base64 text that may be split on several lines, as in a PEM block. Characters out of
     * the base64 alphabet are skipped; text that still does not decode gives an empty array.
     */
    public byte[] decode(String text) {
        if (text == null) {
            return new byte[0];
        }
        try {
            return java.util.Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            return new byte[0];
        }
    }//decode

    /**
     * The content of the file as one base64 line.
     */
    public InfoRetString EncodeFile(MAC mac, String path) {
        InfoRetBool exist = new VFS().FileExist(mac, path);
        if (!exist.noFault()) {
            return new InfoRetString(ClassName, "EncodeFile", exist);
        }
        if (!exist.retVar) {
            return new InfoRetString(ClassName, "EncodeFile", "File not exist [" + path + "]", false);
        }
        try {
            return new InfoRetString(java.util.Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(path))));
        } catch (IOException | RuntimeException e) {
            return new InfoRetString(ClassName, "EncodeFile", "Cannot read [" + path + "] " + e.getMessage(), false);
        }
    }//EncodeFile

    /**
     * Writes the bytes that the base64 text holds into the file.
     */
    public InfoRet DecodeFile(MAC mac, String base64, String path) {
        byte[] data;
        try {
            data = java.util.Base64.getMimeDecoder().decode(base64 == null ? "" : base64);
        } catch (IllegalArgumentException e) {
            return new InfoRet(ClassName, "DecodeFile", "Not base64 text: " + e.getMessage(), false);
        }
        if (!mac.CanFileWrite(path)) {
            return new InfoRet(ClassName, "DecodeFile", mac, path);
        }
        try {
            Files.write(Paths.get(path), data);
            return new InfoRet();
        } catch (IOException | RuntimeException e) {
            return new InfoRet(ClassName, "DecodeFile", "Cannot write [" + path + "] " + e.getMessage(), false);
        }
    }//DecodeFile

}//Base64

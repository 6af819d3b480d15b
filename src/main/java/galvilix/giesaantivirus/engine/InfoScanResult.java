package galvilix.giesaantivirus.engine;

import gbase.InfoRetClass;
import gbase.InfoRetInterface;
import gbase.MAC;

/**
 * The result of scanning one file: whether it is infected, its path and the name of the
 * signature found ("" when clean); or a fault when the file could not be scanned.
 */
public class InfoScanResult extends InfoRetClass implements InfoRetInterface {

    public boolean isVirus = false;
    public String path = "";
    public String signatureName = "";

    public InfoScanResult(String path, boolean isVirus, String signatureName) {
        this.path = path;
        this.isVirus = isVirus;
        this.signatureName = signatureName;
        ReturnInit();
    }

    public InfoScanResult(String ClassName, String method, String err, boolean bug) {
        ReturnInit(ClassName, method, err, bug);
    }

    public InfoScanResult(String ClassName, String method, String err, InfoRetInterface other) {
        ReturnInit(ClassName, method, err, other);
    }

    public InfoScanResult(String ClassName, String method, MAC other, String path) {
        ReturnInit(ClassName, method, other, path);
    }

    public InfoScanResult(String ClassName, String method, InfoRetInterface other) {
        ReturnInit(ClassName, method, other);
    }

    @Override
    public String toString() {
        if (noFault() == false) {
            return getFault();
        }
        return path + ": " + (isVirus ? signatureName : "clean");
    }
}

/*
 * Holds a license record of five text fields plus the raw text it was parsed from, with success or
 * fault kept through InfoRetClass's ReturnInit. The string and XML constructors call Init, which
 * checks a PGP or RSA signature when the text contains one. Init then reads the fields line by
 * line, starting past the signature lines. Unsigned text is accepted only when its keyname starts
 * with "community:". The category checks rely on the keyname prefix, and IsCommercialStillValid
 * compares month and year with the current date.
 */
package melvevik;

import encryption.gpg.GPG;
import encryption.ssl.SslSign;

import gbase.ArrayString;
import gbase.GString;
import gbase.InfoRetBool;
import gbase.InfoRetClass;
import gbase.InfoRetInterface;
import gbase.InfoRetString;
import gbase.MAC;
import gbase.Report;
import gbase.Time;
import gbase.VFS;
import gbase.XML;

import galvilix.ProtectionXSS;

public class GApiInfo extends InfoRetClass implements InfoRetInterface{

    private final String ClassName = "GApiInfo";
    /**
     * Its prefix ("commercial:", "tester:", "gift:", "community:") decides the category methods'
     * answers.
     */
    public String keyname = "";
    public String month = "";
    public String year = "";
    public String type = "";
    public String otherinfo = "";
    /**
     * Set by Init even when parsing fails. When it is non-empty, toString returns it verbatim
     * instead of rebuilding the text from the fields.
     */
    public String original = "";

    /**
     * Debug entry point that loads a license file, parses it and prints the keyname or the fault.
     */
    public static void main(String[] args) {
        MAC mac = new MAC("Debug");
        GApiInfo G = new GApiInfo(mac, new VFS().FileGet(mac, "/home/user/PROG/ares/Ares/dist/license").retVar);
        if (G.noFault()) {
            System.out.println("OK keyname:" + G.keyname);
        } else {
            System.out.println("NON OK" + G.getFault());
        }
    }

    /**
     * The four constructors that follow only record a fault through the matching ReturnInit
     * overload and leave every field empty.
     */
    public GApiInfo(String ClassName, String method, String err, boolean bug) {
        ReturnInit(ClassName, method, err, bug);
    }

    public GApiInfo(String ClassName, String method, String err, InfoRetInterface otherError) {
        ReturnInit(ClassName, method, err, otherError);
    }    
    
    public GApiInfo(String ClassName, String method, MAC otherError, String path) {
        ReturnInit(ClassName, method, otherError, path);
    }    

    public GApiInfo(String ClassName, String method, InfoRetInterface otherError) {
        ReturnInit(ClassName, method, otherError);
    }
    
    /**
     * Parses the XML's string form. On failure the message embeds that input after it passes
     * through ProtectionXSS.
     */
    public GApiInfo(MAC mac, XML xml) {
        if (Init(mac, xml.toString())) {
            ReturnInit();
        } else {
            ReturnInit("GApiInfo", "GApiInfo", 
                    "Wrong input or GPG not well signed ["+new ProtectionXSS().ProtectionXSS(xml.toString(),true)+"]", false);
        }
    }
    /**
     * Fields are copied only from a source without a fault. Otherwise they stay empty and this
     * object records its own fault.
     */
    public GApiInfo(GApiInfo info) {
        if (info.noFault()) {
            keyname = info.keyname;
            month = info.month;
            year = info.year;
            type = info.type;
            otherinfo = info.otherinfo;
            original = info.original;
            ReturnInit();
        } else {
            ReturnInit("GApiInfo", "GApiInfo", 
                    "Wrong input or GPG not well signed", false);
        }
    }
    
    public GApiInfo(MAC mac,  String key) {
        if (Init(mac,key)) {
            ReturnInit();
        } else {
            ReturnInit("GApiInfo", "GApiInfo", 
                    "Wrong input or GPG not well signed ["+new ProtectionXSS().ProtectionXSS(key,true)+"]", false);
        }
    }

    /**
     * An empty record with no fault. toString then yields five newline characters.
     */
    public GApiInfo() {
        ReturnInit();
    }
    
    public void LicenseGenerateAnonimusCommunity() {
        keyname = "community:"+new GString().GenerateUUID(1)+":NOGPG";
    }    
    
    /**
     * "tmp:" is none of the prefixes the category checks look for, so IsCommunity reports true for
     * such a key.
     */
    public void LicenseGenerateAnonimus() {
        keyname = "tmp:"+new GString().GenerateUUID(1)+":NOGPG";
    }
    
    /**
     * The keys are returned in the order SignCheckString tries them.
     */
    public ArrayString PublicKeyPocket(){
        ArrayString ret = new ArrayString();
        ret.Add(
       "-----BEGIN PUBLIC KEY-----\n"+
       "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBANDiE2+Xi/WnO+s120NiiJhNyIButVu6zxqlVzz0wy2j4kQVUC4ZRZD8"+
       "0IY+4wIiX2YxKBZKGnd2TtPkcJ/ljkUCAwEAAQ==\n"+
       "-----END PUBLIC KEY-----");
        ret.Add("-----BEGIN PUBLIC KEY-----\n"+
        "MIIEIjANBgkqhkiG9w0BAQEFAAOCBA8AMIIECgKCBAEAmq+cD3bH02TE1e4bRwUjdVlEGp0lUEpUN8T/1ZrXg64Aod54"+
        "wTliC4PMaS3kIAcDElxf6e/weOfQSl1DwQMTRC1PBzKFzN3XDUsDTkjfFOXWTsj71dsgCmtfH6II7FR5rYB9QY3+"+
        "1nZmteeA/6utog+MLigMyO5Y2/9vpJWq5Cz4IJbIfzcBRDs9N+4WzlxE6Tr40a8EtkqLu1E7GTRh9iQBPSlSUoxm"+
        "wjVBEhUR+qfp0eEbGYBj+JlVvyQi9k811zOMzksSTjLhlejzSIMl4wbaxNzqS5jXgV76MW72/yVu2QaHybPWoPW/"+
        "R8CJsb3HgoGwedILc6VZxIN44oVXIDMqeN6Ahb03uzrAZYpOXLkq4Ogn9qU0V/VSvd/+lSRROLbT6FnNp7F/n2mY"+
        "jp0kh8cyuUzIO5XvkhhVTSqTPWegCgEAuU7BwwQeyNZx/m6px6vGKlnVwp+WQVgGTXIXqZuQIhvWCNO27DygAtVq"+
        "hV4pNTctOZqQqbcLVY1O8senld4i7NJQj44Fw/qfr8o8aqDq/PEcPXRMLjCp138ExWlKdDW4vSBdInJauppYA1h0"+
        "6t6Tw77H9j3N5Is17h+B7TGqpUVhGPrvYoe+VMUSDJL4CkzNwJdtMWqdE9MQVqWNljPSDWNtK5r6/cqPfnz10Kva"+
        "sE5ef39QL5SIDCn6iilfczH/cK6lZIDt1VDpl1XnNP4tZRuEf9e32DWWD318DZGA+muyQgL4nB4njAcpkLGWWjiC"+
        "kljoJedh2ChFZ9X9v7NcqqrqHSX7MqOMedaXYAjCpeEfB7sJ2Dd0/Ui2g/XpoW2CpIF1uqOEacLMJnBRay1E5Okb"+
        "VDWrcFQREqcKb4874wSNPMDqjpg0rWT5mOtAutoIfaDhbmzAdLHeT9pxZsskCUol4uqf9Dmdv/FrgO3Qgj4VRHrM"+
        "Cd7D2SGtbPLD3GXlmA1mcQxDKhCfDT7nruLzMbmd8kYvX2h++jMs4O2J7w3SE4jYsFCEq6fC8w2ZHiyzjnwLUbWc"+
        "9VGl9xY3/YhnQ6rRW7hYboavsDvs4IqLQrEF8CFoqzHQkEhjxVUQwQcqDRuczUylOBFeBickHzeCNDQ6d+KT4p7n"+
        "iiMublHtRTQTFU1Atiowl3WNByUj1UKmvAxalvqUd0dXK+Ct4Q5yaKLqbc5rDE6tk4hHBPyRabt0LqYlAyD2TkX"+
        "5N+2ARahWxcJngQyoDW25Mbpgtvt+pjQ1p0TFuZzP1sOAt1P3+HC7cb6Sa4n14yDBwQuqyzfWPjgr5Xy4CpqPwgJ"+
        "gt5g8OQ++yR8Rt8sikbMSQo6ZHAjo+3AgafPMJoTjkqwY23FdD91N5noUL0tHQnLN6NOABW1WdZHFYfvF3FJlPQI"+
        "DAQAB"+"\n"+
        "-----END PUBLIC KEY-----");
        return ret;
    }
    
    /**
     * Keys are tried in order. A fault from any key returns at once, wrapped, and the first key
     * that verifies returns true. False comes back only when every key answers false without a
     * fault.
     */
    public InfoRetBool SignCheckString(MAC mac, String Message) {
        ArrayString publics = PublicKeyPocket();
        SslSign ssl = new SslSign();    
        for (int i = 0; i < publics.Size(); i++) {
            InfoRetBool check = ssl.SignCheckString(mac, Message,publics.Get(i));
            
            if (!check.noFault()) {
                return new InfoRetBool("GApiInfo", "SignCheckString", check);
            }
            if (check.retVar) {
                return new InfoRetBool(true);
            }
        }   
        return new InfoRetBool(false);
    }    
    
    /**
     * Returns true on success. On false, the caller records a fault.
     */
    private boolean Init(MAC mac, String s) {
        original = s;
        // Empty input sets no fields and still returns true, so the constructor reports success
        // with empty fields.
        if (s.isEmpty() == false) {
            ArrayString tmp = new ArrayString(s, "\n");
            boolean ValidGpgFound = false;
            boolean SignFoundToValidate = false;
            
            int offset = 0;
            InfoRetBool check = new InfoRetBool(true);
            if (s.indexOf("PGP SIGNED")!=-1) {
                offset+=3;
                GPG gpg = new GPG();
                //control the sign
                check = gpg.SignCheckString(mac, s, "AB94E0378AD439753CC3A3BD6E215DC2DEB59F45");
                SignFoundToValidate = true;
            } else if (s.indexOf("RSA SIGNED")!=-1) {
                offset+=3;
                check = SignCheckString(mac, s);
                SignFoundToValidate = true;                
            }
            if (SignFoundToValidate) {
                // Both a fault and a failed verification end parsing. The first logs the fault
                // text, the second logs "stage 1".
                if ((check.noFault()==false) || (check.retVar==false)) {
                    if (check.noFault()==false) {
                        new Report().Log("GApiInfo",check.getFault());
                    } else
                    if (check.retVar==false) {
                        new Report().Log("GApiInfo","Insert string not well signed, stage 1");
                    }
                    return false;
                }
                ValidGpgFound = true;
            }
            // Padding makes missing trailing lines read as empty fields. For example, four
            // unsigned lines grow to eleven.
            for (int i = tmp.Size(); i < 11+offset; i++) {
                tmp.Add("");
            }
            if (tmp.Size() < 11+offset) { 
                new Report().Log("GApiInfo", "String with not all items [" + tmp.Size() + "] not >= [" + (11+offset) + "]");
                return false;
            }

            keyname = tmp.Get(0+offset).trim();
            // Unsigned text with keyname "community:abc" is accepted. With "commercial:x" it is
            // rejected and the keyname is reset to empty.
            if ((ValidGpgFound==false) && (keyname.startsWith("community:")==false)) {
                new Report().Log("GApiInfo", "Insert string not well signed, stage 2 ["+keyname+"]");
                keyname = "";
                return false;
            }
            month = tmp.Get(1+offset).trim();
            year = tmp.Get(2+offset).trim();
            type = tmp.Get(3+offset).trim();
            // Lines after the fifth field line, such as a trailing signature block, are ignored.
            // Every field is trimmed.
            otherinfo = tmp.Get(4+offset).trim();
        }
        return true;
    }

    /**
     * Wraps the signed, or on signing failure unsigned, text in an element named by xmlname.
     */
    public String toString(MAC mac, String gpgKeySign, String xmlname) {
        return "<" + xmlname + ">\n" + toString(mac, gpgKeySign) + "\n</" + xmlname + ">";
    }
    
    public String toString(String xmlname) {
        return "<" + xmlname + ">\n" + toString() + "\n</" + xmlname + ">";
    }
    
    public String toString(MAC mac, String gpgKeySign) {
        GPG gpg = new GPG();
        // Signs toString's output, so an object parsed from text signs its original text, not the
        // rebuilt fields.
        InfoRetString sign = gpg.SignMakeString(mac, toString(), gpgKeySign);
        if (sign.noFault()) {
            return sign.retVar;
        }
        return toString();
    }

    /**
     * Always built from the fields, unlike toString: five lines, each ending in a newline.
     */
    public String toGbusGui() {
        StringBuilder sb = new StringBuilder();
        sb.append(keyname).append("\n");
        sb.append(month).append("\n");
        sb.append(year).append("\n");
        sb.append(type).append("\n");
        sb.append(otherinfo).append("\n");
        return sb.toString();
    }    
    
    @Override
    public String toString() {
        if (original.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            sb.append(keyname).append("\n");
            sb.append(month).append("\n");
            sb.append(year).append("\n");
            sb.append(type).append("\n");
            sb.append(otherinfo).append("\n");
            return sb.toString();
        } else {
            return original;
        }
    }
    
    public boolean IsCommercialStillValid() {
        // The word "override" anywhere in otherinfo makes the license valid whatever the date.
        if (otherinfo.indexOf("override")!=-1) return true;
        Time T = new Time();
        int licenseMonth = new GString(month).ParseIntFlexible();
        int licenseYear = new GString(year).ParseIntFlexible();
        if (licenseYear > T.GetYear()) return true;
        // The month test is inclusive. A license for the current month and year is valid, but one
        // for an earlier month of the current year is not.
        if (licenseYear == T.GetYear() && licenseMonth >= T.GetMounth()) return true;
        return false;        
    }
    
    public boolean IsCommercial() {
        return keyname.startsWith("commercial:");
    }
    
    public boolean IsTester() {
        return keyname.startsWith("tester:");
    }
    
    public boolean IsGift() {
        return keyname.startsWith("gift:");
    }    

    public boolean IsCommunity() {
        // An empty keyname or a "tmp:" keyname also counts as community, since only these three
        // prefixes are excluded.
        return !IsCommercial()&&!IsTester()&&!IsGift();
    }    
    
    /**
     * Resets the fields and the raw text, but not the fault state held by InfoRetClass.
     */
    public void Clear() {
        keyname = "";
        month = "";
        year = "";
        type = "";
        otherinfo = "";
        original = "";
    }
}

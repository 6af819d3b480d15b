/*
 * Holds SslKeyInfo entries in the order they were added, so SslSign.SignCheckString tries them in
 * that order. Duplicates are kept, and Get outside 0..Size()-1 throws IndexOutOfBoundsException.
 */
package encryption.ssl;

import gbase.InfoRetClass;
import gbase.InfoRetInterface;

import java.util.ArrayList;

/**
 * Ordered list of keys, as SslSign.SignCheckString tries them.
 */
public class ArraySslKey extends InfoRetClass implements InfoRetInterface {

    private final String ClassName = "ArraySslKey";

    private final ArrayList<SslKeyInfo> l = new ArrayList<SslKeyInfo>();

    public ArraySslKey() {
        ReturnInit();
    }

    public void Add(SslKeyInfo key) {
        l.add(key);
    }

    public int Size() {
        return l.size();
    }

    public SslKeyInfo Get(int index) {
        return l.get(index);
    }

}//ArraySslKey

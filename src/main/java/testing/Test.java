/*
 * Runs a fixed set of module self-tests from the command line and prints which ones failed.
 * GetList builds the list of modules to check. TestCheckError and TestCheckSuccess walk the list,
 * print each module name and skip root-only tests when the process is not root. They collect the
 * names of failing or passing modules respectively, and main runs the error check and prints a
 * numbered list.
 */
package testing;

import gbase.ArrayString;
import gbase.InfoRet;
import gbase.MAC;
import gbase.Percent;
import gbase.Time;

import graphic2d.QRCode;

import localutils.osusers.OsUsers;

import netutils.GeoIPbin;
import netutils.IpInfo;
import netutils.Ping;
import netutils.ServicePort;

import semantic.correction.TextCorrection;

public class Test {
    private final String ClassName = "Test";

    public static void main(String[] args) {
        Test test = new Test();

        MAC mac = new MAC("test");
        ArrayString errorList = test.TestCheckError(mac);

        if(errorList.IsEmpty()) {
            System.out.println("\nNo errors found by automatic check");
        } else {
            System.out.println("\nErrors:");
            for(int i=0; i<errorList.Size(); i++) {
                System.out.println((i+1)+" - "+errorList.Get(i));
            }
        }

        OsUsers U = new OsUsers();
        if(!U.isRoot())
            System.out.println("\n\nRemember some test need to ne root for be performed");
        // The process exits with status 0 whether or not any module failed.
        System.exit(0);
    }

    private ArrayTest GetList(MAC mac) {
        ArrayTest       ret;

        // The order of these additions is the order in which modules are checked and printed.
        ret = new ArrayTest();
        ret.Add(new Time());
        ret.Add(new TextCorrection());
        ret.Add(new Ping());
        ret.Add(new Percent());
        ret.Add(new QRCode());
        ret.Add(new GeoIPbin());
        ret.Add(new IpInfo());
        ret.Add(new ServicePort());
        return ret;
    }

    public ArrayString TestCheckError(MAC mac) {
        return TestCheckError(mac, GetList(mac));
    }

    public ArrayString TestCheckSuccess(MAC mac) {
        return TestCheckSuccess(mac, GetList(mac));
    }

    /**
     * Takes an explicit list, so a caller can check a chosen subset instead of the full set from
     * GetList.
     */
    public ArrayString TestCheckError(MAC mac, ArrayTest tocheck) {
        ArrayString     ret;
        InfoRet         Job;

        ret = new ArrayString();
        for(int i=0; i<tocheck.Size(); i++) {
            System.out.println("Checking "+tocheck.Get(i).ModuleName()+"...");

            OsUsers S = new OsUsers();
            // A root-only test is skipped without being recorded, so when not root it appears in
            // neither the error nor the success result.
            if(!tocheck.Get(i).TestRequireRoot() || (tocheck.Get(i).TestRequireRoot() && S.isRoot())) {
                Job = tocheck.Get(i).Test(mac);
                if(!Job.noFault()) {
                    ret.Add(tocheck.Get(i).ModuleName());
                }
            }
        }

        return ret;
    }

    /**
     * Uses the same loop as TestCheckError with the check inverted: a module is listed when its
     * test returns no fault.
     */
    public ArrayString TestCheckSuccess(MAC mac, ArrayTest tocheck) {
        ArrayString     ret;
        InfoRet         Job;

        ret = new ArrayString();
        for(int i=0; i<tocheck.Size(); i++) {
            System.out.println("Checking "+tocheck.Get(i).ModuleName()+"...");

            OsUsers S = new OsUsers();
            if(!tocheck.Get(i).TestRequireRoot() || (tocheck.Get(i).TestRequireRoot() && S.isRoot())) {
                Job = tocheck.Get(i).Test(mac);
                if(Job.noFault()) {
                    ret.Add(tocheck.Get(i).ModuleName());
                }
            }
        }

        return ret;
    }


}

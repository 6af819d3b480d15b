/*
 * As root, makes a user with a SHA-512 shadow hash and an empty group. It then checks that
 * OsUsers.Login verifies passwords against the shadow hash, that LoginOsHash names the hash kind,
 * how group members are listed and added, and that the tests run as root. setUp first calls
 * tearDown, so leftovers from an earlier run do not make useradd or groupadd fail.
 */
package localutils.osusers;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import gbase.ArrayString;
import gbase.InfoRet;
import gbase.InfoRetBool;
import gbase.MAC;
import gbase.VFS;

/* Runs as root: a user with a SHA-512 password and a group are made for the class, and removed after. */
class OsUsersTest
{
    /**
     * Every test works on this one user and group, so a change made by one test, such as the
     * yescrypt rehash, is seen by the others.
     */
    static final String USER = "gbasesysuser", GROUP = "gbasesysgroup", PWD = "Pass-w0rd.x";
    static final MAC mac = new MAC("OsUsersTest");

    static String sh(String line) { return new VFS().FileGet(mac, "/exec/" + line).retVar; }

    @BeforeAll
    static void setUp()
    {
        tearDown();
        // -M makes no home folder. chpasswd -c SHA512 sets the hash kind that LoginOsHash must
        // later report.
        sh("useradd -M " + USER + " && groupadd " + GROUP + " && echo '" + USER + ":" + PWD + "' | chpasswd -c SHA512");
        // The $6$ prefix marks a SHA-512 crypt hash, which confirms the setup before any test
        // runs.
        assertTrue(sh("grep '^" + USER + ":' /etc/shadow").startsWith(USER + ":$6$"));
    }

    @AfterAll
    static void tearDown() { sh("userdel " + USER + "; groupdel " + GROUP); }

    @Test
    void loginWithShadowHash()
    {
        OsUsers os = new OsUsers();
        InfoRetBool ok = os.Login(mac, USER, PWD);
        assertTrue(ok.noFault() && ok.retVar, ok.toString());
        assertEquals("false", os.Login(mac, USER, PWD + "y").toString());
        assertEquals("false", os.Login(mac, USER + "x", PWD).toString());
        assertEquals("sha512", os.LoginOsHash(mac).toString());
        // Rehashes the same password with yescrypt, so Login must also verify this second hash
        // kind.
        sh("echo '" + USER + ":" + PWD + "' | chpasswd -c YESCRYPT");
        assertEquals("true", os.Login(mac, USER, PWD).toString());
        assertEquals("false", os.Login(mac, USER, PWD + "y").toString());
        assertEquals("yescrypt", os.LoginOsHash(mac).toString());
    }

    @Test
    void groups()
    {
        OsUsers os = new OsUsers();
        // The group starts empty, which shows that GetUserGroups lists the members of the named
        // group.
        assertEquals(0, os.GetUserGroups(mac, GROUP).Size());
        InfoRet add = os.AddUserToGroup(mac, USER, GROUP);
        assertTrue(add.noFault(), add.getFault());
        ArrayString members = os.GetUserGroups(mac, GROUP);
        assertTrue(members.noFault() && members.Size() == 1 && members.Get(0).equals(USER), members.toString(","));
        assertTrue(os.AddUserToGroup(mac, "nobody", GROUP).noFault());
        // Members come back in the order they were added, joined by the given separator.
        assertEquals(USER + "|nobody", os.GetUserGroups(mac, GROUP).toString("|"));
        assertTrue(sh("id -nG " + USER).contains(GROUP));
        // A group that does not exist makes AddUserToGroup fault with a message naming the user.
        InfoRet bad = os.AddUserToGroup(mac, USER, GROUP + "none");
        assertTrue(bad.getFault().contains("Unable to add the user [" + USER + "]"), bad.toString());
    }

    @Test
    void runningUser()
    {
        assertTrue(new OsUsers().isRoot());
        assertEquals("root", String.valueOf(new OsUsers().getRunningUser()));
    }
}

/*
 * Checks that QRCode.Make reports a fault for an empty text and for a png path whose parent folder
 * does not exist under the temporary directory.
 */
package graphic2d;

import static org.junit.jupiter.api.Assertions.assertFalse;

import gbase.MAC;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QRCodeTest
{
	@Test
	void makeFaultsWhenTheTextOrThePathCannotBeUsed(@TempDir Path dir)
	{
		MAC mac = new MAC("test");
		assertFalse(new QRCode().Make(mac, "", dir + "/empty.png").noFault());
		assertFalse(new QRCode().Make(mac, "text", dir + "/missing/code.png").noFault());
	}
}

package graphic2d;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.ReaderException;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import gbase.GString;
import gbase.InfoRet;
import gbase.InfoRetString;
import gbase.MAC;
import gbase.VFS;

import gstream.GeneralProposeInputStream;
import gstream.GeneralProposeOutputStream;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;

import localutils.tmp.Tmp;

import testing.TestingInterface;

/**
 * QR code images.
 */
public class QRCode implements TestingInterface
{
	private final String ClassName = "QRCode";

	private final int SizePixels = 300;

	/**
	 * Writes a PNG image (300x300) of the QR code of the text (UTF-8) to path.
	 */
	public InfoRet Make(MAC mac, String text, String path)
	{
		BitMatrix matrix;
		try
		{
			matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SizePixels, SizePixels, Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
		}
		catch (WriterException | IllegalArgumentException e)
		{
			return new InfoRet(ClassName, "Make", "Cannot encode the text: " + e.getMessage(), false);
		}

		VFS vfs = new VFS();
		GeneralProposeOutputStream out = vfs.FileSetStream(mac, path);
		if (out.noFault() == false)
		{
			return new InfoRet(ClassName, "Make", out);
		}
		try (out)
		{
			MatrixToImageWriter.writeToStream(matrix, "PNG", out);
		}
		catch (IOException e)
		{
			return new InfoRet(ClassName, "Make", "Cannot write [" + path + "]: " + e.getMessage(), false);
		}
		return new InfoRet();
	}

	/**
	 * Writes a code under Tmp and reads it back with ZXing: the text must come back.
	 */
	@Override
	public InfoRet Test(MAC mac)
	{
		String text = "QRCode self-check àé 123";
		Tmp tmp = new Tmp();
		InfoRetString folder = tmp.GetTmpPath(mac, ClassName, 700);
		if (folder.noFault() == false)
		{
			return new InfoRet(ClassName, "Test", folder);
		}
		String path = folder.retVar + new GString().GenerateUUID(1) + ".png";

		InfoRet make = Make(mac, text, path);
		if (make.noFault() == false)
		{
			return new InfoRet(ClassName, "Test", make);
		}

		VFS vfs = new VFS();
		String read;
		try (GeneralProposeInputStream in = vfs.FileGetStream(mac, path))
		{
			if (in.noFault() == false)
			{
				return new InfoRet(ClassName, "Test", in);
			}
			BufferedImage image = ImageIO.read(in);
			if (image == null)
			{
				return new InfoRet(ClassName, "Test", "[" + path + "] is not an image", true);
			}
			BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image)));
			read = new QRCodeReader().decode(bitmap, Map.of(DecodeHintType.CHARACTER_SET, "UTF-8")).getText();
		}
		catch (IOException | ReaderException e)
		{
			return new InfoRet(ClassName, "Test", "Cannot read back [" + path + "]: " + e, true);
		}
		finally
		{
			vfs.FileKillIfExist(mac, path);
		}

		if (read.equals(text) == false)
		{
			return new InfoRet(ClassName, "Test", "Read back [" + read + "] (should be [" + text + "])", true);
		}
		return new InfoRet();
	}

	@Override
	public String ModuleName()
	{
		return ClassName;
	}

	@Override
	public boolean TestRequireRoot()
	{
		return false;
	}
}

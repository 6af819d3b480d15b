package semantic.correction;

import gbase.GString;
import gbase.InfoRet;
import gbase.InfoRetString;
import gbase.MAC;
import gbase.VFS;

import localutils.tmp.Tmp;

import testing.TestingInterface;

/**
 * Spelling correction of an English (en_US) text with hunspell.
 */
public class TextCorrection implements TestingInterface
{
	private final String ClassName = "TextCorrection";

	/**
	 * Puts hunspell's first suggestion in place of each misspelt word; a misspelt word without
	 * suggestions stays. The text goes to hunspell's pipe mode (-a) through a temp file, each line
	 * led by "^" so that no line is read as a command; hunspell answers one block per line, ended by
	 * an empty line, where "& word count offset: first, ..." marks a misspelt word at that
	 * character offset of the line (the "^" counted).
	 */
	public InfoRetString Correct(MAC mac, String text)
	{
		Tmp tmp = new Tmp();
		InfoRetString folder = tmp.GetTmpPath(mac, ClassName, 700);
		if (folder.noFault() == false)
		{
			return new InfoRetString(ClassName, "Correct", folder);
		}
		String file = folder.retVar + new GString().GenerateUUID(1);

		String[] lines = text.split("\n", -1);
		StringBuilder input = new StringBuilder();
		for (String line : lines)
		{
			input.append('^').append(line).append('\n');
		}

		VFS vfs = new VFS();
		InfoRet write = vfs.FileSet(mac, file, input.toString());
		if (write.noFault() == false)
		{
			return new InfoRetString(ClassName, "Correct", write);
		}
		InfoRetString out = vfs.FileGet(mac, "/exec/hunspell -d en_US -i UTF-8 -a < '" + file + "'");
		vfs.FileKillIfExist(mac, file);
		if (out.noFault() == false)
		{
			return new InfoRetString(ClassName, "Correct", out);
		}
		if (out.retVar.startsWith("@(#)") == false)
		{
			return new InfoRetString(ClassName, "Correct", "hunspell did not run: " + out.retVar, false);
		}

		String[] answers = out.retVar.split("\n", -1);
		StringBuilder[] fixed = new StringBuilder[lines.length];
		for (int i = 0; i < lines.length; i++)
		{
			fixed[i] = new StringBuilder(lines[i]);
		}
		// Words of a line are answered from left to right, so each replacement is shifted by the
		// length changes of the ones before it in the same line.
		int line = 0;
		int shift = 0;
		for (int i = 1; i < answers.length && line < lines.length; i++)
		{
			String answer = answers[i];
			if (answer.isEmpty())
			{
				line++;
				shift = 0;
			}
			else if (answer.startsWith("& "))
			{
				int colon = answer.indexOf(": ");
				String[] head = answer.substring(2, colon).split(" ");
				String word = head[0];
				int offset = lines[line].offsetByCodePoints(0, Integer.parseInt(head[2]) - 1) + shift;
				String first = answer.substring(colon + 2).split(", ")[0];
				fixed[line].replace(offset, offset + word.length(), first);
				shift += first.length() - word.length();
			}
		}

		StringBuilder ret = new StringBuilder();
		for (int i = 0; i < fixed.length; i++)
		{
			if (i > 0)
			{
				ret.append('\n');
			}
			ret.append(fixed[i]);
		}
		return new InfoRetString(ret.toString());
	}

	@Override
	public InfoRet Test(MAC mac)
	{
		InfoRetString fixed = Correct(mac, "hello wrold");
		if (fixed.noFault() == false)
		{
			return new InfoRet(ClassName, "Test", fixed);
		}
		if (fixed.retVar.equals("hello world") == false)
		{
			return new InfoRet(ClassName, "Test", "\"hello wrold\" gives [" + fixed.retVar + "] (should be \"hello world\")", true);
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

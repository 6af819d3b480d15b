package semantic.correction;

import static org.junit.jupiter.api.Assertions.assertEquals;

import gbase.MAC;

import org.junit.jupiter.api.Test;

class TextCorrectionTest
{
	@Test
	void replacesAtTheRightPlaceOfEachLineWhateverTheLinesHold()
	{
		// multi-byte characters before a word, a longer suggestion before another word of the same
		// line, an empty line, a line that hunspell's pipe mode would take as a command, and
		// characters outside the BMP (two Java chars, one for hunspell)
		assertEquals("“Fine” — accommodate world\n\n*world\n😀 world\nnote 𝐀 and the world",
				new TextCorrection().Correct(new MAC("test"), "“Fine” — acommodate wrold\n\n*wrold\n😀 wrold\nnote 𝐀 and teh wrold").toString());
	}
}

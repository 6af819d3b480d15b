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
		// line, an empty line, and a line that hunspell's pipe mode would take as a command
		assertEquals("“Fine” — accommodate world\n\n*world",
				new TextCorrection().Correct(new MAC("test"), "“Fine” — acommodate wrold\n\n*wrold").toString());
	}
}

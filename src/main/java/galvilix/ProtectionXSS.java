package galvilix;

/**
 * Escapes text so that it shows as text inside HTML.
 */
public class ProtectionXSS
{
	private final String ClassName = "ProtectionXSS";

	/**
	 * Escapes &amp; &lt; &gt;; with quotes true also " and ', so the text is safe inside an
	 * attribute value too. Null gives "".
	 */
	public String ProtectionXSS(String text, boolean quotes)
	{
		if (text == null) return "";
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append(quotes ? "&quot;" : "\""); break;
				case '\'': sb.append(quotes ? "&#39;" : "'"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}

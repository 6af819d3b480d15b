package netutils;

import com.maxmind.geoip.Country;
import com.maxmind.geoip.LookupService;

import gbase.InfoRet;
import gbase.InfoRetString;
import gbase.MAC;

import java.io.IOException;

import testing.TestingInterface;

/**
 * Country of an IPv4 address from the binary GeoIP country database (Debian geoip-database).
 */
public class GeoIPbin implements TestingInterface
{
	private final String ClassName = "GeoIPbin";

	private final String DatabasePath = "/usr/share/GeoIP/GeoIP.dat";

	/**
	 * Two-letter country code of a dotted IPv4 address. Only a literal address is taken, so no name
	 * is resolved; an address the database places in no country (private, loopback) is a fault.
	 */
	public InfoRetString GetCountryCode(String ip)
	{
		String[] parts = ip.split("\\.", -1);
		long number = 0;
		if (parts.length != 4)
		{
			return new InfoRetString(ClassName, "GetCountryCode", "Not an IPv4 address [" + ip + "]", false);
		}
		for (String part : parts)
		{
			if (part.matches("[0-9]{1,3}") == false || Integer.parseInt(part) > 255)
			{
				return new InfoRetString(ClassName, "GetCountryCode", "Not an IPv4 address [" + ip + "]", false);
			}
			number = number * 256 + Integer.parseInt(part);
		}

		LookupService lookup = null;
		try
		{
			lookup = new LookupService(DatabasePath, LookupService.GEOIP_STANDARD);
			Country country = lookup.getCountry(number);
			if (country == null || country.getCode().equals("--"))
			{
				return new InfoRetString(ClassName, "GetCountryCode", "No country for [" + ip + "]", false);
			}
			return new InfoRetString(country.getCode());
		}
		catch (IOException e)
		{
			return new InfoRetString(ClassName, "GetCountryCode", "Cannot read " + DatabasePath + ": " + e.getMessage(), false);
		}
		finally
		{
			if (lookup != null)
			{
				lookup.close();
			}
		}
	}

	@Override
	public InfoRet Test(MAC mac)
	{
		InfoRetString code = GetCountryCode("8.8.8.8");
		if (code.noFault() == false)
		{
			return new InfoRet(ClassName, "Test", code);
		}
		if (code.retVar.equals("US") == false)
		{
			return new InfoRet(ClassName, "Test", "8.8.8.8 gives [" + code.retVar + "] (should be US)", true);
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

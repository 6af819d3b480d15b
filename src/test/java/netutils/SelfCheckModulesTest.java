package netutils;

import static org.junit.jupiter.api.Assertions.assertFalse;

import gbase.MAC;

import org.junit.jupiter.api.Test;

class SelfCheckModulesTest
{
	@Test
	void pingPassesTheHostAsOneArgumentAndFaultsWhenPingCannotUseIt()
	{
		// unquoted, the shell would run "echo" after a ping of 127.0.0.1 and answer true
		assertFalse(new Ping().IsAlive(new MAC("test"), "127.0.0.1; echo").noFault());
	}

	@Test
	void geoIPFaultsForAnythingButAnAddressOfACountry()
	{
		GeoIPbin geo = new GeoIPbin();
		assertFalse(geo.GetCountryCode("10.0.0.1").noFault());     // private: no country
		assertFalse(geo.GetCountryCode("8.8.8.256").noFault());     // not an address
	}
}

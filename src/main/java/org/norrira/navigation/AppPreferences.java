/*
 * Persists the dialer's settings in a private SharedPreferences file named "dialer", opened once
 * in the constructor together with one shared Editor. Setters queue one or more keys on that
 * editor and end with commit(), which writes them to disk synchronously. Getters read from prefs
 * directly, and most pack the value into a new HashMap under the same key string used for storage,
 * with a default for when the key is absent. Writers and readers match only by these literal key
 * strings and value types, so renaming a key or changing its type on one side breaks the other.
 */
package org.norrira.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.HashMap;

import org.norrira.R;

public class AppPreferences
{
	public AppPreferences (Context context)
	{
		this._context = context;
		// The mode field is declared below, but field initializers run before the constructor
		// body, so it already holds MODE_PRIVATE here.
		prefs = _context.getSharedPreferences("dialer", mode);
		// This single editor is reused by every setter; each commit() writes everything queued on
		// it so far, not only the keys of the calling method.
		editor = prefs.edit();
	}

	public void saveLogin(String subscriberId, String password, String sipBalance, String countryCode, String mobNumber, String sipRegister)
	{
		editor.putBoolean("IsLoggedIn", true);
		editor.putString("SubscriberId", subscriberId);
		editor.putString("Password", password);
		editor.putString("SipBalance", sipBalance);
		editor.putString("CountryCode", countryCode);
		editor.putString("MobNumber", mobNumber);
		editor.putString("SipRegister", sipRegister);
		// All seven keys go out in one synchronous commit, so a reader never sees only part of a
		// login saved.
		editor.commit();
	}
	public HashMap<String, String> getLoginData()
	{
		HashMap<String, String> user = new HashMap<>();
		user.put("SubscriberId", prefs.getString("SubscriberId", ""));
		user.put("Password", prefs.getString("Password", ""));
		// Before any balance is stored, callers get the localized loading text from resources
		// instead of an empty string.
		user.put("SipBalance", prefs.getString("SipBalance", _context.getString(R.string.loading_credit)));
		user.put("CountryCode", prefs.getString("CountryCode", ""));
		user.put("MobNumber", prefs.getString("MobNumber", ""));
		// The registration state is kept as text, so callers compare against "false" or "true"
		// strings rather than a boolean.
		user.put("SipRegister", prefs.getString("SipRegister", "false"));
		return user;
	}
	public void setSipBalance(String sipBalance)
	{
		editor.putString("SipBalance", sipBalance);
		editor.commit();
	}
	public void setNewServer(boolean is_new_server)
	{
		editor.putBoolean("is_new_server", is_new_server);
		editor.commit();
	}
	public HashMap<String, String> getPromoCodeData()
	{
		HashMap<String, String> code = new HashMap<>();
		code.put("promocode", prefs.getString("promocode", ""));
		return code;
	}
	public void setSipRegister(String sipregister)
	{
		editor.putString("SipRegister", sipregister);
		editor.commit();
	}
	public HashMap<String, String> getBaseUrlData()
	{
		HashMap<String, String> baseurl = new HashMap<>();
		baseurl.put("baseurl", prefs.getString("baseurl", "https://ams.provider.example"));
		return baseurl;
	}
	public HashMap<String, String> getRefreshedTokenData()
	{
		HashMap<String, String> refreshedtoken = new HashMap<>();
		refreshedtoken.put("refreshedToken", prefs.getString("refreshedToken", ""));
		return refreshedtoken;
	}
	public HashMap<String, String> getSipConfig()
	{
		HashMap<String, String> sipconfig = new HashMap<>();
		sipconfig.put("sipip", prefs.getString("sipip", "203.0.113.10"));
		// The SIP port is stored and returned as a String, unlike the switch port, which is an
		// int.
		sipconfig.put("sipport", prefs.getString("sipport", "5060"));
		sipconfig.put("siptype", prefs.getString("siptype", "0"));
		return sipconfig;
	}

	public HashMap<String, String> getSwitchIpData()
	{
		HashMap<String, String> switchip = new HashMap<>();
		switchip.put("switchip", prefs.getString("switchip", "203.0.113.20"));
		return switchip;
	}
	public HashMap<String, Integer> getSwitchPortData()
	{
		HashMap<String, Integer> switchport = new HashMap<>();
		// saveSwitchConfig writes this key with putInt; if it were ever written as a String,
		// getInt would throw ClassCastException.
		switchport.put("switchport", prefs.getInt("switchport", 8080));
		return switchport;
	}
	public HashMap<String, Integer> getTunnelIdData()
	{
		HashMap<String, Integer> tunnelid = new HashMap<>();
		// Written as an int by saveTunnelConfig; 0 is returned until a tunnel config has been
		// saved.
		tunnelid.put("tunnelid", prefs.getInt("tunnelid", 0));
		return tunnelid;
	}
	public void setCallMade(boolean iscallmade)
	{
		editor.putBoolean("CallMade", iscallmade);
		editor.commit();
	}
	public boolean isNewServer()
	{
		return prefs.getBoolean("is_new_server", false);
	}
	public void setSelectedNumber(String selectedNumber)
	{
		editor.putString("SelectedNumber", selectedNumber);
		editor.commit();
	}
	public int getSelectedCountryPosition()
	{
		return prefs.getInt("selected_country_position", 0);
	}
	public void setDomain(String domain)
	{
		editor.putString("domain", domain);
		editor.commit();
	}
	public String getDomain()
	{
		return prefs.getString("domain", "");
	}
	public void setTunnelSwitched(boolean tunnelswitched)
	{
		editor.putBoolean("tunnelswitched", tunnelswitched);
		editor.commit();
	}
	/**
	 * Only these two keys change; the other login values and the IsLoggedIn flag keep their stored
	 * values.
	 */
	public void setCountryAndMobile(String countryCode, String mobNumber)
	{
		editor.putString("CountryCode", countryCode);
		editor.putString("MobNumber", mobNumber);
		editor.commit();
	}
	public void setSipBalanceAndRegister(String sipbalance, String sipRegister)
	{
		editor.putString("SipBalance", sipbalance);
		editor.putString("SipRegister", sipRegister);
		editor.commit();
	}
	public void setFlag(boolean flag)
	{
		editor.putBoolean("flag", flag);
		editor.commit();
	}
	public void setPromoCode(String promocode)
	{
		editor.putString("promocode", promocode);
		editor.commit();
	}
	public void saveTunnelConfig(int version, int port, String ip, int id)
	{
		// Version, port and id are ints while the tunnel IP is a String; any reader has to use the
		// same typed getters.
		editor.putInt("tunnelversion", version);
		editor.putInt("tunnelport", port);
		editor.putInt("tunnelid", id);
		editor.putString("tunnelip", ip);
		editor.commit();
	}
	public void setIntroShown(boolean introShown)
	{
		editor.putBoolean("introshown", introShown);
		editor.commit();
	}
	public void setSelectedCountryPosition(int selected_country_position)
	{
		editor.putInt("selected_country_position", selected_country_position);
		editor.commit();
	}
	/**
	 * The base URL is saved together with the switch settings, so getBaseUrlData returns whatever
	 * the last switch config carried.
	 */
	public void saveSwitchConfig(int version, int port, String ip, String id, String baseurl)
	{
		editor.putInt("switchversion", version);
		editor.putInt("switchport", port);
		editor.putString("switchid", id);
		editor.putString("switchip", ip);
		editor.putString("baseurl", baseurl);
		editor.commit();
	}
	public void saveSipConfig(String sipip, String port, String siptype)
	{
		editor.putString("sipip", sipip);
		editor.putString("sipport", port);
		editor.putString("siptype", siptype);
		editor.commit();
	}
	public void setDelayTimeMs(String time)
	{
		editor.putString("delaytime_ms", time);
		editor.commit();
	}
	public void resetSwitchDefaults()
	{
		// Writes the same switch IP that getSwitchIpData falls back to, so after a reset the
		// reader sees the same value as on a fresh install; port, id and base URL stay as they
		// were.
		editor.putString("switchip", "203.0.113.20");
		editor.putString("tunnelip", "tunnel.provider.example");
		editor.commit();
	}

	public void setHideMode(boolean hideMode)
	{
		editor.putBoolean("hidemode", hideMode);
		editor.commit();
	}

	public void setCreditCountry(int creditCountry)
	{
		editor.putInt("creditcountry", creditCountry);
		editor.commit();
	}
	SharedPreferences prefs;
	Editor editor;
	Context _context;
	int mode = Activity.MODE_PRIVATE;

}

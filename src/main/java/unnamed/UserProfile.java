/*
 * Holds a chat user's profile text fields and parallel attribute name and code arrays. It also has
 * helpers that map "0"/"1" flags to localized texts. The class doubles as a socket stream wrapper
 * and as a connection starter. connect hands a ChatUtil listener to a new thread whose run() drops
 * or reuses the session stored in ChatUtil, then opens either an HTTP binding session or a direct
 * XMPP session over a new socket-backed UserProfile. reconnectFlag ties reconnect, connect and run
 * together for one attempt.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import multime.MultiME;

public class UserProfile
	implements Runnable
{

	public UserProfile(String host, int portNumber, String urlSuffix) throws IOException
	{
		this(host);
		StringBuffer url = new StringBuffer("socket://");
		url.append(host);
		url.append(":");
		url.append(portNumber);
		url.append(urlSuffix);
		connection = (StreamConnection)Connector.open(url.toString());
	}

	/**
	 * Only the socket constructor sets connection, so on profiles built any other way the stream
	 * methods throw NullPointerException.
	 */
	public InputStream openInputStream() throws IOException
	{
		return connection.openInputStream();
	}

	public OutputStream openOutputStream() throws IOException
	{
		return connection.openOutputStream();
	}

	/**
	 * Both getters return the internal array itself, so a caller's changes alter this profile.
	 */
	public int[] getAttributeCodes()
	{
		return attributeCodes;
	}

	public int[] getAttributeCodesView()
	{
		return attributeCodes;
	}

	public String getBirthMonth()
	{
		return birthMonth;
	}

	public String getGender()
	{
		return gender;
	}

	public String getGenderValue()
	{
		return gender;
	}

	public String getCountry()
	{
		return country;
	}

	public String getCountryValue()
	{
		return country;
	}

	public String[] getAttributeNames()
	{
		return attributeNames;
	}

	public String[] getAttributeNamesView()
	{
		return attributeNames;
	}

	/**
	 * Case-insensitive comparison of getFullName; that method can return null when gender is empty
	 * and country is null, and then this throws.
	 */
	public boolean equalsByName(UserProfile profile)
	{
		return getFullName().toLowerCase().equals(profile.getFullName().toLowerCase());
	}

	/**
	 * Setting the flag before connect skips the isConnecting guard. It also makes run() reuse the
	 * current session instead of replacing it; run() clears it, so a later connect is a fresh one.
	 */
	public void reconnect(ChatUtil listener)
	{
		reconnectFlag = true;
		connect(listener);
	}

	private UserProfile(ChatUtil session)
	{
		this.session = session;
	}

	public UserProfile(String birthMonth)
	{
		this.birthMonth = birthMonth;
	}

	public UserProfile(ChatUtil session, String country, String gender)
	{
		this.country = country;
		this.gender = gender;
	}

	public UserProfile(String country, String gender, String names[], int codes[])
	{
		this.country = country;
		this.gender = gender;
		attributeNames = names;
		attributeCodes = codes;
	}

	public UserProfile(ChatUtil session, Contact2 contact)
	{
		this(session);
	}

	/**
	 * Every text field starts as "", so the emptiness checks and trims never meet null on a
	 * default profile.
	 */
	public UserProfile()
	{
		birthDay = "";
		birthMonth = "";
		birthYear = "";
		nickname = "";
		statusText = "";
		gender = "";
		country = "";
		region = "";
		locality = "";
	}

	/**
	 * Each argument is trimmed and replaces the "" default; any null argument throws
	 * NullPointerException.
	 */
	public UserProfile(String day, String month, String year, String genderFlag, String countryName, String regionName,
			String localityName, String nicknameText, String status)
	{
		birthDay = "";
		birthMonth = "";
		birthYear = "";
		nickname = "";
		statusText = "";
		gender = "";
		country = "";
		region = "";
		locality = "";
		birthDay = day.trim();
		birthMonth = month.trim();
		birthYear = year.trim();
		gender = genderFlag.trim();
		country = countryName.trim();
		region = regionName.trim();
		locality = localityName.trim();
		nickname = nicknameText.trim();
		statusText = status.trim();
	}

	/**
	 * Returns true only when all nine profile fields are empty by BaseScreen2.isEmpty; any single
	 * non-empty field gives false.
	 */
	public boolean isComplete()
	{
		if(BaseScreen2.isEmpty(birthDay) && BaseScreen2.isEmpty(birthMonth) && BaseScreen2.isEmpty(birthYear) && BaseScreen2.isEmpty(gender) && BaseScreen2.isEmpty(locality) && BaseScreen2.isEmpty(region) && BaseScreen2.isEmpty(country) && BaseScreen2.isEmpty(nickname) && BaseScreen2.isEmpty(statusText))
			return true;
		else
			return false;
	}

	/**
	 * True when text matches neither the false form (falseText or "0") nor the true form (trueText
	 * or "1").
	 */
	public static boolean isInvalidFlag(String text)
	{
		if(!matchesFlag(text, true) && !matchesFlag(text, false))
			return true;
		else
			return false;
	}

	/**
	 * first wins: (true, any) gives "0", (false, true) gives "1" and (false, false) gives "".
	 */
	public static String toFlagString(boolean first, boolean second)
	{
		if(first)
			return "0";
		if(second)
			return "1";
		else
			return "";
	}

	/**
	 * Inverse of toFlagString for display. Other values, including "", come back unchanged. flag
	 * must not be null.
	 */
	public static String decodeFlag(String flag)
	{
		if(flag.equals("0"))
			return falseText;
		if(flag.equals("1"))
			return trueText;
		else
			return flag;
	}

	/**
	 * falseForm true tests the "0"/falseText form and falseForm false the "1"/trueText form. Text is
	 * matched trimmed and case-insensitively, while the digits are matched trimmed only.
	 */
	public static boolean matchesFlag(String text, boolean falseForm)
	{
		if(falseForm)
		{
			// text must not be null, and falseText and trueText must be loaded, or toLowerCase
			// throws.
			if(!text.trim().toLowerCase().equals(falseText.toLowerCase()) && !text.trim().equals("0"))
				return false;
		} else
		if(!text.trim().toLowerCase().equals(trueText.toLowerCase()) && !text.trim().equals("1"))
			return false;
		return true;
	}

	public void connect(ChatUtil listener)
	{
		// While ChatUtil reports a connection in progress, a plain connect does nothing and the
		// listener is not stored.
		if(!ChatUtil.isConnecting() || reconnectFlag)
		{
			callback = listener;
			(new Thread(this)).start();
		}
	}

	public void addAttribute(String name, int code)
	{
		// Grows both arrays by one and keeps them parallel, so name i pairs with code i;
		// attributeCodes must be non-null whenever attributeNames is.
		if(attributeNames != null)
		{
			int codes[] = new int[attributeNames.length + 1];
			String names[] = new String[codes.length];
			System.arraycopy(attributeNames, 0, names, 0, attributeNames.length);
			System.arraycopy(attributeCodes, 0, codes, 0, attributeCodes.length);
			names[attributeNames.length] = name;
			codes[attributeCodes.length] = code;
			attributeNames = names;
			attributeCodes = codes;
		} else
		{
			attributeNames = new String[] {
				name
			};
			attributeCodes = new int[] {
				code
			};
		}
	}

	/**
	 * Unknown keys are ignored. Values are trimmed, so value must not be null.
	 */
	public void setProfileField(String key, String value)
	{
		// Keys are matched exactly, including case.
		if(key.equals("birth_dayofmonth"))
			birthDay = value.trim();
		else
		if(key.equals("birth_month"))
			birthMonth = value.trim();
		else
		if(key.equals("birth_year"))
			birthYear = value.trim();
		else
		if(key.equals("gender"))
			gender = value.trim();
		else
		if(key.equals("country"))
			country = value.trim();
		else
		if(key.equals("region"))
			region = value.trim();
		else
		if(key.equals("locality"))
			locality = value.trim();
		else
		if(key.equals("nickname"))
			nickname = value.trim();
		else
		if(key.equals("status"))
			statusText = value.trim();
	}

	public void run()
	{
		// Only the catch-all branch below clears the connecting flag; the normal and other
		// exception paths leave it as set here.
		ChatUtil.setConnecting(true);
		try
		{
			ChatUtil.setConnected(session, false);
			// A fresh attempt disconnects and drops the old session; a reconnect keeps it so that
			// it can be reused below.
			if(ChatUtil.getSession(session) != null && !reconnectFlag)
			{
				ChatUtil.getSession(session).disconnect();
				ChatUtil.setSession(session, (XmppSession)null);
			}
			String host = ChatUtil.getServerHost(session);
			String url = (new StringBuffer()).append("http://").append(host).append(":8080/http-bind/").append("").toString();
			// connection type 1 uses a direct socket on port 5222, anything else goes over HTTP binding
			if(ChatUtil.getConnectionType(session) != 1)
			{
				// A BoshChat is created only when no HTTP binding session exists yet; otherwise no
				// new session is set.
				if(ChatUtil.getBoshSessionCount() == 0)
				{
					ChatUtil.initBoshSession();
					ChatUtil.setSession(session, new BoshChat(host, url, callback));
				}
			} else
			{
				try
				{
					// A fresh attempt wraps a new socket profile on port 5222 with an empty
					// suffix; a reconnect calls reconnect() on the stored session.
					if(!reconnectFlag)
						ChatUtil.setSession(session, new XmppSession(new UserProfile(host, 5222, ""), callback));
					else
						ChatUtil.getSession(session).reconnect();
				}
				catch(Exception e)
				{
					// Any failure on the direct socket path is reported through the session's
					// listener, and run then goes on to clear reconnectFlag.
					ChatUtil.getListener(session).onConnectionFailed();
				}
			}
		}
		catch(SecurityException e)
		{
			(ChatUtil.getAppController()).showDialog(33, null, ChatController.getText(589), ChatController.getText(6050), ChatUtil.getAppController(), null);
		}
		catch(OutOfMemoryError e)
		{
			// Out of memory is handled by collecting garbage and showing status, without notifying
			// the listener.
			ChatController.collectGarbageAndShowStatus();
		}
		catch(Throwable e)
		{
			ChatUtil.setConnecting(false);
			if(ChatUtil.getListener(session) != null)
				ChatUtil.getListener(session).onConnectionFailed();
		}
		// Reached after every caught outcome, so the next connect starts fresh unless reconnect
		// sets the flag again.
		reconnectFlag = false;
	}

	/**
	 * Joins country and gender with a space, for example "X" and "Y" give "X Y"; if one is empty,
	 * the other comes back alone.
	 */
	public String getFullName()
	{
		if(gender == null || gender.length() == 0)
			return country;
		if(country == null || country.length() == 0)
			return gender;
		else
			return (new StringBuffer()).append(country).append(" ").append(gender).toString();
	}

	/**
	 * Uses the same logic as getFullName.
	 */
	public String getDisplayName()
	{
		if(gender == null || gender.length() == 0)
			return country;
		if(country == null || country.length() == 0)
			return gender;
		else
			return (new StringBuffer()).append(country).append(" ").append(gender).toString();
	}

	public static void staticClinitSuperClone()
	{
		// Loads the localized false and true texts used by the flag helpers; it must run again
		// after staticSuperCleaningRoutine clears them.
		MultiME.classLoaded("c");
		falseText = ChatController.getText(11002);
		trueText = ChatController.getText(11003);
	}

	static 
	{
		MultiME.classLoaded("c");
		falseText = ChatController.getText(11002);
		trueText = ChatController.getText(11003);
	}

	private int attributeCodes[];
	private String attributeNames[];
	public String birthMonth;
	public String birthDay;
	public String birthYear;
	public String gender;
	public String country;
	public String region;
	public String locality;
	public String nickname;
	public String statusText;
	public Contact2 owner;
	/**
	 * Key for the static ChatUtil lookups in run(); only the private constructor sets it.
	 */
	private ChatUtil session;
	private StreamConnection connection;
	/**
	 * Listener handed to each session that run() creates.
	 */
	private ChatUtil callback;
	private boolean reconnectFlag;
	public int port;
	public static String trueText;
	public static String falseText;

	public static void staticSuperCleaningRoutine()
	{
		trueText = null;
		falseText = null;
	}
}

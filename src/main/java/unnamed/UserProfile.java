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

	public UserProfile(String s, int i, String s1) throws IOException
	{
		this(s);
		StringBuffer stringbuffer = new StringBuffer("socket://");
		stringbuffer.append(s);
		stringbuffer.append(":");
		stringbuffer.append(i);
		stringbuffer.append(s1);
		connection = (StreamConnection)Connector.open(stringbuffer.toString());
	}

	public InputStream openInputStream() throws IOException
	{
		return connection.openInputStream();
	}

	public OutputStream openOutputStream() throws IOException
	{
		return connection.openOutputStream();
	}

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
	 * Compares case-insensitively. getFullName returns country when gender is empty, so it can be
	 * null, and neither profile's full name may be null here.
	 */
	public boolean equalsByName(UserProfile profile)
	{
		return getFullName().toLowerCase().equals(profile.getFullName().toLowerCase());
	}

	/**
	 * Setting the flag before connect skips the isConnecting guard. It also makes run() reuse the
	 * current session instead of replacing it; run() clears it, so a later connect is a fresh one.
	 */
	public void reconnect(ChatUtil chatutil)
	{
		reconnectFlag = true;
		connect(chatutil);
	}

	private UserProfile(ChatUtil chatutil)
	{
		session = chatutil;
	}

	public UserProfile(String s)
	{
		birthMonth = s;
	}

	public UserProfile(ChatUtil chatutil, String s, String s1)
	{
		country = s;
		gender = s1;
	}

	public UserProfile(String s, String s1, String names[], int codes[])
	{
		country = s;
		gender = s1;
		attributeNames = names;
		attributeCodes = codes;
	}

	public UserProfile(ChatUtil chatutil, Contact2 contact2)
	{
		this(chatutil);
	}

	/**
	 * All text fields start as "" rather than null.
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
	 * Argument order: day, month, year, gender, country, region, locality, nickname, status. Each
	 * value is trimmed, so none may be null.
	 */
	public UserProfile(String s, String s1, String s2, String s3, String s4, String s5, String s6, 
			String s7, String s8)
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
		birthDay = s.trim();
		birthMonth = s1.trim();
		birthYear = s2.trim();
		gender = s3.trim();
		country = s4.trim();
		region = s5.trim();
		locality = s6.trim();
		nickname = s7.trim();
		statusText = s8.trim();
	}

	public boolean isComplete()
	{
		if(BaseScreen2.isEmpty(birthDay) && BaseScreen2.isEmpty(birthMonth) && BaseScreen2.isEmpty(birthYear) && BaseScreen2.isEmpty(gender) && BaseScreen2.isEmpty(locality) && BaseScreen2.isEmpty(region) && BaseScreen2.isEmpty(country) && BaseScreen2.isEmpty(nickname) && BaseScreen2.isEmpty(statusText))
			return true;
		else
			return false;
	}

	/**
	 * True when s matches neither the false form (falseText or "0") nor the true form (trueText or
	 * "1").
	 */
	public static boolean isInvalidFlag(String s)
	{
		if(!matchesFlag(s, true) && !matchesFlag(s, false))
			return true;
		else
			return false;
	}

	/**
	 * The first flag wins. (true, any) gives "0", (false, true) gives "1", and (false, false)
	 * gives "".
	 */
	public static String toFlagString(boolean flag, boolean flag1)
	{
		if(flag)
			return "0";
		if(flag1)
			return "1";
		else
			return "";
	}

	/**
	 * Inverse of toFlagString for display. Other values, including "", come back unchanged. s must
	 * not be null.
	 */
	public static String decodeFlag(String s)
	{
		if(s.equals("0"))
			return falseText;
		if(s.equals("1"))
			return trueText;
		else
			return s;
	}

	/**
	 * flag true tests the "0"/falseText form and flag false the "1"/trueText form. Text is matched
	 * trimmed and case-insensitively, while the digits are matched trimmed only.
	 */
	public static boolean matchesFlag(String s, boolean flag)
	{
		if(flag)
		{
			if(!s.trim().toLowerCase().equals(falseText.toLowerCase()) && !s.trim().equals("0"))
				return false;
		} else
		if(!s.trim().toLowerCase().equals(trueText.toLowerCase()) && !s.trim().equals("1"))
			return false;
		return true;
	}

	/**
	 * Does nothing while another connect is running, unless this is a reconnect. callback is set
	 * before the thread starts because run() passes it to the new session.
	 */
	public void connect(ChatUtil chatutil)
	{
		if(!ChatUtil.isConnecting() || reconnectFlag)
		{
			callback = chatutil;
			(new Thread(this)).start();
		}
	}

	/**
	 * Grows both arrays by one so names and codes stay index-aligned. This assumes attributeCodes
	 * is as long as attributeNames; for example, 2 entries become 3.
	 */
	public void addAttribute(String s, int i)
	{
		if(attributeNames != null)
		{
			int codes[] = new int[attributeNames.length + 1];
			String names[] = new String[codes.length];
			System.arraycopy(attributeNames, 0, names, 0, attributeNames.length);
			System.arraycopy(attributeCodes, 0, codes, 0, attributeCodes.length);
			names[attributeNames.length] = s;
			codes[attributeCodes.length] = i;
			attributeNames = names;
			attributeCodes = codes;
		} else
		{
			attributeNames = new String[] {
				s
			};
			attributeCodes = new int[] {
				i
			};
		}
	}

	/**
	 * Unknown keys are ignored. Values are trimmed, so s1 must not be null.
	 */
	public void setProfileField(String s, String s1)
	{
		if(s.equals("birth_dayofmonth"))
			birthDay = s1.trim();
		else
		if(s.equals("birth_month"))
			birthMonth = s1.trim();
		else
		if(s.equals("birth_year"))
			birthYear = s1.trim();
		else
		if(s.equals("gender"))
			gender = s1.trim();
		else
		if(s.equals("country"))
			country = s1.trim();
		else
		if(s.equals("region"))
			region = s1.trim();
		else
		if(s.equals("locality"))
			locality = s1.trim();
		else
		if(s.equals("nickname"))
			nickname = s1.trim();
		else
		if(s.equals("status"))
			statusText = s1.trim();
	}

	public void run()
	{
		ChatUtil.setConnecting(true);
		try
		{
			ChatUtil.setConnected(session, false);
			// A fresh connect discards any existing session first. A reconnect keeps it and calls
			// its reconnect() below.
			if(ChatUtil.getSession(session) != null && !reconnectFlag)
			{
				ChatUtil.getSession(session).disconnect();
				ChatUtil.setSession(session, (XmppSession)null);
			}
			String s = ChatUtil.getServerHost(session);
			String s1 = (new StringBuffer()).append("http://").append(s).append(":8080/http-bind/").append("").toString();
			// connection type 1 uses a direct socket on port 5222, anything else goes over HTTP binding
			if(ChatUtil.getConnectionType(session) != 1)
			{
				// A BoshChat is created only when no BOSH session exists yet.
				if(ChatUtil.getBoshSessionCount() == 0)
				{
					ChatUtil.initBoshSession();
					ChatUtil.setSession(session, new BoshChat(s, s1, callback));
				}
			} else
			{
				try
				{
					if(!reconnectFlag)
						ChatUtil.setSession(session, new XmppSession(new UserProfile(s, 5222, ""), callback));
					else
						ChatUtil.getSession(session).reconnect();
				}
				catch(Exception e)
				{
					// A socket failure is reported only through the listener.
					ChatUtil.getListener(session).onConnectionFailed();
				}
			}
		}
		catch(SecurityException e)
		{
			(ChatUtil.getMainScreen()).showDialog(33, null, ChatController.getText(589), ChatController.getText(6050), ChatUtil.getMainScreen(), null);
		}
		catch(OutOfMemoryError e)
		{
			ChatController.collectGarbageAndShowStatus();
		}
		catch(Throwable e)
		{
			// Clears the connecting flag so a later connect is not blocked, and tells the listener
			// if one is registered.
			ChatUtil.setConnecting(false);
			if(ChatUtil.getListener(session) != null)
				ChatUtil.getListener(session).onConnectionFailed();
		}
		reconnectFlag = false;
	}

	/**
	 * Gives "country gender" when both are non-empty, otherwise whichever one is set. For example,
	 * "A" and "B" give "A B".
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

	public String getDisplayName()
	{
		if(gender == null || gender.length() == 0)
			return country;
		if(country == null || country.length() == 0)
			return gender;
		else
			return (new StringBuffer()).append(country).append(" ").append(gender).toString();
	}

	/**
	 * Reloads the texts cleared by staticSuperCleaningRoutine. matchesFlag and decodeFlag need
	 * them non-null.
	 */
	public static void staticClinitSuperClone()
	{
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
	private ChatUtil session;
	private StreamConnection connection;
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

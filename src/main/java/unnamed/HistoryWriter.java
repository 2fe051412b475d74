package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import multime.MultiME;

public final class HistoryWriter
{

	private HistoryWriter()
	{
		AppContext.getInstance();
		settings = Settings2.getInstance();
	}

	/**
	 * The file is historyPath plus the name from s, encrypted when encryptHistoryNames is set,
	 * plus ".txt". flag picks the tagged format in formatMessage.
	 */
	public final void saveMessage(ChatMessage chatmessage, boolean flag, String s)
	{
		// This is refreshed on every call because formatMessage reads the field, not the setting.
		encodeOutput = settings.encodeHistory;
		String text = formatMessage(chatmessage, flag);
		byte bytes[] = text.getBytes();
		String fileName;
		if(settings.encryptHistoryNames)
		{
			Encryptor.getInstance();
			fileName = Encryptor.encrypt(s);
		} else
		{
			fileName = s;
		}
		String s1 = fileName;
		file = FileReader.open((new StringBuffer()).append(settings.historyPath).append(MucHandler.toFileName(s1)).append(".txt").toString());
		try
		{
			output = file.openOutputStream(0L);
			try
			{
				// A failed write is swallowed so that the stream and file are still closed below.
				output.write(bytes);
			}
			catch(IOException e) { }
			output.close();
			output.flush();
			file.close();
		}
		catch(IOException e)
		{
			// I/O errors end the call silently and are never reported to the caller.
			try
			{
				file.close();
			}
			catch(IOException e2)
			{
				return;
			}
		}
	}

	/**
	 * Writes s as given, encoded only when encodeHistory is on, to the same file naming scheme as
	 * saveMessage.
	 */
	public final void saveText(String s, String s1)
	{
		encodeOutput = settings.encodeHistory;
		String s2;
		if(encodeOutput)
			s2 = TextCodec.encode(s);
		else
			s2 = s;
		byte bytes[] = s2.getBytes();
		String fileName;
		if(settings.encryptHistoryNames)
		{
			Encryptor.getInstance();
			fileName = Encryptor.encrypt(s1);
		} else
		{
			fileName = s1;
		}
		String s3 = fileName;
		file = FileReader.open((new StringBuffer()).append(settings.historyPath).append(MucHandler.toFileName(s3)).append(".txt").toString());
		try
		{
			output = file.openOutputStream(0L);
			try
			{
				output.write(bytes);
			}
			catch(IOException e) { }
			output.close();
			output.flush();
			file.close();
		}
		catch(IOException e)
		{
			try
			{
				file.close();
			}
			catch(IOException e2)
			{
				return;
			}
		}
	}

	/**
	 * Tag codes: type 1 gives 1, type 2 gives 2, type 10 gives 3, and any other type gives 0. For
	 * example, a type 10 message in tagged form starts "<m><t>3</t><d>".
	 */
	private String formatMessage(ChatMessage chatmessage, boolean flag)
	{
		int i = 0;
		// Type 1 messages are written under the account's own name. Every other type uses
		// chatmessage.sender.
		String s = AppContext.getInstance().account.username;
		if(chatmessage.type != 1)
			s = chatmessage.sender;
		StringBuffer stringbuffer = new StringBuffer();
		// maps the message type to the code written in the <t> tag
		switch(chatmessage.type)
		{
		default:
			break;

		case 1: // '\001'
			i = 1;
			break;

		case 2: // '\002'
			i = 2;
			break;

		case 10: // '\n'
			i = 3;
			break;
		}
		if(!flag)
		{
			stringbuffer.append("[").append(chatmessage.getTimeText()).append("] ").append(s).append(":").append("\r\n");
			if(chatmessage.subject != null)
				stringbuffer.append(chatmessage.subject).append("\r\n");
			stringbuffer.append(chatmessage.body).append("\r\n").append("\r\n");
		} else
		{
			stringbuffer.append("<m>").append("<t>").append(i).append("</t>").append("<d>").append(chatmessage.getTimeText()).append("</d>").append("<f>").append(s).append("</f>");
			if(chatmessage.subject != null)
				stringbuffer.append("<s>").append(chatmessage.subject).append("</s>");
			stringbuffer.append("<b>").append(chatmessage.body).append("</b>").append("</m>").append("\r\n");
		}
		if(encodeOutput)
			return TextCodec.encode(stringbuffer.toString());
		else
			return stringbuffer.toString();
	}

	/**
	 * Built lazily on first use. staticSuperCleaningRoutine clears it, so the next call builds a
	 * fresh instance with the current Settings2.
	 */
	public static HistoryWriter getInstance()
	{
		if(instance == null)
			instance = new HistoryWriter();
		return instance;
	}

	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("bx");
		new String("PLUGIN_HISTORY");
	}

	static 
	{
		MultiME.classLoaded("bx");
		new String("PLUGIN_HISTORY");
	}

	private boolean encodeOutput;
	private Settings2 settings;
	private FileReader file;
	private OutputStream output;

	public static void staticSuperCleaningRoutine()
	{
		instance = null;
	}

	private static HistoryWriter instance;
}

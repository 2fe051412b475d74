/*
 * Writes chat history to files under the configured history path. saveMessage formats one
 * ChatMessage as a plain or tagged record, and saveText writes raw text. Both can encode the
 * content with TextCodec and encrypt the file name. Settings2 supplies the flags and the path. The
 * single shared instance keeps the current file, stream and encode flag in fields that each call
 * overwrites.
 */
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
	 * The file is historyPath plus name, encrypted when encryptHistoryNames is set,
	 * plus ".txt". tagged picks the tagged format in formatMessage.
	 */
	public final void saveMessage(ChatMessage message, boolean tagged, String name)
	{
		// Copied into a field because formatMessage reads encodeOutput rather than the setting, so
		// it must be set before formatting.
		encodeOutput = settings.encodeHistory;
		String text = formatMessage(message, tagged);
		byte bytes[] = text.getBytes();
		String fileName;
		if(settings.encryptHistoryNames)
		{
			Encryptor.getInstance();
			fileName = Encryptor.encrypt(name);
		} else
		{
			fileName = name;
		}
		// Example: historyPath "/h/" and name "bob" without name encryption give "/h/" plus
		// MucHandler.toFileName("bob") plus ".txt".
		file = FileReader.open((new StringBuffer()).append(settings.historyPath).append(MucHandler.toFileName(fileName)).append(".txt").toString());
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
			// If opening or closing fails, the file is closed again; a second failure returns
			// quietly, so no error reaches the caller.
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
	 * Writes text as given, encoded only when encodeHistory is on, to the same file naming scheme as
	 * saveMessage.
	 */
	public final void saveText(String text, String name)
	{
		encodeOutput = settings.encodeHistory;
		String content;
		if(encodeOutput)
			content = TextCodec.encode(text);
		else
			content = text;
		byte bytes[] = content.getBytes();
		String fileName;
		if(settings.encryptHistoryNames)
		{
			Encryptor.getInstance();
			fileName = Encryptor.encrypt(name);
		} else
		{
			fileName = name;
		}
		file = FileReader.open((new StringBuffer()).append(settings.historyPath).append(MucHandler.toFileName(fileName)).append(".txt").toString());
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

	private String formatMessage(ChatMessage message, boolean tagged)
	{
		// Types other than 1, 2 and 10 keep code 0 in the tagged output.
		int code = 0;
		// Type 1 messages are written under the account's own name. Every other type uses
		// message.sender.
		String sender = AppContext.getInstance().account.username;
		if(message.type != 1)
			sender = message.sender;
		StringBuffer sb = new StringBuffer();
		// maps the message type to the code written in the <t> tag
		switch(message.type)
		{
		default:
			break;

		case 1:
			code = 1;
			break;

		case 2:
			code = 2;
			break;

		case 10:
			code = 3;
			break;
		}
		if(!tagged)
		{
			// Example for sender bob, time text T, no subject and body hi: "[T] bob:", CRLF, "hi",
			// then two CRLFs, so a blank line ends each record.
			sb.append("[").append(message.getTimeText()).append("] ").append(sender).append(":").append("\r\n");
			if(message.subject != null)
				sb.append(message.subject).append("\r\n");
			sb.append(message.body).append("\r\n").append("\r\n");
		} else
		{
			// Same values with type 10: <m><t>3</t><d>T</d><f>bob</f><b>hi</b></m> then CRLF; the
			// <s> element appears only when a subject exists.
			sb.append("<m>").append("<t>").append(code).append("</t>").append("<d>").append(message.getTimeText()).append("</d>").append("<f>").append(sender).append("</f>");
			if(message.subject != null)
				sb.append("<s>").append(message.subject).append("</s>");
			sb.append("<b>").append(message.body).append("</b>").append("</m>").append("\r\n");
		}
		if(encodeOutput)
			return TextCodec.encode(sb.toString());
		else
			return sb.toString();
	}

	/**
	 * Created on first call and reused until staticSuperCleaningRoutine clears it, after which a
	 * new instance fetches Settings2 again.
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

/*
 * Models an XMPP iq element on top of XmlElement, with the tag name fixed to "iq". The accessors
 * read the id and from attributes and the query child. getType turns the type text into a small
 * code.
 */
package unnamed;

import java.util.Hashtable;

import multime.MultiME;

public class IqStanza
	extends XmlElement
{

	public IqStanza()
	{
	}

	public String getTagName()
	{
		return "iq";
	}

	public IqStanza(XmlElement parentElement, Hashtable attributeTable)
	{
		super(parentElement, attributeTable);
	}

	public String getId()
	{
		return getAttribute("id");
	}

	public String getFrom()
	{
		return getAttribute("from");
	}

	public XmlElement getQuery()
	{
		return getChild("query");
	}

	/**
	 * get gives 1, set 2, result 3 and error 4; a missing value or any other text, including a
	 * different case, gives -1.
	 */
	public int getType()
	{
		String s = getAttribute("type");
		if(s != null)
		{
			if(s.equals("get"))
				return 1;
			if(s.equals("set"))
				return 2;
			if(s.equals("result"))
				return 3;
			if(s.equals("error"))
				return 4;
		}
		return -1;
	}

	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("bz");
	}

	static 
	{
		MultiME.classLoaded("bz");
	}

	public static void staticSuperCleaningRoutine()
	{
	}
}

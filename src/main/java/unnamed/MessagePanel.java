/*
 * Keeps the open conversations, each with its own vector of ChatUtil lines, and paints the
 * selected one as a scrollable list under a conversation bar. Messages arrive through addMessage,
 * which writes a FROM/TIME header line and then wrapped text lines. addSystemLines and
 * removeSystemLines add and remove tagged notice lines. updateScroll adds up line heights into max
 * and sets phase, the vertical offset that paint applies; canHandle moves that offset or the
 * selection on key presses. openChats, chatLines, selected and currentItem must change together,
 * which addConversation, removeCurrent and removeContactEntries keep in step.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * Chat view: openChats holds the conversations and chatLines their line vectors at matching indexes. Each
 * conversation keeps at most 50 lines.
 */
public class MessagePanel extends ArchiveLoadTask {

	static
	{
		MultiME.classLoaded("do");
	}

	/**
	 * Sets every font metric used when painting: smallFont for body and tagged text, the bold font
	 * at the controller's size for header lines, and lineHeight at two pixels more than the bold
	 * font's height for header and tagged lines.
	 */
	public void initFonts(BaseScreen2 owner)
	{
		smallFont = BaseScreen2.getFontBySize(BaseScreen2.getDefaultFontIndex());

		smallTextBaseline = BaseScreen2.getBaselineForFont(smallFont);

		font = BaseScreen2.getBoldFont(ChatController.getSharedInstance().fontSize);

		textBaseline = BaseScreen2.getBaselineForFont(font);
		fontHeight = font.getHeight();
		
		// The bar is static, so one instance serves all panels; later calls only update its
		// line height.
		if (conversationBar == null) conversationBar = new ValueSelector(owner, reserved, fontHeight);
		else conversationBar.setC(fontHeight);
		lineHeight = fontHeight + 2;
	}

	//*** text lines use the scroll step as height when the font fits in it, otherwise the font height
	private int computeLineHeight()
	{
		// Example: a scroll step of 12 gives 16, so a 14-pixel font fits and lines are 16 high. A
		// 20-pixel font does not fit, so lines become 22 high and centerText is cleared; nothing
		// in this class sets it back.
		final int scrollStep = ChatUtil.getScrollStep() + 4;
		
		if (scrollStep == 0 || font.getHeight() > scrollStep)
		{
			centerText = false;
			return font.getHeight() + 2;
		}
		else
		{
			return scrollStep;
		}
	}

	public void updateScroll()
	{
		// Recomputes max, the total pixel height of the selected conversation, using the same
		// rules as paint: lineHeight for header and tagged lines and computeLineHeight for text
		// lines. Null entries are skipped.
		final Vector v = (Vector)chatLines.elementAt(selected);

		final int textHeight = computeLineHeight();

		max = 0;

		if (v != null)
		{
			for (int i=0; i<v.size(); i++)
			{
				final ChatUtil c = (ChatUtil)v.elementAt(i);

				if (c == null) continue;

				if (isSystemLine(c.text))
				{
					max += lineHeight;
				}
				else
				{
					max += textHeight;
				}
			}
		}

		// When the lines are taller than the area under the bar (viewHeight less the fontHeight+3
		// bar), phase turns negative so the last line sits at the bottom, unless the user has
		// scrolled. Example: view 200, font 15 and max 250 give 182 - 250 = -68. Content that fits
		// starts at the top.
		if (max > (viewHeight - fontHeight - 3))
		{
			if (!userScrolling)
			{
				phase = (viewHeight - fontHeight - 3) - max;
			}
		}
		else
		{
			phase = 0;
		}
	}

	public void paint(final Graphics g)
	{
		// Default gradient for header bars; per-contact or per-sender colors from colorMap replace
		// it.
		int topColor = 0x6699CC;
		int bottomColor = 0x336699;

		// Passed to the conversation bar; it stays black unless the conversation is a single
		// Contact2.
		int returnColor = 0x000000;

		// With no conversations nothing is painted, not even the conversation bar.
		if (this.openChats.size()<=0) return;

		// Lines start below the bar, which is fontHeight+3 high, and are shifted by the scroll
		// offset phase.
		int y = super.level + (fontHeight + 3) + phase;

		final Vector toPaint = (Vector)chatLines.elementAt(selected);

		boolean available = true;

		// For a single contact, presence code 5 greys out all text unless the contact is a known
		// service, and one colorMap color pair applies to the whole conversation.
		if (currentItem instanceof Contact2)
		{
			((Contact2)currentItem).setInRoster(false);
			if (((Contact2)currentItem).getPresenceCode()==5 &&

				!((Contact2)currentItem).isKnownService()
			)
			{
				available = false;
			}
			else
			{
				available = true;
			}

			topColor = colorMap.getRowColor(selected, ((Contact2)currentItem).getDisplayName(), true);
			bottomColor = colorMap.getRowColor(selected, ((Contact2)currentItem).getDisplayName(), false);

			returnColor = bottomColor;
		}
		else
		{
			if (currentItem instanceof ContactEntry)
			{
				((ContactEntry)currentItem).setSelected(false);
			}

			if (currentItem instanceof Component)
			{
				((Component)currentItem).setVisible(false);
			}
		}

		// When the model has a bottom height, bars and the right-aligned time end one pixel
		// further left.
		final boolean showScroll = (this.model.getBottomHeight() > 0);
		int offset = 0;

		if (showScroll)
		{
			offset = 1;
		}
		
		// This local shadows the field: text lines use it, while header and tagged lines use
		// this.lineHeight.
		final int lineHeight = computeLineHeight();

		//*** paint lines of text
		for (int i=0; i<toPaint.size(); i++)
		{
			final ChatUtil m = (ChatUtil)toPaint.elementAt(i);
			final String text = m.text;

			int increment = 0;

			if (isSystemLine(text))
			{
				increment = this.lineHeight;
			}
			else
			{
				increment = lineHeight;
			}

			//*** skip lines outside the visible area
			if (y + increment <= super.level + fontHeight + 3 || y >= super.level + viewHeight)
			{
				y += increment;
				continue;
			}

			// Header text is built by addMessage as tab FROM:name tab tab TIME:time tab. Example
			// with name Ann: the tab after the name is at 9, so from is substring(6, 9) = Ann and
			// the time starts at 16; only its first five characters are shown.
			if (text != null && text.startsWith("\tFROM:"))
			{
				final int delim = text.indexOf("\t", 1);

				final String from = text.substring(6, delim);
				final String time = text.substring(delim+7, delim+7+5);

				//*** the user's own lines get a fixed color
				if (!from.equals(ChatController.getText(611)))
				{
					g.setColor(0x6699CC);

					//*** per-sender colors, unless the conversation is a single contact
					if (!(currentItem instanceof Contact2))
					{
						topColor = colorMap.getRowColor(selected, from, true);
						bottomColor = colorMap.getRowColor(selected, from, false);
					}

					BaseScreen2.drawGradientBar(g, 0, y, savedLimit-offset,
								font.getHeight(), topColor, bottomColor, true);
				}
				else
				{
					//*** from me text gets orange bar
					BaseScreen2.drawGradientBar(g, 0, y, savedLimit-offset,
							font.getHeight(), 0xFE6500, 0xCD3400, true);
				}

				if (!available)
				{
					g.setColor(0x777777);
				}
				else
				{
					g.setColor(0xFFFFFF);
				}

				g.setFont(font);

				final int timeWidth = font.stringWidth(time) ;

				// The name is cut to the row width less the time width and a 3-pixel gap, so it
				// ends before the right-aligned time.
				final int nameWidth = ((savedLimit-3)-offset) - timeWidth - 3;

				g.drawString(BaseScreen2.ellipsize(font, nameWidth, from), 2, y + textBaseline, Graphics.LEFT|Graphics.BASELINE);

				g.setFont(smallFont);
				g.drawString(time, ((savedLimit-3) -offset), y + smallTextBaseline, Graphics.RIGHT|Graphics.BASELINE);
			}
			else if (text != null && (text.startsWith("\tSTATUS\t") || text.startsWith("\tCHATSTATE\t")
									  || text.startsWith("\tOTHER\t") || text.startsWith("\tGROUP\t")
									  || text.startsWith("\tROOMINFO\t")
									  ))

			{
				// Tagged lines get a filled background as tall as smallFont and show only the text
				// after the second tab; for example, tab OTHER tab hi shows hi.
				g.setColor(0xFFD270);
				g.fillRect(0, y, savedLimit-offset, smallFont.getHeight());
				final int delim = text.indexOf("\t", 1);

				final String sys = text.substring(delim+1);

				if (!available)
				{
					g.setColor(0x777777);
				}
				else
				{
					g.setColor(0x000000);
				}

				g.setFont(smallFont);
				g.drawString(sys, 2, y + smallTextBaseline, Graphics.LEFT|Graphics.BASELINE);
			}
			else
			{
				if (!available)
				{
					g.setColor(0x777777);
				}
				else
				{
					g.setColor(0x000000);
				}

				g.setFont(smallFont);

				// Segmented lines mix images and text from left to right. An image segment without
				// an image still reserves the default image width, so the text after it stays in
				// place.
				final Vector segs = m.segments;

				if (segs != null)
				{
					int x = 2;

					for (int s=0; s<segs.size(); s++)
					{
						if (m.isImageSegment(s))
						{
							final Image segImage = m.getSegmentImage(s);

							if (segImage != null)
							{
								g.drawImage(segImage, x, y + (lineHeight - segImage.getHeight())/2 - 1, Graphics.LEFT|Graphics.TOP);
								x += segImage.getWidth();
							}
							else
							{
								x += ChatUtil.getDefaultImageWidth();
							}
						}
						else
						{
							final String segTxt = m.getSegmentText(s);
							// With centerText on, the text is centered vertically within the line
							// height.
							final int yy = (centerText)?y+(lineHeight-smallFont.getHeight())/2:y;
							g.drawString(segTxt, x, yy, Graphics.LEFT|Graphics.TOP);
							x += smallFont.stringWidth(segTxt);
						}
					}
				}
				else
				{
					final int yy = (centerText)?y+(lineHeight-smallFont.getHeight())/2:y;
					g.drawString(text, 2, yy, Graphics.LEFT|Graphics.TOP);
				}
			}

			y += increment;
		}

		// The bar is drawn last, so it covers any line that reaches into its area.
		conversationBar.showItems(g, this.openChats, currentItem, super.type, super.level, returnColor);
	}

	/**
	 * Left and Right switch to the previous or next conversation when one exists, remove its OTHER
	 * notices and rescroll to the bottom. Up and Down move phase by the scroll step, or by the
	 * font height when the step is 0, clamped at the first or last line. Keys 4, 6, 2 and 8 are
	 * excluded even when they map to these actions. Returns true only when something changed.
	 */
	public boolean canHandle(final int c, final int action)
	{
		if (action == Canvas.LEFT)
		{
			if (c != Canvas.KEY_NUM4)
			{
				if (this.openChats.size() > 1 && selected > 0)
				{
					// Clearing userScrolling lets updateScroll jump to the newest lines of the
					// newly selected conversation.
					userScrolling = false;

					selected--;

					currentItem = this.openChats.elementAt(selected);

					removeSystemLines(currentItem, "OTHER");

					updateScroll();
					return true;
				}

			}
		}
		else if (action == Canvas.RIGHT)
		{
			if (c != Canvas.KEY_NUM6)
			{
				if (this.openChats.size() > 1 && selected < this.openChats.size()-1)
				{
					userScrolling = false;

					selected++;

					currentItem = this.openChats.elementAt(selected);

					removeSystemLines(currentItem, "OTHER");

					updateScroll();
					return true;
				}
			}
		}
		else if (action == Canvas.UP)
		{
			if (c != Canvas.KEY_NUM2)
			{
				// Once set, updateScroll stops pulling the view back to the bottom when new lines
				// arrive.
				userScrolling = true;

				// phase is never above 0 here, so -phase is how far the view can still go up.
				// Example: phase -68 with step 30 moves by 30, 30 and then 8 to reach 0.
				final int maxUp = -phase;

				if (maxUp > 0)
				{
					final int scrollStep = ChatUtil.getScrollStep();

					int stepSize = scrollStep;

					if (scrollStep == 0)
					{
						stepSize = font.getHeight();
					}

					if (stepSize > maxUp)
					{
						stepSize = maxUp;
					}

					phase += stepSize;
					return true;
				}
			}
		}
		else if (action==Canvas.DOWN)
		{
			if (c != Canvas.KEY_NUM8)
			{
				// Remaining distance until the last line reaches the bottom. Example: max 250,
				// phase -68 and a 182-pixel area give 0, so no further move happens and
				// userScrolling is cleared, and new lines follow the bottom again.
				final int maxDown = max + phase - (viewHeight - fontHeight - 3);

				if (maxDown > 0)
				{
					final int scrollStep = ChatUtil.getScrollStep();

					int stepSize = scrollStep;

					if (scrollStep == 0)
					{
						stepSize = font.getHeight();
					}

					if (stepSize > maxDown)
					{
						stepSize = maxDown;
					}

					phase -= stepSize;
					return true;
				}
				else
				{
					userScrolling = false;
				}
			}
		}

		return false;
	}

	public int getPriority()
	{
		return viewHeight;
	}

	public void setViewHeight(final int viewHeight)
	{
		this.viewHeight = viewHeight;
	}

	/**
	 * A null conversation makes addMessage write to the selected conversation, with the text-611
	 * name in the header.
	 */
	public void addLine(final String line)
	{
		this.addMessage(null, null, line, null);
	}

	/**
	 * Wraps msg and appends each piece tagged "\t"+lineTag+"\t", dropping the oldest lines first to
	 * stay within 50. lineTag must be one isSystemLine knows for the lines to count as system lines.
	 * Unknown items are ignored.
	 */
	public void addSystemLines(final Object item, final String lineTag, String msg)
	{
		final int index = indexOfConversation(item);

		if (index > -1)
		{
			final Vector recipient = (Vector)chatLines.elementAt(index);

			final String[] pieces = BaseScreen2.wrapTextLines(msg, font, savedLimit - 4, savedLimit - 4, true);

			while (recipient.size()+pieces.length > 50)
			{
				recipient.removeElementAt(0);
			}

			for (int i=0; i<pieces.length; i++)
			{
				recipient.addElement(new ChatUtil("\t"+lineTag+"\t"+pieces[i]));
			}

			updateScroll();
			refreshScreen();
		}
	}

	/**
	 * Removes every line of the item's conversation that starts with tab+lineTag+tab. The loop
	 * runs backwards so a removal does not shift lines not yet checked. Scroll, thumb and screen
	 * are refreshed only when something was removed, and an unknown item does nothing.
	 */
	public void removeSystemLines(final Object item, final String lineTag)
	{
		boolean removed = false;

		final String s = "\t"+lineTag+"\t";

		final int index = indexOfConversation(item);

		if (index != -1)
		{
			final Vector recipient = (Vector)chatLines.elementAt(index);

			for (int x=recipient.size()-1; x>=0; x--)
			{
				final ChatUtil m = (ChatUtil)recipient.elementAt(x);
				final String txt = m.text;

				if (txt != null && txt.startsWith(s))
				{
					removed = true;
					recipient.removeElementAt(x);
				}
			}

			if (removed)
			{
				updateScroll();
				this.getModel().setThumbHeight(-1);
				refreshScreen();
			}
		}
	}

	//*** text of the newest message, read backwards up to its header line
	public String collectText(final Object item)
	{
		// Walks back from the newest line and prepends each text line, trimmed or joined from its
		// segment texts, with no separator. Tagged lines are passed over until some text has been
		// gathered; the next system line after that, usually the header, ends the walk. Any
		// exception, such as index -1 for an unknown item, returns whatever was gathered so far.
		final StringBuffer sb = new StringBuffer(5000);
		final StringBuffer lineText = new StringBuffer(200);
		final int index = indexOfConversation(item);

		try
		{
			final Vector recipient = (Vector)chatLines.elementAt(index);

			for (int x=recipient.size()-1; x>=0; x--)
			{
				lineText.setLength(0);

				final ChatUtil m = (ChatUtil)recipient.elementAt(x);
				final String txt = m.text;

				if (!isSystemLine(txt))
				{
					if (txt == null && m.segments != null)
					{
						for (int s=0; s<m.segments.size(); s++)
						{
							lineText.append(m.getSegmentText(s));
						}
					}
					else
					{
						lineText.append(txt.trim());
					}
				}
				else
				{
					if (sb.toString().compareTo("") != 0)
					{
						break;
					}
				}

				sb.insert(0, lineText.toString());
			}
		}
		catch (final Exception e)
		{

		}

		return sb.toString();
	}

	//*** drops every ContactEntry conversation together with its lines
	public void removeContactEntries()
	{
		if (openChats != null)
		{
			synchronized (openChats)
			{
				// Matches are gathered first and removed afterwards, so the removals do not
				// disturb the scan of openChats.
				final Vector entries = new Vector(openChats.size());

				for (int i=0; i<openChats.size(); i++)
				{
					if (openChats.elementAt(i) instanceof ContactEntry)
					{
						entries.addElement(openChats.elementAt(i));
					}
				}

				if (entries.size() > 0)
				{
					for (int i=0; i<entries.size(); i++)
					{
						// chatLines and openChats are removed at the same index to keep them aligned.
						final int index = openChats.indexOf(entries.elementAt(i));

						((Vector)chatLines.elementAt(index)).removeAllElements();
						chatLines.removeElementAt(index);
						openChats.removeElementAt(index);
					}
				}

				// The current conversation keeps its place; when it is gone the first one, or none,
				// is selected.
				selected = indexOfConversation(currentItem);

				if (selected == -1)
				{
					currentItem = (openChats.size() > 0) ? openChats.elementAt(0) : null;
					selected = (openChats.size() > 0) ? 0 : -1;
				}
			}
		}
	}

	public void removeContact (Object conversation, Contact2 c)
	{
		((ContactGroup)conversation).removeContact(c);
	}

	public void addContact(Object conversation, Contact2 c)
	{
		// The conversation must be a ContactGroup; c is added only if it is not already among its
		// contacts.
		final ContactGroup group = (ContactGroup)conversation;

		if (group.getContacts().indexOf(c) == -1)
		{
			group.addContact(c);
		}
	}

	//*** selects item, but doesn't draw
	public boolean select(final Object item)
	{
		// Returns whether item was new. Even when item matched an existing slot by contact or
		// name, it becomes currentItem, so currentItem can be a different object from the one
		// stored in openChats.
		final boolean added = addConversation(item);

		currentItem = item;

		selected = indexOfConversation(item);

		updateScroll();
		return added;
	}

	/**
	 * Header lines and the five tags that paint draws on a background count as system lines; null
	 * does not.
	 */
	private boolean isSystemLine(final String msg)
	{
		if (msg != null && (msg.startsWith("\tFROM:") || msg.startsWith("\tSTATUS\t") || msg.startsWith("\tCHATSTATE\t")
				|| msg.startsWith("\tOTHER\t") || msg.startsWith("\tGROUP\t") || msg.startsWith("\tROOMINFO\t")))
		{
			return true;
		}

		return false;
	}

	/**
	 * Requires a valid selected index. The first remaining conversation becomes current, or none
	 * if the list is empty; colorMap frees that slot or clears all slots.
	 */
	public void removeCurrent()
	{
		((Vector)chatLines.elementAt(selected)).removeAllElements();
		chatLines.removeElementAt(selected);

		synchronized (openChats) {
			openChats.removeElementAt(selected);
		}

		if (openChats.size() > 0)
		{
			colorMap.removeSlot(selected);
			selected = 0;
			currentItem = openChats.elementAt(selected);
			updateScroll();
		}
		else
		{
			selected = -1;
			currentItem = null;
			colorMap.clearSlots();
		}

		this.getModel().setThumbHeight(-1);

		refreshScreen();
	}

	/**
	 * Adds the conversation if needed, then appends a header with the sender (or the text-611
	 * name) and the current time, followed by the message parsed by ChatUtil.parse. Kind 2 becomes
	 * segment lines; any other kind is wrapped into plain lines at maxTextWidth. An empty msg adds
	 * only the conversation.
	 */
	public void addMessage(final Object conversation, final String fromName, final String msg, final String override)
	{
		//*** the sender's name is only used when a conversation is given
		String sender = null;

		if (conversation != null)
		{
			addConversation(conversation);
			sender = fromName;
		}

		if (msg.length() > 0)
		{
			final String headerName = (sender==null)?ChatController.getText(611):sender;

			final String fromPart = "\tFROM:"+headerName+"\t";

			//*** make time stamp (right now)
			final String time = BaseScreen2.formatTime(System.currentTimeMillis());

			final String timePart = "\tTIME:"+time+"\t";

			final String headerText = fromPart+timePart;

			final int index = (conversation == null)?selected:indexOfConversation(conversation);

			if (index != -1)
			{
				final Vector recipient = (Vector)chatLines.elementAt(index);

				//*** clear old messages if buffer getting full
				if ((recipient.size()+1) > 50)
				{
					recipient.removeElementAt(0);
				}

				final ChatUtil headerLine = new ChatUtil(headerText);
				recipient.addElement(headerLine);

				final ChatUtil m = ChatUtil.parse(msg);

				ChatUtil[] lines = null;

				if (m.kind != 2)
				{
					final String[] pieces = BaseScreen2.wrapTextLines(m.text, smallFont, maxTextWidth, maxTextWidth, true);

					lines = new ChatUtil[pieces.length];

					for (int i=0; i<pieces.length; i++)
					{
						lines[i] = new ChatUtil(pieces[i]);
					}
				}
				else
				{
					lines = m.wrapToSegments(smallFont, maxTextWidth);
				}

				// The check size > 1 keeps the header just added. Example: 45 lines plus the
				// header make 46, and 10 body lines remove the 6 oldest, leaving 40 + 10 = 50.
				while (recipient.size() + lines.length > 50 && recipient.size() > 1)
				{
					recipient.removeElementAt(0);
				}

				// Only the last 49 body lines are kept, so the header and body fit in 50. Example:
				// 60 pieces give start 11, so pieces 11 to 59 are added.
				final int start = (lines.length > 49)?lines.length-49:0;

				for (int l=start; l<lines.length; l++)
				{
					recipient.addElement(lines[l]);
				}

				//*** notify the visible conversation about a message elsewhere
				if (conversation != null && indexOfConversation(conversation) != selected
					&& !(conversation instanceof ContactEntry))
				{
					addSystemLines(currentItem, "OTHER", ChatController.getFormattedText(3003, sender));
				}

				updateScroll();
				refreshScreen();
			}
		}
	}

	public Vector getConversations()
	{
		return openChats;
	}

	//*** returns true if the item was not there yet and has been added
	public boolean addConversation (final Object item)
	{
		// Presence follows indexOfConversation, so an equal contact or a ContactEntry with the
		// same name counts as already open.
		final boolean match = (indexOfConversation(item) == -1)?false:true;

		if (!match)
		{
			synchronized (openChats) {
				openChats.addElement(item);
			}

			// The line vector is appended in step with openChats, so both share the same index.
			final Vector m = new Vector(50);
			chatLines.addElement(m);

			// With no conversation selected (the last one was closed), the new one is selected.
			if (selected == -1)
			{
				selected = openChats.size() - 1;
				currentItem = item;
			}
		}

		return !match;
	}

	public Object getCurrentItem()
	{
		return this.currentItem;
	}

	/**
	 * Matches with indexOf first. Failing that, it compares Contact2 items by sameContact and
	 * ContactEntry items by case-insensitive name, so a different object for the same contact
	 * finds the existing slot. Returns -1 when nothing matches.
	 */
	final private int indexOfConversation(Object conversation)
	{
		int index = -1;

		synchronized (openChats)
		{
			if (openChats != null && openChats.size() > 0)
			{
				//*** see if we already have item
				index = openChats.indexOf(conversation);

				if (index == -1 && conversation instanceof Contact2)
				{
					for (int i=0; i<openChats.size(); i++)
					{
						final Object o = openChats.elementAt(i);

						if (o instanceof Contact2)
						{
							if (((Contact2)o).sameContact( ((Contact2)conversation)))
							{
								index = i;
								break;
							}
						}
					}
				}

				if (index == -1 && conversation instanceof ContactEntry)
				{
					for (int i=0; i<openChats.size(); i++)
					{
						Object o = openChats.elementAt(i);

						if (o instanceof ContactEntry)
						{
							if (((ContactEntry)o).name.toLowerCase().equals(((ContactEntry)conversation).name.toLowerCase()))
							{
								index = i;
								break;
							}
						}
					}
				}
			}
		}

		return index;
	}

	static private ValueSelector conversationBar = null;

	/**
	 * Cleared by computeLineHeight when the font is taller than the scroll step.
	 */
	private boolean centerText = true;

	private Vector chatLines;
	private Vector openChats;

	private Font smallFont;

	private int smallTextBaseline;

	private Font font;

	private int textBaseline;
	private int fontHeight;

	private int lineHeight;

	private Object currentItem;

	private int viewHeight;

	private int maxTextWidth;

	/**
	 * Static, so all panels share it; it is true while the user has scrolled away from the bottom.
	 */
	private static boolean userScrolling = false;

	/**
	 * Index of the shown conversation in openChats and chatLines, or -1 for none.
	 */
	private int selected;

	/**
	 * A ChatUtil used as the per-slot color table for header bars.
	 */
	private ChatUtil colorMap = null;

	public boolean isReady(){return false;}

	public MessagePanel(final int savedLimit, final int viewHeight, final BaseScreen2 owner) 
	{
		// savedLimit is the row width for bars; reserved gets the same value before initFonts
		// builds the conversation bar with it. maxTextWidth is the screen width less 8.
		super(0, 20, 0, 0, 0, 0, owner);
		this.savedLimit = savedLimit;
		reserved = this.savedLimit;
		saveLimit();
		this.viewHeight = viewHeight;

		openChats = new Vector();
		chatLines = new Vector();

		colorMap = new ChatUtil(false);

		initFonts(owner);

		maxTextWidth = model.getScreenWidth() - 5 - 1 - 2;
	}

	/**
	 * Only the two vectors are replaced; selected, currentItem and colorMap keep their values.
	 */
	public void reset()
	{
		openChats = null;
		chatLines = null;

		openChats = new Vector();
		chatLines = new Vector();
	}

	public static ValueSelector getConversationBar()
	{
		return conversationBar;
	}

	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("do");
	}

	/**
	 * Dropping the static bar makes the next initFonts create a new one.
	 */
	public static void staticSuperCleaningRoutine ()
	{
		conversationBar = null;
		userScrolling = false;
	}
}

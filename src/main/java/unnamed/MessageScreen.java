/*
 * Lists one category of chat history or contact requests, chosen by mode, and acts on it through
 * popup commands. releasePlayer sets the title and loads the messages Vector for the mode,
 * rebuildList wraps it in a MessageList, and startPlayer picks the popup commands.
 * onPopupDismissed uses the list's selection as an index into messages to switch mode, open a chat
 * or ask for deletion. setC then deletes according to the confirmDelete flag that was set just
 * before the dialog opened with this screen as its callback.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class MessageScreen extends BaseScreen2 implements IntCallback, IndexListener
{
	private Contact2 conversation;
	/**
	 * Holds BoshChat entries; the MessageList selection index is used directly as an index into
	 * this Vector.
	 */
	private Vector messages;
	private MessageList messageList;
	/**
	 * False tells setC to delete only the selected entry, true to delete every entry of the
	 * current mode.
	 */
	private boolean confirmDelete;
	/**
	 * Selects the category shown, 1 to 8; 2 limits the popup commands, 5 shows pending contacts
	 * and 8 shows the app's visible contacts.
	 */
	private int mode;

	static
	{
		MultiME.classLoaded("ef");
	}

	public boolean consumesKey(int key, int action)
	{
		return false;
	}

	public MessageScreen(int mode, boolean flag)
	{
		this.mode = mode;
		this.app.getConnection().addListener(this);
	}

	public void setX(int value)
	{
		this.app.restoreScreen();
	}

	public void setY(int value)
	{
		this.app.requestRepaint();
	}

	public void paintOverlay(Graphics graphics)
	{
	}

	public void onBackKey()
	{
		this.app.goBack();
	}

	public int getTotalHeight()
	{
		return this.messageList != null ? this.messageList.getMax() : 0;
	}

	public int getScrollOffset()
	{
		return this.messageList != null ? this.messageList.getPhase() : 0;
	}

	public void resetItems()
	{
		if(this.messageList != null)
		{
			this.messageList.updateLimit();
			this.messageList.saveLimit();
		}
	}

	public void stopPlayer()
	{
	}

	public void onSelect(int key)
	{
		if(key == 1)
		{
			if(isCurrentScreen()) {
				startPlayer();
			}
			
			this.app.setChatVisible(true);
		}
	}

	public void onSpecialKey()
	{
	}

	public void startPlayer()
	{
		if(this.messages != null && this.messages.size() > 0)
		{
			// The array is sized to the commands added below: mode 1 fills five slots with
			// organise (4), command 11, a separator, delete one (1) and delete all (2), while mode
			// 2 gets only the last two.
			int extraCount = mode != 2 ? 5 : 2;
			Command2[] optionsCommands = new Command2[extraCount];

			int item = 0;
			if(mode != 2)
			{
				optionsCommands[item++] = new Command2(4, ChatController.getText(1090), null, true, true);
				optionsCommands[item++] = new Command2(11, ChatController.getText(1098), null, true, false);
				optionsCommands[item++] = new Command2(false);
			}

			optionsCommands[item++] = new Command2(1, ChatController.getText(1009));
			optionsCommands[item++] = new Command2(2, ChatController.getText(1010));

			setPopups(optionsCommands);
		} else if (mode != 8 && mode != 2) {
			setPopups(new Command2[]
					{
							new Command2(4, ChatController.getText(1090), null, true, true),
							new Command2(11, ChatController.getText(1098), null, true, false)
					});
		}
	}

	private void rebuildList()
	{
		// Only a null Vector shows the placeholder; an empty one still builds a MessageList.
		if(this.messages == null)
			addItem(new TextLabel(getScreenWidth() / 2, 65, this.currentFont.getHeight() * 2, 0, 0, 0, this, "No new messages...", this.currentFont));
		else
		{
			this.messageList = new MessageList(screenWidth, this.contentHeight, this, mode);
			this.messageList.setMessages(this.messages);
			addItem(this.messageList);
		}

		startPlayer();
		setRightText(ChatController.getText(1006));
	}

	public void releasePlayer()
	{
		// The title is text 514 plus a mode-specific suffix in parentheses, except mode 2, which
		// uses text 515 alone; unknown modes give an empty title.
		String title = "";

		switch (this.mode)
		{
			case 1:
				title = ChatController.getText(514) + " (" + ChatController.getText(520) + ")";
				break;
			case 2:
				title = ChatController.getText(515);
				break;
			case 3:
				title = ChatController.getText(514) + " (" + ChatController.getText(516) + ")";
				break;
			case 4:
				title = ChatController.getText(514) + " (" + ChatController.getText(517) + ")";
				break;
			case 5:
				title = ChatController.getText(514) + " (" + ChatController.getText(518) + ")";
				break;
			case 6:
				title = ChatController.getText(514) + " (" + ChatController.getText(603) + ")";
				break;
			case 7:
				title = ChatController.getText(514) + " (" + ChatController.getText(519) + ")";
				break;
			case 8:
				title = ChatController.getText(514) + " (" + ChatController.getText(522) + ")";
				break;
			default:
				title = "";
				break;
		}

		setConnectionText(ellipsize(this.textFont, screenWidth, title));

		// Mode 8 loads visible contacts, mode 5 wraps the pending contacts (null stays null and
		// shows the placeholder), and any other mode loads and sorts its history.
		if(mode != 8)
		{
			if(mode == 5)
			{
				Vector items = ChatController.getPendingContacts();
				this.messages = items != null ? BoshChat.wrapContacts(items) : null;
				rebuildList();
			} else
			{
				Vector items = BoshChat.sortContacts(ChatUtil.getHistory(mode, false));
				this.messages = items;
				rebuildList();
			}
		} else
		{
			Vector items = this.app.collectVisibleContacts();
			this.messages = items;
			rebuildList();
		}
	}

	public void onPopupDismissed(Command2 command)
	{
		switch (command.type)
		{
			case 1:
			{
				this.confirmDelete = false;
				// Needs an existing messageList with a valid selection; the prompt depends on the
				// selected entry's type and falls back to text 8501.
				int selectedIndex = this.messageList.getSelectedIndex();
				BoshChat selectedItem = (BoshChat) this.messages.elementAt(selectedIndex);
				String msg = ChatController.getText(8501);

				if(selectedItem.messageType == 4)
					msg = ChatController.getText(8503);
				else if(selectedItem.messageType == 5)
					msg = ChatController.getText(8505);
				else if(selectedItem.messageType == 7)
					msg = ChatController.getText(8509);
				else if(selectedItem.messageType == 6)
					msg = ChatController.getText(8507);

				this.app.showDialog(7, null, msg, this);
				break;
			}
			case 2:
			{
				this.confirmDelete = true;
				String msg = ChatController.getText(8502);

				// The delete-all prompt depends on the mode and falls back to text 8502 for modes
				// 1, 2 and 3.
				if(this.mode == 4)
					msg = ChatController.getText(8504);
				else if(this.mode == 5)
					msg = ChatController.getText(8506);
				else if(this.mode == 7)
					msg = ChatController.getText(8510);
				else if(this.mode == 6)
					msg = ChatController.getText(8508);
				else if(this.mode == 8)
					msg = ChatController.getText(8511);

				this.app.showDialog(7, null, msg, this);
				break;
			}
			case 4:
			{
				byte itemCount = 4;
				int itemIndex = 0;
				// Six slots (itemCount 4 plus 2) match the six commands added before the nested
				// popup opens.
				Command2[] organiseMenu = new Command2[itemCount + 2];
				organiseMenu[itemIndex++] = new Command2(9, ChatController.getText(1095));
				organiseMenu[itemIndex++] = new Command2(5, ChatController.getText(1091));
				organiseMenu[itemIndex++] = new Command2(8, ChatController.getText(517));
				organiseMenu[itemIndex++] = new Command2(6, ChatController.getText(1092));
				organiseMenu[itemIndex++] = new Command2(10, ChatController.getText(1096));
				organiseMenu[itemIndex++] = new Command2(7, ChatController.getText(1093));
				openNestedPopup(organiseMenu, command, ChatController.getText(1090));
				break;
    	    }
			case 5:
			{
				// Commands 5 to 11 each switch to one mode, for example 5 to mode 1 and 11 to mode
				// 8, then call resetAndRedraw.
				this.mode = 1;
				resetAndRedraw();
				break;
			}
			case 6:
			{
				this.mode = 3;
				resetAndRedraw();
				break;
			}
			case 7:
			{
				this.mode = 5;
				resetAndRedraw();
				break;
			}
			case 8:
			{
				this.mode = 4;
				resetAndRedraw();
				break;
			}
			case 9:
			{
				this.mode = 7;
				resetAndRedraw();
				break;
			}
			case 10:
			{
				this.mode = 6;
				resetAndRedraw();
				break;
			}
			case 11:
			{
				this.mode = 8;
				resetAndRedraw();
				break;
			}

			case 13:
			case 14:
			case 15:
			case 16:
				// Opens a chat with the selected entry's sender; when the app has no matching
				// contact, a new Contact2 is built from the entry's sid and nickname.
				int index = this.messageList.getSelectedIndex();
				BoshChat message = (BoshChat) this.messages.elementAt(index);
				Contact2 c = this.app.findContact(message.sid);
				
				if(c == null)
				{
					c = new Contact2(message.sid, message.nickname, null, null, 0, null);
				}
				
				conversation = c;

				this.app.getBoshChat().setTarget(conversation);
				this.app.getBoshChat().clearSelection();
				
				// Each command sets a different BoshChat state before open, for example 13 sets 3
				// and 15 sets 2; 15 also sets pendingCommand to 3.
				switch(command.type) {
					case 13:
						
						BoshChat.setState(3);
						this.app.getBoshChat().open();
						break;
						
					case 14:
						
						BoshChat.setState(1);
						this.app.getBoshChat().open();
						break;

					case 15:
						
						this.pendingCommand = 3;
						BoshChat.setState(2);
						this.app.getBoshChat().open();
						break;
					
					case 16:
						
						BoshChat.setState(4);
						this.app.getBoshChat().open();
						break;
				}
				break;
		}
	}

	public void setC(int key)
	{
		if(!this.confirmDelete)
		{
			if(this.messageList != null && this.messages != null)
			{
				int selectedIndex = this.messageList.getSelectedIndex();
				BoshChat selectedItem = (BoshChat) this.messages.elementAt(selectedIndex);

				// A type-5 entry sends commands 8 and 6 with "0" for its sid and removes the same
				// index from the pending-contacts Vector, which lines up with messages when mode 5
				// wrapped that Vector.
				if(selectedItem.messageType == 5)
				{
					this.app.getConnection().send(8, selectedItem.sid, "0", 0);
					this.app.getConnection().send(6, selectedItem.sid, "0", 0);
					Vector v = ChatController.getPendingContacts();

					if(v != null)
						v.removeElementAt(selectedIndex);
				} else
				{
					// Other types are removed from storage by type and request id.
					ChatUtil.deleteMessage(selectedItem.messageType, selectedItem.requestId);
				}

				this.messages.removeElementAt(selectedIndex);
			}
		} else if (this.mode  == 8) {
			ChatUtil.clearType(3);
			ChatUtil.clearType(1);
			ChatUtil.clearType(6);
			ChatUtil.clearType(7);
			ChatUtil.clearType(4);
			
			deleteAllMessages();
		} else if (this.mode != 5) {
			ChatUtil.clearType(this.mode);

			if(this.messages != null)
				this.messages.removeAllElements();
		} else {
			deleteAllMessages();
		}

		// Refreshes the list from the changed Vector, then recomputes the popups for the new size
		// before redrawing.
		messageList.setMessages(messages);
		this.app.restoreScreen();
		startPlayer();
		resetAndRedraw();
	}

	private void deleteAllMessages()
	{
		// Sends commands 8 and 6 for every type-5 entry, then empties both messages and the
		// pending-contacts Vector; nothing happens when messages is null.
		if(this.messages != null)
		{
			for(int i = 0; i < this.messages.size(); ++i)
			{
				BoshChat b = (BoshChat) this.messages.elementAt(i);

				if(b.messageType == 5)
				{
					this.app.getConnection().send(8, b.sid, "0", 0);
					this.app.getConnection().send(6, b.sid, "0", 0);
				}
			}

			this.messages.removeAllElements();
			Vector v = ChatController.getPendingContacts();

			if(v != null)
				v.removeAllElements();
		}
	}

	public static void staticClinitSuperClone()
	{
		MultiME.classLoaded("ef");
	}

	public static void staticSuperCleaningRoutine()
	{
	}
}

/*
 * Lets the user pick how to reach one contact and reports how that request went. releasePlayer
 * builds the option list: three entries for a registered account, two otherwise. stopPlayer shows
 * a progress dialog, makes this screen the connection listener and sends the buzz that matches the
 * selected entry. accept passes controller stanzas to the application and turns status stanzas
 * into a confirmation or error dialog. The confirmPending flag, set when a confirmation is shown,
 * decides in setC whether closing that dialog also leaves the screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class ChoiceScreen extends BaseScreen2 implements IntCallback,ElementListener {

   private Contact2 owner; // the contact this screen is about
   /**
    * Created in releasePlayer, which must run before stopPlayer reads the selection from it.
    */
   private OptionList choiceList; 
   /**
    * Set when a confirmation dialog is shown and cleared on an error.
    */
   private boolean confirmPending = false;

   static {
	   MultiME.classLoaded("b");
   }
   
   /**
    * Create a ChoiceScreen for a contact.
    * @param contact The contact.
    */
   public ChoiceScreen(Contact2 contact) {
   	   this.owner = contact;
   	   super.showHint = true;

   }
   
   public boolean consumesKey(int keyCode,int action) {
   	   // Returns false for every key code and action.
   	   return false;
   }
   
   public void paintOverlay(Graphics g) {
   }
   
   public void onPopupDismissed(Command2 c) {
   }

   public void onSpecialKey() {
   }
   
   public void onBackKey() {
	   super.app.goBack();
   }
   
   /**
    * setX is used to instruct the listener that the listened
    * to component has generated an event.
    * @param x An integer constant from BaseScreen2.
    */
   public void setX(int x) {
	   // The value of x is not examined; every call restores the screen.
	   super.app.restoreScreen();
   }

   public void onResult(int result) {
	   super.app.restoreScreen();
   }
   
   /**
    * setC is used to instruct the listener that the listened
    * to component has generated an event.  Integer events are
    * used to report status updates. 
    * @param c An integer constant from BaseScreen2.
    * @see BaseScreen2
    */
   public void setC(int c) {
   	   
   	   // Only event 3 is acted on. With a confirmation pending, the app goes back first and then
   	   // restores the screen; otherwise the screen is only restored.
   	   if (c == 3) {
   		   if  (confirmPending)
   		     super.app.goBack();   		   
   		   super.app.restoreScreen();
   	   }
   	  
   }
   

   public void accept(XmlElement element,int eventType) {
  	 String label,message;
  	 
  	 if (element instanceof IqStanza) {
  		 IqStanza stanza = (IqStanza)element;
  		 
  		 // chat stanzas are handled by the application
  		 if (ChatUtil.isControllerStanza(stanza)) {
  			 super.app.accept(element,eventType);
  			 return;
  		 }
  		 
  		 // status stanzas are reported to the user here
  		 if (ChatUtil.isStatusStanza(stanza)) {
  			 switch (eventType) { 	    		   
  			 // Event 3 marks a confirmation as pending and shows a dialog naming the contact, with
  			 // this screen as the callback.
  			 case 3:
  				 this.confirmPending = true;
  				 label = ChatController.getFormattedText(4501,owner.getDisplayName());
  				 super.app.showDialog(3,null,label,this);
  				 break;
  			 case 4:
  				 // Clearing the flag means a later setC(3) restores the screen without going back.
  				 this.confirmPending = false;
  				 int errorCode = ChatUtil.getErrorCode((XmlElement)stanza);
  				 int errorType = ChatUtil.getErrorType(stanza);

  				 // The pair of error type and code picks the message. For example, type 2 with
  				 // code 5 joins texts 7007 and 7006 with a space. A pair not listed here falls
  				 // back to the stanza's own error text.
  				 if (errorType == 2 && errorCode == 5) {
  					 message = ChatController.getText(7007)+" "+
  					           ChatController.getText(7006);
  				 } 
  				 else if (errorType == 2 && errorCode == 1) {
  					 message = ChatController.getFormattedText(7005,owner.getDisplayName());
  				 }
  				 else if (errorType == 3 && errorCode == 5) {
  					 message =ChatController.getFormattedText(7008, owner.getDisplayName())+
  					         " "+ChatController.getText(7006);	
  				 }
  				 else if (errorType == 4 && errorCode == 5) {
  					 message =ChatController.getFormattedText(7009, owner.getDisplayName())+
  					         " "+ChatController.getText(7006);	
  				 }
  				 else if (errorType == 5 && errorCode == 1) {
  					 message =ChatController.getFormattedText(7010, owner.getDisplayName());  						    				 
  				 }
  				 else if (errorType == 6 && errorCode == 1) {
  					 message =ChatController.getFormattedText(7011, owner.getDisplayName());  						    				 
  				 }
  				 else 
  					 message =  ChatUtil.getErrorText(stanza);  	    				 
  				 
  				 // A fixed text is shown when no message was found.
  				 if (message == null)
  					 message = "Unknown error.";
  				 super.app.showDialog(3,null,message,this);
  				 break;
  			 }
  		 }
  	 }
   }
   
   public void stopPlayer() {
	   // The dialog names the contact, and the listener is set before the buzz is sent, so replies
	   // reach this screen.
	   super.app.showDialog(1,null,null,
	   		ChatController.getFormattedText(6004, owner.getDisplayName()),this,null);
	   super.app.getConnection().setListener(this);
	   if (super.app.getAccount().registered) {
		  // Indices follow the item order built in releasePlayer. A registered account has an
		  // extra first entry (text 7004, kind "call"), so index 1 sends "chat" here but "message"
		  // in the branch below. An index outside the list sends nothing.
		  switch (choiceList.getSelected()) {
  	    	 case 0: super.app.getConnection().sendBuzz(owner.jid,ChatController.getText(7004),"call");
  	    	 	break;
  	    	 case 1: super.app.getConnection().sendBuzz(owner.jid,ChatController.getText(7003),"chat");
  	    	 	return;
  	    	 case 2: super.app.getConnection().sendBuzz(owner.jid,ChatController.getText(7002),"message");
  	    	 	return;
  	    	 default:
  	    	 	break;
  	    	 }
	   } 
	   else {
  	       switch (choiceList.getSelected()) {
	  	    	 case 0: super.app.getConnection().sendBuzz(owner.jid,ChatController.getText(7003),"chat");
	  	    	 	return;
	  	    	 case 1: super.app.getConnection().sendBuzz(owner.jid,ChatController.getText(7002),"message");
	  	    	 	return;
	  	    	 default:
	  	    	 	break;
  		   }
	   }	   
	   
   }
  
   public void releasePlayer() {
      // The connection text is cut to the screen width before it is set.
      setConnectionText(ellipsize(super.textFont,BaseScreen2.screenWidth,
    		            ChatController.getFormattedText(545, owner.getDisplayName())));
      
	  choiceList = new OptionList(BaseScreen2.screenWidth,
			   super.contentHeight,4,this,2,super.currentFont);
	  addItem(choiceList);
	  choiceList.setTitle(ChatController.getFormattedText(7001,owner.getDisplayName()),super.currentFont);
	  String[] items;
	  
      // This item order must match the index switches in stopPlayer.
      if (super.app.getAccount().registered) {
    	  items = new String[3];
          items[0] = ChatController.getText(7004); 
          items[1] = ChatController.getText(7003); 
          items[2] = ChatController.getText(7002); 
      }
      else {
    	  items = new String[2];    	  
          items[0] = ChatController.getText(7003); 
          items[1] = ChatController.getText(7002); 
      }
      choiceList.setItems(items);
      // The first item starts checked, so a selection exists before the user moves.
      choiceList.setChecked(0, true);
      
	  super.setHintText(ChatController.getText(1024));
	  super.setRightText(ChatController.getText(1007));	   
   }

   /**
    * Repeats the registration call made by the static initializer.
    */
   public static void staticClinitSuperClone() {
	   MultiME.classLoaded("b");
   }

   public static void staticSuperCleaningRoutine() {
   }
}

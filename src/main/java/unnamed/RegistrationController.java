package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import multime.FakeDisplay;
import multime.MultiME;

/** 
 * Registers an account on a Jabber server with a jabber:iq:register
 * request and shows the progress on a wait screen.
 */
public final class RegistrationController implements RequestHandler,CommandListener,Runnable {
	/**
	 * The wait screen is created and shown before the connect thread starts, so progress and the
	 * cancel command are visible while connecting.
	 */
	private FakeDisplay display;
	private Displayable previousScreen;
	private AccountSettings account;
	private Connection connection;
	private WaitScreen waitScreen;
	private volatile boolean cancelled;
	private Command okCommand = new Command(Strings.okLabel, Command.OK, 1);
	private Command cancelCommand = new Command(Strings.cancelLabel, Command.BACK, 2);

	static {
		MultiME.classLoaded("av");
	}
	
   /**
    * @param account   the target account for registration.
    * @param display   FakeDisplay used to display screens.
    * @param previousScreen the screen to return to when the user leaves.
    */
   public RegistrationController(AccountSettings account,FakeDisplay display,Displayable previousScreen) {
	   this.display = display;
	   this.previousScreen = previousScreen;
	   this.account = account;
	   waitScreen = WaitScreen.create(display);
	   waitScreen.update(Strings.connecting,5);
	   display.setCurrent(waitScreen);
	   waitScreen.addCommand(cancelCommand);
	   waitScreen.setCommandListener(this);
	   
	   // connect on a separate thread
	   new Thread(this).start();
   }
   
   /**
    * This method is the main method of the thread. It opens the connection.
    */
   public final void run() {
	   	   
	   // Any failure while connecting is only printed and the wait screen is dismissed; the
	   // previous screen is not restored here.
	   try {
		   waitScreen.update(Strings.connectingTo+account.host, 30);
		   Thread.sleep(500); 
		   connection = account.createConnection();
		   connection.setListener(this);
		   connection.connect();
	   }
	   catch (Exception e) {
		   e.printStackTrace();
		   waitScreen.dismiss();
	   }	      
   }
   
   /**
    * Prints the stack trace of an error.
    * @param e The exception.
    */
   public final void onError(Exception e) {
	   if (e != null)
		   e.printStackTrace();
   }
   
   /**
    * Sends a jabber:iq:register query with id "regac" carrying the account's username and
    * password. The connection must already exist, so this is only usable after run() has created
    * it.
    */
   public final void notifyFinished() {

	   // A cancel pressed while connecting closes the connection here, once it is open.
	   if (cancelled) {
		   connection.disconnect();
		   return;
	   }
	   waitScreen.update(Strings.registering, 60);
	   // create a new iq-register request
	   GetRequest request = new GetRequest(null,0,"regac");
	   Request query = request.addQuery("query", "jabber:iq:register");
	   query.setField("username", account.username);
	   query.setField("password", account.password);
	   connection.send(request);

   }
   
   /**
    * handle receives responses from the server and shows
    * the result of the registration.
    * @param xml xml response received from the server
    * @return always 1. 
    */
   public final int handle(Request xml) {
	   
	   // Only GetRequest responses are handled; anything else is ignored, and the return value is
	   // 1 either way.
	   if (xml instanceof GetRequest) {
		   String message;
		   int progress = 100;
		   
		   // On success the cancel command is swapped for OK; on failure progress drops to 0 and
		   // the server's error description is appended.
		   if (xml.getResultType().equals("result") ) {
			   message = Strings.registrationOk;
			   waitScreen.removeCommand(cancelCommand);
			   waitScreen.addCommand(okCommand);
		   }
		   else {
			   message = Strings.registrationFailed+Response.describe(xml).toString();
			   progress = 0;
		   }
		   waitScreen.update(message,progress);
		   // The connection is closed after either outcome, since registration is a single request
		   // and response.
		   connection.disconnect();
	   }
	   return 1;
   }
   
   /**
    * commandAction is the CommandListener.commandAction implementation.
    * It removes this object from being the command listener, and removes
    * the cancel command. Then it disconnects the connection and goes back
    * to the previous screen. 
    */
   public final void commandAction(Command command,Displayable displayable) {
	   
	   // If MultiME consumes the command, this screen does nothing more.
	   if (MultiME.previewCommandAction(this,command,displayable))
		   return;

	   cancelled = true;
	   waitScreen.setCommandListener(null); // remove this from command listener
	   waitScreen.removeCommand(cancelCommand);
	   // Errors from disconnecting are ignored, including a cancel pressed before run() has
	   // created the connection; notifyFinished then closes it.
	   try {
		   connection.disconnect();
	   }
	   catch (Exception e) {
	   }
	   restorePreviousScreen();
   }
   
   /**
    * restore the screen that was given to the constructor.
    */
   private void restorePreviousScreen() {
	   if (display != null)
		   display.setCurrent(previousScreen);         
   }

   public static void staticClinitSuperClone() {
	   MultiME.classLoaded("av");
   }

   public static void staticSuperCleaningRoutine() {
   }
   
}

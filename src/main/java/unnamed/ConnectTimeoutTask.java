package unnamed;

import java.util.TimerTask;

import multime.MultiME;

/**
 * Timeout task for a StatusScreen. The action depends on the screen state when it fires.
 */
public class ConnectTimeoutTask extends TimerTask {
    private final StatusScreen owner;

    static {
        MultiME.classLoaded("br");
    }

    public void run() {               
    	// stop the timer so this task runs only once
    	owner.timeoutTimer.cancel();
        
        // In state 1 it stops the panel's animated header, shows the timeout text, clears the pending
        // request and waits, then notifies the listener. In state 18 it reconnects and returns
        // without notifying. Any other state only notifies.
        if(StatusScreen.getScreenState(owner) == 1) {
            if(null != StatusScreen.getMessagePanel(owner) && null != StatusScreen.getMessagePanel(owner).getHeader()) {
                StatusScreen.getMessagePanel(owner).getHeader().stop();
            }
            
            if(null!=StatusScreen.getMessagePanel(owner)) {                
                StatusScreen.getMessagePanel(owner).setLines(new String[] { ChatController.getText(6001) });
                StatusScreen.getCoreAlt(owner).requestRepaint();
            }
            
            StatusScreen.getCore(owner).pendingSender = null;
            
            try {
                // Blocks the timer thread for 3 seconds before the listener is called. An
                // interrupt only shortens the wait.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                // ignore
            }
        }
        else if(StatusScreen.getScreenState(owner) == 18) {                                 
            StatusScreen.getCoreCopy(owner).reconnect();
            return;
        }        
        
        if(StatusScreen.getListener(owner) != null) {
            StatusScreen.getListener(owner).setY(StatusScreen.getScreenState(owner));
        }
    }

    private ConnectTimeoutTask(StatusScreen screen) {
        owner = screen;
    }

    public ConnectTimeoutTask(StatusScreen screen, ChatUtil session) {
        this(screen);
    }

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("br");
	}

	public static void staticSuperCleaningRoutine() {
	}
}

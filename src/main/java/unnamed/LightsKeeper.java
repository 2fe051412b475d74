/*
 * A background thread that calls Nokia DeviceControl.setLights(0, 100) every five seconds, setting
 * light 0 to full level, until it is interrupted.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;

import multime.MultiME;

public final class LightsKeeper extends Thread {

    static {
        MultiME.classLoaded("dc");
    }

    public final void run() {

        while (true) {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException exception) {
                // An interrupt during the wait ends the thread before the next lights call.
                break;
            }
            DeviceControl.setLights(0, 100);
        }
    }
    
    public static void staticClinitSuperClone() {
        
        MultiME.classLoaded("dc");
    }

    public static void staticSuperCleaningRoutine() {
    }
}

/*
 * Takes a snapshot from the owner's video control on a separate thread and shows its formatted
 * size as a message. A MediaException or SecurityException shows its own dialog reported to
 * listener, and running out of memory triggers garbage collection. The finally block closes the
 * player and clears the player and video control on every path, so each snapshot needs a fresh
 * player.
 */
package unnamed;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import multime.MultiME;

public class SnapshotThread extends Thread {
    private final OptionsScreen listener;
    private final OptionsScreen owner;

    static {
        MultiME.classLoaded("at");
    }

    public SnapshotThread(OptionsScreen owner, OptionsScreen listener) {
        this.owner = owner;
        this.listener = listener;
    }

    public void run() {
        String urlParams = OptionsScreen.selectedUrlOf(this.owner);
        // An empty selection falls back to an encoding parameter from
        // BaseScreen2.getSnapshotEncoding.
        if (urlParams.equals("")) {
            urlParams = "encoding=" + BaseScreen2.getSnapshotEncoding();
        }
        try {
            byte[] snapshot = OptionsScreen.getVideoControl(this.owner).getSnapshot(urlParams);
            String size = BaseScreen2.formatVersion(snapshot.length);
            OptionsScreen.getApp(this.owner).showMessage(ChatController.getFormattedText(6069, size), false, false);
        } catch (MediaException e) {
            OptionsScreen.getController(this.owner).showDialog(40, null, ChatController.getText(12519), this.listener);
            return;
        } catch (SecurityException se) {
            OptionsScreen.getOwnerApp(this.owner).showDialog(40, null, ChatController.getText(12522), this.listener);
            return;
        } catch (OutOfMemoryError e2) {
            ChatController.collectGarbageAndShowStatus();
            return;
        } finally {
            // Runs after the catch blocks return as well, so the owner never keeps a closed
            // player.
            if (OptionsScreen.getPlayer(this.owner) != null) {
                OptionsScreen.getPlayer(this.owner).close();
            }
            OptionsScreen.setPlayer(this.owner, (Player) null);
            OptionsScreen.setVideoControl(this.owner, (VideoControl) null);
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("at");
    }

    public static void staticSuperCleaningRoutine() {
    }
}

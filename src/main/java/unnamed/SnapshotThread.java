package unnamed;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import multime.MultiME;

/**
 * Takes one snapshot from the owner's video control off the UI thread, then releases the camera.
 */
public class SnapshotThread extends Thread {
    private final CameraScreen listener;
    private final CameraScreen owner;

    static {
        MultiME.classLoaded("at");
    }

    public SnapshotThread(CameraScreen owner, CameraScreen listener) {
        this.owner = owner;
        this.listener = listener;
    }

    public void run() {
        String urlParams = CameraScreen.getSelectedUrlOf(this.owner);
        // With no selected parameters, the default snapshot encoding is requested.
        if (urlParams.equals("")) {
            urlParams = "encoding=" + BaseScreen.getSnapshotEncoding();
        }
        try {
            byte[] snapshot = CameraScreen.getVideoControl(this.owner).getSnapshot(urlParams);
            // The size text is derived from the snapshot byte count.
            String size = BaseScreen.formatVersion(snapshot.length);
            CameraScreen.getAppSettings(this.owner).showMessage(Strings.getFormattedText(6069, size), false, false);
        } catch (MediaException e) {
            CameraScreen.getAppState(this.owner).showDialog(40, null, Strings.getText(12519), this.listener);
            return;
        } catch (SecurityException se) {
            CameraScreen.getSettingsOf(this.owner).showDialog(40, null, Strings.getText(12522), this.listener);
            return;
        } catch (OutOfMemoryError e2) {
            Strings.collectGarbageAndShowStatus();
            return;
        } finally {
            if (CameraScreen.getPlayer(this.owner) != null) {
                CameraScreen.getPlayer(this.owner).close();
            }
            CameraScreen.setPlayer(this.owner, (Player) null);
            CameraScreen.setVideoControl(this.owner, (VideoControl) null);
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("at");
    }

    public static void staticSuperCleaningRoutine() {
    }
}

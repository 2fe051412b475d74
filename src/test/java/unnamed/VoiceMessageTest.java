package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A voice message recorded, played and sent from the send form, on the device stand-ins
 * (microphone, AMR player). Needs the Prosody of stubs/prosody/start.sh.
 */
public class VoiceMessageTest {
    private static ChatController app;

    @Test
    public void voiceMessageRecordedPlayedAndSent() throws Exception {
        System.setProperty("video.snapshot.encodings", "encoding=png"); // a device that captures
        app = Client.start();
        Client.signIn(Client.newAccount("secret1"), "secret1");
        String to = Client.newAccount("secret1") + "@localhost";
        app.setPendingRosterList(new Contact2[] { new Contact2(to, null, "both", null, 0, null) });
        app.checkCameraAccess(false); // the first time: the microphone test
        awaitDialog(62);
        Client.press(-6); // Record: 5 s
        awaitDialog(63);
        Client.await(MediaSendForm.class);
        Client.press(-6); // Play the test recording
        awaitDialog(7);
        Client.press(-6); // heard it: on to the voice message
        awaitDialog(58);
        Client.press(-6); // Record
        awaitDialog(59);
        Thread.sleep(1000);
        Client.press(-7); // Stop
        MediaSendForm form = (MediaSendForm) Client.await(MediaSendForm.class);
        assertEquals(40, Client.field(form, "state"));
        long length = (Long) Client.field(form, "mediaLength");
        assertEquals(6 + length / 20, ((byte[]) Client.field(form, "mediaData")).length, 1); // AMR frames

        Client.press(-5); // Play
        awaitDialog(60);
        for (int i = 0; i < 100 && (Boolean) Client.field(form, "audioPlaying"); i++) {
            Thread.sleep(50);
        }
        Client.press(-7);
        Client.await(MediaSendForm.class);
        Client.press(-6); // Send
        for (int i = 0; i < 200 && ChatUtil.getHistory(2, false) == null; i++) {
            Thread.sleep(50);
        }
        assertEquals(to, ((BoshChat) ChatUtil.getHistory(2, false).firstElement()).sid); // sent to
    }

    private static void awaitDialog(int state) throws Exception {
        for (int i = 0; i < 200; i++) {
            BaseScreen2 shown = app.getCurrentScreen();
            if (shown instanceof StatusScreen && Client.field(shown, "screenState").equals(state)) {
                Thread.sleep(100);
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog " + state + " but " + app.getCurrentScreen());
    }
}

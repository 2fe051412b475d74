package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The photo job of the send form on the device stand-in camera, in the size chosen in the settings. */
public class MediaSendFormTest {
    private static ChatController app;

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("video.snapshot.encodings",
                "encoding=jpeg&width=160&height=120 encoding=jpeg&width=320&height=240");
        app = Client.start();
        Client.await(AccountFormScreen.class); // started
    }

    @Test
    public void photoTakenInTheChosenSizeReachesTheSendForm() throws Exception {
        app.openSettingsPage(10); // snapshot size: Default, 160 x 120, 320 x 240
        Client.await(OptionsScreen.class);
        Client.press(-2);
        Client.press(-2);
        Client.press(-5);
        Client.press(-6);
        assertEquals("encoding=jpeg&width=320&height=240", ChatController.getSharedInstance().selectedUrl);

        app.openMediaForm(32, null, false, new Contact2[] { new Contact2("peer@localhost", null, "both", null, 0, null) }, null, 0L);
        Client.press(-7); // the first photo's notice: the size is chosen, go on
        MediaSendForm form = (MediaSendForm) Client.await(MediaSendForm.class);
        Client.press(-6); // Capture
        for (int i = 0; i < 100 && Client.field(form, "image") == null; i++) {
            Thread.sleep(50);
        }
        assertSame(form, Client.await(MediaSendForm.class));
        assertEquals(31, Client.field(form, "state"));
        Image photo = (Image) Client.field(form, "image");
        assertEquals(320, photo.getWidth());
        assertEquals(240, photo.getHeight());
        assertEquals((byte) 0xFF, ((byte[]) Client.field(form, "mediaData"))[0]); // JPEG
    }
}

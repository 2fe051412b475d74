/*
 * Signs up with a name that already has an account, reading the image challenge from its pixels,
 * and expects the form to show text 2001 and to be in mode 2.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** A new user's registration at the chat client's start, against the Prosody of .ci/run. */
public class ChatRegistrationTest {
    /** The digits of the server stand-in's CAPTCHA (mod_services.lua): 3x5 cells, rows joined. */
    private static final String[] DIGITS = { "111101101101111", "010110010010111", "111001111100111",
            "111001111001111", "101101111001001", "111100111001111", "111100111101111", "111001001001001",
            "111101111101111", "111101111001111" };

    @Test
    public void takenNameIsRefused() throws Exception {
        String taken = Client.newAccount("secret123");
        Client.start();
        Client.await(AccountFormScreen.class);
        // The challenge image is item 5, so the test waits until the form has more than five
        // items.
        Client.waitFor(() -> Client.start().getCurrentScreen().items.length > 5); // with the CAPTCHA
        BaseScreen2 form = Client.start().getCurrentScreen();
        String answer = read((Image) Client.field(form.items[5], "icon"));
        for (String text : new String[] { taken, "secret123", "secret123", answer }) {
            Client.press(-5);
            Client.type(text);
            Client.press(-2);
        }
        Client.press(-6);
        Client.waitFor(() -> ChatController.getText(2001).equals(Client.field(AccountFormScreen.class, "errorText")));
        assertEquals(2, ((AccountFormScreen) Client.await(AccountFormScreen.class)).getMode());
    }

    /** The code the image shows, as the user reads it. */
    private static String read(Image image) {
        // The image is a grid of 17 by 7 square cells: one cell of margin, then three columns and
        // a gap for each digit. At scale 4, digit 1, column 2, row 0 is sampled at x (1+4+2)*4+2 =
        // 30 and y (1+0)*4+2 = 6, the centre of that cell.
        int scale = Math.min(image.getWidth() / 17, image.getHeight() / 7);
        StringBuilder code = new StringBuilder();
        for (int digit = 0; digit < 4; digit++) {
            StringBuilder cells = new StringBuilder();
            int[] pixel = new int[1];
            for (int row = 0; row < 5; row++) {
                for (int column = 0; column < 3; column++) {
                    image.getRGB(pixel, 0, 1, (1 + digit * 4 + column) * scale + scale / 2, (1 + row) * scale + scale / 2, 1, 1);
                    // A blue value under 128 counts as a dark, filled cell.
                    cells.append((pixel[0] & 0xff) < 128 ? '1' : '0');
                }
            }
            // The pattern's position in DIGITS is the digit. A pattern that is not found adds -1.
            code.append(java.util.Arrays.asList(DIGITS).indexOf(cells.toString()));
        }
        return code.toString();
    }
}

/*
 * Declares a callback that receives one String of text.
 */
package unnamed;

public interface TextCallback
{
    public void onText(String text);
}

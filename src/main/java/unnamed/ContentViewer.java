/*
 * Shows a file read whole into memory in one of three views, chosen by the constructor's type
 * argument: a media player announced by an alert, a decoded image on a Form, or an uneditable
 * TextBox of its text. The constructor runs the whole flow, loading the bytes first and falling
 * back to an error alert when none were read. commandAction serves every view it builds. Back
 * closes any player and returns to the screen that was current at construction, while Stop halts
 * playback and leaves the alert in place.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import multime.FakeDisplay;
import multime.MultiME;

public final class ContentViewer implements CommandListener
{
  static
  {
    MultiME.classLoaded("co");
  }

  private FakeDisplay display;

  /**
   * Screen that was current when the viewer was built; Back returns to it, and error alerts are
   * shown over it.
   */
  private Displayable previous;

  private Command backCommand = new Command( Strings.BACK, Command.BACK, 2 );

  private Command stopPlaybackCommand = new Command( Strings.stopLabel, Command.STOP, 3 );

  private int dataLength;

  private byte[] data;

  /**
   * Set only by playMedia and null for image and text views, which is why Back checks it before
   * closing.
   */
  private Player player;

  private Settings2 settings;

  /**
   * A type outside 1 to 3 still reads the file but changes nothing on screen.
   */
  public ContentViewer( FakeDisplay display, String fileName, int type )
  {
    this.display = display;
    previous = display.getCurrent();

    settings = Settings2.getInstance();

    // If loading fails, data stays null and dataLength 0; an error is shown in place of the file.
    loadData( fileName );
    if ( data == null )
    {
      Alerts.show( 3, previous, "Cannot read " + fileName );
      return;
    }

    // show based on type: 1 media, 2 image, 3 text
    if ( type == 1 )
    {
      playMedia( fileName );
    }
    if ( type == 2 )
    {
      showImage( fileName );
    }
    if ( type == 3 )
    {
      showText( fileName );
    }
  }

  private void loadData( String fileName )
  {
    FileReader f = FileReader.open( fileName );
    try
    {
      // Any exception while reading is swallowed here, and the close below runs whether or not
      // reading succeeded.
      data = f.readAll();
      dataLength = data.length;
    }
    catch ( Exception e )
    {}
    try
    {
      f.close();
    }
    catch ( Exception e )
    {}
  }

  private void showImage( String fileName )
  {
    Image img;
    try
    {
      // MIDP throws IllegalArgumentException when the bytes do not decode as an image; that case
      // becomes an error alert over the previous screen.
      img = Image.createImage( data, 0, dataLength );
    }
    catch ( IllegalArgumentException e )
    {
      Alerts.show( 3, previous, "Cannot show " + fileName );
      return;
    }

    Form form = new Form( fileName );
    ImageItem ii = new ImageItem( null, img,
        ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_CENTER, "[image]" );
    form.append( ii );

    form.addCommand( backCommand );
    form.setCommandListener( this );

    display.setCurrent( form );
  }

  private void showText( String fileName )
  {
    // Capacity is the byte count but at least 1, because TextBox rejects a maximum size of zero;
    // an empty file therefore gets a blank one-character box.
    TextBox tb = new TextBox( fileName + "(" + dataLength
        + " bytes)", null, Math.max( dataLength, 1 ),
        TextField.UNEDITABLE );
    tb.addCommand( backCommand );
    tb.setCommandListener( this );
    if ( dataLength > 0 )
    {
      String s = new String();
      try
      {
        // The device may grant less capacity than requested, so the text is cut to getMaxSize
        // bytes; e.g. a 5000-byte file with a granted maximum of 2000 shows only its first 2000
        // bytes.
        int max = tb.getMaxSize();
        if ( max > dataLength )
        {
          s = new String( data, 0, dataLength );
        }
        else
        {
          s = new String( data, 0, max );
        }
      }
      catch ( Exception e )
      {}

      // The bytes become a String in the platform default encoding; TextCodec.decode is applied on
      // top only when the useEncoding setting is on.
      tb.setString( settings.useEncoding ? TextCodec.decode( s ) : s );
    }

    tb.setCommandListener( this );

    display.setCurrent( tb );
  }

  private void playMedia( String fileName )
  {
    String text = "Cannot play ";
    try
    {
      // fileName must not carry a scheme. On a player error the alert says the file cannot be
      // played.
      player = Manager.createPlayer( "file://" + fileName );
      // Exceptions other than IOException and MediaException are not caught here and propagate out
      // of the constructor.
      player.realize();
      player.start();
      text = "Playing ";
    }
    catch ( IOException e )
    {}
    catch ( MediaException e )
    {}

    Alert alert = new Alert( "Play", text + fileName, null, null );
    // Both commands go on the alert even when playback never started; Stop then meets a null or
    // unstarted player, and commandAction swallows the resulting exception.
    alert.addCommand( stopPlaybackCommand );
    alert.addCommand( backCommand );
    alert.setCommandListener( this );

    display.setCurrent( alert );
  }

  public final void commandAction( Command comm, Displayable src )
  {
    // MultiME.previewCommandAction sees each command first; when it returns true, this viewer
    // ignores the command.
    if ( !MultiME.previewCommandAction( this, comm, src ) )
    {
      if ( comm == backCommand )
      {
        // Leaving the media alert ends its playback.
        if ( player != null )
        {
          player.close();
        }
        display.setCurrent( previous );
      }

      if ( comm == stopPlaybackCommand )
      {
        try
        {
          // Stop leaves the alert shown and the player field set, so a later Back calls close
          // again, which MMAPI ignores on a closed player.
          player.stop();
          player.close();
        }
        catch ( Exception e )
        {}
      }
    }
  }

  /**
   * Repeats the static initializer's registration with MultiME.
   */
  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("co");
  }

  public static void staticSuperCleaningRoutine()
  {}

}

package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An item placed on a screen. It reports its position and size, paints itself at a given vertical
 * level, and may take focus, keys and a select.
 */
public interface Paintable {
   public int getX(); 
   public int getY();
   
   public int getWidth();
   public int getHeight();
      
   /**
    * Paint the item.
    * @param g Graphics object to paint with
    * @param level vertical position on screen to paint graphics at
    * @param showFocus whether the focus is shown
    */
   public void paint(Graphics g,int level,boolean showFocus);
  
   public String getLabel();
   /**
    * activate is used to handle a "select" on the item.
    */
   public void activate(); 
   /**
    * isFocusable tests if a paintable can receive focus.
    * @return true if the paintable can receive focus.
    */
   public boolean isFocusable();
   /**
    * isKeyAccepted tests if an item can handle a particular key event.
    * @param keyCode The key to be tested.
    * @return true if the item accepts the key.
    */
   public boolean isKeyAccepted(int keyCode); 
}

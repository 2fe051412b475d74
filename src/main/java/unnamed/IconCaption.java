/*
 * Draws an icon with an optional caption to its right, in black. When the item sits at the
 * screen's horizontal centre, the pair is shifted left by half the scrollbar gap. The caption
 * constructor chains to the icon-only one, then picks a font and grows the stored height to fit
 * the text.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public class IconCaption extends ArchiveLoadTask {
	private Font font;
	private Image icon;
	private String caption;
	private int iconHeight;
	private int captionHeight;

	static {
		MultiME.classLoaded("ay");
	}

	public boolean isReady() {
		// Both queries return false, so this item never reports ready and accepts no key.
		return false;
	}
	
	public boolean canHandle(int key,int action) {
		return false;
	}
	
	public int getPriority() {
		// Sums iconHeight, height and state; with the caption constructor, iconHeight is already
		// the larger of the icon and font heights.
		return iconHeight+height+state;
	}
	
	public void paint(Graphics g) {
		int xOffset = 0;
		// horizontally centred anchors
		if ((width == 17 || width == 65 || width == 33 || width == 3) && manager != null) {
			// Only an item whose type equals half the screen width is shifted. The gap is rounded
			// up to even and then halved: a gap of 5 becomes 6, giving an offset of 3.
			if (type == ((manager.getScreenWidth()/2))) {
				int xgap = BaseScreen2.getScrollbarGap();
				if (xgap % 2 != 0)
					xgap++;
				xOffset = xgap/2;
			}
		}		
		if (icon != null) {
			// width is passed to drawImage as the anchor.
			g.drawImage(icon, type-xOffset, level+height, width);
			if (caption != null) {
				g.setColor(0);
				g.setFont(font);
				// The caption starts 4 pixels right of the icon, on a baseline captionHeight+1
				// below the icon top.
				g.drawString(caption, (type+icon.getWidth()+4-xOffset), 
						level+height+captionHeight+1,Graphics.BASELINE | Graphics.LEFT);				
			}
		}
	}

	public IconCaption(int type,int width,int height,int state,int originX,int originY,
			           BaseScreen2 parent, Image icon, String caption,Font f) {
		this(type,width,height,state,originX,originY,parent,icon);
		this.caption = caption;
		if (f == null)
			font = BaseScreen2.defaultFont;
		else
			font = f;
		captionHeight = BaseScreen2.getBaselineForFont(font);
		// get the max of the font height and the icon height
		if (font.getHeight() > iconHeight)
			iconHeight = font.getHeight();
	}
	
	public IconCaption(int type,int width,int height,int state,int originX,int originY,
			           BaseScreen2 parent, Image icon) {
	   super(type,width,height,state,originX,originY,parent);
	   this.icon = icon;
	   // icon must be non-null, since its height is read at once.
	   iconHeight = icon.getHeight();
   }

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("ay");
	}

	public static void staticSuperCleaningRoutine() {
	}

}

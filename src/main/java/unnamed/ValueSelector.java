/*
 * Paints a one-line selector bar: the selected item in the highlight colour, with grey runs of the
 * items before and after it and arrow triangles pointing toward them. showItems stores the items,
 * position, font and selection, then paints at once. paint labels Contact2, ContactGroup and
 * ContactEntry objects the same way for the selection and for every entry. The bar takes no focus
 * and no keys; getPriority returns the bar height.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class ValueSelector extends ArchiveLoadTask {
    private Object selectedItem;
    /**
     * Bar height in pixels; each arrow is h - 6 pixels wide, for example 14 when h is 20.
     */
    private int h;
    private int textBaseline;
    private Font font;
    private Vector items;
    private int highlightColor;
    private int posX;
    private int posY;

    static {
        MultiME.classLoaded("aq");
    }

    public int getPriority() {
        return this.h;
    }

    public void setHeight(int h) {
        this.h = h;
    }

    public boolean isFocusable() {
        return false;
    }

    public void paint(Graphics g) {
        BaseScreen2.drawGradientBar(g, this.posX, this.posY, this.posX + this.width, this.h + 1, 16777215, 13553358, false);
        g.setColor(10066329);
        g.drawLine(this.posX, this.posY + this.h + 1, (this.posX + this.width) - 1, this.posY + this.h + 1);
        int btnWidth = this.h - 6;
        String itemString = null;
        if (this.selectedItem instanceof Contact2) {
            itemString = ((Contact2) this.selectedItem).getDisplayName();
        } else if (this.selectedItem instanceof ContactGroup) {
            itemString = ChatController.getText(10001) + ": " + ((ContactGroup) this.selectedItem).name;
        } else if (this.selectedItem instanceof ContactEntry) {
            itemString = "[" + ((ContactEntry) this.selectedItem).name + "]";
        }
        // A single item may use the full width; otherwise the width of two arrows is reserved.
        String text = this.items.size() <= 1 ? BaseScreen2.ellipsize(this.font, this.width, itemString) : BaseScreen2.ellipsize(this.font, this.width - (2 * btnWidth), itemString);
        g.setFont(this.font);
        // A lone item is drawn centred on the bar width using the Graphics HCENTER and BASELINE
        // anchor, with no arrows.
        if (this.items.size() == 1) {
            g.setColor(this.highlightColor);
            g.drawString(text, this.width / 2, this.posY + this.textBaseline + 1, 65);
            return;
        }
        int x = 5;
        // 9999 marks a missing neighbour on that side
        int iLeft = 9999;
        int iRight = 9999;
        String sLeft = "";
        String sRight = "";
        int selected = 0;
        // Matching is case-insensitive against the full label, not the shortened text. The last
        // match wins, and selected stays 0 when nothing matches.
        for (int i = 0; i < this.items.size(); i++) {
            Object currentObject = this.items.elementAt(i);
            String currentItem = null;
            if (currentObject instanceof Contact2) {
                currentItem = ((Contact2) currentObject).getDisplayName();
            } else if (currentObject instanceof ContactGroup) {
                currentItem = ChatController.getText(10001) + ": " + ((ContactGroup) currentObject).name;
            } else if (currentObject instanceof ContactEntry) {
                currentItem = "[" + ((ContactEntry) currentObject).name + "]";
            }
            if (currentItem != null && currentItem.toLowerCase().equals(itemString.toLowerCase())) {
                selected = i;
            }
        }
        // The neighbour indices come only from selected, so they are the same on every pass. For
        // example, with 5 items and selected 2, iLeft is 1 and iRight is 3, sLeft collects items 0
        // and 1, and sRight collects items 3 and 4, joined by two spaces.
        for (int itemPos = 0; itemPos < this.items.size(); itemPos++) {
            if (selected < this.items.size() - 1 && selected > 0) {
                iLeft = selected - 1;
                iRight = selected + 1;
            } else if (selected < this.items.size() - 1 && selected == 0) {
                iRight = selected + 1;
            }
            if (selected == this.items.size() - 1 && selected > 0) {
                iLeft = selected - 1;
            }
            String stext = "";
            // The selection text shrinks with the number of arrows: full width with none, width
            // minus btnWidth + 12 with one, and width minus 2 * btnWidth + 18 with two.
            if (iRight == 9999 && iLeft == 9999) {
                stext = BaseScreen2.ellipsize(this.font, this.width, text);
            } else if ((iRight == 9999 && iLeft != 9999) || (iRight != 9999 && iLeft == 9999)) {
                stext = BaseScreen2.ellipsize(this.font, this.width - (btnWidth + 12), text);
            } else if (iRight != 9999 && iLeft != 9999) {
                stext = BaseScreen2.ellipsize(this.font, this.width - ((2 * btnWidth) + 18), text);
            }
            Object itemObject = this.items.elementAt(itemPos);
            String itemLabel = null;
            if (itemObject instanceof Contact2) {
                itemLabel = ((Contact2) itemObject).getDisplayName();
            } else if (itemObject instanceof ContactGroup) {
                itemLabel = ChatController.getText(10001) + ": " + ((ContactGroup) itemObject).name;
            } else if (itemObject instanceof ContactEntry) {
                itemLabel = "[" + ((ContactEntry) itemObject).name + "]";
            }
            if (itemPos <= iLeft) {
                sLeft = itemPos != 0 ? sLeft + "  " + itemLabel : itemLabel;
            }
            if (itemPos >= iRight) {
                sRight = itemPos != iRight ? sRight + "  " + itemLabel : itemLabel;
            }
            // When the left run, the selection and the arrow overflow, x moves negative so the
            // left run slides off the left edge and the selection stays on the bar. For example,
            // width 100, sLeft 90, stext 40 and btnWidth 14 give 164 > 100, so x = 5 - 164 + 100 =
            // -59.
            if (itemPos == iLeft && this.font.stringWidth(sLeft) + this.font.stringWidth(stext) + btnWidth + 20 > this.width && iRight == 9999) {
                x = (x - (((this.font.stringWidth(sLeft) + this.font.stringWidth(stext)) + btnWidth) + 20)) + this.width;
            }
            if (itemPos == iLeft && this.font.stringWidth(sLeft) + this.font.stringWidth(stext) + btnWidth + btnWidth + 25 > this.width && iRight != 9999) {
                x = (x - (((this.font.stringWidth(sLeft) + this.font.stringWidth(stext)) + btnWidth) + btnWidth + 25)) + this.width;
            }
            // Draws the left run with LEFT and BASELINE anchoring, then a left-pointing triangle 5
            // pixels after it. x then moves past the arrow plus 5 pixels, where the selection
            // starts.
            if (itemPos == iLeft) {
                g.setColor(6710886);
                g.drawString(sLeft, x, this.posY + this.textBaseline + 1, 68);
                int topX = x + this.font.stringWidth(sLeft) + 5;
                int bottomX = topX + btnWidth + 5;
                g.setColor(16737792);
                BaseScreen2.fillTriangle(g, topX, this.posY + (this.h / 2) + 1, topX + btnWidth, this.posY + 4, topX + btnWidth, this.posY + 4 + btnWidth);
                x = bottomX;
            }
            if (itemPos == selected) {
                g.setColor(this.highlightColor);
                g.drawString(stext, x, this.posY + this.textBaseline + 1, 68);
            }
            // The right arrow and the right run are drawn once, on the last pass, after the
            // selection text, which by then has been drawn at x.
            if (itemPos == this.items.size() - 1 && iRight != 9999) {
                int rightTopX = x + this.font.stringWidth(stext) + 5;
                int rightBottomX = rightTopX + btnWidth + 5;
                g.setColor(16737792);
                BaseScreen2.fillTriangle(g, rightTopX + btnWidth, this.posY + (this.h / 2) + 1, rightTopX, this.posY + 4, rightTopX, this.posY + 4 + btnWidth);
                g.setColor(6710886);
                g.drawString(sRight, rightBottomX, this.posY + this.textBaseline + 1, 68);
            }
        }
    }

    public boolean canHandle(int key, int action) {
        return false;
    }

    /**
     * Font, baseline and colour are taken again on each call, so nothing needs to be set before
     * the first paint.
     */
    public void showItems(Graphics g, Vector items, Object selectionItem, int x, int y, int selectedItemColor) {
        this.items = items;
        this.posX = x;
        this.posY = y;
        this.font = BaseScreen2.getBoldFont(BaseScreen2.getDefaultFontIndex());
        this.textBaseline = BaseScreen2.getBaselineForFont(this.font);
        this.selectedItem = selectionItem;
        this.highlightColor = selectedItemColor;
        paint(g);
    }

    /**
     * reserved mirrors the fixed width passed in.
     */
    public ValueSelector(BaseScreen2 owner, int width, int h) {
        super(0, 20, 0, 0, 0, 0, owner);
        this.width = width;
        this.reserved = this.width;
        this.h = h;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("aq");
    }

    public static void staticSuperCleaningRoutine() {
    }
}

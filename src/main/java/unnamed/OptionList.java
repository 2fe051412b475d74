/*
 * Paints a scrollable list of word-wrapped text items, each with a checkbox, a radio button or an
 * icon, and tracks one highlighted selection plus a checked flag per item. setItems wraps each
 * item, with an optional first detail line, to the width, sums the total content height into max,
 * and resets selection and checks. setTitle and setItemDetails feed that layout, so details must
 * be set before setItems. Scrolling is the inherited phase offset, 0 at the top and negative when
 * scrolled down. canHandle moves selection and phase for Up, Down and Fire, ensureSelectionVisible
 * corrects phase, and paint uses the same row-height formula so drawing and visibility tests
 * agree: itemHeight for a row's first line plus lineHeight for each further line.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public class OptionList extends ArchiveLoadTask
{

  static
  {
    MultiME.classLoaded("ci");
  }

  /**
   * Nothing is selected (-1) until setItems picks an item, and bannerSpacing becomes the inherited
   * height, used as the gap before the title and added to titleHeight. A 16-pixel font gives rows
   * 20 pixels tall and a boxSize of 12; a 15-pixel font gives 3*15/4 = 11, which is rounded down
   * to the even value 10.
   */
  public OptionList( int width, int viewHeight, int bannerSpacing, BaseScreen2 listOwner, int selectionMode, Font itemFont )
  {

    super(0, 20, 0, 0, 0, 0, listOwner);

    this.selected = -1;
    this.height = bannerSpacing;
    this.savedLimit = width;
    this.reserved = this.savedLimit;
    this.saveLimit();

    this.viewHeight = viewHeight;

    this.selectionStyle = selectionMode;

    if ( itemFont == null )
    {
      this.itemFont = BaseScreen2.defaultFont;
    }
    else
    {
      this.itemFont = itemFont;
    }
    this.textBaseline = BaseScreen2.getBaselineForFont( this.itemFont );
    this.itemHeight = this.itemFont.getHeight() + 4;
    this.lineHeight = this.itemFont.getHeight();
    this.boxSize = 3 * this.itemFont.getHeight() / 4;
    if ( this.boxSize % 2 != 0 )
    {
      this.boxSize--;
    }

  }

  /**
   * Sums the heights of the earlier rows to find this row's top, adds 4 pixels of margin to its
   * height, and requires the whole row to lie within 0 to viewHeight after phase and titleHeight
   * are added. E.g. with 20-pixel rows, index 3, phase -40 and no title, the top is 20 and the
   * bottom 44, so the row is visible in a 100-pixel view. An index out of range is never visible.
   */
  private boolean isItemVisible( int itemIndex )
  {
    if ( itemIndex < 0 || itemIndex >= itemLines.length )
    {
      return false;
    }

    int itemY = 0;
    for ( int i = 0; i < itemIndex; i++ )
    {
      itemY += itemHeight + ( itemLines[i].length - 1 ) * lineHeight;
    }
    int itemHeight = ( this.itemHeight + ( itemLines[itemIndex].length - 1 ) * lineHeight ) + 4;

    int totalY = phase + titleHeight + itemY;

    return ( totalY >= 0 && totalY + itemHeight <= viewHeight );
  }

  public OptionList( int width, int viewHeight, int bannerSpacing, BaseScreen2 listOwner, Image icon, Image checkedIcon, Font itemFont )
  {
    this( width, viewHeight, bannerSpacing, listOwner, SELECTION_MODE_ICON, itemFont );
    this.icon = icon;
    this.checkedIcon = checkedIcon;
    // Icon rows are as tall as the larger of icon and font, plus 4; a 24-pixel icon with a
    // 16-pixel font gives 28.
    if ( this.icon == null )
    {
      this.itemHeight = this.itemFont.getHeight() + 4;
    }
    else if ( this.icon.getHeight() <= this.itemFont.getHeight() )
    {
      this.itemHeight = this.itemFont.getHeight() + 4;
    }
    else
    {
      this.itemHeight = this.icon.getHeight() + 4;
    }
  }

  /**
   * Indexed mode always draws the base icon, then draws icons[iconCodes[i]] over it for item i;
   * code -1, or an index past the array, adds nothing. iconCodes needs an entry for every item,
   * and nothing is drawn when icon is null.
   */
  public OptionList( int width, int viewHeight, int bannerSpacing, BaseScreen2 listOwner, Image icon, Image[] icons, int[] iconCodes, Font itemFont )
  {
    this( width, viewHeight, bannerSpacing, listOwner, icon, null, false, itemFont );
    this.icons = icons;
    this.imageIndices = iconCodes;
    this.indexedIcons = true;
  }

  /**
   * With checkWith true, checked rows show checkedIcon drawn over icon; with false, checkedIcon
   * replaces icon.
   */
  public OptionList( int width, int viewHeight, int bannerSpacing, BaseScreen2 listOwner, Image icon, Image checkedIcon, boolean checkWith, Font itemFont )
  {
    this( width, viewHeight, bannerSpacing, listOwner, icon, checkedIcon, itemFont );
    this.checkWith = checkWith;
  }

  private int[] imageIndices;

  private Image[] icons;

  private String[] itemDetails;

  private String[] titleLines;

  /**
   * One array per item holding its wrapped text lines, with the first wrapped line of its detail
   * appended last when it has one.
   */
  private String[][] itemLines;

  private int selectionStyle;

  /**
   * One flag per item. It stays null until setItems, which reallocates it with every flag false.
   */
  private boolean checked[];

  private int textBaseline;

  private int boxSize;

  private int itemHeight;

  private int lineHeight;

  /**
   * Row index of the highlight; -1 only before the first setItems.
   */
  private int selected;

  private Image icon;

  private Image checkedIcon;

  private Font titleFont;

  private Font itemFont;

  private int viewHeight;

  private int titleHeight = 0;

  private boolean indexedIcons = false;

  /**
   * Blocks only Fire toggling; Up and Down still move the selection.
   */
  public void setLocked( boolean locked )
  {
    this.locked = locked;
  }


  /**
   * Read only while setItems lays out the items, so it must be called first. When non-null, it
   * needs an entry for every item; a null or blank entry means no detail.
   */
  public void setItemDetails( String[] detailLines )
  {
    itemDetails = detailLines;
  }

  /**
   * Bounds the window used by visibility tests, scrolling and paint clipping.
   */
  public void setHeight( int viewHeight )
  {
    this.viewHeight = viewHeight;
  }

  public void setIndex( int selected )
  {
    this.selected = selected;
  }

  /**
   * Sets phase directly; 0 is the top, and negative values shift the content upward.
   */
  public void setScrollOffset( int offset )
  {
    this.phase = offset;
  }

  private boolean locked = false;

  public void setItems( String[] itemLines )
  {
    // A null or empty array keeps the current items, selection and checks and only repaints.
    if ( itemLines != null && itemLines.length > 0 )
    {

      // Space left of the text for the icon or the box; paint uses the same rule to place the
      // text.
      int indent;
      if ( selectionStyle == SELECTION_MODE_ICON )
      {
        if ( icon != null )
        {
          indent = icon.getWidth() + 4;
        }
        else
        {
          indent = 4;
        }
      }
      else
      {
        indent = boxSize + 8;
      }


      this.itemLines = new String[itemLines.length][];

      // If the first pass is taller than the model's content height, the items are wrapped again 6
      // pixels narrower. That pass may add lines, and max keeps whatever it yields.
      layoutItems(itemLines, indent, savedLimit);

      if ( this.max > model.getContentHeight() )
      {
        layoutItems(itemLines, indent, savedLimit - 5 - 1);
      }

      if ( selected != -1 )
      {
        // selected may have been set with setIndex before the items.

        if ( selected >= this.itemLines.length )
        {
          // Past the end of the new, shorter list, the last item is selected.
          selected = this.itemLines.length - 1;
        }
      }
      else
      {
        // A list with no prior selection starts on its first item.
        selected = 0;
      }

      // Checks never carry over between item sets, even when the item count is unchanged.
      this.checked = new boolean[this.itemLines.length];
      setAllChecked( false );
    }
    this.refreshScreen();
  }

  /**
   * If the selected row is not fully visible, phase is shifted to show it. A row below the window
   * gets its bottom aligned with viewHeight: a top of 90 and a padded height of 24 in a 100-pixel
   * view lower phase by 14. A row above is moved down by its overshoot plus the inherited level.
   * Afterwards phase resets to 0 when the first row fits. Items must be set first, since itemLines
   * and selected are read without checks.
   */
  public synchronized void ensureSelectionVisible()
  {
    if ( !isItemVisible( selected ) )
    {
      int itemY = 0;
      for ( int i = 0; i < selected; i++ )
      {
        itemY += itemHeight + ( itemLines[i].length - 1 ) * lineHeight;
      }
      int selectedHeight = itemHeight + ( itemLines[selected].length - 1 ) * lineHeight + 4;
      int totalY = phase + titleHeight + itemY;
      if ( totalY >= 0 )
      {
        phase -= totalY + selectedHeight - viewHeight;
      }
      else
      {
        phase += -totalY + super.level;
      }
    }

    // reset the scroll when the first item lies within the visible area
    int firstHeight = itemHeight + ( itemLines[0].length - 1 ) * lineHeight;
    int firstPadded = itemHeight + ( itemLines[0].length - 1 ) * lineHeight + 4;
    int firstBottom = phase + titleHeight + firstHeight;
    int visibleTop = model.getHeaderHeight() + super.height;
    int visibleBottom = model.getScreenHeight() - model.getBottomHeight();
    if ( titleLines != null )
    {
      // With a title, only the first row's bottom is checked against visibleTop; without one, the
      // padded first row must also end above visibleBottom.
      if ( firstBottom - titleHeight >= visibleTop )
      {
        phase = 0;
        return;
      }
    }
    else if ( firstBottom >= visibleTop && firstBottom + firstPadded <= visibleBottom )
    {
      phase = 0;
    }
  }

  /**
   * Text width is width minus the left offset type, 4 pixels and the indent. Each row adds
   * itemHeight plus lineHeight per extra line to max, which then gets 4 pixels more, and
   * titleHeight more when a title is set. E.g. with itemHeight 20 and lineHeight 16, a two-line
   * item with a detail has three lines and adds 52.
   */
  private void layoutItems(String[] itemList, int indent, int width) {

    this.max = 0;

    for ( int i = 0; i < itemList.length; i++ )
    {

      String[] wrappedLines = BaseScreen2.wrapTextLines( itemList[i], itemFont, width - (type + 4 + indent), width - (type + 4 + indent),true );

      String detailLine = null;
      if ( itemDetails != null && itemDetails[i] != null && !itemDetails[i].trim().equals( "" ) )
      {
        // Only the first wrapped line of a detail is kept, however long the detail is.
        String[] wrappedDetails = BaseScreen2.wrapTextLines( itemDetails[i], itemFont, width - (type + 4 + indent), width - (type + 4 + indent),true );
        if ( wrappedDetails[0] != null )
        {
          detailLine = wrappedDetails[0];
        }
      }

      String[] lines;
      if ( detailLine != null )
      {
        lines = new String[ wrappedLines.length + 1];
        for ( int j = 0; j < wrappedLines.length; j++ )
        {
          lines[j] = wrappedLines[j];
        }
        lines[wrappedLines.length] = detailLine;
        this.itemLines[i] = lines;
      }
      else {
        this.itemLines[i] = wrappedLines;
        lines = wrappedLines;
      }

      this.max += (itemHeight + (lines.length-1) * lineHeight);
    }
    this.max += 4;

    if ( this.titleLines != null )
    {
      this.max += titleHeight;
    }
  }

  /**
   * The title wraps to the width less 4, and titleHeight is its line count times the font height
   * plus the banner spacing; e.g. two 16-pixel lines with spacing 4 give 36. If items are already
   * laid out, max grows by titleHeight here; before setItems, layoutItems adds it instead.
   */
  public void setTitle( String title, Font titleFont )
  {
    if ( titleFont == null )
    {
      this.titleFont = BaseScreen2.defaultFont;
    }
    else
    {
      this.titleFont = titleFont;
    }
    this.titleLines = BaseScreen2.wrapTextLines( title, this.titleFont, savedLimit - 4, savedLimit - 4, true );
    this.titleHeight = ( titleLines.length * (this.titleFont.getHeight()) ) + height;
    if ( max > 0 )
    {
      max += titleHeight;
    }
  }


  /**
   * Returns every item as its index, a space and its joined lines, starting after the selection,
   * wrapping round and ending with the selected item. E.g. four items with 1 selected give 2, 3,
   * 0, 1. Returns null before items are set.
   */
  public synchronized String[] getRotatedItems()
  {
    int selected = this.selected;
    String[] rotated = null;
    if ( itemLines != null )
    {
      int itemIndex = 0;
      int length = 0;
      int i;

      length = itemLines.length;

      rotated = new String[ length ];

      String itemString;

      for ( i = selected + 1; i < length; i++ )
      {
        itemString = BaseScreen2.joinStrings( itemLines[i] );
        rotated[itemIndex++] =
            i
            + " " + itemString;
      }
      for ( i = 0; i < selected+1; i++ )
      {
        itemString = BaseScreen2.joinStrings( itemLines[i] );
        rotated[itemIndex++] =
            i
            + " " + itemString;
      }
    }
    return rotated;
  }

  public void setAllChecked( boolean isChecked )
  {
    if ( checked != null )
    {
      for ( int i = 0; i < checked.length; i++ )
      {
        checked[i] = isChecked;
      }
    }
  }

  /**
   * Items must be set first, since checked is read without a null check.
   */
  public int countChecked()
  {
    int checkedCount = 0;
    for ( int i = 0; i < checked.length; i++ )
    {
      if ( checked[i] )
      {
        checkedCount++;
      }
    }
    return checkedCount;
  }

  /**
   * Ignored before items are set; after that, index must be a valid row.
   */
  public void setChecked( int index, boolean isChecked )
  {
    if ( checked != null )
    {
      checked[index] = isChecked;
    }
  }

  private boolean checkWith = false;

  /**
   * Selection styles: ONE draws radio buttons with exclusive checks, MULTIPLE draws checkboxes and
   * ICON draws images. MULTIPLE and ICON toggle checks freely.
   */
  public static final int SELECTION_MODE_ONE = 2;

  public static final int SELECTION_MODE_MULTIPLE = 1;

  public static final int SELECTION_MODE_ICON = 3;

  /**
   * Down moves the selection and scrolls only as far as the content allows, wrapping from the last
   * item to the top. Up scrolls back or wraps from the first item to the last. FIRE (8) toggles
   * (multiple or icon mode) or selects exclusively (one mode). Returns false when locked, when a
   * radio item is already checked, or when the key is not handled.
   */
  public boolean canHandle(int pressedKey, int keyAction) {

    int prevVisibleY;

    int oldItemHeight = this.itemHeight;

    // 56, 50 and 53 are Canvas.KEY_NUM8, KEY_NUM2 and KEY_NUM5, so digit keys that map to Down, Up
    // and Fire are left unhandled; only other keys with those actions move the list.
    if ( keyAction == Canvas.DOWN && pressedKey != 56 )
    {
      // While the selected row is only partly shown, Down scrolls by one row height without moving
      // the selection.
      if (isItemVisible(this.selected)) {
        if (this.selected + 1 < this.itemLines.length) {
          this.selected++;
          if (!isItemVisible(this.selected)) {

            int dy = this.itemHeight + (itemLines[this.selected].length - 1) * lineHeight;
            // Content left below the window is max minus the window's bottom. E.g. max 300, view
            // 100 and phase -150 leave 50, so a 20-pixel row scrolls in fully, but scrolling never
            // passes the end.
            int scrolledPastContent = this.max - (-phase + viewHeight);
            if (dy <= scrolledPastContent) {
              this.phase -= dy;
            } else {
              this.phase -= scrolledPastContent;
            }
          }
        } else {
          // Down on the last row wraps to the first row and scrolls back to the top.
          this.phase = 0;
          this.selected = 0;
        }
      } else {
        this.phase -= oldItemHeight;
      }
      return true;
    }
    else
    if ( keyAction == Canvas.UP && pressedKey != 50 )
    {
      // When scrolled down, Up moves the selection up one row and scrolls back by that row's
      // height if it is hidden; on the first row it scrolls back by one row height.
      if ( phase < 0 )
      {
        //increase y

        if ( selected - 1 >= 0 )
        {
          this.selected--;

          if ( !isItemVisible(this.selected) )
          {
            prevVisibleY = this.itemHeight + (this.itemLines[this.selected].length-1) * this.lineHeight;
          }
          else
          {
            prevVisibleY = 0;
          }
        }
        else
        {
          prevVisibleY = oldItemHeight;
        }
        // Scrolling back stops at 0; e.g. phase -10 with a 20-pixel step ends at 0.
        if ( prevVisibleY > -this.phase )
        {
          prevVisibleY =  -this.phase;
        }
        this.phase += prevVisibleY;
      }
      else
      {

        // At the top with the first row selected, the list jumps to its bottom: phase becomes
        // viewHeight minus max, e.g. 100 - 300 = -200, or 0 when everything fits.
        if ( this.selected == 0 )
        {
          this.phase = viewHeight - this.max;
        }
        if (this.phase > 0) {
          this.phase = 0;
        }

        //at the top.
        if ( selected == 0 )
        {
          selected = itemLines.length-1;
        }
        else
        {
          selected--;
        }
      }
      return true;
    }

    else if ( keyAction == 8 && pressedKey != 53 )
    {
      // Toggling needs items set, since checked is indexed without a null check.
      if ( !locked ) {
        switch (selectionStyle) {
          case SELECTION_MODE_ICON:
          case SELECTION_MODE_MULTIPLE:
            checked[selected] = (checked[selected] ? false : true);
            return true;

          case SELECTION_MODE_ONE:
            if ( !(checked[selected]) )
            {
              setAllChecked(false);
              checked[selected] = true;
              return true;
            }
            // An already checked radio row is left as it is and reported as not handled.
            break;
        }
      }
    }
    return false;
  }

  /**
   * Draws from y = level + phase + height. A title line or row outside level to level + viewHeight
   * is not drawn but still advances y, so positions match the layout used by isItemVisible and
   * layoutItems.
   */
  public void paint(Graphics g) {
    if ( itemLines == null || itemLines.length <= 0 )
    {
      return;
    }

    int y = super.level + super.phase + super.height;

    if ( titleLines != null )
    {
      g.setColor(0);
      g.setFont(this.titleFont);
      for ( int i = 0; i < titleLines.length; i++ )
      {
        if ( y+this.titleFont.getHeight() > super.level
            && y < super.level + viewHeight )
        {
          g.drawString(titleLines[i], super.type + 2, y + this.textBaseline,
                       Graphics.BASELINE | Graphics.LEFT);
        }
        y += this.titleFont.getHeight();
      }
      y += 4;
    }

    for ( int i = 0; i < itemLines.length; i++ )
    {
      if ( y+( this.itemHeight + (itemLines[i].length-1) * this.lineHeight) > super.level
          && y < super.level + viewHeight )
      {

        if ( i == selected )
        {
          // The highlight spans the row height less 2 and is inset 1 pixel from the top and left;
          // text on it is drawn white below.
          int highlightHeight = ( ( this.itemHeight + (itemLines[selected].length-1) * this.lineHeight ) - 2 );
          g.setColor( (102 << 16) | (153 << 8) | 204 );
          g.fillRect(super.type + 1, y + 1, savedLimit-2, highlightHeight );
        }

        int checkboxLeft = super.type + 2;

        int checkboxTop;

        boolean drawChecked = false;

        switch (selectionStyle) {
          case SELECTION_MODE_MULTIPLE:
            // The box is centered in the first line's height; e.g. itemHeight 20 and boxSize 12
            // place it 4 pixels down.
            checkboxTop = y+ ((this.itemHeight - this.boxSize) / 2);

            drawChecked = checked[i];

            g.setColor(0);

            g.drawRect(checkboxLeft, checkboxTop, this.boxSize, this.boxSize);
            g.setColor((255 << 16) | (255 << 8) | 255);
            g.fillRect(checkboxLeft + 1, checkboxTop + 1, this.boxSize - 1, this.boxSize - 1 );
            if ( drawChecked )
            {
              // Six lines draw a three-pixel-thick X inset 3 pixels from the box edges.
              int startY = checkboxTop + 3;

              g.setColor( (255 << 16) | (102 << 8) | 0);
              g.drawLine(checkboxLeft + 3,
                         startY,
                         checkboxLeft + this.boxSize - 3,
                         checkboxTop + this.boxSize - 3);

              g.drawLine(checkboxLeft + 4,
                         startY,
                         checkboxLeft + this.boxSize - 3,
                         checkboxTop + this.boxSize - 4);

              g.drawLine(checkboxLeft + 3,
                         checkboxTop + 4,
                         checkboxLeft + this.boxSize - 4,
                         checkboxTop + this.boxSize - 3);

              g.drawLine(checkboxLeft + 3,
                         checkboxTop + this.boxSize - 3,
                         checkboxLeft + this.boxSize - 3,
                         startY);

              g.drawLine(checkboxLeft + 3,
                         checkboxTop + this.boxSize - 4,
                         checkboxLeft + this.boxSize - 4,
                         startY);

              g.drawLine(checkboxLeft + 4,
                         checkboxTop + this.boxSize - 3,
                         checkboxLeft + this.boxSize - 3,
                         checkboxTop + 4);
            }
            break;

          case SELECTION_MODE_ONE:
            // draw radio button
            checkboxTop = y + ((this.itemHeight - this.boxSize) / 2);

            drawChecked = checked[i];

            g.setColor((255 << 16) | (255 << 8) | 255);
            g.fillRoundRect(checkboxLeft,
                            checkboxTop,
                            this.boxSize,
                            this.boxSize,
                            this.boxSize,
                            this.boxSize);

            g.setColor(0);

            g.drawRoundRect(checkboxLeft,
                            checkboxTop,
                            this.boxSize,
                            this.boxSize,
                            this.boxSize,
                            this.boxSize);

            if (drawChecked) {

              g.setColor( (255 << 16) | (102 << 8) | 0);


              // The dot is inset by a quarter of boxSize; e.g. boxSize 12 gives an inset of 3 and
              // a 7-pixel circle, since the arc equals the size.
              g.fillRoundRect(checkboxLeft + (this.boxSize / 4),
                              checkboxTop + (this.boxSize / 4),
                              this.boxSize - (this.boxSize / 4 * 2 - 1),
                              this.boxSize - (this.boxSize / 4 * 2 - 1),
                              this.boxSize - (this.boxSize / 4 * 2 - 1),
                              this.boxSize - (this.boxSize / 4 * 2 - 1));
            }
            break;

          case SELECTION_MODE_ICON:

            Image toUse;

            // Indexed and checkWith modes always start from the plain icon; otherwise a checked
            // row shows checkedIcon in its place.
            if ( indexedIcons ) {
              toUse = icon;
            } else if (! checkWith ) {
              if ( !checked[i] ) {
                toUse = this.icon;
              } else {
                toUse = this.checkedIcon;
              }
            } else {
              toUse = icon;
            }

            if (toUse != null) {
              // Vertical centering uses the height of the image drawn.
              g.drawImage(toUse,
                          super.type + 2,
                          y + ((this.itemHeight - toUse.getHeight()) / 2),
                          Graphics.TOP | Graphics.LEFT);

              if ( indexedIcons )
              {

                int overlayIndex = imageIndices[i];
                if ( overlayIndex != -1 )
                {
                  if ( icons != null && overlayIndex < icons.length )
                  {
                    // The overlay sits at the base icon's position, centered by the base icon's
                    // height.
                    g.drawImage( icons[overlayIndex],
                                 super.type + 2,
                                 y + ( (this.itemHeight - this.icon.getHeight() ) / 2 ),
                                 Graphics.TOP | Graphics.LEFT );
                  }
                }
              }
              else {
                if (checkWith && checked[i]) {
                  // In checkWith mode checkedIcon is drawn over the base icon, so it must be
                  // non-null whenever a row is checked.
                  g.drawImage(checkedIcon,
                              super.type + 2,
                              y + ((this.itemHeight - this.icon.getHeight()) / 2),
                              Graphics.TOP | Graphics.LEFT);
                }
              }
            }
        }

        int indent;
        // Same indent rule as setItems, so the text starts where the wrapping assumed.
        if ( selectionStyle == SELECTION_MODE_ICON )
        {
          if ( icon != null )
          {
            indent = icon.getWidth() + 4;
          }
          else
          {
            indent = 4;
          }
        }
        else
        {
          indent = boxSize + 8;
        }

        if ( i != selected )
        {
          g.setColor(0);
        }
        else
        {
          g.setColor((255 << 16) | (255 << 8) | 255);
        }
        g.setFont(this.itemFont);
        for ( int j = 0; j < itemLines[i].length; j++ )
        {
          if ( j == 0 )
          {
            // The first line is centered in itemHeight; later lines step by lineHeight with the
            // baseline raised 3 pixels.
            g.drawString(this.itemLines[i][j],
                         super.type + 2 + indent,
                         y + this.textBaseline +1 + (this.itemHeight-this.lineHeight)/2,
                         Graphics.BASELINE | Graphics.LEFT);
            y += this.itemHeight;
          }
          else
          {
            g.drawString(this.itemLines[i][j],
                         super.type + 2 + indent,
                         y + this.textBaseline -3,
                         Graphics.BASELINE | Graphics.LEFT);
            y += (this.lineHeight);

          }
        }
      }
      else {
        // Rows outside the window still advance y by their full height, so later rows stay in
        // place.
        for (int j = 0; j < itemLines[i].length; j++) {
          if ( j != 0)
            y += (this.lineHeight);
          else {
            y += this.itemHeight;
          }
        }
      }
    }
  }

  public int getPriority() {
    return viewHeight;
  }

  public int getSelected() {
    return selected;
  }

  /**
   * Ready state is the inherited enabled flag.
   */
  public boolean isReady()
  {
    return this.enabled;
  }

  /**
   * Returns the live array, so changes to it change the list's checks; it is null before items are
   * set.
   */
  public boolean[] getChecked()
  {
    return checked;
  }

  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("ci");
  }

  public static void staticSuperCleaningRoutine()
  {}

}

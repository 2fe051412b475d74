/*
 * Builds a settings list screen whose controls start from the fields of the shared Settings2
 * instance, and writes those controls back when save() is called. The constructor appends headers,
 * spacers, text, number and choice controls to the inherited items vector, listing some only when
 * an AppContext flag, the BaseScreen3 device type or the size of the loaded resource table allows
 * it. save() copies each control's value into Settings2 and mirrors several values into static
 * BaseScreen3 fields. It then applies theme and full-screen mode, clears the dirty flag, commits
 * and flushes, notifies the canvas if the identity changed, refreshes it and returns to the
 * previous screen. The constructor must run before save(), because save() reads every field it
 * filled.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import multime.FakeDisplay;
import multime.MultiME;

/**
 * Settings screen built from the Settings2 singleton; save() writes every control back. Each
 * control that is built only under a condition must be read back under the same condition, or
 * save() dereferences null.
 */
public final class SettingsForm extends ListScreen
{
  /**
   * Kept so restoreDisplay() can switch back to the previous screen; restoreDisplay() skips that
   * switch when this is null.
   */
  private FakeDisplay display;
  private TextSetting nameItem;
  private TextSetting pageItem;
  private TextSetting orderItem;
  private TextSetting sizeItem;
  private TextSetting colorItem;
  private TextSetting fontItem;
  private TextSetting styleItem;
  private TextSetting widthItem;
  private TextSetting heightItem;
  private TextSetting extraItem;
  private ChoiceSetting firstChoice;
  private ChoiceSetting secondChoice;
  private TextSetting optionsFirstItem;
  private TextSetting optionsSecondItem;
  private TextSetting optionsThirdItem;
  private TextSetting optionsFourthItem;
  private TextSetting optionsFifthItem;
  private TextSetting optionsSixthItem;
  private TextSetting extendedFirstItem;
  private TextSetting extendedSecondItem;
  private TextSetting extendedThirdItem;
  private TextSetting optionsSeventhItem;
  private TextSetting optionsEighthItem;
  private TextSetting optionsNinthItem;
  private TextSetting optionsTenthItem;
  private TextSetting advancedTwelfthItem;
  private TextSetting optionsTwelfthItem;
  private TextSetting optionsEleventhItem;
  private NumberField countField;
  private NumberField limitField;
  private TextSetting secondaryFirstItem;
  private TextSetting secondarySecondItem;
  private NumberField minField;
  private NumberField maxField;
  private TextSetting advancedEighthItem;
  private TextSetting advancedNinthItem;
  private TextSetting advancedTenthItem;
  private TextSetting fullScreenItem;
  private TextSetting volumeItem;
  private TextSetting advancedThirdItem;
  private TextSetting advancedFourthItem;
  private TextSetting lastLevelItem;
  private TextSetting themeEnabledItem;
  private TextSetting advancedEleventhItem;
  private NumberField offsetField;
  private ChoiceSetting modeChoice;
  private ChoiceSetting localeChoice;
  private ChoiceSetting layoutChoice;
  private NumberField delayField;
  private TextSetting resourceFileItem;
  private ChoiceSetting fontSizesChoice;
  private TextSetting dateFormatItem;
  private TextSetting optionsThirteenthItem;
  private TextSetting keepBacklightItem;
  private TextSetting swapItem;
  /**
   * Rows read from the resource file; column 0 holds the locale codes that are matched and stored,
   * and column 2 holds the labels shown. The constructor and save() both test whether column 0 has
   * more than one entry, so localeChoice is built and read under the same condition.
   */
  private Vector[] resourceTable;

  /**
   * Resolved when the form is built; its flags decide which items are listed, and its canvas
   * receives the full-screen, dispatch and refresh calls from save().
   */
  public AppContext features = AppContext.getInstance();
  /**
   * The same instance is read by the constructor and written by save(), so saved edits are seen by
   * any other code holding Settings2.getInstance().
   */
  public Settings2 settings;

  /**
   * Runs the same MultiME.classLoaded call as staticClinitSuperClone(), once, when the class is
   * first initialized.
   */
  static
  {
    MultiME.classLoaded("cs");
  }



  public SettingsForm(FakeDisplay myDisplay, Displayable lastDisplay)
  {
    super(myDisplay, lastDisplay, Strings.settingsTitle);

    display = myDisplay;
    // Assigned before any control is built, since every control below takes its starting value
    // from this instance.
    settings = Settings2.getInstance();
    
    items.addElement(new SectionHeader(Strings.generalHeader, true));
    nameItem = new TextSetting(Strings.nameLabel, settings.name);
    items.addElement(nameItem); 
    pageItem = new TextSetting(Strings.pageLabel, settings.page);
    items.addElement(pageItem);
    orderItem = new TextSetting(Strings.orderLabel, settings.order);
    items.addElement(orderItem);
    sizeItem = new TextSetting(Strings.sizeLabel, settings.size);
    items.addElement(sizeItem); 
    colorItem = new TextSetting(Strings.colorLabel, settings.color);
    items.addElement(colorItem); 
    fontItem = new TextSetting(Strings.fontLabel, settings.font);
    items.addElement(fontItem); 
    styleItem = new TextSetting(Strings.styleLabel, settings.style);
    items.addElement(styleItem); 
    widthItem = new TextSetting(Strings.widthLabel, settings.width);
    items.addElement(widthItem); 
    heightItem = new TextSetting(Strings.heightLabel, settings.height);
    items.addElement(heightItem); 
    extraItem = new TextSetting(Strings.extraLabel, settings.extra);
    // The item is always created but listed only with the flag; save() copies its value
    // under the same flag.
    if (features.hasExtraItem) { items.addElement(extraItem); }
    items.addElement(new SpacerItem(10));
    
    firstChoice = new ChoiceSetting(myDisplay, Strings.firstChoiceLabel);
    firstChoice.append(Strings.firstChoiceFirstOption);
    firstChoice.append(Strings.firstChoiceSecondOption);
    firstChoice.append(Strings.firstChoiceThirdOption);
    firstChoice.append(Strings.firstChoiceFourthOption);
    // Unlike secondChoice below, the stored index is passed through without clamping.
    firstChoice.setSelectedIndex(settings.firstChoice);
    items.addElement(firstChoice);
    items.addElement(new SpacerItem(10));
    secondChoice = new ChoiceSetting(myDisplay, Strings.secondChoiceLabel);
    secondChoice.append(Strings.secondChoiceFirstOption);
    secondChoice.append(Strings.secondChoiceSecondOption);
    secondChoice.append(Strings.secondChoiceThirdOption);
    // only three options exist, so larger stored values select the last one
    int clampedChoice = (settings.secondChoice > 2) ? 2 : settings.secondChoice;
    secondChoice.setSelectedIndex(clampedChoice);
    items.addElement(secondChoice);

    // The extended items are created only in this branch, so save() reads them under the
    // same flag.
    if (features.hasExtendedOptions) {
      items.addElement(new SpacerItem(10));
      items.addElement(new SectionHeader(Strings.extendedHeader, true));
      extendedFirstItem = new TextSetting(Strings.extendedFirstLabel, settings.extendedFirst);
      items.addElement(extendedFirstItem); 
      extendedSecondItem = new TextSetting(Strings.extendedSecondLabel, settings.extendedSecond);
      items.addElement(extendedSecondItem); 
      extendedThirdItem = new TextSetting(Strings.extendedThirdLabel, settings.extendedThird);
      items.addElement(extendedThirdItem); 
    }

    items.addElement(new SpacerItem(10));
    items.addElement(new SectionHeader(Strings.optionsHeader, true));
    optionsFirstItem = new TextSetting(Strings.optionsFirstLabel, settings.optionsFirst);
    items.addElement(optionsFirstItem); 
    optionsSecondItem = new TextSetting(Strings.optionsSecondLabel, settings.optionsSecond);
    items.addElement(optionsSecondItem); 
    optionsThirdItem = new TextSetting(Strings.optionsThirdLabel, settings.optionsThird);
    items.addElement(optionsThirdItem); 
    optionsFourthItem = new TextSetting(Strings.optionsFourthLabel, settings.optionsFourth);
    items.addElement(optionsFourthItem); 
    optionsFifthItem = new TextSetting(Strings.optionsFifthLabel, settings.optionsFifth);
    items.addElement(optionsFifthItem); 
    optionsSixthItem = new TextSetting(Strings.optionsSixthLabel, settings.optionsSixth);
    items.addElement(optionsSixthItem); 
    optionsSeventhItem = new TextSetting(Strings.optionsSeventhLabel, settings.optionsSeventh);
    items.addElement(optionsSeventhItem); 
    optionsEighthItem = new TextSetting(Strings.optionsEighthLabel, settings.optionsEighth);
    items.addElement(optionsEighthItem); 
    optionsNinthItem = new TextSetting(Strings.optionsNinthLabel, settings.optionsNinth);
    items.addElement(optionsNinthItem); 
    optionsTenthItem = new TextSetting(Strings.optionsTenthLabel, settings.optionsTenth);
    items.addElement(optionsTenthItem); 
    optionsEleventhItem = new TextSetting(Strings.optionsEleventhLabel, settings.optionsEleventh);
    items.addElement(optionsEleventhItem); 
    optionsTwelfthItem = new TextSetting(Strings.optionsTwelfthLabel, settings.optionsTwelfth);
    items.addElement(optionsTwelfthItem);
    optionsThirteenthItem = new TextSetting(Strings.optionsThirteenthLabel, settings.optionsThirteenth);
    items.addElement(optionsThirteenthItem);

    // The label is assembled here from the two command names instead of taken whole from Strings.
    swapItem = new TextSetting("swap \"" + Strings.swapFirstCommand + "\" and \"" + Strings.swapSecondCommand + "\" commands", settings.swapFlag);
    items.addElement(swapItem);

    // The stored int is shown as text, and save() turns it back with Integer.parseInt, which
    // throws NumberFormatException for text that is not an integer; that would stop save() before
    // commit().
    countField = new NumberField(myDisplay, Strings.countLabel, Integer.toString(settings.count), 3, 1000);
    items.addElement(countField); 

    items.addElement(new SpacerItem(10));
    limitField = new NumberField(myDisplay, Strings.limitLabel, Integer.toString(settings.limit), 200, 1000);
    items.addElement(limitField); 
    items.addElement(new SpacerItem(10));
    items.addElement(new SectionHeader(Strings.secondaryHeader, true));
    secondaryFirstItem = new TextSetting(Strings.secondaryFirstLabel, settings.secondaryFirst);
    items.addElement(secondaryFirstItem); 
    secondarySecondItem = new TextSetting(Strings.secondarySecondLabel, settings.secondarySecond);
    items.addElement(secondarySecondItem); 
    items.addElement(new SpacerItem(10));
    items.addElement(new SectionHeader(Strings.rangeHeader, true));
    minField = new NumberField(myDisplay, Strings.minValueLabel, Integer.toString(settings.minValue), 0, 100);
    items.addElement(minField); 
    maxField = new NumberField(myDisplay, Strings.maxValueLabel, Integer.toString(settings.maxValue), 1, 60);
    items.addElement(maxField); 

    items.addElement(new SpacerItem(10));
    items.addElement(new SectionHeader(Strings.advancedHeader, true));
    fullScreenItem = new TextSetting(Strings.fullScreenLabel, settings.fullScreen);
    items.addElement(fullScreenItem);
    volumeItem = new TextSetting(Strings.volumeLabel, settings.volume);
    items.addElement(volumeItem); 
    advancedThirdItem = new TextSetting(Strings.advancedThirdLabel, settings.advancedThird);
    items.addElement(advancedThirdItem); 
    advancedFourthItem = new TextSetting(Strings.advancedFourthLabel, settings.advancedFourth);
    items.addElement(advancedFourthItem); 

    keepBacklightItem = new TextSetting(Strings.keepBacklightLabel, settings.keepBacklight);
    // Listed only on device type 1, and save() copies it under the same device check.
    if (BaseScreen3.deviceType == 1) { items.addElement(keepBacklightItem); }
    
    lastLevelItem = new TextSetting(Strings.lastLevelLabel, settings.lastLevel);
    // Created always but listed only with the flag; save() copies it under the same flag and also
    // mirrors it into BaseScreen3.lastLevel.
    if (features.hasLastLevel) { items.addElement(lastLevelItem); }
    // Always created, so save() can read its value even on device types where it is not
    // listed.
    themeEnabledItem = new TextSetting(Strings.themeEnabledLabel, settings.themeEnabled);
    if (BaseScreen3.deviceType == 3 || BaseScreen3.deviceType == 4 || BaseScreen3.deviceType == 1 || BaseScreen3.deviceType == 2)
    {
      items.addElement(themeEnabledItem);
    }
    
    advancedEighthItem = new TextSetting(Strings.advancedEighthLabel, settings.advancedEighth);
    // The advanced eighth to tenth items follow the same pattern: always created, listed only
    // under their own flag, and copied back in save() only under that flag, so the stored value is
    // left unchanged when the flag is off.
    if (features.hasAdvancedEighth) { items.addElement(advancedEighthItem); }
    advancedNinthItem = new TextSetting(Strings.advancedNinthLabel, settings.advancedNinth);
    if (features.hasAdvancedNinth) { items.addElement(advancedNinthItem); }
    advancedTenthItem = new TextSetting(Strings.advancedTenthLabel, settings.advancedTenth);
    if (features.hasAdvancedTenth) { items.addElement(advancedTenthItem); }
    // This item is created only when available, and save() reads it under the same flag.
    if (settings.advancedEleventhAvailable) {
      advancedEleventhItem = new TextSetting(Strings.advancedEleventhLabel, settings.advancedEleventh);
      items.addElement(advancedEleventhItem);
    }
    advancedTwelfthItem = new TextSetting(Strings.advancedTwelfthLabel, settings.advancedTwelfth);
    // Always listed and always copied back in save(), with no flag.
    items.addElement(advancedTwelfthItem);

    items.addElement(new SpacerItem(10));
    items.addElement(new SectionHeader(Strings.viewHeader, true));
    // Unlike the other number fields, this one is built with a negative first bound, -12 paired
    // with 12.
    offsetField = new NumberField(myDisplay, Strings.offsetLabel, Integer.toString(settings.offset), -12, 12);
    items.addElement(offsetField); 

    items.addElement(new SpacerItem(10));
    modeChoice = new ChoiceSetting(myDisplay, Strings.modeLabel);
    modeChoice.append(Strings.modeFirstOption);
    modeChoice.append(Strings.modeSecondOption);
    modeChoice.setSelectedIndex(settings.modeIndex);
    items.addElement(modeChoice);

    items.addElement(new SpacerItem(10));
    fontSizesChoice = new ChoiceSetting(myDisplay, Strings.fontSizesLabel);
    // The stored fontSizesIndex is a position in this list, so reordering or inserting options
    // changes the meaning of saved values.
    fontSizesChoice.append(Strings.sizeMedium + " : " + Strings.sizeMedium);
    fontSizesChoice.append(Strings.sizeSmall + " : " + Strings.sizeMedium);
    fontSizesChoice.append(Strings.sizeSmall + " : " + Strings.sizeLarge);
    fontSizesChoice.append(Strings.sizeMedium + " : " + Strings.sizeLarge);
    fontSizesChoice.append(Strings.sizeLarge + " : " + Strings.sizeMedium);
    fontSizesChoice.append(Strings.sizeLarge + " : " + Strings.sizeSmall);
    fontSizesChoice.append(Strings.sizeMedium + " : " + Strings.sizeSmall);
    // save() compares this choice's index against the stored fontSizesIndex to decide whether to
    // call BaseScreen3.applyMode.
    fontSizesChoice.setSelectedIndex(settings.fontSizesIndex);
    items.addElement(fontSizesChoice);

    dateFormatItem = new TextSetting(Strings.dateFormatLabel, settings.dateFormat);
    items.addElement(dateFormatItem);

    items.addElement(new SpacerItem(10));
    layoutChoice = new ChoiceSetting(myDisplay, Strings.layoutLabel);
    layoutChoice.append(Strings.layoutFirstOption);
    layoutChoice.append(Strings.layoutSecondOption);
    layoutChoice.append(Strings.layoutThirdOption);
    layoutChoice.append(Strings.layoutFourthOption);
    layoutChoice.setSelectedIndex(settings.layout);
    items.addElement(layoutChoice);
    delayField = new NumberField(myDisplay, Strings.delayLabel, Integer.toString(settings.delay), 1, 60);
    items.addElement(delayField); 

    resourceFileItem = new TextSetting(Strings.resourceFileLabel, settings.resourceFile);
    items.addElement(resourceFileItem);

    // The locale list below is built only when this table has more than one row in column 0; with
    // zero or one row, localeChoice stays null.
    resourceTable = (new ResourceLoader()).load("/lang/res.txt", 3);
    if (resourceTable[0].size() > 1)
    {
      items.addElement(new SpacerItem(10));
      localeChoice = new ChoiceSetting(myDisplay, Strings.localeLabel);
      String locale = settings.locale;
      // read configured locale
      if (locale == null)
      {
        // otherwise read system locale
        locale = System.getProperty("microedition.locale");
        if (locale != null) {
          // Keeps only the first two characters, lower-cased; for example "en-US" becomes "en",
          // which is then compared with the codes in column 0.
          locale = locale.substring(0,2).toLowerCase();
        }
      }
      // setup locale options table
      for (int i=0; i < resourceTable[0].size(); i++)
      {
        // Options are appended in row order, so option index i corresponds to row i of column 0,
        // which save() relies on when it maps the selection back to a code.
        String value = (String)resourceTable[2].elementAt(i);
        String localeValue = (String)resourceTable[0].elementAt(i);
        localeChoice.append(value);
        // If several rows carry the matching code, the last one wins, because each match
        // overwrites the selection; with no match, this loop never sets a selection.
        if (locale != null && locale.equals(localeValue)) { localeChoice.setSelectedIndex(i); }
      }
      items.addElement(localeChoice);
    }

    showTitle = false;
    setDisplay(myDisplay);
    // previous is the screen restoreDisplay() returns to after save().
    previous = lastDisplay;
  }

  
  
  
  /**
   * Copies every control's value into Settings2, and only afterwards applies side effects (theme,
   * full-screen, font sizes) and persists. The order matters: dirty is cleared and commit() and
   * flush() run only after all fields are written, the identity is compared after persisting, and
   * the display is restored last. A NumberFormatException from any parseInt call leaves the
   * earlier fields updated but skips persisting.
   */
  public final void save()
  {
    settings.name = nameItem.value;
    settings.page = pageItem.value;
    settings.order = orderItem.value;
    settings.size = sizeItem.value;
    settings.color = colorItem.value;
    settings.font = fontItem.value;
    settings.style = styleItem.value;
    settings.width = widthItem.value;
    settings.height = heightItem.value;
    if (features.hasExtraItem) { settings.extra = extraItem.value; }
    settings.firstChoice = firstChoice.selectedIndex;
    settings.secondChoice = secondChoice.selectedIndex;
    settings.optionsFirst = optionsFirstItem.value;
    settings.optionsSecond = optionsSecondItem.value;
    settings.optionsThird = optionsThirdItem.value;
    settings.optionsFourth = optionsFourthItem.value;
    settings.optionsFifth = optionsFifthItem.value;
    settings.optionsSixth = optionsSixthItem.value;
    if (features.hasExtendedOptions) {
      settings.extendedFirst = extendedFirstItem.value;
      settings.extendedSecond = extendedSecondItem.value;
      settings.extendedThird = extendedThirdItem.value;
    }
    settings.optionsSeventh = optionsSeventhItem.value;
    settings.optionsEighth = optionsEighthItem.value;
    settings.optionsNinth = optionsNinthItem.value;
    // Mirrors the new value into the static BaseScreen3 field as well, so code reading BaseScreen3
    // sees it without going through Settings2.
    BaseScreen3.optionsNinth = settings.optionsNinth;
    settings.optionsTenth = optionsTenthItem.value;
    settings.optionsEleventh = optionsEleventhItem.value;
    settings.optionsTwelfth = optionsTwelfthItem.value;
    settings.optionsThirteenth = optionsThirteenthItem.value;
    settings.advancedTwelfth = advancedTwelfthItem.value;
    settings.secondaryFirst = secondaryFirstItem.value;
    settings.secondarySecond = secondarySecondItem.value;
    // Parses the text of each number field; these are the same fields that were filled with
    // Integer.toString of the stored values.
    settings.minValue = Integer.parseInt(minField.getValue());
    settings.maxValue = Integer.parseInt(maxField.getValue());
    if (features.hasAdvancedEighth) { settings.advancedEighth = advancedEighthItem.value; }
    if (features.hasAdvancedNinth) { settings.advancedNinth = advancedNinthItem.value; }
    if (features.hasAdvancedTenth) { settings.advancedTenth = advancedTenthItem.value; }

    // Each chained assignment writes the same value to Settings2 and to the matching static
    // BaseScreen3 field.
    BaseScreen3.dateFormat = settings.dateFormat = dateFormatItem.value;
    BaseScreen3.fullScreen = settings.fullScreen = fullScreenItem.value;
    BaseScreen3.volume = settings.volume = volumeItem.value;
    settings.advancedThird = advancedThirdItem.value;
    settings.advancedFourth = advancedFourthItem.value;
    // Uses the same device type test as the constructor, so the backlight value is copied only
    // where the item was listed.
    if (BaseScreen3.deviceType == 1) { settings.keepBacklight = keepBacklightItem.value; }
    if (features.hasLastLevel) { settings.lastLevel = BaseScreen3.lastLevel = lastLevelItem.value; } 
    settings.themeEnabled = themeEnabledItem.value;
    if (settings.advancedEleventhAvailable) { settings.advancedEleventh = advancedEleventhItem.value; } 
    settings.swapFlag = swapItem.value;

    settings.offset = Integer.parseInt(offsetField.getValue());
    settings.modeIndex = modeChoice.selectedIndex;
    if (resourceTable[0].size() > 1) {
      // Maps the selected option back to its code through the row order; selecting option 1, for
      // example, stores the element at index 1 of column 0.
      settings.locale = (String)resourceTable[0].elementAt(localeChoice.selectedIndex);
    }
    settings.resourceFile = resourceFileItem.value;
    settings.delay = Integer.parseInt(delayField.getValue());
    settings.layout = layoutChoice.selectedIndex;
    settings.limit = Integer.parseInt(limitField.getValue());
    settings.count = Integer.parseInt(countField.getValue());

    // applyMode runs only when the font sizes index actually changed, not on every save.
    if (settings.fontSizesIndex != fontSizesChoice.selectedIndex)
    {
      // Stored before applyMode is called, so applyMode receives the new index.
      settings.fontSizesIndex = fontSizesChoice.selectedIndex;
      BaseScreen3.applyMode(settings.fontSizesIndex);
    }

    // Applied on every save, whether or not themeEnabled changed.
    ThemeApplier.apply(settings.themeEnabled);
    
    // Uses the value just copied from fullScreenItem; restoreDisplay() applies the same value to
    // the previous screen.
    features.canvas.setFullScreenMode(settings.fullScreen);

    // dirty is cleared before commit() and flush() run.
    settings.dirty = false;
    settings.commit();
    settings.flush();
    
    // notify the canvas when the identity changed
    String oldIdentity = Identity.current();
    Identity.reset();
    if (!oldIdentity.equals(Identity.current())) {
      features.canvas.dispatch(-100, null);
    }

    // Runs after the possible dispatch, whether or not the identity changed.
    features.canvas.refreshAll();

    // Called last, so the previous screen becomes current only after settings are persisted and
    // the canvas is refreshed.
    restoreDisplay();
  }



  /**
   * Makes previous current again when a display is held, then sets its full-screen mode from
   * settings. The full-screen call runs even when display is null.
   */
  public final void restoreDisplay()
  {
    if (display != null) { display.setCurrent(previous); }
    ((Canvas)previous).setFullScreenMode(settings.fullScreen);
  }



  /**
   * Repeats the static initializer's call, so it can be triggered again after the class is loaded.
   */
  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("cs");
  }



  /**
   * Has an empty body, so calling it has no effect.
   */
  public static void staticSuperCleaningRoutine() {}
}

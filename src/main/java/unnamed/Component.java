/*
 * Base for screen components. It holds a public name and enabled flag, a visibility flag behind
 * accessors, and a BaseScreen2 menu that stays null until createMenu builds one around this
 * component.
 */
package unnamed;

import multime.MultiME;

public abstract class Component
{
  static
  {
    MultiME.classLoaded("cm");
  }

  private boolean visible;

  public String name;

  private BaseScreen2 menu;

  public boolean enabled;

  public boolean isVisible()
  {
    return visible;
  }

  public BaseScreen2 getMenu()
  {
    return menu;
  }

  public void createMenu()
  {
    this.menu = new BaseScreen2(this);
  }

  public void setVisible(boolean visible)
  {
    this.visible = visible;
  }

  public Component(String title)
  {
    this.name = title;
  }

  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("cm");
  }

  public static void staticSuperCleaningRoutine()
  {}

}

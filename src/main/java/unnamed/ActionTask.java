/*
 * Runs a deferred action for an ItemSelectionScreen. Only action 1 does anything: it imports the
 * selection, stores whether that changed the screen, and shows a type-3 dialog. Any other code
 * falls through the switch silently.
 */
package unnamed;

import multime.MultiME;

public class ActionTask implements Runnable
{
  private final ItemSelectionScreen owner;
  public int action;

  static
  {
    MultiME.classLoaded("ei");
  }
  
  public ActionTask(ItemSelectionScreen owner, int action)
  {
    this.owner = owner;
    this.action = action;
  }
  
  public void run() {
	  switch (this.action)
	  {
	  case 1:
		  ItemSelectionScreen.setChanged(this.owner, ItemSelectionScreen.importSelected(this.owner));
		  
		  // When nothing changed the dialog shows text 12008, otherwise text 12007; both pass the
		  // screen instance.
		  if (!ItemSelectionScreen.isChanged(this.owner))
		  {
			  ItemSelectionScreen.getControllerOf(this.owner).showDialog(3, null, null, ChatController.getText(12008), ItemSelectionScreen.getInstance(), null);
		  } else
		  {
			  ItemSelectionScreen.getController(this.owner).showDialog(3, null, null, ChatController.getText(12007), ItemSelectionScreen.getInstance(), null);
		  }
		  break;
	  }
  }

  public static void staticClinitSuperClone()
  {
    MultiME.classLoaded("ei");
  }

  public static void staticSuperCleaningRoutine()
  {
  }
}

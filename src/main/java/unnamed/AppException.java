/*
 * A checked exception type that reports its class loading to MultiME, also on demand.
 */
package unnamed;

import multime.MultiME;

public class AppException extends Exception
{
   static {
      MultiME.classLoaded("dw");
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("dw");
   }

   public static void staticSuperCleaningRoutine() {}
}

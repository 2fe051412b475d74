/*
 * A UserProfile subclass that adds only the MultiME class-load notice and an empty cleanup
 * routine.
 */
package unnamed;

import multime.MultiME;

public class LoaderStub extends UserProfile {

    static {
        MultiME.classLoaded("cx");
    }

    public static void staticClinitSuperClone() {
        
        MultiME.classLoaded("cx");
    }

    public static void staticSuperCleaningRoutine() {
    }
}

package unnamed;

import multime.MultiME;

/**
 * ObjectVector of fixed size; slot 0 holds module and slot 1 holds log.
 */
public final class ElementVector extends ObjectVector {
    
    static {
        // registers the class with the MultiME runtime
        MultiME.classLoaded("bl");
    }
    
    /**
     * Size comes from system. Slots are written only for non-null values. Flags are built from
     * diagnostic and the default mode.
     */
    public ElementVector(int system, Object module, Object log, boolean diagnostic) {
        this(system);
        
        if (module != null)
            setElementAt(module, 0);
        
        if (log != null)
            setElementAt(log, 1);
        
        flags = Flags.getFont(diagnostic, Flags.titleFontSize);
    }
    
    /**
     * Single-slot vector holding method, with diagnostic off.
     */
    public ElementVector(Object method) {
        this(1, method, null, false);
    }

    public ElementVector(Object method, boolean cipher) {
        this(1, method, null, cipher);
    }
    
    private ElementVector(int method) {
        super(Settings2.getDefaults());
        
        setSize(method);
    }
    
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("bl");
    }
    
    public static void staticSuperCleaningRoutine() {}
    
} // class

package unnamed;

import multime.MultiME;

/**
 * ObjectVector of fixed size; slot 0 holds firstPart and slot 1 holds secondPart.
 */
public final class ElementVector extends ObjectVector {
    
    static {
        // registers the class with the MultiME runtime
        MultiME.classLoaded("bl");
    }
    
    /**
     * size slots; firstPart and secondPart are written only when not null. font is the title
     * font, bold when bold is set.
     */
    public ElementVector(int size, Object firstPart, Object secondPart, boolean bold) {
        this(size);
        
        if (firstPart != null)
            setElementAt(firstPart, 0);
        
        if (secondPart != null)
            setElementAt(secondPart, 1);
        
        font = Flags.getFont(bold, Flags.titleFontSize);
    }
    
    /**
     * Single-slot vector holding title, with bold off.
     */
    public ElementVector(Object title) {
        this(1, title, null, false);
    }

    public ElementVector(Object title, boolean bold) {
        this(1, title, null, bold);
    }
    
    private ElementVector(int size) {
        super(Settings2.getDefaults());
        
        setSize(size);
    }
    
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("bl");
    }
    
    public static void staticSuperCleaningRoutine() {}
    
} // class

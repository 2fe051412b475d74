package unnamed;

import java.util.Vector;

/**
 * The phone-book group: the entries read from the phone book, kept at index 0 of the groups.
 */
public class AllContactsGroup extends Component {
    private Vector items;

    public AllContactsGroup(String name) {
        super(name);
    }

    public void setProfiles(UserProfile[] profiles) {
        items = new Vector(profiles.length);
        for (int i = 0; i < profiles.length; i++) {
            items.addElement(profiles[i]);
        }
    }

    /**
     * Null until setProfiles was called.
     */
    public Vector getItems() {
        return items;
    }
}

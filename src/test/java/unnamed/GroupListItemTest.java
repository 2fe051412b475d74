package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GroupListItemTest {

    /** The header counts the online members (availability below 5) and all members. */
    @Test
    public void headerCountsOnlineAndTotal() throws Exception {
        Emulator.start();
        GroupListItem group = new GroupListItem("Friends");
        group.reset();
        group.addMember(new Contact("a@localhost", "A", 0, "Friends"));
        group.addMember(new Contact("b@localhost", "B", 4, "Friends"));
        group.addMember(new Contact("c@localhost", "C", 5, "Friends"));
        group.updateCounts();
        assertEquals("Friends (2/3)", group.toString());
    }
}

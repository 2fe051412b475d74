package unnamed;

/**
 * A conference room; occupant is our own occupant in it.
 */
public class ChatRoom {
    public RoomOccupant occupant;
}

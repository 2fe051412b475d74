/*
 * Static strings for the status lines of a chat room. They are public and not final, so other code
 * can replace them; most start with a space so they can follow a nickname directly.
 */
package unnamed;

/**
 * The lines a chat room shows when its occupants come, go or change.
 */
public final class Texts {
    public static String roomCreated = "Room created";
    public static String banned = " was banned";
    public static String kicked = " was kicked";
    /**
     * Goes between the old and the new nickname, so it has a space at each end.
     */
    public static String nickChanged = " is now known as ";
    public static String removedByAffiliation = " was removed (affiliation changed)";
    public static String removedMembersOnly = " was removed (room is members-only)";
    public static String left = " left";
    public static String joined = " joined as ";
    public static String separator = ", ";
    public static String statusChanged = " is now ";
    public static String roleModerator = "moderator";
    public static String roleParticipant = "participant";
    public static String roleVisitor = "visitor";
    public static String affiliationOwner = "owner";
    public static String affiliationAdmin = "admin";
    public static String affiliationMember = "member";
    public static String affiliationNone = "none";
}

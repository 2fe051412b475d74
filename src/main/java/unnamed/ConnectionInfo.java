package unnamed;

/**
 * Marker type of RefreshTask's second constructor; callers pass null.
 */
public class ConnectionInfo {
}

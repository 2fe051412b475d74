package unnamed;

/**
 * A source of contact data handed to DataHandler.addSource; it carries no members.
 */
public interface DataSource {
}

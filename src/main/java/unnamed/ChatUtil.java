package unnamed;

/**
 * ChatUtil: the network session, its stanza helpers, storage, text, HTTP and media roles.
 */
public class ChatUtil {

    // ==== network side: session, stanza helpers, account state, tag filter, constants ====

    // ==== end of network side ====

    // ==== storage, text, HTTP and media side ====

    // ==== end of storage, text, HTTP and media side ====
}

package unnamed;

import java.util.Vector;

import multime.MultiME;

/**
 * This class is a registry of known client types and a pattern matcher that tries to
 * detect a client's type given the client's version string. If a match is found, the
 * client index and name are recorded with the contact.
 */
public final class ClientRegistry {
	// clients string table. Client keys and names are loaded into the
	// table from a resource file.
	private static Vector client[];
	private static String clientsResourcePath;
	private static ClientRegistry instance;
	
	/**
	 * The table is loaded once, on the first call. A load failure is only logged; the instance is
	 * still created and lookups then find no client.
	 */
	public static ClientRegistry getInstance() {
		if (instance == null) {

			try {
				// Empty vectors are set first, so if loadTable throws, the lookups see empty
				// tables and return -1. Column 0 holds the keys and column 1 the names, with
				// matching indexes.
				client[0] = new Vector();
				client[1] = new Vector();
				client = new ResourceLoader().load(clientsResourcePath, 2);
			}
			catch (Exception e) {
				MultiME.out.print("Can't load ");
				MultiME.out.println(clientsResourcePath);
			}
			instance = new ClientRegistry();
		}
		return instance;
	}
	
	private ClientRegistry() {
		
	}
	
	/**
	 * findClientIndex finds the table entry that matches a client
	 * version string.
	 * @param key The client's version string.
	 * @return The index of the client key or -1 if the client didn't match.
	 */
	private static int findClientIndex(String key) {
		// dont bother if tables are empty
	    if (client.length == 0)
	       return -1;

	    // Matching is case-insensitive, and key must not be null. Entries are tried in table order
	    // and the first match wins.
	    String k = key.toLowerCase();
	   // look for a string in the table that the key contains.
	   for (int i=0;i<client[0].size();i++) {
		   String map = ((String)client[0].elementAt(i)).toLowerCase();
		   int matchComma = map.indexOf(",");
		   // A comma-separated entry matches if any of its words occurs in the key. For example,
		   // "alpha,beta" matches "Beta 2.1". An empty word, from a doubled or trailing comma,
		   // matches any key.
		   if (matchComma > -1) {
			   	boolean hasMore = true;
			   	int scanStart = 0;
			   	
			   	// scan for a comma separated list of words in the map and
			   	// see if the word is in the key.
			    while (hasMore) {
			    	
			    	if (scanStart > -1) {
			    		int scanEnd = map.indexOf(",", scanStart);
					    String word ;
					    // the last word has no comma after it.
					    if (scanEnd < 0)
					    	word = map.substring(scanStart);
					    else
					    	word = map.substring(scanStart,scanEnd);
					    
					    // if the key matches any one of the words 
					    // in the comma separated list then return
					    // we found a match!	    	
					    if (k.indexOf(word) > -1)
					    	return i; // found a match.
					    
				    	// Moves to the comma after the current word, then one past it to the next
				    	// word.
				    	scanStart = map.indexOf(",",scanStart+1);
					    if (scanStart < 0) 
				    		hasMore = false;	    	
				    	else
				    		scanStart += 1;
			    	}
			    	else
			    		hasMore = false;
			    }
		    }
		    else {
		    	if (k.indexOf(map) > -1)
			    	return i; // found a match.
		    }
	   }
	   return -1;
   }

	/**
	 * detectClient finds from the version string which known client
	 * a contact uses.
	 * @param c The contact pending an update.
	 * @param version The client's version string.
	 */
	public static void detectClient(Contact c,String version) {
		
		// No match leaves clientIndex at -1 and clientName as an empty string.
		c.clientIndex = findClientIndex(version); // client key is the version string
		String clientStr = "";
		if (c.clientIndex > -1) {
			clientStr = getClientName(c.clientIndex);
		} 
		c.clientName = clientStr;
   }
   
   /**
	 * getClientName gets the client's name or an empty string if the
	 * tables are empty.
	 */
    private static String getClientName(int clientId) {
    	if (client.length == 0)
     	   return ""; // table is not loaded
        else
     	   return (String)client[1].elementAt(clientId);
    }

	static {
		MultiME.classLoaded("ba");
		new String("PLUGIN_CLIENTS_ICONS");
		client = new Vector[2];
		clientsResourcePath = "/images/clients.txt";
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("ba");
		new String("PLUGIN_CLIENTS_ICONS");
		client = new Vector[2];
		clientsResourcePath = "/images/clients.txt";
	}

	/**
	 * After this, staticClinitSuperClone must run before getInstance, since getInstance writes
	 * into the client array.
	 */
	public static void staticSuperCleaningRoutine() {
		client = null;
		clientsResourcePath = null;
		instance = null;
	}

}

/*
 * Holds one roster entry: a bare, lower-cased JID, naming fields, a service type worked out from
 * the JID's domain, subscription codes, and a Vector of per-resource BaseScreen2 entries. The
 * constructor parses the raw JID and subscription strings into these fields. updateResource then
 * folds each resource's presence into the contact-wide availability and showState, which
 * getPresenceCode and the is/supports predicates read. Display names follow a fixed precedence:
 * nickname, then roster name, then a name derived from the JID. Static helpers turn subscription
 * codes back into strings and split JIDs at '/'.
 */
package unnamed;

import java.util.Vector;

public class Contact2 {

    public String jid = "";
    public String alternateJid = "";

    public String rosterName;
    public String displayName;
    /**
     * Starts at 3, which getPresenceCode reports as 5 under a to/both subscription; a constructor
     * availability of 0 leaves this default in place.
     */
    public int availability = 3;
    public int showState;
    public int subscriptionType; // 0 = none, 1 = to, 2 = from, 3 = both, 4 = remove
    // "ask" subscription
    public int subscriptionRequest; // 0 = none, 1 = subscribe, 2 = unsubscribe

    private String nickname = "";
    /**
     * Feature text stored for a JID whose resource has no entry; hasFeature searches it only while
     * resources is empty.
     */
    private String capabilities;
    private boolean inRoster;

    public String serviceType = "xmpp";
    public String serviceName = "Jabber";

    public boolean hidden;

    private String statusMessage = "";
    public String groupName;

    /**
     * Per-resource entries: updateResource stores availability in lastFocusable, the parsed show
     * state in firstFocusable and the priority in selectedIndex. Created with capacity 2, growing
     * by one.
     */
    private Vector resources = new Vector(2, 1);
    /**
     * Stays null until initDefaultResource is called.
     */
    private BaseScreen2 defaultResource;

    public String[] groups;

    public Contact2(String jid, String displayName, String subscriptionType,
                    String subscriptionRequest, int availability, String[] groups) {
        // The resource after the first '/' keeps its case and becomes the first resources entry;
        // only the bare part is lower-cased. Example: "Ann@Host/Phone" gives jid "ann@host" and a
        // resource "Phone".
        if (jid != null) {
            int slashPos = jid.indexOf("/");
            if (slashPos != -1) {
                String resource = jid.substring(slashPos + 1);
                resources.addElement(new BaseScreen2(this, resource));
                this.jid = jid.substring(0, slashPos).toLowerCase();
            } else {
                this.jid = jid.toLowerCase();
            }
        }

        // A non-empty displayName also becomes the nickname, so it outranks any later roster name
        // in getDisplayName.
        if (displayName != null && displayName.length() > 0) {
            this.nickname = displayName;
            this.displayName = displayName;
        } else {
            deriveDisplayName();
        }

        // The checks run in order and the first match wins: the app's own domain, widget JIDs
        // under that domain, the three listed mail domains, then subdomains of the app's domain.
        if (this.jid.endsWith("@" + ChatController.getDomain())) {
            serviceType = "nimbuzz";
        } else if (this.jid.toLowerCase().indexOf("@widget") != -1
                && this.jid.endsWith(ChatController.getDomain())) {
            serviceType = "widget";
        } else if (this.jid.endsWith("@gmail.com")
                || this.jid.endsWith("@gtalk.com")
                || this.jid.endsWith("@googlemail.com")) {
            serviceType = "gtalk";
        } else {
            // The service name sits between '@' and the following '.'
            String alternateJid = null;
            // Only JIDs ending in '.' plus the app's domain get a serviceType here; any other JID
            // keeps the "xmpp" default and an empty alternateJid.
            if (this.jid.indexOf("@") > -1) {
                if (this.jid.endsWith("."
                        + ChatController.getDomain())) {
                    int axPos = this.jid.indexOf("@") + 1;
                    if (axPos > -1) {
                        int netPos = this.jid.indexOf(".", axPos);
                        if (netPos > axPos) {
                            serviceType = this.jid.substring(axPos, netPos);
                            alternateJid = this.jid.substring(0, this.jid
                                    .indexOf("@"));
                        }
                    }
                }
            }
            if (alternateJid != null) {
                this.alternateJid = alternateJid.replace('%', '@');
            }
        }
        // Runs after every branch, so serviceName always matches the final serviceType.
        serviceName = serviceDisplayName(serviceType);

        // Long and one-letter forms map to the codes listed on the subscriptionType field; an
        // unrecognised string leaves the code at 0.
        if (subscriptionType != null) {
            if (subscriptionType.equals("none") || subscriptionType.equals("n")) {
                this.subscriptionType = 0;
            } else if (subscriptionType.equals("from")
                    || subscriptionType.equals("f")) {
                this.subscriptionType = 2;
            } else if (subscriptionType.equals("to")
                    || subscriptionType.equals("t")) {
                this.subscriptionType = 1;
            } else if (subscriptionType.equals("both")
                    || subscriptionType.equals("b")) {
                this.subscriptionType = 3;
            } else if (subscriptionType.equals("remove")
                    || subscriptionType.equals("r")) {
                this.subscriptionType = 4;
            }
        }
        // Unrecognised values leave subscriptionRequest at 0.
        if (subscriptionRequest != null) {
            if (subscriptionRequest.equals("subscribe")
                    || subscriptionRequest.equals("s")) {
                this.subscriptionRequest = 1;
            } else if (subscriptionRequest.equals("unsubscribe")
                    || subscriptionRequest.equals("u")) {
                this.subscriptionRequest = 2;
            }
        }
        if (availability != 0) {
            this.availability = availability;
        }
        if (groups != null) {
            this.groups = groups;
        }
    }

    /**
     * Builds a BaseScreen2 for the contact itself, with no resource name; getDefaultResource
     * returns null before this runs.
     */
    public void initDefaultResource() {
        this.defaultResource = new BaseScreen2(this);
    }

    /**
     * Compares bare JIDs case-insensitively, so "Ann@Host/x" matches a contact whose jid is
     * "ann@host". othersJid must not be null.
     */
    public boolean matchesJid(String othersJid) {
        int slashPos = othersJid.indexOf("/");
        if (slashPos != -1) {
            othersJid = othersJid.substring(0, slashPos);
        }
        return jid.toLowerCase().equals(othersJid.toLowerCase());
    }

    /**
     * Maps a show value, ignoring case, to the codes kept in showState: null gives 0, "away"/"a"
     * 2, "xa" 3, "dnd"/"d" 4, and any other text, including an empty string, gives 1.
     */
    private int parseShowState(String state) {
        if (state != null) {
            if (state.toLowerCase().equals("away")
                    || state.toLowerCase().equals("a")) {
                return 2;
            } else if (state.toLowerCase().equals("xa")) {
                return 3;
            } else if (state.toLowerCase().equals("dnd")
                    || state.toLowerCase().equals("d")) {
                return 4;
            } else {
                // No show state
                return 1;
            }
        } else {
            // Empty show state
            return 0;
        }
    }

    /**
     * True only for the three listed service types; isForeign, isServiceContact and
     * isPendingTransport all build on it.
     */
    public boolean isNimbuzzFamily() {
        if (serviceType.equals("nimbuzz") || serviceType.equals("buzzaa")
                || serviceType.equals("buzznim")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A type outside this list lets shouldShow hide the contact when it is also unavailable and
     * has no conversation.
     */
    public boolean isKnownService() {
        if (serviceType.equals("aim") || serviceType.equals("icq")
                || serviceType.equals("live") || serviceType.equals("yahoo")
                || serviceType.equals("xmpp") || serviceType.equals("gtalk")
                || serviceType.equals("google") || serviceType.equals("nimbuzz")
                || serviceType.equals("buzzaa")
                || serviceType.equals("buzznim")
                || serviceType.equals("skype")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Any type not listed is returned unchanged, so an unknown type is shown by its raw name; a
     * null type throws NullPointerException.
     */
    public static String serviceDisplayName(String serviceType) {
        if (serviceType.equals("aim")) {
            return "AIM/MobileMe";
        } else if (serviceType.equals("google") || serviceType.equals("gtalk")) {
            return "Google Talk / Orkut";
        } else if (serviceType.equals("icq")) {
            return "ICQ";
        } else if (serviceType.equals("buzzaa")) {
            return "Buzzaa";
        } else if (serviceType.equals("buzznim")) {
            return "Buzznim";
        } else if (serviceType.equals("live")) {
            return "Windows Live Messenger";
        } else if (serviceType.equals("myspace")) {
            return "MySpace";
        } else if (serviceType.equals("facebook")) {
            return "Facebook";
        } else if (serviceType.equals("twitter")) {
            return "Twitter";
        } else if (serviceType.equals("nimbuzz")) {
            return "Nimbuzz";
        } else if (serviceType.equals("yahoo")) {
            return "Yahoo!";
        } else if (serviceType.equals("skype")) {
            return "Skype";
        } else if (serviceType.equals("xmpp")) {
            return "Jabber";
        } else if (serviceType.equals("hyves")) {
            return "Hyves";
        } else if (serviceType.equals("gadugadu")) {
            return "Gadu-Gadu";
        } else if (serviceType.equals("studivz")) {
            return "studiVZ/meinVZ";
        } else if (serviceType.equals("giovani")) {
            return "Giovani";
        } else if (serviceType.equals("sonico")) {
            return "Sonico";
        } else if (serviceType.equals("schuelervz")) {
            return "schuelerVZ";
        } else if (serviceType.equals("mailru")) {
            return "Mail.ru";
        } else {
            return serviceType;
        }
    }

    /**
     * Appends groupName as a resource part when it is set: jid "ann@host" with groupName "g" gives
     * "ann@host/g".
     */
    public String getFullJid() {
        if (groupName != null && groupName.length() > 0) {
            return jid + "/" + groupName;
        } else {
            return jid;
        }
    }

    /**
     * Returns null when there is no '/', and an empty string when the JID ends in '/'.
     */
    public static String getResourcePart(String jid) {
        int slashIndex = jid.indexOf("/");
        if (slashIndex != -1)
            return jid.substring(slashIndex + 1);
        return null;
    }

    public static String getBareJid(String jid) {
        int slashIndex = jid.indexOf("/");
        if (slashIndex != -1)
            return jid.substring(0, slashIndex);
        return jid;
    }

    private void deriveDisplayName() {
        int stop = jid.indexOf("%");
        if (stop != -1 && jid.endsWith("." + ChatController.getDomain())) {
            displayName = jid.substring(0, stop);
        } else {
            stop = jid.indexOf("@");
            if (stop != -1) {
                displayName = jid.substring(0, stop);
            } else {
                displayName = jid;
            }
        }
    }

    /**
     * A single contact is returned as is. Two or more produce a synthetic contact with jid
     * "group", a localized name looked up by id, and availability 8. An empty array throws
     * ArrayIndexOutOfBoundsException.
     */
    public static Contact2 merge(Contact2[] contacts) {
        if (contacts.length > 1) {
            return new Contact2("group", ChatController.getText(5538), null, null, 8, null);
        } else {
            return contacts[0];
        }
    }

    /**
     * A null message is ignored and the previous one kept.
     */
    public void setStatusMessage(String statusMessage) {
        if (statusMessage != null) {
            this.statusMessage = statusMessage;
        }
    }

    /**
     * The nickname is stored even when null or empty; displayName then falls back to the roster
     * name and finally to the name derived from the JID.
     */
    public void setNickname(String nickname) {
        this.nickname = nickname;
        if (nickname != null && nickname.length() > 0) {
            displayName = nickname;
        } else if (rosterName != null && rosterName.length() > 0) {
            displayName = rosterName;
        } else {
            deriveDisplayName();
        }
    }

    /**
     * Only stores the value; displayName is not recomputed, but getDisplayName reads rosterName
     * directly.
     */
    public void setRosterName(String rosterName) {
        this.rosterName = rosterName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * Reads the precedence nickname, rosterName, displayName without changing any of them; only
     * when all three are empty does it derive a name from the JID, store it and return it.
     */
    public String getDisplayName() {
        if (BaseScreen2.isEmpty(nickname)) {
            if (BaseScreen2.isEmpty(rosterName)) {
                if (BaseScreen2.isEmpty(displayName)) {
                    deriveDisplayName();
                } else {
                    return displayName;
                }
            } else {
                return rosterName;
            }
        } else {
            return nickname;
        }

        return displayName;
    }

    /**
     * Inverse of the constructor's mapping; codes outside 0-4 return null.
     */
    public static String subscriptionToString(int subscriptionType,
                                              boolean compact) {
        if (compact) {
            switch (subscriptionType) {
                case 0:
                    return "n";
                case 1:
                    return "t";
                case 2:
                    return "f";
                case 3:
                    return "b";
                case 4:
                    return "r";
            }
        } else {
            switch (subscriptionType) {
                case 0:
                    return "none";
                case 1:
                    return "to";
                case 2:
                    return "from";
                case 3:
                    return "both";
                case 4:
                    return "remove";
            }
        }
        return null;
    }

    /**
     * Code 0 gives an empty string in both forms; codes other than 0-2 return null.
     */
    public static String subscriptionRequestToString(int subscriptionRequest,
                                                     boolean compact) {
        if (compact) {
            switch (subscriptionRequest) {
                case 0:
                    return "";
                case 1:
                    return "s";
                case 2:
                    return "u";
            }
        } else {
            switch (subscriptionRequest) {
                case 0:
                    return "";
                case 1:
                    return "subscribe";
                case 2:
                    return "unsubscribe";
            }
        }
        return null;
    }

    /**
     * Hides a contact only when all four hold: availability is not 2, there is no conversation,
     * the type fails isKnownService, and the type is not "widget" or its presence code is 1. A
     * widget contact at availability 3 therefore stays visible, since its code is 5 or 0.
     */
    public boolean shouldShow(boolean hasConversation) {
        if (availability != 2 && !hasConversation && !isKnownService()
                && (!serviceType.equals("widget") || getPresenceCode() == 1)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Once any resources exist, only their captions count, skipping entries whose lastFocusable is
     * 3; the capabilities string is substring-searched only while the Vector is empty.
     */
    public boolean hasFeature(String feature) {
        if (resources != null && resources.size() > 0) {
            int size = resources.size();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    BaseScreen2 w = (BaseScreen2) resources.elementAt(i);
                    if (w.lastFocusable != 3) { // filter out unavailable
                        if (w.containsCaption(feature)) {
                            return true;
                        }
                    }
                }
            } else {
                return false;
            }
        } else if (capabilities != null) {
            if (capabilities.indexOf(feature) != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns "/" plus the name of the first entry, in Vector order, that is not at lastFocusable
     * 3 and lists the voice feature, ready to append to a bare JID; otherwise returns an empty
     * string.
     */
    public String getVoiceResource() {
        if (resources != null) {
            if (resources.size() > 0) {
                int size = resources.size();
                if (size > 0) {
                    for (int i = 0; i < size; i++) {
                        BaseScreen2 w = (BaseScreen2) resources.elementAt(i);
                        if (w.lastFocusable != 3) { // filter out unavailable
                            if (w.containsCaption(ChatUtil.voiceFeature)) {
                                return "/" + w.connectionText;
                            }
                        }
                    }
                }
            }
        }
        return "";
    }

    public String getJid() {
        return jid;
    }

    /**
     * Strips any resource from the other contact's jid and compares it case-insensitively with
     * this bare jid.
     */
    public boolean sameContact(Contact2 contact) {
        String jid = contact.jid;
        int slashPos = jid.indexOf("/");
        if (slashPos != -1) {
            jid = jid.substring(0, slashPos);
        }
        return this.jid.toLowerCase().equals(jid.toLowerCase());
    }

    /**
     * Exact, case-sensitive match on the resource name; returns null when none matches.
     */
    public BaseScreen2 findResource(String resource) {
        if (resources != null) {
            int size = resources.size();
            for (int i = 0; i < size; i++) {
                BaseScreen2 r = (BaseScreen2) resources.elementAt(i);
                if (r.connectionText.equals(resource)) {
                    return r;
                }
            }
        }
        return null;
    }

    /**
     * resource is a full JID, and its part after '/' picks the entry. When no entry matches, the
     * status goes to capabilities instead, which hasFeature reads only while resources is empty.
     */
    public void setResourceStatus(String resource, String status) {
        BaseScreen2 screen = findResource(getResourcePart(resource));
        if (screen == null) {
            this.capabilities = status;
        } else {
            screen.caption = status;
        }
    }

    /**
     * Blanks the caption of the matching entry; an unknown resource is ignored.
     */
    public void clearResourceStatus(String resource) {
        BaseScreen2 w = findResource(getResourcePart(resource));
        if (w != null) {
            w.caption = "";
        }
    }

    /**
     * A bare JID sets this contact's presence directly. A full JID updates or creates that
     * resource's entry and then recomputes the contact-wide presence from all entries. A null jid
     * changes nothing.
     */
    public void updateResource(String jid, int availability, String show,
                               int priority) {
        if (jid != null) {
            int slashPos = jid.indexOf("/");
            if (slashPos == -1) {
                // No resource: update this contact directly
                this.availability = availability;
                showState = parseShowState(show);
            } else {
                String resource = jid.substring(slashPos + 1);

                BaseScreen2 resourceEntry = null;

                int size = resources.size();
                for (int i = 0; i < size; i++) {
                    BaseScreen2 r = (BaseScreen2) resources.elementAt(i);
                    if (r.matchesConnectionText(resource)) {
                        resourceEntry = r;
                        break;
                    }
                }

                // Entries are only added here, not removed, so a resource that has gone offline
                // keeps its entry with its last values.
                if (resourceEntry == null) {
                    resourceEntry = new BaseScreen2(this, resource);
                    resources.addElement(resourceEntry);
                }

                resourceEntry.lastFocusable = availability;
                resourceEntry.firstFocusable = parseShowState(show);
                resourceEntry.selectedIndex = priority;

                // Recomputes over every entry, not just the updated one. Ties on priority go to
                // the later entry because of >=. The Vector is non-empty at this point, so
                // highestPriorityResource ends up set.
                size = resources.size();
                BaseScreen2 highestPriorityResource = null;
                int highestPriority = Integer.MIN_VALUE;
                int availableResources = 0;
                int busyResources = 0;
                for (int i = 0; i < size; i++) {
                    BaseScreen2 w = (BaseScreen2) resources.elementAt(i);
                    if (w.selectedIndex >= highestPriority) {
                        highestPriority = w.selectedIndex;
                        highestPriorityResource = w;
                    }
                    if (w.lastFocusable == 2) {
                        if (w.firstFocusable == 1
                                || w.firstFocusable == 0)
                            availableResources++;
                    }
                    if (w.lastFocusable == 2
                            && w.firstFocusable == 4) {
                        busyResources++;
                    }
                }

                // Any available resource outranks busy ones, and any busy one outranks priority.
                // Example: A at availability 2, show "away" (2), priority 5 and B at 2, show "dnd"
                // (4), priority 1 give availability 2 and showState 4, even though A has the
                // higher priority.
                if (availableResources != 0) {
                    this.availability = 2;
                    this.showState = 1;
                } else if (busyResources != 0) { // at least one
                    // resource is busy
                    this.availability = 2;
                    this.showState = 4;
                } else {
                    // Reached only when no entry is at availability 2 with show 0, 1 or 4, so the
                    // highest-priority entry's values are copied.
                    this.availability = highestPriorityResource.lastFocusable;
                    this.showState = highestPriorityResource.firstFocusable;
                }
            }
        }
    }

    /**
     * Gives 0 unless subscriptionType is 1 (to) or 3 (both). With availability 2 or 7, show 2 or 3
     * gives 2, show 4 gives 4 and anything else 1; availability 3 gives 5; any other availability
     * gives 0. Example: both, availability 2, show 3 gives 2.
     */
    public int getPresenceCode() {
        if (subscriptionType == 3 || subscriptionType == 1) {
            if (availability == 2 || availability == 7) {
                if (showState == 2 || showState == 3) {
                    return 2;
                } else if (showState == 4) {
                    return 4;
                }
                return 1;
            } else if (availability == 3) {
                return 5;
            }
        }
        return 0;
    }

    /**
     * A nonzero presence code already implies a to/both subscription and availability 2, 3 or 7.
     */
    public boolean isNimbuzzOnline() {
        return serviceType.equals("nimbuzz") && getPresenceCode() != 0;
    }

    public boolean isNimbuzzAway() {
        return serviceType.equals("nimbuzz") && getPresenceCode() != 0;
    }

    /**
     * Other non-widget types need availability 2 and must not be foreign, so their bare jid must
     * end with the app's domain or their type must be in isNimbuzzFamily.
     */
    public boolean isChattable() {
        return (serviceType.equals("nimbuzz") && getPresenceCode() != 0)
                || (!serviceType.equals("nimbuzz")
                && !serviceType.equals("widget")
                && availability == 2 && !isForeign());
    }

    /**
     * Code 5 comes from availability 3, and code 2 from show state 2 or 3 under availability 2 or
     * 7.
     */
    public boolean isNimbuzzConnected() {
        return serviceType.equals("nimbuzz")
                && (subscriptionType == 1 || subscriptionType == 3)
                && (getPresenceCode() == 5 || getPresenceCode() == 2);
    }

    public boolean isForeign() {
        String bareJid = getBareJid(jid);
        return bareJid != null && !isNimbuzzFamily()
                && !bareJid.endsWith(ChatController.getDomain());
    }

    public boolean isServiceContact() {
        return serviceType != null && !isNimbuzzFamily() && !isForeign();
    }

    /**
     * True for any type outside isNimbuzzFamily, and for those types only when the presence code
     * is 0.
     */
    public boolean isPendingTransport() {
        return serviceType != null
                && (!isNimbuzzFamily() || getPresenceCode() == 0);
    }

    /**
     * The one type tested on the right qualifies regardless of availability or features. Others
     * need availability 2 and either call feature, found on a resource or in capabilities.
     */
    public boolean supportsCalls() {
        return (availability == 2 && (hasFeature(ChatUtil.callFeature) || hasFeature(ChatUtil.callFeatureAlt)))
                || serviceType.equals("skype");
    }

    public boolean isAvailableForChat() {
        if (availability == 2 && hasFeature(ChatUtil.voiceFeature)) {
            return true;
        }
        return false;
    }

    /**
     * Commands 0, 1, 2, 4 and 5 map to localized texts looked up by id; 3 and any other value give
     * an empty string.
     */
    public String getMenuLabel(int command) {
        switch (command) {
            case 0:
                return ChatController.getText(5568);
            case 1:
                return ChatController.getText(4080);
            case 2:
                return ChatController.getText(4081);
            case 4:
                return ChatController.getText(4082);
            case 5:
                return ChatController.getText(5567);
            default:
                return "";
        }
    }

    public boolean isInRoster() {
        return inRoster;
    }

    public void setInRoster(boolean inRoster) {
        this.inRoster = inRoster;
    }

    public String getNickname() {
        return nickname;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    /**
     * Returns the live Vector rather than a copy, so a caller's changes affect this contact.
     */
    public Vector getResources() {
        return resources;
    }

    public BaseScreen2 getDefaultResource() {
        return defaultResource;
    }

}

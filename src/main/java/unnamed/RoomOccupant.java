package unnamed;

import multime.MultiME;

public final class RoomOccupant extends Contact {
    public String role;
    public String affiliation;
    public short roleLevel;
    public short affiliationLevel;
    public String lastJid;
    public long lastActivity;
    public boolean notify = true;

    static {
        MultiME.classLoaded("as");
    }

    public RoomOccupant(String sid, String nickname) {
        super(sid, nickname, 5, "muc");
        kind = 5;
    }

    public final String parsePresence(Request node, Stanza stanza) {
        String connectionJid = super.account.getConnectionJid();
        int type = stanza.type;
        if (type == 17) {
            return MucHandler.handle(stanza, type, (ChatRoom) this.room, this);
        }
        Request item = node.getChild("item");
        String role = item.getAttribute("role");
        if (role.equals("visitor")) {
            roleLevel = -1;
        } else if (role.equals("participant")) {
            roleLevel = 0;
        } else if (role.equals("moderator")) {
            roleLevel = 1;
        }
        String affiliation = item.getAttribute("affiliation");
        if (affiliation.equals("owner")) {
            affiliationLevel = 3;
        } else if (affiliation.equals("admin")) {
            affiliationLevel = 2;
        } else if (affiliation.equals("member")) {
            affiliationLevel = 1;
        } else if (affiliation.equals("none")) {
            affiliationLevel = 0;
        }
        boolean roleChanged = !role.equals(this.role);
        boolean affiliationChanged = !affiliation.equals(this.affiliation);
        this.role = role;
        this.affiliation = affiliation;
        this.setNickname(nick);
        short newPriority;
        switch (this.roleLevel) {
            case -1:
                visibility = Settings2.getInstance().getValue("muc#vis");
                newPriority = 4;
                break;
            case 1:
                visibility = 80;
                newPriority = 1;
                break;
            default:
                visibility = this.affiliation.equals("member") ? 0 : Settings2.getInstance().getValue("muc#vis");
                newPriority = this.affiliation.equals("member") ? (short) 3 : (short) 2;
                break;
        }
        this.priority = newPriority;
        Request status = node.getChild("status");
        int code = 0;
        try {
            code = Integer.parseInt(status.getAttribute("code"));
        } catch (Exception e) {
            // a missing or malformed status code counts as 0
        }
        StringBuffer buffer = new StringBuffer();
        RoomOccupant.appendNick(buffer, nick);
        String statusText = stanza.getChildText("status");
        String jid = item.getAttribute("jid");
        if (code == 201) {
            buffer.setLength(0);
            buffer.append(Texts.roomCreated);
        } else if (type == 5) {
            this.priority = 3;
            String reason = item.getChildText("reason");
            switch (code) {
                case 301:
                case 307: {
                    if (code == 301) {
                        type = 17;
                    }
                    buffer.append(code == 301 ? Texts.banned : Texts.kicked);
                    if (((ChatRoom) this.room).occupant == this) {
                        Alerts.show(3, null, (code == 301 ? Texts.banned : Texts.kicked)
                                + (!reason.equals("") ? "\n" + reason : ""));
                    }
                    if (!reason.equals("")) {
                        buffer.append("(").append(reason).append(")");
                    }
                    break;
                }
                case 303: {
                    buffer.append(Texts.nickChanged);
                    String newNick = item.getAttribute("nick");
                    RoomOccupant.appendNick(buffer, newNick);
                    String newJid = connectionJid.substring(0, connectionJid.indexOf(47) + 1) + newNick;
                    super.account.setConnectionJid(newJid);
                    this.fullJid = newJid;
                    nick = newNick;
                    this.notifyChange(type);
                    return buffer.toString();
                }
                case 321:
                case 322:
                    buffer.append(code == 321 ? Texts.removedByAffiliation : Texts.removedMembersOnly);
                    break;
                default:
                    if (jid != null) {
                        buffer.append(" (").append(jid).append(")");
                    }
                    buffer.append(Texts.left);
                    if (statusText.length() > 0) {
                        buffer.append(" (").append(statusText).append(")");
                    }
                    break;
            }
            this.removeFromParent();
        } else if (availability == 5) {
            if (jid != null) {
                lastJid = jid;
                buffer.append(" (").append(jid).append(')');
            }
            buffer.append(Texts.joined);
            if (roleLevel != 0 || affiliationLevel != 1) {
                buffer.append(RoomOccupant.roleLabel(roleLevel));
            }
            if (!this.affiliation.equals("none")) {
                if (roleLevel != 0 || affiliationLevel != 1) {
                    buffer.append(Texts.separator);
                }
                buffer.append(RoomOccupant.affiliationLabel(affiliationLevel));
            }
            if (statusText.length() > 0) {
                buffer.append(" (").append(statusText).append(")");
            }
        } else {
            buffer.append(Texts.statusChanged);
            if (roleChanged) {
                buffer.append(RoomOccupant.roleLabel(roleLevel));
            }
            if (affiliationChanged) {
                if (roleChanged) {
                    buffer.append(Texts.separator);
                }
                buffer.append(RoomOccupant.affiliationLabel(affiliationLevel));
            }
            if (!roleChanged && !affiliationChanged) {
                buffer.append(stanza.getBody());
            }
        }
        this.notifyChange(type);
        return buffer.toString();
    }

    public static String roleLabel(int n) {
        switch (n) {
            case 1: {
                return Texts.roleModerator;
            }
            case 0: {
                return Texts.roleParticipant;
            }
            case -1: {
                return Texts.roleVisitor;
            }
        }
        return null;
    }

    public static String affiliationLabel(int n) {
        switch (n) {
            case 3: {
                return Texts.affiliationOwner;
            }
            case 2: {
                return Texts.affiliationAdmin;
            }
            case 1: {
                return Texts.affiliationMember;
            }
            case 0: {
                return Texts.affiliationNone;
            }
        }
        return null;
    }

    private static void appendNick(StringBuffer lineBuffer, String nickname) {
        lineBuffer.append('\u0001');
        lineBuffer.append(nickname);
        lineBuffer.append('\u0002');
    }

    public final String describe() {
        StringBuffer occupantText = new StringBuffer();
        int n;
        if ((n = this.getLevel()) != 0) {
            occupantText.append(n);
        }
        if (lastJid != null) {
            if (occupantText.length() != 0) {
                occupantText.append(' ');
            }
            occupantText.append(lastJid);
        }
        if (occupantText.length() == 0) {
            return null;
        }
        return occupantText.toString();
    }

    public final void removeFromParent() {
        ChatRoom chatRoom;
        if ((chatRoom = (ChatRoom) this.room).occupant == this) {
            AppContext.getInstance().roomManager.removeRoom(chatRoom);
        }
    }

    public final void onEvent(ChatMessage chatMessage) {
        super.onEvent(chatMessage);
        switch (chatMessage.type) {
            case 1:
            case 3:
            case 10:
                lastActivity = chatMessage.timestamp;
                return;
            default:
                return;
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("as");
    }

    public static void staticSuperCleaningRoutine() {
    }
}

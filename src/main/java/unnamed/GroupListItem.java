/*
 * A contact-list group header that tallies its members and sorts itself against other groups.
 * Callers must first reset(), because the constructor does not create members. They then pass each
 * contact to addMember and finally call updateCounts, which publishes the numbers that formatLabel
 * shows as "title (online/total)". addMember counts every contact but keeps only some in members.
 * compareWith orders groups by sortRank and then by title, ignoring case.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public class GroupListItem
    extends ListItem
{
    public String title;
    public int sortRank;
    public boolean showCounts;
    public int totalCount;
    public int onlineCount;
    public int collapsedHeight;
    public int expandedHeight;
    public Vector members;
    /**
     * Running tallies are kept apart from onlineCount and totalCount, so the label keeps its old
     * numbers until updateCounts.
     */
    public int onlineTally;
    private int addedCount;
    public int weightSum;
    public boolean collapsed;

    public final int getIconSize()
    {
        return Dimens.scale(17);
    }

    public final int getItemHeight()
    {
        // With the constructor defaults, a collapsed group is 36 high and an expanded one 35.
        if(collapsed)
            return expandedHeight;
        else
            return collapsedHeight;
    }

    public final void paintItem(Graphics g, int width, boolean focused)
    {
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        // When collapsed and some member has positive weight, an icon is drawn at the right edge.
        // The clip is narrowed by form.padding so the base paint stays off the icon; for example,
        // a clip width of 200 with padding 10 leaves 190.
        if(collapsed && weightSum > 0)
        {
            clipWidth -= form.padding;
            form.drawIcon(g, 32, clipWidth, 0);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        super.paintItem(g, width, focused);
    }

    public final String formatLabel(String s)
    {
        StringBuffer stringbuffer = new StringBuffer(s);
        stringbuffer = stringbuffer.append(" (").append(getOnlineCount());
        stringbuffer = stringbuffer.append("/").append(getTotalCount());
        stringbuffer = stringbuffer.append(")");
        return stringbuffer.toString();
    }

    public String toString()
    {
        return formatLabel(title);
    }

    public final void toggleCollapsed()
    {
        collapsed = !collapsed;
    }

    public final void reset()
    {
        onlineTally = 0;
        addedCount = 0;
        weightSum = 0;
        members = new Vector();
    }

    public final void addMember(Contact contact)
    {
        addedCount++;
        // An availability below 5 counts as online.
        boolean online = contact.availability < 5;
        if(online)
            onlineTally++;
        weightSum += contact.getWeight();
        Settings2 settings = Settings2.getInstance();
        // An offline contact is still kept if offline contacts are shown, if it has weight, if its
        // kind is 4, or if this group's sortRank is 3, 7, 8 or 9. It is counted in every case.
        if(online || settings.showOffline || contact.getWeight() > 0 || sortRank == 8 || sortRank == 9 || sortRank == 3 || sortRank == 7 || contact.kind == 4)
            members.addElement(contact);
    }

    public final void updateCounts()
    {
        onlineCount = onlineTally;
        totalCount = addedCount;
    }

    public int getTotalCount()
    {
        return totalCount;
    }

    public int getOnlineCount()
    {
        return onlineCount;
    }

    public final int compareWith(ListItem otherGroup)
    {
        // The argument is cast, so it must be a GroupListItem. Equal ranks fall back to lowercase
        // titles, which puts "friends" before "Work".
        if(sortRank < ((GroupListItem)otherGroup).sortRank)
            return -1;
        if(sortRank > ((GroupListItem)otherGroup).sortRank)
            return 1;
        else
            return title.toLowerCase().compareTo(((GroupListItem)otherGroup).title.toLowerCase());
    }

    public GroupListItem(String title)
    {
        super(GroupItemContext.getInstance());
        showCounts = true;
        collapsedHeight = 35;
        expandedHeight = 36;
        weightSum = 0;
        this.title = title;
    }

    static 
    {
        MultiME.classLoaded("jg");
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("jg");
    }

    public static void staticSuperCleaningRoutine()
    {
    }
}

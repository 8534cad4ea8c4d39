package sdk.push.local;

/**
 * One scheduled notification. Ordered by time, earliest first, then by id, so that two entries due
 * at the same time are both kept.
 */
public class PushInfo implements Comparable<PushInfo> {
    public long time;
    public String title;
    public String description;
    public String icon;
    public String iconBig;
    public int id;
    public long delay;
    public int countLeft;

    public PushInfo() {
    }

    public PushInfo(long time, int id, String title, String description, String icon, String iconBig, int countLeft, long delay) {
        this.time = time;
        this.id = id;
        this.title = title;
        this.description = description;
        this.icon = icon;
        this.iconBig = iconBig;
        this.countLeft = countLeft;
        this.delay = delay;
    }

    @Override
    public int compareTo(PushInfo other) {
        if (time != other.time)
            return time < other.time ? -1 : 1;
        return Integer.compare(id, other.id);
    }
}

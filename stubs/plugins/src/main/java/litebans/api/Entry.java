// Stand-in for LiteBans' litebans.api.Entry: one punishment, as its events hand it on.
package litebans.api;

public final class Entry {
    private final long id;
    private final String type;
    private final String uuid;
    private final String reason;
    private final String executorName;
    private final long dateStart;
    private final long dateEnd;
    private final boolean active;

    /** type: ban, mute, warning or kick; dateEnd 0 or below when permanent. */
    public Entry(long id, String type, String uuid, String reason, String executorName,
                 long dateStart, long dateEnd, boolean active) {
        this.id = id;
        this.type = type;
        this.uuid = uuid;
        this.reason = reason;
        this.executorName = executorName;
        this.dateStart = dateStart;
        this.dateEnd = dateEnd;
        this.active = active;
    }

    public long getId() { return id; }
    public String getType() { return type; }
    public String getUuid() { return uuid; }
    public String getReason() { return reason; }
    public String getExecutorName() { return executorName; }
    public long getDateStart() { return dateStart; }
    public long getDateEnd() { return dateEnd; }
    public boolean isPermanent() { return dateEnd <= 0; }
    public boolean isActive() { return active; }
}

package gkey.gaimap.topuser;

/** The top_users answer, delivered by the socket client to TopUserActivity.instance. */
public interface TopUserListener {
    /**
     * Appends one driver; the order of the calls sets the places shown.
     */
    void addUser(TopUser user);

    /** The number of ranked drivers, as text. */
    void setDescription(String count);

    void showTopUsers();
}

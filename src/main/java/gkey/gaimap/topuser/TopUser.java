/*
 * An immutable top-list entry holding a name, an avatar URL and a score. TopUserAdapter reads it
 * to fill one row.
 */
package gkey.gaimap.topuser;

/** One driver of the top list (get_top_users answer). */
public class TopUser {
    private final String name;
    private final String avatar;
    private final int score;

    public TopUser(String name, String avatar, int score) {
        this.name = name;
        this.avatar = avatar;
        this.score = score;
    }

    public String getName() { return name; }
    public String getAvatar() { return avatar; }
    public int getScore() { return score; }
}

/*
 * A signed-in user's profile. The id, name and avatar are fixed at construction; the radius and
 * score can be changed, and UserSession stores all five.
 */
package gkey.gaimap.models;

public class User {
    // chat radius in km given to a new user
    public static final int DEFAULT_RADIUS = 50;

    private String userId;
    private String name;
    private String avatar;
    /**
     * Chat radius in km. ChatSettingsFragment matches it against its list of radius values.
     */
    private int radius;
    private int score;

    public User(String userId, String name, String avatar, int radius, int score) {
        this.userId = userId;
        this.name = name;
        this.avatar = avatar;
        this.radius = radius;
        this.score = score;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }
}

/*
 * Shows a leaderboard screen with the current user's avatar, name and score, a description with a
 * highlighted number, and a list of top users. onCreate binds the views, empties the shared list
 * and emits "get_top_users" on the app socket. The static instance exposes the activity as a
 * TopUserListener. Through it, other code calls addUser to fill topUsers, setDescription to set
 * the text, and showTopUsers to display the list. onDestroy drops the instance so no calls reach a
 * finished activity.
 */
package gkey.gaimap.topuser;

import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import gkey.gaimap.Application;
import gkey.gaimap.R;

import java.util.ArrayList;
import java.util.List;

public class TopUserActivity extends AppCompatActivity implements TopUserListener {
    public static TopUserListener instance;
    /**
     * Static, so it outlives the activity; onCreate clears it before each new request so earlier
     * results are not mixed in.
     */
    public static List<TopUser> topUsers = new ArrayList<>();
    private ImageView closeButton;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private TextView descriptionText;
    private String logTag = "TopUserActivity";
    private CircleImageView avatarImage;
    private TextView nameText;

    private  TextView ratingText ;
    private TextView scoreText;

    /**
     * Picasso loads the avatar asynchronously. The score goes into both text views, but the rating
     * view is hidden. Any failure, such as a missing user, is only logged.
     */
    private void bindMainUser() {
        try {
            Picasso.get()
                    .load(Application.user.getAvatar())
                    .into(avatarImage);
            nameText.setText(Application.user.getName());
            ratingText.setText(String.valueOf(Application.user.getScore()));
            scoreText.setText(this.getString(R.string.score)+" " + Application.user.getScore());
            ratingText.setVisibility(View.INVISIBLE);
        } catch (Exception ex) {
            Log.e(this.logTag, "buildMainUser: " + ex.toString());
        }
    }

    private void bindViews(){
        this.avatarImage = findViewById(R.id.topImgUser);
        this.nameText = findViewById(R.id.topUserName);
        this.ratingText = findViewById(R.id.topRating);
        this.scoreText =findViewById(R.id.txtScore);
    }


    @Override
    public void addUser(TopUser user) {
        // Appends without de-duplication; the list on screen does not change until showTopUsers
        // builds a new adapter.
        topUsers.add(user);
    }

    @Override
    public void setDescription(String nbr) {
        // Calls made before onCreate has bound the view are ignored.
        if (this.descriptionText != null) {
            String desc = getString(R.string.top_description);
            // Example: nbr "10" turns "@data" into "<b>10</b>", which Html.fromHtml renders in
            // bold.
            desc = desc.replaceAll("@data", "<b>" + nbr + "</b>");
            this.descriptionText.setText(Html.fromHtml(desc));
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top_user);
        instance = this;
        bindViews();
        this.descriptionText = findViewById(R.id.top_text_descropt);
        this.closeButton = findViewById(R.id.topUserCloseButton);
        this.closeButton.setOnClickListener(v -> {
            finish();
        });
        this.recyclerView = findViewById(R.id.topRecylerView);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        this.bindMainUser();
        if (topUsers != null) topUsers.clear();
        Application.socket.emit("get_top_users", "");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only if it still points here, so a newer activity that has already registered
        // keeps its registration.
        if (instance == this) instance = null;
    }

    @Override
    public void showTopUsers() {


        // A new adapter over the shared list replaces the old one on each call.
        this.adapter = new TopUserAdapter(this, topUsers);
        this.recyclerView.setAdapter(this.adapter);
    }


}

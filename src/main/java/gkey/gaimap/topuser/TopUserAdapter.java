/*
 * Binds a list of TopUser to item_top_user rows. The rank comes from the row position, and the
 * avatar comes either from its URL or from a gray placeholder. The list is stored as given, so its
 * order decides the ranks.
 */
package gkey.gaimap.topuser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import gkey.gaimap.R;

import java.util.List;

/** Rows of TopUserActivity: place, avatar, name and score. */
public class TopUserAdapter extends RecyclerView.Adapter<TopUserAdapter.Holder> {
    private final Context context;
    private final List<TopUser> users;

    public TopUserAdapter(Context context, List<TopUser> users) {
        this.context = context;
        this.users = users;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_top_user, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        TopUser user = users.get(position);
        // The rank is the position plus one, so the first element shows "1"; the list must already
        // be sorted.
        holder.place.setText(String.valueOf(position + 1));
        holder.name.setText(user.getName());
        // Converted to text because setText with an int would be treated as a string resource id.
        holder.score.setText(String.valueOf(user.getScore()));
        // An empty or null avatar gets the light_gray color as its image, which also replaces an
        // avatar left in a recycled row.
        if (user.getAvatar() != null && user.getAvatar().length() > 0)
            Picasso.get().load(user.getAvatar()).into(holder.avatar);
        else
            holder.avatar.setImageResource(R.color.light_gray);
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    /**
     * Looks up the four row views once per holder so later binds reuse them.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final TextView place, name, score;
        final CircleImageView avatar;

        Holder(View view) {
            super(view);
            place = view.findViewById(R.id.top_place);
            avatar = view.findViewById(R.id.top_avatar);
            name = view.findViewById(R.id.top_name);
            score = view.findViewById(R.id.top_score);
        }
    }
}

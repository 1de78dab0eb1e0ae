/*
 * Binds a shared list of ChatMessage rows to the item_message layout. For each row, it picks the
 * side, colour and avatar by comparing the sender id with the signed-in user. Text and quotes are
 * rendered as HTML with tappable links, and pictures load through Picasso from the uploaded URL
 * or, before upload, from the local Uri. Swipes and image taps go back to the ChatListener, while
 * voice playback goes to ChatActivity.helper. The list is held by reference, so any code that
 * changes it must also notify this adapter.
 */
package gkey.gaimap.ui.chat;

import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.List;

import gkey.gaimap.Application;
import gkey.gaimap.ChatActivity;
import gkey.gaimap.R;
import gkey.gaimap.RoundedTransformation;

/**
 * Chat rows: own messages on the right, others' on the left with their avatar.
 */
public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.Holder> {

    private final ChatListener listener;
    private final List<ChatMessage> messages;

    public MessageAdapter(ChatListener listener, List<ChatMessage> messages) {
        this.listener = listener;
        this.messages = messages;
    }

    /** Called by MessageSwipeController: quotes the row, then redraws it in place. */
    public void reply(int position) {
        // Ignores positions outside the list, such as the -1 that RecyclerView reports for a
        // holder that is no longer bound.
        if (position < 0 || position >= messages.size()) return;
        listener.onReplyMessage(messages.get(position));
        // Rebinding the row redraws it in place after the swipe moved it aside.
        notifyItemChanged(position);
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder h, int position) {
        ChatMessage m = messages.get(position);
        // With no signed-in user, every row counts as someone else's. TextUtils.equals also treats
        // two null ids as equal.
        boolean own = Application.user != null && TextUtils.equals(m.getUserId(), Application.user.getUserId());

        h.root.setGravity(own ? Gravity.END : Gravity.START);
        h.bubble.setBackgroundResource(own ? R.color.chat_own : R.color.light_gray);
        h.avatar.setVisibility(own ? View.GONE : View.VISIBLE);
        // Own rows hide the avatar, so it is loaded only for others' rows; an empty avatar URL
        // shows the placeholder without making a request.
        if (!own) {
            if (TextUtils.isEmpty(m.getAvatar())) h.avatar.setImageResource(R.drawable.ic_preholder);
            else Picasso.get().load(m.getAvatar()).placeholder(R.drawable.ic_preholder).into(h.avatar);
        }
        h.name.setText(m.getUserName());
        setHtml(h.text, m.getMessage());
        h.time.setText(DateFormat.format("HH:mm", m.getDate()));

        // The uploaded URL wins over the local Uri: a picked picture first shows from its Uri,
        // then from imageUrl once setImageUrl has been called. With neither set, the image view is
        // hidden.
        String url = !TextUtils.isEmpty(m.getImageUrl()) ? m.getImageUrl()
                : m.getImageUri() != null ? m.getImageUri().toString() : null;
        if (url != null) {
            h.image.setVisibility(View.VISIBLE);
            RequestCreator requestCreator = Picasso.get().load(url);
            requestCreator.transform(new RoundedTransformation(15, 0));
            requestCreator.placeholder(R.drawable.ic_preholder).fit().centerCrop().into(h.image);
            // The lambda captures the chosen URL, so the preview opens the same local or remote
            // address the row shows.
            h.image.setOnClickListener(v -> listener.showImagePreview(url));
        } else {
            h.image.setVisibility(View.GONE);
        }
        h.progress.setVisibility(m.isUploading() ? View.VISIBLE : View.GONE);

        String voice = m.getVoiceUrl();
        // The play button appears only for rows with a voice URL; a tap hands that URL to
        // ChatActivity.helper.
        h.play.setVisibility(TextUtils.isEmpty(voice) ? View.GONE : View.VISIBLE);
        h.play.setOnClickListener(v -> ChatActivity.helper.play(voice));

        // The quote block shows only when replyUserName is set. A quoted voice message shows the
        // voice_message string instead of its text, and a quoted picture shows as a cropped
        // thumbnail.
        if (TextUtils.isEmpty(m.getReplyUserName())) {
            h.quote.setVisibility(View.GONE);
        } else {
            h.quote.setVisibility(View.VISIBLE);
            h.quoteName.setText(m.getReplyUserName());
            if (TextUtils.isEmpty(m.getReplyVoiceUrl())) setHtml(h.quoteText, m.getReplyMessage());
            else setHtml(h.quoteText, h.itemView.getContext().getString(R.string.voice_message));
            if (TextUtils.isEmpty(m.getReplyImageUrl())) {
                h.quoteImage.setVisibility(View.GONE);
            } else {
                h.quoteImage.setVisibility(View.VISIBLE);
                Picasso.get().load(m.getReplyImageUrl()).placeholder(R.drawable.ic_preholder).fit().centerCrop().into(h.quoteImage);
            }
        }
    }

    /**
     * Empty or null text hides the view instead of leaving a blank line. Otherwise the HTML is
     * parsed in compact mode, so "Привет <b>всем</b>" shows with the last word bold, and
     * LinkMovementMethod makes any links in it tappable.
     */
    private static void setHtml(TextView view, String text) {
        if (TextUtils.isEmpty(text)) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setVisibility(View.VISIBLE);
        view.setText(HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_COMPACT));
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    /**
     * Looks up the item_message views once per holder. The cast requires the layout's top-level
     * view to be a LinearLayout, since root is used to set the row's gravity.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final LinearLayout root, bubble, quote;
        final ImageView avatar, image, play, quoteImage;
        final TextView name, text, quoteName, quoteText, time;
        final ProgressBar progress;

        Holder(View v) {
            super(v);
            root = (LinearLayout) v;
            bubble = v.findViewById(R.id.msg_bubble);
            quote = v.findViewById(R.id.msg_quote);
            avatar = v.findViewById(R.id.msg_avatar);
            image = v.findViewById(R.id.msg_image);
            play = v.findViewById(R.id.msg_play);
            quoteImage = v.findViewById(R.id.msg_quote_image);
            name = v.findViewById(R.id.msg_name);
            text = v.findViewById(R.id.msg_text);
            quoteName = v.findViewById(R.id.msg_quote_name);
            quoteText = v.findViewById(R.id.msg_quote_text);
            progress = v.findViewById(R.id.msg_progress);
            time = v.findViewById(R.id.msg_time);
        }
    }
}

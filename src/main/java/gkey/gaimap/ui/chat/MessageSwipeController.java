/*
 * Lets the user swipe a chat row to the right to reply to it. Only right swipes are allowed and
 * drags are turned off; the swiped position goes to MessageAdapter.reply, which quotes the message
 * and redraws the row.
 */
package gkey.gaimap.ui.chat;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Swiping a row to the right quotes it for a reply; the row is then put back.
 */
public class MessageSwipeController extends ItemTouchHelper.Callback {

    private final MessageAdapter adapter;

    public MessageSwipeController(MessageAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(0, ItemTouchHelper.RIGHT);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        // No drag direction is enabled, and no move is ever accepted.
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.reply(viewHolder.getAdapterPosition());
    }
}

package gkey.gaimap.ui.chat;

import java.util.List;

/**
 * What the chat screen does for the adapter, the settings dialog and the socket client.
 */
public interface ChatListener {
    void onMediaSent();
    void showImagePreview(String url);
    /**
     * Called by MessageAdapter.reply with the row that was swiped.
     */
    void onReplyMessage(ChatMessage message);
    void loadMessages();
    void onMessagesLoaded(List<ChatMessage> messages);
    void onNewMessage(ChatMessage message);
    void onRadiusChanged(int radius);
    void onMessagesChanged();
    void closeChat();
}

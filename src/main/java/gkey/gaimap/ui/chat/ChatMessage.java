/*
 * Holds one chat row's data: sender, text, time, quoted message, attachment links and upload
 * state. Builder writes into a single instance, and build returns that same instance, so calling a
 * builder method after build changes the message already handed out. Once built, only id,
 * uploading and imageUrl can change, through the three setters. The adapter shows imageUri until
 * imageUrl is set, and shows a progress bar while uploading is true.
 */
package gkey.gaimap.ui.chat;

import android.net.Uri;

import java.util.Date;

/**
 * One chat row. imageUri is set for a picked picture until its upload gives imageUrl.
 */
public class ChatMessage {

    /**
     * Primitive, so it stays 0 until id() or setId sets it.
     */
    private long id;
    private String userName;
    private String message;
    private Date date;
    private String avatar;
    private String userId;
    private String replyToId;
    private String replyMessage;
    /**
     * The adapter shows the quote block only when replyUserName is non-empty; replyMessage and the
     * two reply URLs then fill that block.
     */
    private String replyUserName;
    private String messageType;
    private String latitude;
    private String longitude;
    private String replyImageUrl;
    private String replyVoiceUrl;
    private String imageUrl;
    private String voiceUrl;
    /**
     * Local picture address, shown by the adapter only while imageUrl is empty, so it stops being
     * used once setImageUrl stores the uploaded link.
     */
    private Uri imageUri;
    /**
     * Defaults to false; while it is true, the adapter shows the row's progress bar.
     */
    private boolean uploading;

    public long getId() { return id; }
    public String getUserName() { return userName; }
    public String getMessage() { return message; }
    public Date getDate() { return date; }
    public String getAvatar() { return avatar; }
    public String getUserId() { return userId; }
    public String getReplyToId() { return replyToId; }
    public String getReplyMessage() { return replyMessage; }
    public String getReplyUserName() { return replyUserName; }
    public String getMessageType() { return messageType; }
    public String getReplyImageUrl() { return replyImageUrl; }
    public String getReplyVoiceUrl() { return replyVoiceUrl; }
    public String getImageUrl() { return imageUrl; }
    public String getVoiceUrl() { return voiceUrl; }
    public Uri getImageUri() { return imageUri; }
    public boolean isUploading() { return uploading; }

    public void setId(long id) { this.id = id; }
    public void setUploading(boolean uploading) { this.uploading = uploading; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }

    public static class Builder {
        /**
         * All builder calls write into this one object, and build returns it without copying, so
         * each builder should make only one message.
         */
        private final ChatMessage m = new ChatMessage();

        public Builder id(long id) { m.id = id; return this; }
        public Builder userName(String userName) { m.userName = userName; return this; }
        public Builder message(String message) { m.message = message; return this; }
        public Builder date(Date date) { m.date = date; return this; }
        public Builder avatar(String avatar) { m.avatar = avatar; return this; }
        public Builder userId(String userId) { m.userId = userId; return this; }
        public Builder replyToId(String replyToId) { m.replyToId = replyToId; return this; }
        public Builder replyMessage(String replyMessage) { m.replyMessage = replyMessage; return this; }
        public Builder replyUserName(String replyUserName) { m.replyUserName = replyUserName; return this; }
        public Builder messageType(String messageType) { m.messageType = messageType; return this; }
        public Builder latitude(String latitude) { m.latitude = latitude; return this; }
        public Builder longitude(String longitude) { m.longitude = longitude; return this; }
        public Builder replyImageUrl(String url) { m.replyImageUrl = url; return this; }
        public Builder replyVoiceUrl(String url) { m.replyVoiceUrl = url; return this; }
        public Builder imageUrl(String url) { m.imageUrl = url; return this; }
        public Builder voiceUrl(String url) { m.voiceUrl = url; return this; }
        public Builder imageUri(Uri uri) { m.imageUri = uri; return this; }
        public Builder uploading(boolean uploading) { m.uploading = uploading; return this; }

        public ChatMessage build() { return m; }
    }
}

/*
 * Runs the location-based chat screen. It shows the shared Application.messages list through a
 * MessageAdapter and sends typed text, picked images and recorded voice notes over
 * Application.socket. Socket events come back through the ChatListener methods. Each outgoing item
 * is first appended to Application.messages, and the adapter is told about the new last index,
 * before the payload leaves as a "save_message" emit or a socket sendMessage call. On resume the
 * screen asks a connected socket for messages around MapClass.instance's location, or reconnects
 * and polls until the link is up; onMessagesLoaded then replaces the list. Reply state is set by
 * onReplyMessage and cleared after a send or when the quote panel closes.
 */
package gkey.gaimap;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import gkey.gaimap.custom_view.AudioRecordView;
import gkey.gaimap.models.OutgoingMessage;
import gkey.gaimap.ui.ChatSettingsFragment;
import gkey.gaimap.ui.chat.ChatListener;
import gkey.gaimap.ui.chat.ChatMessage;
import gkey.gaimap.ui.chat.MessageAdapter;
import gkey.gaimap.ui.chat.MessageSwipeController;
import gkey.gaimap.tools.Analytics;
import gkey.gaimap.tools.ChatHelper;
import gkey.gaimap.tools.PermissionUtils;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * In onCreate it registers itself as the static callback and hands its adapter to the socket. In
 * onDestroy it undoes both, but only while they still point at this instance.
 */
public class ChatActivity extends AppCompatActivity implements ChatListener{

    private RecyclerView messagesView;
    /**
     * Decides what the send button does: false sends the typed text through attemptSend, true
     * sends outgoingMessage as an attachment. Picking an image or starting a recording sets it;
     * sending, deleting the file or ending a recording clears it.
     */
    private boolean hasAttachment=false;
    private  MessageAdapter adapter;
    private ProgressBar progressBar;
    private LinearLayout emptyChatLayout;
    private TextView captionText;
    private PhotoView previewImage;
    private FloatingActionButton scrollButton;
    private LinearLayout quotePanel;
    /**
     * -1 means no reply target. attemptSend adds "reply_to" only when the value is above -1, and
     * addLocalMessage copies reply details only when it is above 0.
     */
    private long replyToId=-1;
    private TextView quoteUserName;
    private TextView quoteText;
    private ImageView quoteClose;
    private ImageView settingsIcon ;
    private  String replyImageUrl=null;
    private  String replyVoiceUrl=null;
    private ChatMessage replyMessage;
    private ImageView quoteImage;
    private ImageView closeButton;
    private ImageView fileDeleteButton;
    private CardView filePanel;
    /**
     * Pending attachment built either from a picked image (type "C") or from a finished recording
     * (type "V"). The file panel's delete button sets it back to null, and sendAttachment ignores
     * null.
     */
    private OutgoingMessage outgoingMessage=null;
    private Activity activity;
    private AudioRecordView recordView;
    // true unless the last scroll moved the list down
    private boolean notScrollingDown=false;
    private MediaRecorder recorder=null;
    /**
     * File name of the current recording inside the external cache directory. Start, stop and
     * cancel all rebuild the same path from it, so it has to stay unchanged between those calls.
     */
    private static String recordFileName;
    private boolean isRecording=false;

    /**
     * Sends the typed text as a "save_message" emit that also carries the sender's location, plus
     * an image or voice URL when given. With empty text and no attachment, it only focuses the
     * input and returns. The send button calls it with both URLs null.
     */
    private void attemptSend(String imageUrl,String voice_url) {

        String mes = recordView.getMessageView().getText().toString().trim();
        if(TextUtils.isEmpty(mes)&& !hasAttachment){
            recordView.getMessageView().requestFocus();
            return;
        }



        // If building the JSON throws, e.g. with no location yet, nothing is sent and the text stays.
        JSONObject data = null;

        try {
            data = new JSONObject();
            // Both coordinates come from MapClass.instance's current location, so a send needs a
            // known location.
            data.put("lat",MapClass.instance.getLocation().latitude);
            data.put("lng",MapClass.instance.getLocation().longitude);
            if(imageUrl !=null)  data.put("img_url",imageUrl);
            if(voice_url !=null){
                data.put("voice_url",voice_url);
                // A voice URL also marks the payload as type 4, the same type addLocalVoiceMessage
                // uses for its local entry.
                data.put("msg_type_id",4);
            }
            data.put("msg",mes);
            if(replyToId>-1) data.put("reply_to",replyToId);
            recordView.getMessageView().setText("");

        } catch (Exception e) {
            Application.showToast(getString(R.string.err_added));
            Log.e("ChatActivity", "attemptSend: "+e.toString());
            return;
        }

        // Voice sends skip the local echo. Text and image messages appear in the list at once,
        // before the server answers.
        if(voice_url==null)
            addLocalMessage(Application.user.getName(), mes, voice_url,imageUrl);

        filePanel.setVisibility(View.GONE);
        recordView.getMessageView().clearFocus();
        recordView.setButtonSend(0);
        // The reply state is reset only after addLocalMessage has read replyToId and replyMessage.
        // Clearing it earlier would drop the quote from the local echo.
        replyToId=-1;
        replyMessage=null;
        quotePanel.setVisibility(View.GONE);
        // The emit comes last, after the UI has been reset, so the input and file panel are
        // already cleared when the payload goes out.
        Application.socket.emit("save_message", data);

        Analytics.logEvent("chat_msg_send");
    }

    /**
     * Appends the sender's own message to Application.messages so it shows right away. The current
     * time in seconds serves both as its id and as the socket's lastMessageTime; for example,
     * 5,250 ms gives id 5.
     */
    private void addLocalMessage(String name, String message, String voice_url,String imageUrl) {
        String replyId,replyText,replyName;
        // replyMessage must be non-null whenever replyToId is positive. onReplyMessage sets both
        // together, and every reset clears both.
        if(replyToId>0){
           replyId = String.valueOf(replyMessage.getId());
           replyText = replyMessage.getMessage();
           replyName = replyMessage.getUserName();
        }else{
            replyId = null;
            replyText = null;
            replyName = null;
        }


        final  long seconds= new Date().getTime()/1000;
        Application.socket.lastMessageTime = seconds;

        Application.messages.add(
                new ChatMessage.Builder().id(seconds)
                        .userName(name)
                        .message(message)
                        .date(new Date())
                        .avatar(Application.user.getAvatar())
                        .userId(Application.user.getUserId())
                        .replyToId(replyId)
                        .replyMessage(replyText)
                        .replyUserName(replyName)
                        .messageType("1")
                        .latitude("null")
                        .longitude("null")
                        .replyImageUrl(replyImageUrl)
                        .replyVoiceUrl(replyVoiceUrl)
                        .imageUrl(imageUrl)
                        .voiceUrl(voice_url).imageUri(null)
                        .build()
        );

        showMessagesList();
        // The new item is always at the end of the list, so only that index is announced to the
        // adapter.
        adapter.notifyItemInserted(Application.messages.size() -1);
        scrollToBottom() ;
        // The reply media URLs are cleared here, after the builder has copied them into the
        // message.
        replyVoiceUrl=null;
        replyImageUrl=null;
    }

    /**
     * gpsEnabled is the current GPS state. The panel is hidden when GPS is on or when the user has
     * dismissed it, and that dismissal holds for the whole app through Application.showGpsMessage.
     */
    void openGpsEnableMessage(Boolean gpsEnabled) {

            try {
                final LinearLayout gps_enable_chats_panel = findViewById(R.id.gps_enable_chats_panel);
                View view = gps_enable_chats_panel.getRootView();
                // Tapping the text starts the GPS resolution held by MapClass, but only while GPS
                // is off and a resolution exists. Its result comes back to this activity under
                // request code 1.
                view.findViewById(R.id.gps_enable_chats_textclick).setOnClickListener(view1 -> {
                    if(!MapClass.instance.isGpsEnabled() && MapClass.instance.getGpsResolution() !=null){
                        try {
                            MapClass.instance.getGpsResolution().startResolutionForResult(this.activity, 1);
                        } catch (IntentSender.SendIntentException e) {
                            Log.d("ChatActivity", "gpsEnableChatsTextclick: "+e.toString());
                        }
                    }
                });

                // Closing the panel clears Application.showGpsMessage, so the panel stays hidden
                // here on later calls until that flag is set again.
                view.findViewById(R.id.gps_enable_chats_close).setOnClickListener( view1 -> {
                    gps_enable_chats_panel.setVisibility(View.GONE);
                    Application.showGpsMessage=false;
                });

                // gpsEnabled is a Boolean, so a null value fails when unboxed and ends in the
                // catch below.
                if(!Application.showGpsMessage || gpsEnabled)
                    gps_enable_chats_panel.setVisibility(View.GONE);
                else
                    gps_enable_chats_panel.setVisibility(View.VISIBLE);

            } catch (Exception e) {
                Log.d("ChatActivity", "openGpsEnableMessage: "+e.toString());
            }


    }

    /**
     * Polls once a second until the socket reports connected, then binds the adapter and reloads
     * the messages. A new wait replaces the previous one, and onDestroy cancels it.
     */
    private final android.os.Handler handler = new android.os.Handler();
    void waitForConnection(){

        // Drops any earlier pending poll, so repeated reconnects never leave two polling loops
        // running.
        handler.removeCallbacksAndMessages(null);

        Runnable runnableCode = new Runnable() {
            @Override
            public void run() {

                if(Application.socket !=null &&  Application.socket.isConnected()){
                    // Re-registers this screen's adapter on the socket and empties the list before
                    // requesting messages, so onMessagesLoaded fills a fresh list.
                    Application.socket.chatAdapter = adapter;
                    Application.messages.clear();
                    loadMessages();
                    setChatTitle(getResources().getString(R.string.title_chat, Application.user.getRadius()));
                    // Re-enables the input that reconnect disabled while the server was
                    // unreachable.
                    recordView.setEnabled(true);
                }else{
                    handler.postDelayed(this, 1000);
                }}};
            handler.post(runnableCode);
    }

    /**
     * Called back after a media upload. It only resets hasAttachment, so the next tap on send goes
     * through attemptSend again.
     */
    @Override
    public void onMediaSent() {
            try {
                hasAttachment=false;

            } catch (Exception e) {
                Log.e("ChatActivity", e.toString());
            }
    }


    /**
     * Loads url into the full-screen PhotoView with rounded corners. A tap on either the image or
     * the panel hides it, and onBackPressed hides it before finishing.
     */
    @Override
    public void showImagePreview(String url){
        findViewById(R.id.preview_photo_panel).setVisibility(View.VISIBLE);

        RequestCreator requestCreator =  Picasso.get().load(Uri.parse(url));
        requestCreator.transform(new RoundedTransformation(15,0));
        requestCreator.into(previewImage);

        previewImage.setOnClickListener(view -> findViewById(R.id.preview_photo_panel).setVisibility(View.GONE));
        findViewById(R.id.preview_photo_panel).setOnClickListener(view-> view.setVisibility(View.GONE));



    }


    /**
     * Must run before anything that uses quotePanel, such as attemptSend and onReplyMessage;
     * onCreate calls it early. The close icon clears all four reply fields together.
     */
    void initQuotePanel () {
        quotePanel = findViewById( R.id.quote_panel );
        quoteUserName = findViewById( R.id.quote_username );
        quoteText = findViewById( R.id.quote_text );
        quoteClose = findViewById( R.id.quote_close );
        quoteImage = findViewById( R.id.quote_image );
        quoteClose.setOnClickListener(view -> {replyToId=-1;replyImageUrl=null;replyVoiceUrl=null; replyMessage=null;quotePanel.setVisibility( View.GONE );});
    }

    /**
     * Echoes a picked image locally in the uploading state, using the OutgoingMessage's id and
     * local uri, then hands the message to the socket for upload. No reply data is attached. The
     * typed caption is copied into msg before the input is cleared, because the clear happens
     * before sendMessage.
     */
    void sendAttachment(OutgoingMessage msg){

        if(msg ==null){
            return;
        }
        filePanel.setVisibility(View.GONE);
        msg.setMessage(recordView.getMessageView().getText().toString());
        Application.messages.add(
                new ChatMessage.Builder().id(msg.getId())
                        .userName(Application.user.getName())
                        .message(recordView.getMessageView().getText().toString())
                        .date(new Date())
                        .avatar(Application.user.getAvatar())
                        .userId(Application.user.getUserId())
                        .replyToId(null)
                        .replyMessage(null)
                        .replyUserName( null   )
                        .messageType("1")
                        .latitude("null")
                        .longitude("null")
                        .voiceUrl(null)
                        .uploading(true)
                        .imageUri(msg.getUri())
                        .build()
        );

        showMessagesList();
        adapter.notifyItemInserted(Application.messages.size() -1);
        scrollToBottom() ;

        recordView.getMessageView().setText("");
        recordView.getMessageView().clearFocus();

        Application.socket.sendMessage(msg);
        recordView.setButtonSend(0);
        recordView.setImageLoaded(false);
        hasAttachment=false;

    }

    /**
     * Fills the quote panel from the chosen message and makes it the reply target. Voice messages
     * show a fixed label and keep their URL in replyVoiceUrl. Other messages render their text as
     * HTML, using the compact mode flag on API 24 and above.
     */
    @Override
    public void onReplyMessage(ChatMessage message){
        replyMessage=message;
        replyToId = message.getId();
        replyImageUrl=replyVoiceUrl=null;
        quotePanel.setVisibility(View.VISIBLE);
        quoteUserName.setText( message.getUserName());
        quoteText.setMovementMethod( LinkMovementMethod.getInstance());
        quoteText.setLinksClickable(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if(message.getVoiceUrl()== null ) quoteText.setText(Html.fromHtml( message.getMessage(),Html.FROM_HTML_MODE_COMPACT));
            else {quoteText.setText(getString(R.string.voice_message) );  replyVoiceUrl = message.getVoiceUrl()  ;    }
        } else {
            if(message.getVoiceUrl()==null) quoteText.setText(Html.fromHtml( message.getMessage()));
            else {quoteText.setText(getString(R.string.voice_message));  replyVoiceUrl = message.getVoiceUrl()  ; }

        }

        // The image URL is kept in replyImageUrl as well, so addLocalMessage can show the quoted
        // picture in the local echo.
        if(message.getImageUrl() !=null){

            quoteImage.setVisibility(View.VISIBLE);
            replyImageUrl = message.getImageUrl();
            RequestCreator requestCreator =  Picasso.get().load( message.getImageUrl()  );
            requestCreator.transform(new RoundedTransformation(15,0));
            requestCreator.placeholder(R.drawable.ic_preholder);
            requestCreator.fit();
            requestCreator.centerCrop();
            requestCreator.into(quoteImage);
        }else{
            quoteImage.setVisibility(View.GONE);
        }



        // The scroll button is hidden while a reply is being composed.
        animateScrollButton(11);

    }


    private void releaseRecorder(){
        if(recorder !=null){
            recorder.release();
            recorder=null;
        }
    }

    /**
     * Without the record permission, this only requests it, so the user has to start the recording
     * again after granting it.
     */
    void tryStartRecording(){
        if(PermissionUtils.hasRecordAudioPermission(getApplicationContext())){
            hasAttachment = true;
            isRecording=true;
            startRecording();
        }
        else
            PermissionUtils.requestRecordAudioPermission(activity);
    }

    /**
     * The file is named by the time in seconds, so two recordings started within the same second
     * reuse and overwrite the same file. A failure ends the recording and tells the user.
     */
    public void startRecording(){
        //RECORD
        try{
            // Frees any earlier recorder first, so only one MediaRecorder holds the microphone.
            releaseRecorder();
            recordFileName = new Date().getTime()/1000 +".3gpp";
            String path = this.getExternalCacheDir()+"/"+recordFileName;
            final File file = new File(path);
            if(file.exists()){ file.delete();}
            recorder = new MediaRecorder();
            // MediaRecorder requires this order: source, then format, then encoder and other
            // settings, then the output file, then prepare and start. Other orders throw.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setAudioEncodingBitRate(16);
            recorder.setAudioSamplingRate(44100);
            recorder.setOutputFile(path);
            recorder.prepare();
            recorder.start();
        }catch(Exception e){
            e.printStackTrace();
            // A failed start leaves isRecording false, so a later cancel or completion does not
            // try to stop or send this recording.
            isRecording=false;
            Application.showToast(getString(R.string.err_added));
        }
    }

    /**
     * Stops the recorder and builds a voice OutgoingMessage (type "V", state 0) that points at the
     * recorded file. With cancel set, nothing is shown or sent and the caller deletes the file.
     * Otherwise the note is echoed locally and sent through the socket. The recorder object itself
     * is freed only by the next startRecording or by onDestroy.
     */
    public void stopRecording(boolean cancel){
        try{
            if(recorder !=null) recorder.stop();
            OutgoingMessage.OutgoingMessageBuilder b = new OutgoingMessage.OutgoingMessageBuilder();
            b.fileName(recordFileName)
                    .path(this.getExternalCacheDir()+"/"+recordFileName)
                    .state(0)
                    .type("V");
            outgoingMessage = b.build();
            if(!cancel){
                isRecording=false;
                addLocalVoiceMessage();
                Application.socket.sendMessage(outgoingMessage);

            }
        }catch(Exception e){
            Log.e("ChatActivity",e.toString());
            }
    }

    // ADD LOCAL
     void addLocalVoiceMessage(){

         // Adds the new voice note as type "4", with the local file path as its voice URL, so it
         // can be shown before the upload. It relies on stopRecording having set outgoingMessage
         // just before.
         Application.messages.add(
                 new ChatMessage.Builder()
                         .userName(Application.user.getName())
                         .message("")
                         .date(new Date())
                         .avatar(Application.user.getAvatar())
                         .userId(Application.user.getUserId())
                         .replyToId(null)
                         .replyMessage(null)
                         .replyUserName(null)
                         .messageType("4")
                         .latitude("null")
                         .longitude("null")
                         .voiceUrl(outgoingMessage.getPath())
                         .imageUri(null)
                         .imageUrl(null)
                         .build()
         );

         showMessagesList();
         adapter.notifyItemInserted(Application.messages.size() -1);
         scrollToBottom() ;
         recordView.setButtonSend(0);
        }


   /**
    * Handles the image picker started with request code 256. It previews the picked image in the
    * file panel, stores it as a pending "C" OutgoingMessage, and switches the send button to
    * attachment mode. A result with no data throws at getData and is only logged, so the previous
    * state stays.
    */
   @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data) {

       super.onActivityResult(requestCode, resultCode, data);
       Log.d("deb","ForResult");

       switch(requestCode) {
           case 256: try{
                   Uri path = data.getData();
                   hasAttachment=true;
                   RequestCreator requestCreator = Picasso.get().load(path);
                   requestCreator.transform(new RoundedTransformation(15,0));
                   requestCreator.centerCrop();
                   requestCreator.fit();
                   requestCreator.into((ImageView) findViewById(R.id.messgae_file_preview));
                   OutgoingMessage.OutgoingMessageBuilder b = new OutgoingMessage.OutgoingMessageBuilder();
                   b.uri(path).state(0).type("C");
                   outgoingMessage = b.build();
                   filePanel.setVisibility(View.VISIBLE);
                   recordView.setButtonSend(1);
                    recordView.setImageLoaded(true);

               }catch(Exception e){Log.e("ChatActivity","onActivityResult: "+e.toString());}
               break;
       }




    }

    @Override
    public void onBackPressed() {
        // While a full-screen preview is open, back only closes the preview; otherwise it leaves
        // the chat.
        if(findViewById(R.id.preview_photo_panel).getVisibility() == View.VISIBLE)
            findViewById(R.id.preview_photo_panel).setVisibility(View.GONE);
        else
            finish();
    }

    /**
     * Swaps the empty-chat placeholder for the list. Every path that adds a message calls it.
     */
    private void showMessagesList(){
        if(emptyChatLayout!=null)
            emptyChatLayout.setVisibility(View.GONE);

        if(messagesView!=null)
            messagesView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the waiting title and disables input, then connects and polls. waitForConnection
     * restores the title and input once the socket reports connected.
     */
    void reconnect(){
        setChatTitle(getString(R.string.waiting_for_server));
        recordView.setEnabled(false);
        MapClass.instance.connectSocket();
        waitForConnection();
    }

    private void setChatTitle(String name) {
        TextView title = findViewById(R.id.chat_title);
        if(title != null)
            title.setText(name);
    }

    /**
     * Requests messages within the user's radius around the current location. The reply arrives
     * through onMessagesLoaded, which hides the progress bar again. If the location or socket is
     * missing, the error is only logged and the bar stays visible.
     */
    @Override
    public void loadMessages() {
        try {
            progressBar.setVisibility(View.VISIBLE);

            JSONObject data = new JSONObject();
            data.put("lat",MapClass.instance.getLocation().latitude);
            data.put("lng",MapClass.instance.getLocation().longitude);
            data.put("r", Application.user.getRadius() );
            Application.socket.emit("find_messages",data );

        } catch (Exception e) {
            Log.e("ChatActivity", e.toString());
        }
    }

    @Override
    public void onMessagesLoaded(List<ChatMessage> ml) {
        Application.messages.clear();
        // Reverses the received list in place. A list that arrives as [A, B, C] is stored as [C,
        // B, A], so A sits at the bottom, where scrollToBottom lands.
        Collections.reverse(ml);
        Application.messages.addAll(ml);
        if(ml.size()>0){
            showMessagesList();
        }
        // Clearing the recycled view pool makes every row bind a fresh view for the replaced data.
        messagesView.getRecycledViewPool().clear();
        adapter.notifyDataSetChanged();
        adapter.notifyItemInserted(Application.messages.size() -1);
        scrollToBottom();

        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onNewMessage(ChatMessage message){
        if(message ==null ) return;
        try {
            showMessagesList();
            adapter.notifyItemInserted(Application.messages.size() -1);
            animateScrollButton(12);
        } catch (Exception e) {
            Log.e("ChatActivity", e.toString());
        }

    }

    @Override
    public void onRadiusChanged(int radius) {
        setChatTitle(getResources().getString(R.string.title_chat, radius));
    }



    /**
     * The whole list is redrawn, since the change may touch any item.
     */
    @Override
    public void onMessagesChanged() {
      adapter.notifyDataSetChanged();
    }

    @Override
    public void closeChat() {
        this.finish();
    }



    /**
     * Set in onCreate; onDestroy clears callback while it is still this activity.
     */
    public  static ChatListener callback=null;
    /**
     * Created in onCreate with this activity and released in onDestroy.
     */
    public static ChatHelper helper;

    @Override
    public void onResume() {
        // Runs on each return to the screen. It refreshes the GPS panel, then either reloads
        // messages over the live socket or starts a reconnect.
        super.onResume();

        Log.d("deb","Resume");
        try {

            openGpsEnableMessage(MapClass.instance.isGpsEnabled());
            if(Application.socket !=null && Application.socket.isConnected() ){
                Application.socket.chatAdapter = adapter;
                loadMessages();
            }else{
                reconnect();
            }

        } catch (Exception e) {
            Log.d("ChatActivity", "onResume: "+e.toString());
        }




    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fixes the screen to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_caht);

       activity = this;

        // The adapter wraps the shared Application.messages list itself. Adding to that list and
        // then notifying the adapter is how every message reaches the screen.
        this.adapter = new MessageAdapter(this, Application.messages);
        if(Application.socket!=null)
        Application.socket.chatAdapter = this.adapter;
        callback = this;
        initQuotePanel();

        setChatTitle(getResources().getString(R.string.title_chat, Application.user.getRadius()));

        settingsIcon = findViewById(R.id.chat_fragment_icon);
        progressBar = findViewById(R.id.progressBar_cahts);
        messagesView = findViewById(R.id.messages);
        messagesView.setLayoutManager(new LinearLayoutManager(this));

        messagesView.swapAdapter(adapter, true);

        helper = new ChatHelper(ChatActivity.this);
        filePanel = findViewById(R.id.message_panel_add_file);
        fileDeleteButton = findViewById(R.id.messgae_file_delete);
        emptyChatLayout = findViewById(R.id.lay_chat_anim);
        captionText = findViewById(R.id.caption_chat);
        captionText.setText(getString(R.string.send_hello_chat, Application.user.getRadius()));
        scrollButton = findViewById(R.id.scrollButton);
        scrollButton.setColorFilter(Color.WHITE);
        closeButton = findViewById(R.id.close_chats);

        recordView = findViewById(R.id.recordingView);
        // A remote config flag decides whether the recording view shows its extra functions.
        recordView.setVisibleFunctional(Application.remoteConfig.getBoolean("is_show_chat_add"));
        recordView.setRecordingListener(new AudioRecordView.RecordingListener() {

            @Override
            public void onRecordingStarted() {
                tryStartRecording();

            }

            // Cancel only acts while a recording is running. It stops without sending and removes
            // the recorded file from the cache directory.
            @Override
            public void onRecordingCanceled() {
                if(isRecording){
                    hasAttachment=false;
                    stopRecording(true);
                    File file = new File(getExternalCacheDir()+"/"+recordFileName);
                    if(file.exists())
                        file.delete();
                }
            }

            @Override
            public void onRecordingCompleted() {
                // hasAttachment is cleared before stopRecording, so the send button is back in
                // text mode after the voice note is sent.
                hasAttachment=false;
                if(isRecording){
                    stopRecording(false);
                }
            }

            @Override
            public void onRecordingLocked() {
            }

        });

        // Sends the text through attemptSend when there is no pending attachment, and the stored
        // outgoingMessage otherwise.
        recordView.getSendView().setOnClickListener(view -> {
            if(!hasAttachment) attemptSend(null,null);
            else sendAttachment(outgoingMessage);

        }

        );


        recordView.getAttachmentView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (PermissionUtils.hasStoragePermission(getApplicationContext())) {

                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // Request code 256 is the one onActivityResult handles for the picked image.
                    startActivityForResult(intent, 256);


                } else {
                    // Without storage permission, it only requests it through MapClass's activity;
                    // the picker is not opened.
                    PermissionUtils.requestStoragePermission(MapClass.instance.getActivity());
                }

            }


        });


        fileDeleteButton.setOnClickListener(view  -> {

            filePanel.setVisibility(View.GONE);
            hasAttachment=false;
            outgoingMessage =null;
            recordView.setImageLoaded(false);
            recordView.setButtonSend(0);
        });

        closeButton.setOnClickListener(view -> ChatActivity.this.finish());

        this.scrollButton.setOnClickListener(view-> { scrollToBottom(); animateScrollButton(11);});
        this.settingsIcon.setOnClickListener(view ->  new ChatSettingsFragment().show(getSupportFragmentManager(), "FragmentChatsSettngs" ));
        previewImage = findViewById(R.id.preViewImage);

        messagesView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            long lastVisible = 0;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // A positive dy means the list moved down, toward the newest items.
                notScrollingDown=!(dy>0);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                lastVisible = ((LinearLayoutManager) messagesView.getLayoutManager()).findLastVisibleItemPosition();

                // Near the end, the button is hidden. With 20 messages, a last visible position of
                // 13 (above 12) hides it. While settling downward, 11 shows it and 12 hides it.
                if (lastVisible > Application.messages.size()-8)
                    animateScrollButton(11);

                if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    if(!notScrollingDown) {
                        if(lastVisible <Application.messages.size()-8)
                            animateScrollButton(12);
                        else
                            animateScrollButton(11);
                    }else {
                        animateScrollButton(11);
                    }
                }
            }

        });


        // Swipe gestures on rows are handled by MessageSwipeController through an ItemTouchHelper
        // attached to the list.
        MessageSwipeController messageSwipeController = new MessageSwipeController(adapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(messageSwipeController);
        itemTouchHelper.attachToRecyclerView(messagesView);
        // The scroll button starts hidden.
        animateScrollButton(11);



    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Tells MapClass the chat has closed, using state -1.
        MapClass.instance.setChatState(-1);
        isRecording=false;
        helper.release();
        releaseRecorder();
        handler.removeCallbacksAndMessages(null);
        // A newer ChatActivity may already have replaced the callback or the socket's adapter, so
        // each is cleared only while it still points here.
        if(callback==this) callback=null;
        if(Application.socket!=null && Application.socket.chatAdapter==adapter) Application.socket.chatAdapter=null;
        // The shared message list is emptied, so the next chat screen starts from a fresh load.
        Application.messages.clear();
        }

    private void scrollToBottom(){
       messagesView.scrollToPosition(adapter.getItemCount() - 1);
    }


    // 11 hides the scroll button, 12 shows it
    void animateScrollButton(int action){


        ViewPropertyAnimator animator = null;

        switch (action) {

            case 11 :
                // The button slides down by the input height plus 50 px while fading out. It is
                // made INVISIBLE only at the end; a show removes the listener first.
                animator = scrollButton.animate().translationY(recordView.getMessageView().getHeight()+50).alpha(0f).setDuration(300);
                animator.setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        scrollButton.setVisibility(View.INVISIBLE);
                        scrollButton.animate().setListener(null);

                    }
                });
                break;

            case 12 :
                // The button is made visible before the fade-in starts, so the animation can be
                // seen.
                scrollButton.setVisibility(View.VISIBLE);
                animator =  scrollButton.animate().setListener(null).translationY(0).alpha(1f).setDuration(300);
                break;

            default:
                return;
        }

        // Both cases reach this point with a configured animator; any other action code returned
        // earlier without animating.
        animator.start();

    }



}

/*
 * Lets the user attach a camera photo and a comment to one map marker, picked by the marker_id and
 * itemMarkerId intent extras. The camera opens in onResume and is released in onPause, and
 * surfaceCreated binds it to the SurfaceView and starts the preview. The shot button requests
 * autofocus, onAutoFocus picks a picture size and takes the picture, and onPictureTaken turns the
 * JPEG into rotated, compressed pictureBytes. The add button then either sends a chunk of those
 * bytes as a save_file socket event or saves only the comment. The static instance lets other code
 * reach the PhotoCaptureListener methods such as closeActivity.
 */
package gkey.gaimap.tools;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.squareup.picasso.Picasso;

import gkey.gaimap.Application;
import gkey.gaimap.MapClass;
import gkey.gaimap.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdditionalPictures extends AppCompatActivity implements PhotoCaptureListener, SurfaceHolder.Callback, View.OnClickListener, Camera.PictureCallback, Camera.PreviewCallback, Camera.AutoFocusCallback {
    Camera camera;
    int markerId;
    int markerPosition;
    /**
     * Compressed JPEG of the last accepted shot; it stays null until onPictureTaken runs, and is
     * null again whenever rotateImage fails.
     */
    byte[] pictureBytes;
    private Button addButton;
    private Button cancelButton;
    private TextView clickPhotoHint;
    private ImageView addPicImage;
    private ImageView shotButton;
    private ImageView cancelPhotoButton;
    private LinearLayout photoPanel;
    private ImageView confirmPhotoButton;
    private ImageView previewHolderImage;
    /**
     * Index of the chunk the add button uploads; each chunk covers 100000 bytes of pictureBytes.
     */
    private int chunkIndex = 0;
    private EditText commentsInput;
    private ProgressBar additionalProgressBar;
    private ProgressBar saveProgressBar;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private LinearLayout buttonPanel;
    private LinearLayout holderPanel;
    private LinearLayout commentsPanel;
    /**
     * True while the full-screen camera panel is shown; showPanels flips it, and the back and
     * cancel handlers read it.
     */
    boolean cameraMode =false;
    /**
     * Set only after onPictureTaken stores bytes; it decides whether cancel retakes or leaves the
     * camera, and whether add uploads a photo.
     */
    boolean pictureTaken = false;
    /**
     * Tells a focus started by the shot button apart from a tap on the preview; onAutoFocus takes
     * a picture only when it is set.
     */
    boolean autoFocusRequested = false;
    private LinearLayout additionalPanel;

    public static PhotoCaptureListener instance;

    View.OnClickListener addPictureListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        // Drops any earlier shot and restarts the preview if the camera opened; cameraMode is
        // passed in, so the call toggles into or out of camera mode.
        pictureTaken=false;

        if(camera !=null)

            camera.startPreview();
        showPanels(cameraMode);

        }
    };

    // Returns the i-th 100000-byte chunk of the picture as a JSON array.
    private JSONArray getChunkArray(int i){
        try{
            JSONArray data=new JSONArray();
            byte[] chunk;
            // With 250000 bytes, i=0 copies 0..100000, and i=2 gives end 300000, not below the
            // length, so it copies 200000..250000, which is 50000 bytes. An i past the data makes
            // copyOfRange throw, and null is returned.
            int end=(i+1)*100000;
            if(end<pictureBytes.length)
                chunk= Arrays.copyOfRange(pictureBytes,i*100000, end);
            else
                chunk= Arrays.copyOfRange(pictureBytes,i*100000, pictureBytes.length);
            for(int j=0;j<chunk.length;j++){
                // Each byte is stored as its signed int value, -128 to 127, as one JSON element
                // per byte.
                data.put(chunk[j]);
            }
            return data;
        }catch(Exception ex){
            Log.e("additionlpictures","getJSONArr: "+ex.toString());
            return null;
        }

    }
    /**
     * Binds the panels and photo controls and attaches their listeners; onCreate must call it
     * before showPanels or any listener runs. The listeners also use clickPhotoHint and
     * addPicImage, which onCreate binds afterwards, but only at click time.
     */
    void  bindViews(){
        additionalPanel = findViewById(R.id.additinal_lay_panel);
        additionalProgressBar = findViewById(R.id.progressbar_additional);
        commentsInput = findViewById(R.id.additionalInputComments);
        holderPanel = findViewById(R.id.additionalHolderPanel);
        commentsPanel = findViewById(R.id.additionalCommentsPanel);
        buttonPanel = findViewById(R.id.additionalPanelButton);
        photoPanel = findViewById(R.id.photoPanel);
        shotButton = findViewById(R.id.shot_button_photo);
        cancelPhotoButton = findViewById(R.id.additional_cancel_photo);
        confirmPhotoButton = findViewById(R.id.confirm_photo);

        shotButton.setOnClickListener(this);
        previewHolderImage = findViewById(R.id.pre_holder);
        cancelPhotoButton.setOnClickListener(view -> {

            // With a shot taken, cancel only restarts the preview for a retake and stays in camera
            // mode; otherwise it leaves camera mode and restores the add-photo icon and hint.
            if(pictureTaken){

                camera.startPreview();
            }
            else{
                showPanels(cameraMode);
                clickPhotoHint.setVisibility(View.VISIBLE);
                addPicImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_additional_photo));
                if(camera !=null)
                    camera.startPreview();
            }
            pictureTaken =false;
            confirmPhotoButton.setVisibility(View.INVISIBLE);
        });
        confirmPhotoButton.setOnClickListener(view -> {
            // Acts only after a shot: it freezes the preview on the captured frame, shows the
            // holder with the rotated bitmap and leaves camera mode.
            if(pictureTaken){
                camera.stopPreview();
                clickPhotoHint.setVisibility(View.VISIBLE);
                previewHolderImage.setVisibility(View.VISIBLE);
                showPanels(cameraMode);
            }
        });
        commentsInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        commentsInput.setRawInputType(InputType.TYPE_CLASS_TEXT);
        commentsInput.setOnEditorActionListener((v, actionId, event) -> {
            // Handles only the soft keyboard's Done action, which arrives with a null event;
            // returning false lets default handling run as well. A null getCurrentFocus makes
            // requireNonNull throw, and that is logged.
            if(event != null || actionId != EditorInfo.IME_ACTION_DONE){return false;}
            try {

                InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(Objects.requireNonNull(getCurrentFocus()).getWindowToken(), 0);

                // Focus is cleared 150 ms after the keyboard hide request.
                new Handler().postDelayed(() -> commentsInput.clearFocus(), 150);
            } catch (Exception ex) {
                Log.e("additionlpictures","onEditorAction."+ex.toString());
            }
            return false;
        });

    }
    /**
     * Decodes the JPEG, turns it 90 degrees, shows it in the holder, writes it at full quality to
     * images/image.jpg in the cache directory, runs Compressor on that file and re-encodes the
     * result as JPEG bytes. Any failure is logged and gives null.
     */
    byte[] rotateImage(byte[] data){

        try {
            Bitmap realImage = BitmapFactory.decodeByteArray(data, 0, data.length);

            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            realImage = Bitmap.createScaledBitmap(realImage, realImage.getWidth(), realImage.getHeight(), true);
            // The turn swaps the sides, so a 4000x3000 shot becomes 3000x4000.
            realImage = Bitmap.createBitmap(realImage, 0, 0, realImage.getWidth(), realImage.getHeight(), matrix, true);

            previewHolderImage.setImageBitmap(realImage);

            // get image bytes

            File imagesDir = new File(getCacheDir(),"images");
            imagesDir.mkdirs();
            // The same path is overwritten on every shot, and Compressor then reads back from that
            // file.
            FileOutputStream fOut = new FileOutputStream(imagesDir+"/image.jpg");
            realImage.compress(Bitmap.CompressFormat.JPEG,100, fOut);
            fOut.close();


            realImage = new id.zelory.compressor.Compressor(this)
                    .compressToBitmap(new File(imagesDir+"/image.jpg"));

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            realImage.compress(Bitmap.CompressFormat.JPEG, 100, bos);
           return bos.toByteArray();
        }catch (Exception e){
            Log.e("additionlpictures","rotationBitmap: "+e.toString());
        }

       return null;
    }
    void openCamera(){
        try{

            // Opens the default back camera; failure is logged, leaving camera null for the
            // null checks elsewhere.
            camera = Camera.open();


        }catch(Exception e){
            Log.e("additionlpictures","openCamera: "+e.toString());
        }
    }
    /**
     * The argument is the current mode. false enters camera mode, hiding the panels and stretching
     * the preview to the screen; true leaves it and shows the panels again. Callers pass the
     * cameraMode field, so each call toggles it.
     */
    void showPanels(boolean cameraMode){
        if(!cameraMode){
            holderPanel.setVisibility(View.GONE);
            commentsPanel.setVisibility(View.GONE);
            buttonPanel.setVisibility(View.GONE);
            photoPanel.setVisibility(View.VISIBLE);
            confirmPhotoButton.setVisibility(View.GONE);
            this.cameraMode =true;

            // Stretch the camera preview to the screen size.
            ViewGroup.LayoutParams videoViewParams = surfaceView.getLayoutParams();

            // Screen size comes from MapClass.instance, with y as height and x as width.
            videoViewParams.height = MapClass.instance.getScreenSize().y;
            videoViewParams.width = MapClass.instance.getScreenSize().x;

            previewHolderImage.setVisibility(View.GONE);
            surfaceView.setLayoutParams(videoViewParams);

        }else{

            photoPanel.setVisibility(View.GONE);
            holderPanel.setVisibility(View.VISIBLE);
            commentsPanel.setVisibility(View.VISIBLE);
            buttonPanel.setVisibility(View.VISIBLE);
            this.cameraMode =false;
            surfaceHolder =surfaceView.getHolder();

        }

    }

    public void playShutterSound()
    {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);

        // Plays the system camera click only when notification volume is not zero;
        // MediaPlayer.create gives null if the file cannot be played, and the player releases
        // itself on completion.
        if( volume != 0 ){
            MediaPlayer shutterSound = MediaPlayer.create(getApplicationContext()
                    , Uri.parse("file:///system/media/audio/ui/camera_click.ogg"));
            if( shutterSound != null ){
                shutterSound.setOnCompletionListener(MediaPlayer::release);
                shutterSound.start();
            }
        }
    }

    /**
     * Writes the comment, and the image url when one is given, into the in-memory marker at
     * markerPosition, then emits save_marker_comments with marker_id, comments and the optional
     * img_url. A null url leaves the stored img_url as it was. The panel is shown and the progress
     * bar hidden whether or not this throws.
     */
    public void saveComments(String url){
        try{
            MapClass.instance.getMarkers().get(markerPosition).comments=commentsInput.getText().toString();
            if(url!=null) MapClass.instance.getMarkers().get(markerPosition).img_url=url;
            JSONObject data=new JSONObject();
            data.put("marker_id",markerId);
            data.put("comments",commentsInput.getText());
            if(url!=null)data.putOpt("img_url",url);
            Application.socket.emit("save_marker_comments",data);


    additionalPanel.setVisibility(View.VISIBLE);
    additionalProgressBar.setVisibility(View.GONE);



        }catch (Exception ex){
            additionalPanel.setVisibility(View.VISIBLE);
            additionalProgressBar.setVisibility(View.GONE);
        }
    }

    void showPreviewImage(String imgUrl){

        // A null url means the marker has no picture yet, so the add-photo icon and hint stay as
        // laid out.
        if(imgUrl!=null){
            pictureTaken=false;

            addPicImage.setVisibility(View.VISIBLE);

            clickPhotoHint.setVisibility(View.VISIBLE);

            previewHolderImage.setVisibility(View.VISIBLE);
            Picasso.get().load(Uri.parse(imgUrl)).into(previewHolderImage);

            previewHolderImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

    }

    @Override
    public void closeActivity() {
        finish();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try{
            super.onActivityResult(requestCode, resultCode, data);
            // Request code 1 with an OK result hides the hint; any other result shows it.
            if (requestCode == 1 && resultCode==Activity.RESULT_OK) {

            clickPhotoHint.setVisibility(View.GONE);
            }else{
                clickPhotoHint.setVisibility(View.VISIBLE);
            }
        }catch(Exception ex){
            Log.e("additionlpictures","onActivityResult : "+ex.toString());
        }
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {


            // A failed focus, or one started by tapping the preview, clears the request, so the
            // user must press the shot button again.
            if(success&&autoFocusRequested){
                Camera.Parameters parameters = camera.getParameters();
                int width = 0;
                int height = 0;
                // Keeps a size whenever its width or height is larger than the current best; for
                // 640x480, 1920x1080, 1280x720 the result is 1920x1080.
                for(Camera.Size size : parameters.getSupportedPictureSizes()){
                    if(size.width  > width || size.height >height){
                        width = size.width;
                        height = size.height;
                    }

                }
                parameters.setPictureSize(width, height);
                camera.setParameters(parameters);
                playShutterSound();

                // No shutter or raw callback is passed; this activity receives the image in
                // onPictureTaken.
                camera.takePicture(null, null, this, this);

            }
            else autoFocusRequested=false;

    }

    @Override
    public void onBackPressed() {
        // In camera mode, back works like the cancel photo button; otherwise it closes the screen.
        if(cameraMode){
            cancelPhotoButton.performClick();
        }
        else
            closeActivity();
    }

    @Override
    public void onClick(View v) {
        if(v==shotButton && camera!=null){
            // The flag is set before autoFocus so onAutoFocus knows this focus should end in a
            // picture; without a camera the click does nothing.
            autoFocusRequested = true;
            camera.autoFocus(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The portrait lock matches the 90-degree display orientation set in surfaceCreated and
        // the 90-degree turn in rotateImage.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_additional_pictures);
        instance =this;
        // Once allowed, the camera opens in the onResume that follows the permission dialog.
        if(!PermissionHelper.hasCameraPermission(this))
            PermissionHelper.requestCameraPermission(this);
        // bindViews has to run before the lookups and listeners below, which rely on the views it
        // binds.
        bindViews();
        addButton = findViewById(R.id.additionalAddButton);
        cancelButton = findViewById(R.id.additionalCancelButton);
        clickPhotoHint = findViewById(R.id.additionalClickPhoto);
        saveProgressBar = findViewById(R.id.additional_saveProccess);

        addButton.setFocusable(true);

        addPicImage = findViewById(R.id.add_pic);

        addPicImage.setOnClickListener(addPictureListener);
        clickPhotoHint.setOnClickListener(addPictureListener);

        cancelButton.setOnClickListener(view -> finish());
        // With a new shot, add uploads the chunk at chunkIndex; otherwise it saves only the
        // comment and keeps the marker's image url.
        addButton.setOnClickListener((view)->{
            if(pictureTaken){
                uploadChunk(chunkIndex);
            }else{
            saveComments(null);
            }
        });
        // requireNonNull throws if the activity starts without extras. marker_id goes to the
        // server, while itemMarkerId is an index into MapClass's marker list that saveComments
        // uses.
        markerId=Objects.requireNonNull(getIntent().getExtras()).getInt("marker_id");

        showPreviewImage(getIntent().getExtras().getString("img_url"));
        commentsInput.setText(getIntent().getExtras().getString("comments"));
        markerPosition=getIntent().getExtras().getInt("itemMarkerId");
        surfaceView = findViewById(R.id.surfaceView);
        // Tapping the preview focuses without shooting, because autoFocusRequested is still false
        // then; a null camera throws here, and that is logged.
        surfaceView.setOnClickListener((view)->{
            try{
                camera.autoFocus(this::onAutoFocus);
            }catch (Exception e){
                Log.e("additionlpictures","onCreate: "+e.toString());
            }
        });
        surfaceHolder = surfaceView.getHolder();

        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The preview callback is cleared before release, and nulling the field lets the null
        // checks skip the camera until onResume's openCamera runs again.
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }

    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        try{

            saveProgressBar.setVisibility(View.VISIBLE);
            // Posted to the current thread's queue, so the progress bar can show before the
            // rotation and compression work runs.
            new Handler().post(()->{

                try {

                    pictureBytes=rotateImage(data);
                    pictureTaken=true;

                    // With pictureTaken now true, clicking confirm freezes the preview and leaves
                    // camera mode.
                    confirmPhotoButton.performClick();

                    saveProgressBar.setVisibility(View.INVISIBLE);
                    autoFocusRequested=false;
                }catch (Exception ex){ex.printStackTrace();}
            });
        }catch(Exception ex){
        }

    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {

    }

    @Override
    protected void onResume() {
        super.onResume();
         // Reopens the camera on every resume, including after onPause released it and after the
         // permission dialog.
         openCamera();

    }

    /**
     * Hides the panel and shows progress, then emits save_file with the file name, the total byte
     * size, the chunk's bytes and save type M. For chunk 0 of 250000 bytes, data holds the first
     * 100000 bytes. If pictureBytes is null, reading its length throws and the panel is restored.
     */
    public void uploadChunk(int chunkIndex){
        try{
            additionalPanel.setVisibility(View.GONE);
            additionalProgressBar.setVisibility(View.VISIBLE);
            additionalProgressBar.setSecondaryProgress(chunkIndex);
           JSONObject jsonObject=new JSONObject();
           jsonObject.put("file_name","photoTemp.jpg");
           jsonObject.put("file_size",pictureBytes.length);
           jsonObject.putOpt("data",getChunkArray(chunkIndex));
           jsonObject.put("save_type","M");
           Application.socket.emit("save_file",jsonObject);
        }catch (Exception ex){
            additionalPanel.setVisibility(View.VISIBLE);
            additionalProgressBar.setVisibility(View.GONE);
        }
    }
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Nothing to show if the camera did not open in onResume.
        if(camera==null) return;
        try{

            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
        }catch (IOException ex){ex.printStackTrace();}

        Camera.Size previewSize = camera.getParameters().getPreviewSize();
        // Width over height of the preview; for example, 1920x1080 gives about 1.78.
        float aspectRatio=(float)previewSize.width/ (float)previewSize.height;
        int width = surfaceView.getWidth();

        int height = surfaceView.getHeight();


        ViewGroup.LayoutParams videoViewParams = surfaceView.getLayoutParams();

        // In portrait the preview is turned 90 degrees and the view takes the screen width. In
        // landscape the height follows the ratio, so a view 1080 pixels wide gets 1080/1.78, about
        // 607 pixels.
        if(getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE){
            camera.setDisplayOrientation(90);

            videoViewParams.height = height;

            videoViewParams.width=MapClass.instance.getScreenSize().x;
        }
           else{
            camera.setDisplayOrientation(0);
            videoViewParams.width=width;
            videoViewParams.height = (int)(width/aspectRatio);
        }

        surfaceView.setLayoutParams(videoViewParams);
        camera.startPreview();

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {


    }


}

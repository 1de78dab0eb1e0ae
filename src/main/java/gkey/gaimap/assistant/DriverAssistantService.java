/*
 * Runs a hands-free driver assistant as a started Android service. Holding something near the
 * proximity sensor for a short delay makes it speak a greeting, and speech recognition, started
 * through startListening, turns the driver's reply into text. That text is matched against
 * resource word lists. A match does one of four things: reports a police, radar or accident marker
 * to StatsCounter and confirms it aloud; cancels; answers an insult; or starts dictation, in which
 * case the next recognized phrase is sent with the current map location over the app socket.
 * Text-to-speech, the recognizer and the sensor callbacks share fields such as speakFlag,
 * speechActive and dictationPending, so the order of speak, listen and result calls decides what
 * happens next.
 */
package gkey.gaimap.assistant;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Toast;

import gkey.gaimap.Application;
import gkey.gaimap.MapClass;
import gkey.gaimap.R;
import gkey.gaimap.models.Markers;
import gkey.gaimap.stats.StatsCounter;
import gkey.gaimap.tools.Analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONObject;

public class DriverAssistantService extends Service implements  SensorEventListener,RecognitionListener {
    private String logTag = "DriverAssistantService";
    private TextToSpeech textToSpeech;
    private SensorManager sensorManager;
    Handler handler;

   private SpeechRecognizer speechRecognizer;
    private Sensor proximitySensor;
    Random random;
    //command list
    private String [] policeCommands;
    private String [] dtpCommands;
    private String [] radarCommands;
    private String [] cancelCommands;
    private String [] chatCommands;
    private String [] cancelReplies;
    private String [] beginPhrases;
    /**
     * Matched as substrings of the lowercased recognized text, like the resource lists; the reply
     * is picked from insultReplies at random, whichever word matched.
     */
    private String [] insultWords={"ликвидируйте", "плохой","х**", "ликвидируйся","ужасный","г****"};
    private String [] insultReplies ={"Ты хочешь меня оскорбить? В следующий раз удалю все твои фото!",
                                      "Я бы на твоем месте не оскорблял сверх разум" ,
                                      "Мне обидно, я ухожу",
                                      "Не надо злиться! Возможно я не самый умный асисстент. Пока!",
                                      "Обидеть легко! До свидания!"};


    /**
     * Kind codes passed to StatsCounter.record and getInfoText; processSpeech also uses -1 for no
     * match and 10 for the chat command.
     */
    private int kindNone=0;
    private int kindPolice=1;
    private int kindRadar=2;
    private int kindDtp=3;
    /**
     * speakFlag holds the listenAfter argument of the latest speak call; speechActive is true
     * between onBeginningOfSpeech and onEndOfSpeech and blocks the proximity prompt while the
     * driver talks.
     */
    Boolean speakFlag=false;
    Boolean speechActive =false;
    Boolean promptSuppressed =false;
    /**
     * Set after the dictation prompt so the next recognized phrase is sent as a message instead of
     * being parsed as a command; cleared on send and on any recognition error.
     */
    private Boolean dictationPending = false;

    String utteranceId="";
    /**
     * Last task posted by onSensorChanged; the far-reading branch and onDestroy remove it through
     * this reference.
     */
    Runnable postedPromptTask;
    private int promptDelayMs =850;   // sensor timeout;

    @Override
    public void onCreate() {
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        random = new Random();
        loadCommandLists();
        textToSpeech=new TextToSpeech(getApplicationContext(), status -> {

            // setLanguage and the utterance listener can only be applied once init reports
            // SUCCESS, so they are set inside this callback.
            if(status == TextToSpeech.SUCCESS){
                int result=textToSpeech.setLanguage(getResources().getConfiguration().locale);
                String result_text;
                textToSpeech.setOnUtteranceProgressListener(new UtteranceListener(this));

                // An unsupported or missing language only changes the analytics event; the engine
                // is kept and used anyway.
                if(result!=TextToSpeech.LANG_MISSING_DATA
                        && result!=TextToSpeech.LANG_NOT_SUPPORTED){
                    Log.i("TTS","Language Supported.");
                    result_text="tts_lang_supported";
                } else {
                    Log.e("TTS","The Language is not supported!");
                    result_text="tts_lang_not_supported";
                }
                Analytics.logEvent(result_text);
                Log.i("TTS","Initialization success.");
                Analytics.logEvent("tts_init_success");
            } else {
                Analytics.logEvent("tts_init_failed");
                // On init failure the map singleton is told; textToSpeech stays assigned and later
                // speak calls still go to it.
                MapClass.instance.onTtsInitFailed();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Stops proximity callbacks, the pending prompt, recognition and speech once the service is gone.
        sensorManager.unregisterListener(this);
        if (handler != null) handler.removeCallbacks(postedPromptTask);
        if (speechRecognizer != null) speechRecognizer.destroy();
        textToSpeech.shutdown();
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and works only when started.
        return null;
    }

    /**
     * Pending dictation overrides matching: the text as recognized, not lowercased, is sent.
     * Otherwise each index i checks the cancel, insult, police, accident, radar and chat lists in
     * that order, and the first hit by index wins. For example, if the text holds police entry 0
     * and cancel entry 1, the police check at i=0 breaks the loop before cancel entry 1 is tried.
     */
    private void processSpeech(String cmdStr){
        String lowerCaseText = cmdStr.toLowerCase();
        int kind=-1;

        if(this.dictationPending){
            speak(getString(R.string.message_sent),false);
            this.dictationPending=false;
            this.sendMessageToServer(cmdStr);
            return;
        }

        // the search runs over the length of the cancel command list
        for(int i=0; i<=this.cancelCommands.length-1;i++){
            if(i<this.cancelCommands.length) {
                if (lowerCaseText.contains(this.cancelCommands[i])){
                    //cancel
                    speak(this.cancelReplies[ random.nextInt(this.cancelReplies.length)],false);
                    return;
                }
            }
            //insult
            if(i<this.insultWords.length) {
                if (lowerCaseText.contains(this.insultWords[i])){
                    // An insult ends processing like a cancel: nothing is recorded and no
                    // listening is requested.
                    speak(this.insultReplies[ random.nextInt(this.insultReplies.length)],false);
                    return;
                }
            }
            if(i<this.policeCommands.length) {
                if (lowerCaseText.contains(this.policeCommands[i]))
                { kind= kindPolice; break;}
            }
            if(i<this.dtpCommands.length) {
                if (lowerCaseText.contains(this.dtpCommands[i]))
                { kind= kindDtp; break;}
            }
            if(i<this.radarCommands.length) {
                if (lowerCaseText.contains(this.radarCommands[i]))
                { kind= kindRadar; break;}
            }
            if(i<this.chatCommands.length) {
                if (lowerCaseText.contains(this.chatCommands[i]))
                { kind= 10; break;}
            }
        }//for_1
        //do_action
        if(kind!=-1) {if(kind!=10)StatsCounter.record(kind,true);}
        if(kind==10){//chat
            // listenAfter is true so the dictated phrase can follow this prompt, and
            // dictationPending routes that next result to sendMessageToServer.
            speak( getApplicationContext().getString(R.string.dictate_text),true);
            this.dictationPending = true;
        } else{
            if(kind!=-1) {
                // Confirms with the marker's localized name; for example kind 1 puts info_text_dpc
                // into marker_add_assist, and no listening follows.
                speak(getApplicationContext().getString(R.string.marker_add_assist, getInfoText(kind)),false);
            }else{
                    // An unrecognized phrase is answered with listenAfter true, asking for another
                    // attempt.
                    speak(getApplicationContext().getString(R.string.i_dont_undestand),true);
            }
        }
    }


    /**
     * Uses QUEUE_FLUSH, so any utterance still playing or queued is dropped. Each call overwrites
     * speakFlag and sets a new clock-based utteranceId; the utterance listener created in onCreate
     * holds this service and can read both. A failed speak call is only logged.
     */
    private  void speak(String text, Boolean listenAfter){
        speakFlag=listenAfter; // after speak - start listening
        utteranceId=String.valueOf(System.currentTimeMillis());
        HashMap<String, String> params = new HashMap<>();
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
        if(textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, params)==TextToSpeech.ERROR){Log.e("TTS", "Error in converting Text to Speech!");}
    }
    private String getInfoText(int kind){
        String result="";
        switch (kind){
            // The marker types match kindPolice, kindRadar and kindDtp; any other kind gives an
            // empty string.
            case Markers.TYPE_COPS:result= getApplicationContext().getString(R.string.info_text_dpc); break;
            case Markers.TYPE_RADAR:result= getApplicationContext().getString(R.string.info_text_cam);break;
            case Markers.TYPE_ACCIDENT:result= getApplicationContext().getString( R.string.info_text_dtp); break;
            default: result= "";break;
        }
        return result;
    }
    //////////speech recognition
    // функция начинает распознавание
    final void startListening() {

        // Without a recognition service a toast is shown and nothing else happens; no state flags
        // change.
        if(!SpeechRecognizer.isRecognitionAvailable(this)){
            Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.dont_have_voice_service),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // A new recognizer replaces the previous one on every call, with this service as its listener.
        if (speechRecognizer != null) speechRecognizer.destroy();
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(getApplicationContext());
        speechRecognizer.setRecognitionListener(this);
        // Free-form model with up to 10 candidates, though onResults uses only the first.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent .putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, DriverAssistantService.class.getPackage().getName());
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS,10);
        speechRecognizer.startListening(intent);
    }

    public void onBeginningOfSpeech() {
        speechActive =true;
    }

    public void onBufferReceived(byte[] buffer) {

    }

    /**
     * Sends the text with the map's current latitude and longitude as a save_message event.
     * awaitingResponse is raised before emit, so it is already set if a reply arrives. Any
     * exception, such as one from building the JSON, is only logged and the message is not
     * retried.
     */
    private void sendMessageToServer(String msg){
        try{
            JSONObject jo=new JSONObject();
            jo.put("lat",MapClass.instance.getLocation().latitude);
            jo.put("lng",MapClass.instance.getLocation().longitude);
            jo.put("msg",msg);
            Application.socket.awaitingResponse =true;
            Application.socket.emit("save_message",jo);
        }catch(Exception ex){
            Log.e(logTag, "DriverAsistent_sendMessage: " + ex.toString());
        }
    }
    /**
     * Loaded once in onCreate; processSpeech and the proximity prompt read these arrays.
     */
    private void loadCommandLists(){
        this.policeCommands =this.getResources().getStringArray(R.array.command_u_police);
        this.dtpCommands =this.getResources().getStringArray(R.array.command_u_dtp);
        this.radarCommands =this.getResources().getStringArray(R.array.command_u_radar);
        this.cancelCommands =this.getResources().getStringArray(R.array.command_u_cancel);
        this.beginPhrases=this.getResources().getStringArray(R.array.begin_as_text);
        this.cancelReplies=this.getResources().getStringArray(R.array.cancel_as_text);
        this.chatCommands =this.getResources().getStringArray(R.array.ccommand_u_caht);
    }
    ///////////////////////SensorEventListener

    @Override
    public void onSensorChanged(SensorEvent event) {

        try {
            if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
                // Readings from -4 to 4, in centimetres as Android reports proximity, count as a
                // near hand.
                if (event.values[0] >= -4 && event.values[0] <= 4) {
                    // Each near reading makes a new Handler on the thread delivering sensor events
                    // and a new task, replacing the stored references. A far reading within
                    // promptDelayMs (850 ms) removes the stored task, so only a hand held near for
                    // the whole delay triggers the greeting.
                    handler = new Handler();
                    postedPromptTask = () -> {
                        // Skipped while the driver is speaking or prompts are suppressed, but the
                        // analytics event is logged either way.
                        if (!speechActive && !promptSuppressed) {
                            speak(beginPhrases[random.nextInt(beginPhrases.length)], true);
                        }
                        Analytics.logEvent("driver_assist_hand_start");
                    };
                    handler.postDelayed(postedPromptTask, promptDelayMs);
                } else {
                    if (handler != null) {
                        handler.removeCallbacks(postedPromptTask);
                    }
                }
            }
        }catch(Exception ex){
            Log.e(logTag, "onSensorChanged: " + ex.toString());
        }
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
    ///////////////

    //////////////RecognitionListener
    @Override
    public void onEndOfSpeech() {
        speechActive =false;
    }

    @Override
    public void onError(int errorCode) {
        try {
            // Any recognizer error, including no speech heard, speaks the end-of-speech phrase
            // without listening again. It also drops a pending dictation, so the next result is
            // parsed as a command.
            speak(getApplicationContext().getString(R.string.endOfSpeach),false);
            this.dictationPending = false; // reset dictation
        }catch(Exception ex){
            Log.e(logTag, "onError: " + ex.toString());
        }
    }

    @Override
    public void onEvent(int eventType, Bundle params) {


    }

    @Override
    public void onPartialResults(Bundle partialResults) {

    }

    @Override
    public void onReadyForSpeech(Bundle params) {

    }

    @Override
    public void onResults(Bundle resultsBundle) {
        // Candidates come ordered by recognizer confidence, and only the top one is processed.
        ArrayList<String> recognizedText = resultsBundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        String cmdStr = recognizedText.get(0);
        processSpeech(cmdStr);
        // The toast shows the raw recognized text after processing, so the driver sees what was
        // heard.
        Toast.makeText(getApplicationContext(), cmdStr,Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRmsChanged(float rmsdB) {

    }


}

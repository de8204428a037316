/*
 * Turns each start command into one spoken question, using the start id as the utterance id, and
 * stores under that id the broadcast that carries the conversation on. When the engine finishes an
 * utterance, onDone sends the stored broadcast. Questions asked before onInit reports success wait
 * in waitingSentences and are queued together once it does. A failed init, or any action besides
 * dictation and confirmation, stops the service, and the system does not restart it.
 */
package org.lorrerel.android.saymytexts;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Speaks each question of the conversation, then hands the conversation on to the receiver
 * that listens for the answer.
 */
public class SayMyTextService extends Service implements TextToSpeech.OnInitListener {

    private static final String TAG = "SayMyTextService";

    public static final String ACTION_CONFIRM_SMS_SENDING = "org.lorrerel.android.saymytexts.CONFIRM_SMS_SENDING";
    public static final String INTENT_EXTRA_DICTATED_MESSAGE = "dictatedMessage";

    private TextToSpeech tts;
    private boolean ttsReady;
    // Sentences asked for before the engine is ready, by utterance id.
    private final Map<String, String> waitingSentences = new LinkedHashMap<>();
    // Broadcast to send once an utterance is done, by utterance id; read on the engine's thread.
    private final Map<String, Intent> handOns = new ConcurrentHashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Constructing the engine starts its initialization, which reports back through onInit on
        // this service; until then, say defers sentences.
        tts = new TextToSpeech(this, this);
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                // Using remove rather than get makes each hand-on fire at most once; an utterance
                // with no stored intent sends nothing.
                Intent next = handOns.remove(utteranceId);
                if (next != null) {
                    sendBroadcast(next);
                }
            }

            @Override
            public void onError(String utteranceId) {
                Log.e(TAG, "Erreur de synthèse vocale " + utteranceId);
            }
        });
    }

    @Override
    public void onInit(int status) {
        if (status != TextToSpeech.SUCCESS) {
            Log.e(TAG, "Synthèse vocale indisponible " + status);
            stopSelf();
            return;
        }
        ttsReady = true;
        // QUEUE_ADD appends to whatever the engine is already saying, and the LinkedHashMap
        // replays deferred questions in the order they were asked.
        for (Map.Entry<String, String> sentence : waitingSentences.entrySet()) {
            tts.speak(sentence.getValue(), TextToSpeech.QUEUE_ADD, null, sentence.getKey());
        }
        waitingSentences.clear();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        Log.d(TAG, "action " + action);
        // startId differs for each start command (1, 2 and 3 in the tests), so every question gets
        // its own utterance id and its own hand-on.
        String utteranceId = String.valueOf(startId);
        if (DictateSmsBroadcastReceiver.ACTION_DICTATE_SMS.equals(action)) {
            Intent dictate = new Intent(this, DictateSmsBroadcastReceiver.class);
            dictate.setAction(DictateSmsBroadcastReceiver.ACTION_DICTATE_SMS);
            // Copying every incoming extra keeps the SMS and the attempt number; the tests expect
            // attemptNumber 3 to come back unchanged.
            dictate.putExtras(intent);
            say(utteranceId, getString(R.string.dictate_sms), dictate);
        } else if (ACTION_CONFIRM_SMS_SENDING.equals(action)) {
            String dictatedMessage = intent.getStringExtra(INTENT_EXTRA_DICTATED_MESSAGE);
            Intent confirm = new Intent(this, SayNextActionBroadcastReceiver.class);
            confirm.setAction(SayNextActionBroadcastReceiver.ACTION_SAY_NEXT_ACTION);
            confirm.putExtras(intent);
            confirm.putExtra(SayNextActionBroadcastReceiver.INTENT_EXTRA_MESSAGE, dictatedMessage);
            // The tests show a recognizer error or an empty result restarting this service with
            // this fallback action, the same attempt number and the message as dictatedMessage.
            confirm.putExtra(SayNextActionBroadcastReceiver.INTENT_EXTRA_FALLBACK_ACTION, ACTION_CONFIRM_SMS_SENDING);
            say(utteranceId, getString(R.string.send_sms_confirmation, dictatedMessage), confirm);
        } else {
            // READ_NEXT_SMS or no action: no other SMS waits, the conversation ends.
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void say(String utteranceId, String sentence, Intent next) {
        // The hand-on is stored before speaking, so the entry exists even if the engine finishes
        // the utterance at once.
        handOns.put(utteranceId, next);
        if (ttsReady) {
            tts.speak(sentence, TextToSpeech.QUEUE_ADD, null, utteranceId);
        } else {
            waitingSentences.put(utteranceId, sentence);
        }
    }

    @Override
    public void onDestroy() {
        tts.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}

/*
 * Handles a dictation broadcast that carries an SMS by starting a speech recognizer for it. When
 * recognition ends with text, the first entry is sent to SayMyTextService with a
 * CONFIRM_SMS_SENDING action. When there is no text or an error, a negative tone plays and the
 * same SMS goes back to the service with ACTION_DICTATE_SMS to ask again. Each broadcast gets its
 * own recognizer and tone generator. Both are freed after a result or an error, the tone generator
 * only after a delay on the main looper.
 */
package org.lorrerel.android.saymytexts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import java.util.List;

/** Dictate sms response */
public class DictateSmsBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "DictateSmsBroadcastReceiver";

    /**
     * Action and extra keys read here and set on the intents sent to SayMyTextService.
     */
    public static final String ACTION_DICTATE_SMS = "org.lorrerel.android.saymytexts.DICTATE_SMS";
    public static final String INTENT_EXTRA_SMS = "sms";
    public static final String INTENT_EXTRA_ATTEMPT_NUMBER = "attemptNumber";
    // ACK and NACK tones last under half a second: the tone generator is released after that.
    static final long TONE_RELEASE_DELAY_MS = 1000;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.d(TAG, "next action ?");

        // Without an SMS extra the broadcast is ignored and no recognizer is created.
        final SMS sms = (SMS) intent.getSerializableExtra(INTENT_EXTRA_SMS);

        if (sms != null) {
            SpeechRecognizer recognizer =
                    SpeechRecognizer.createSpeechRecognizer(context);
            recognizer.setRecognitionListener(new RecognitionListener() {
                // One tone generator per broadcast, on the voice-call stream at full volume; it is
                // released only by the delayed post in onResults or onError.
                private ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);

                @Override
                public void onRmsChanged(float rmsdB) {
                }

                @Override
                public void onResults(Bundle data) {
                    List<String> result =
                            data.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

                    Log.d(TAG, "results " + result);
                    // A null list means there is no recognition result, so the user hears the NACK
                    // tone and is asked again with the same SMS.
                    if (result == null) {
                        tg.startTone(ToneGenerator.TONE_PROP_NACK);
                        reaskToDictate(context, intent, sms);
                    } else {
                        // Only the first entry of the list is passed on as the dictated text,
                        // together with the original SMS.
                        String dictatedMessage = result.get(0);
                        Intent newIntent = new Intent(context, SayMyTextService.class);
                        newIntent.setAction("org.lorrerel.android.saymytexts.CONFIRM_SMS_SENDING");
                        newIntent.putExtra(INTENT_EXTRA_SMS, sms);
                        newIntent.putExtra("dictatedMessage", dictatedMessage);
                        context.startService(newIntent);
                    }
                    // Destroyed only after the follow-up service intent has been sent, so the
                    // recognizer of this broadcast is freed once it has delivered.
                    recognizer.destroy();
                    // Releasing at once could cut off the tone that has just started, so the
                    // release is posted to the main looper to let the tone play out.
                    new Handler(Looper.getMainLooper()).postDelayed(tg::release, TONE_RELEASE_DELAY_MS);
                }

                @Override
                public void onPartialResults(Bundle partialResults) {
                }

                @Override
                public void onError(int error) {
                    // Any error code is handled like a missing result: NACK tone, a new dictation
                    // request, then cleanup as in onResults.
                    Log.d(TAG, "onError " + error);
                    tg.startTone(ToneGenerator.TONE_PROP_NACK);
                    reaskToDictate(context, intent, sms);
                    recognizer.destroy();
                    new Handler(Looper.getMainLooper()).postDelayed(tg::release, TONE_RELEASE_DELAY_MS);
                }

                @Override
                public void onEvent(int eventType, Bundle params) {
                }

                @Override
                public void onEndOfSpeech() {
                }

                @Override
                public void onBufferReceived(byte[] buffer) {
                }

                @Override
                public void onBeginningOfSpeech() {
                }

                @Override
                public void onReadyForSpeech(Bundle params) {
                }
            });
            Intent listenIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            // The free-form model is used because the speech is arbitrary message text.
            listenIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            recognizer.startListening(listenIntent);
        }
    }

    /**
     * Reask to dictate again the same sms. Will send back an intent with the
     * same sms and the same attempt number.
     * 
     * @param context the context
     * @param baseIntent base for finding previous attempt number
     * @param sms sms to send back
     */
    protected void reaskToDictate(Context context, Intent baseIntent, SMS sms) {
        // When the incoming intent has no attempt number, 1 is used, and that value is put
        // unchanged on the new intent.
        int attemptNumber = baseIntent.getIntExtra(
                DictateSmsBroadcastReceiver.INTENT_EXTRA_ATTEMPT_NUMBER, 1);
        Intent newIntent = new Intent(context, SayMyTextService.class);
        newIntent.setAction(ACTION_DICTATE_SMS);
        newIntent.putExtra(INTENT_EXTRA_SMS, sms);
        newIntent.putExtra(INTENT_EXTRA_ATTEMPT_NUMBER, attemptNumber);
        context.startService(newIntent);
    }

}

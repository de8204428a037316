/*
 * Listens for one spoken command after an SMS has been handled and turns it into the next step:
 * call the sender, dictate a reply, send a dictated message, or move on to the next SMS. onReceive
 * takes the SMS from the broadcast, creates a SpeechRecognizer and starts listening, and the
 * listener's onResults matches the recognized phrases against localized command strings. Unmatched
 * speech and recognizer errors go to reaskAction, which passes the broadcast's fallback action,
 * attempt number and message back to SayMyTextService, while readNext asks that service to read
 * the next SMS. Every outcome plays an ACK or NACK tone, destroys the recognizer and releases the
 * tone generator after a delay.
 */
package org.lorrerel.android.saymytexts;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

public class SayNextActionBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "SayNextActionBroadcastReceiver";
    public static final String ACTION_SAY_NEXT_ACTION = "org.lorrerel.android.saymytexts.SAY_NEXT_ACTION";
    public static final String INTENT_EXTRA_SMS = "sms";
    public static final String INTENT_EXTRA_MESSAGE = "message";
    public static final String INTENT_EXTRA_ATTEMPT_NUMBER = "attemptNumber";
    public static final String INTENT_EXTRA_FALLBACK_ACTION = "fallbackAction";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.d(TAG, "next action ?");

        // Without this extra the broadcast is ignored entirely: no recognizer is created and no
        // tone is played.
        final SMS sms = (SMS)intent.getSerializableExtra(INTENT_EXTRA_SMS);

        if (sms != null) {

            final SpeechRecognizer speechRecognizer =
                SpeechRecognizer.createSpeechRecognizer(context);
            speechRecognizer.setRecognitionListener(new RecognitionListener() {

                    // One generator per listening session, on the voice-call stream at full
                    // volume; onError and onResults each release it later through the main looper.
                    private ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);

                    @Override
                    public void onReadyForSpeech(Bundle params) {}

                    @Override
                    public void onBeginningOfSpeech() {}

                    @Override
                    public void onRmsChanged(float rmsdB) {}

                    @Override
                    public void onBufferReceived(byte[] buffer) {}

                    @Override
                    public void onEndOfSpeech() {}

                    @Override
                    public void onError(int error) {
                        Log.d(TAG, "onError " + error);
                        tg.startTone(ToneGenerator.TONE_PROP_NACK);
                        // The re-ask is started before the recognizer is destroyed, so the service
                        // gets its request even if destroying the recognizer fails.
                        reaskAction(context, intent, sms);
                        speechRecognizer.destroy();
                        // Release is delayed by DictateSmsBroadcastReceiver.TONE_RELEASE_DELAY_MS
                        // because releasing right after startTone would cut the tone off.
                        new Handler(Looper.getMainLooper()).postDelayed(tg::release,
                                DictateSmsBroadcastReceiver.TONE_RELEASE_DELAY_MS);
                    }

                    @Override
                    public void onResults(Bundle data) {
                        List<String> results = data.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                        Log.d(TAG, "results " + results);
                        if (results != null) {
                            // contains needs an exact whole-string match between one recognizer
                            // candidate and the resource text, and the branch order sets
                            // precedence: a result list holding both the call and answer phrases
                            // places a call.
                            if( results.contains( context.getString( R.string.call_action ) ) ) {
                                try {
                                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                                    // A Context that is not an Activity can only start an activity
                                    // when this flag is set.
                                    callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    callIntent.setData(Uri.parse("tel:" + sms.getSenderNumber()));
                                    context.startActivity(callIntent);
                                } catch (ActivityNotFoundException activityException) {
                                    Log.e(TAG, "Calling a Phone Number failed", activityException);
                                    // Notify the user that we can't call phone numbers
                                    tg.startTone(ToneGenerator.TONE_PROP_NACK);
                                    // When no dialer can take the call, the flow moves on to the
                                    // next SMS instead of asking again.
                                    readNext(context);
                                }
                            } else if( results.contains( context.getString( R.string.answer_action ) ) ||
                                       results.contains( context.getString( R.string.modifiy_action ) ) ) {
                                Log.d(TAG, "Répondre ou corriger");
                                Intent dictateIntent = new Intent(context, SayMyTextService.class);
                                dictateIntent.setAction("org.lorrerel.android.saymytexts.DICTATE_SMS");
                                dictateIntent.putExtra(INTENT_EXTRA_SMS, sms);
                                context.startService(dictateIntent);
                            } else if( results.contains( context.getString( R.string.confirm_action ) ) &&
                                       !TextUtils.isEmpty( intent.getStringExtra(INTENT_EXTRA_MESSAGE) ) ) {
                                String msg = intent.getStringExtra(INTENT_EXTRA_MESSAGE);
                                SmsManager smsManager = SmsManager.getDefault();
                                // The sent and delivery PendingIntents are null, so this code
                                // never learns whether sending worked; the ACK tone only means the
                                // request was made.
                                smsManager.sendTextMessage(sms.getSenderNumber(), null, msg, null, null);
                                tg.startTone(ToneGenerator.TONE_PROP_ACK);
                                readNext(context);
                            } else if( results.contains( context.getString( R.string.quit_action ) ) ||
                                       results.contains( context.getString( R.string.cancel_action ) ) ) {
                                Log.d(TAG, "Quitter");
                                tg.startTone(ToneGenerator.TONE_PROP_ACK);
                                readNext(context);
                            } else {
                                // Speech was recognized but matched no command, so the user is
                                // prompted again through the fallback action.
                                tg.startTone(ToneGenerator.TONE_PROP_NACK);
                                reaskAction(context, intent, sms);
                            }
                        } else {
                            tg.startTone(ToneGenerator.TONE_PROP_NACK);
                            reaskAction(context, intent, sms);
                        }
                        speechRecognizer.destroy();
                        new Handler(Looper.getMainLooper()).postDelayed(tg::release,
                                DictateSmsBroadcastReceiver.TONE_RELEASE_DELAY_MS);
                    }

                    @Override
                    public void onPartialResults(Bundle partialResults) {}

                    @Override
                    public void onEvent(int eventType, Bundle params) {}
                }
                );

            Intent intentRec = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intentRec.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            // Results come back asynchronously through the listener above; onReceive returns right
            // after this call.
            speechRecognizer.startListening(intentRec);
        }
    }

    protected void reaskAction(Context context, Intent intent, SMS sms) {
        // When the extra is missing the count defaults to 1, and it is passed on unchanged; any
        // incrementing is left to the service handling the fallback action.
        final int attemptNumber = intent.getIntExtra(INTENT_EXTRA_ATTEMPT_NUMBER, 1);
        final String fallbackAction = intent.getStringExtra(INTENT_EXTRA_FALLBACK_ACTION);
        final String msg = intent.getStringExtra(INTENT_EXTRA_MESSAGE);
        Intent speakIntent = new Intent(context, SayMyTextService.class);
        // The action is whatever the sender of this broadcast chose as fallback; without that
        // extra the service intent has a null action.
        speakIntent.setAction(fallbackAction);
        speakIntent.putExtra(INTENT_EXTRA_SMS, sms);
        speakIntent.putExtra(INTENT_EXTRA_ATTEMPT_NUMBER, attemptNumber);
        // The message goes back under the key "dictatedMessage", not under INTENT_EXTRA_MESSAGE,
        // so the service can offer it for confirmation again.
        speakIntent.putExtra("dictatedMessage", msg);
        context.startService(speakIntent);
    }

    /**
     * Carries no SMS or other extras; the service decides by itself which message comes next.
     */
    protected void readNext(Context context) {
        Intent readNextIntent = new Intent(context, SayMyTextService.class);
        readNextIntent.setAction("org.lorrerel.android.saymytexts.READ_NEXT_SMS");
        context.startService(readNextIntent);
    }

}

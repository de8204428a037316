/*
 * Plays one whole conversation and prints it instead of asserting: what the app says, each phrase
 * it hears, then the SMS sent, the call started and the tones played. Each pass of the loop idles
 * the main looper, prints the sentences not yet printed, and feeds any pending service start to a
 * single SayMyTextService built when first needed. Only when no start is pending does it answer
 * the newest recognizer with the next phrase. It stops once no new recognizer has appeared since
 * the last answer, or once the phrases run out.
 */
package org.lorrerel.android.saymytexts;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToneGenerator;

/**
 * Holds one conversation about an SMS from -Dsender, answering each listening recognizer with the
 * next phrase of -Dsay (phrases separated by ';'). Robolectric is the host: speech recognition,
 * text to speech, tones, calls and SMS sending run on its shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class SayMyTextsExample {

    @Test
    public void converse() {
        String sender = System.getProperty("sender", "+33612345678");
        Deque<String> phrases = new ArrayDeque<>(
                Arrays.asList(System.getProperty("say", "répondre;à demain;confirmer").split(";")));
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("SMS received from " + sender);
        app.sendBroadcast(new Intent(app, SayNextActionBroadcastReceiver.class)
                .setAction(SayNextActionBroadcastReceiver.ACTION_SAY_NEXT_ACTION)
                .putExtra(SayNextActionBroadcastReceiver.INTENT_EXTRA_SMS, new SMS(sender)));

        ServiceController<SayMyTextService> service = null;
        int startId = 0;
        int said = 0;
        SpeechRecognizer answered = null;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (service != null) {
                List<String> spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
                // said persists across passes, so each sentence is printed once even though the
                // spoken list is read again every time.
                for (; said < spoken.size(); said++) {
                    System.out.println("says:  " + spoken.get(said));
                }
            }
            Intent start = shadowOf(app).getNextStartedService();
            if (start != null) {
                if (service == null) {
                    service = Robolectric.buildService(SayMyTextService.class).create();
                    // The engine's init is reported by hand with SUCCESS, so sentences are spoken
                    // rather than left waiting.
                    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener()
                            .onInit(TextToSpeech.SUCCESS);
                }
                // Pre-incremented, so start ids run 1, 2, 3 and each question gets a distinct
                // utterance id.
                service.withIntent(start).startCommand(0, ++startId);
                // Loops back so the question is spoken and its hand-on delivered before any answer
                // is given.
                continue;
            }
            SpeechRecognizer listening = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
            // Finding the recognizer already answered means no step began listening afterwards, so
            // the conversation is over; any leftover phrases are dropped.
            if (listening == answered || phrases.isEmpty()) {
                break;
            }
            answered = listening;
            String phrase = phrases.poll();
            System.out.println("heard: " + phrase);
            Bundle results = new Bundle();
            results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(phrase)));
            shadowOf(listening).triggerOnResults(results);
        }

        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        System.out.println(sms == null ? "SMS sent: none"
                : "SMS sent to " + sms.getDestinationAddress() + ": " + sms.getText());
        Intent call = shadowOf(app).getNextStartedActivity();
        System.out.println("call started: " + (call == null ? "none" : call.getAction() + " " + call.getData()));
        StringBuilder tones = new StringBuilder();
        for (ShadowToneGenerator.Tone tone : ShadowToneGenerator.getPlayedTones()) {
            // Any tone other than ACK is printed as NACK.
            tones.append(tone.type() == ToneGenerator.TONE_PROP_ACK ? " ACK" : " NACK");
        }
        System.out.println("tones:" + (tones.length() == 0 ? " none" : tones));
    }

}

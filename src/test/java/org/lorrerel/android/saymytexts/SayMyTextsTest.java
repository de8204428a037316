/*
 * Checks the conversation under Robolectric in three parts. The first is the full path from an
 * incoming SMS, through both receivers and the service, to a sent reply. The second covers each
 * receiver's answers, retries and guards, and the third the service's deferral until the engine is
 * ready. Receivers are driven by broadcasting or by calling onReceive directly, and a recognizer's
 * answer is faked with hear. Each service intent a receiver starts is collected with nextService
 * and passed to a ServiceController by hand. Releases of tone generators are counted through a
 * custom shadow whose static counter is reset before each test, together with the last SMS sent.
 */
package org.lorrerel.android.saymytexts;

import static android.media.ToneGenerator.TONE_PROP_ACK;
import static android.media.ToneGenerator.TONE_PROP_NACK;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SayMyTextsTest.ShadowReleasedToneGenerator.class)
public class SayMyTextsTest {

    /** Counts the tone generators released, which Robolectric's own shadow doesn't. */
    @Implements(ToneGenerator.class)
    public static class ShadowReleasedToneGenerator extends ShadowToneGenerator {
        /**
         * Static, so it counts across every generator in a test;
         * forgetSmsAndReleasesOfEarlierTests resets it to 0.
         */
        static int released;

        @Implementation
        protected void release() {
            // Replaces release with a pure counter, so no generator is actually freed in these
            // tests.
            released++;
        }
    }

    private static final String SENDER = "+33612345678";
    private static final String DICTATE_SMS = DictateSmsBroadcastReceiver.ACTION_DICTATE_SMS;
    private static final String CONFIRM_SMS_SENDING = SayMyTextService.ACTION_CONFIRM_SMS_SENDING;
    /**
     * The action the receivers start when a step ends without asking anything more; the service
     * stops on it.
     */
    private static final String READ_NEXT_SMS = "org.lorrerel.android.saymytexts.READ_NEXT_SMS";
    /**
     * The confirmation spoken for the dictated "à demain"; the main test expects it twice because
     * one answer is not understood.
     */
    private static final String CONFIRMATION = "Votre réponse : à demain. Dites confirmer, corriger ou annuler.";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void forgetSmsAndReleasesOfEarlierTests() {
        // Without this, assertNull on the last sent message could see a message sent by an earlier
        // test.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        ShadowReleasedToneGenerator.released = 0;
    }

    // The conversation, through both receivers and the service.

    @Test
    public void conversationAnswersTheSenderBySms() {
        ServiceController<SayMyTextService> service = Robolectric.buildService(SayMyTextService.class).create();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Init is reported before any start command, so every question in this test is spoken at
        // once instead of deferred.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        app.sendBroadcast(new Intent(app, SayNextActionBroadcastReceiver.class)
                .setAction(SayNextActionBroadcastReceiver.ACTION_SAY_NEXT_ACTION).putExtra("sms", new SMS(SENDER)));
        // Idling delivers the broadcast, so the receiver has a recognizer listening before hear
        // answers it.
        shadowOf(getMainLooper()).idle();
        hear("répondre");
        service.withIntent(nextService()).startCommand(0, 1);
        hear("à demain");
        service.withIntent(nextService()).startCommand(0, 2);
        // "bof" is not a choice the receiver accepts, so the tests expect a NACK tone and the same
        // confirmation asked again; that is why CONFIRMATION is spoken twice and the tones are
        // NACK then ACK.
        hear("bof");
        service.withIntent(nextService()).startCommand(0, 3);
        hear("confirmer");

        assertEquals(List.of("Dictez votre réponse.", CONFIRMATION, CONFIRMATION), tts.getSpokenTextList());
        assertSmsSent("à demain");
        assertEquals(List.of(TONE_PROP_NACK, TONE_PROP_ACK), tones());
        // The last started intent carries neither the dictate nor the confirm action, so the
        // service stops itself.
        service.withIntent(nextService()).startCommand(0, 4);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertTrue(tts.isShutdown());
    }

    // Saying the next action.

    @Test
    public void callsTheSenderBackOrReadsNextWhenNoPhoneCanCall() {
        listen(sayNextAction(), "appeler");
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + SENDER, call.getDataString());

        // From here on, startActivity throws when no activity resolves the intent, which models a
        // device that cannot call; the test expects a NACK and a move to the next SMS.
        shadowOf(app).checkActivities(true);
        listen(sayNextAction(), "appeler");
        assertEquals(List.of(TONE_PROP_NACK), tones());
        assertEquals(READ_NEXT_SMS, nextService().getAction());
    }

    @Test
    public void quitOrConfirmingNoReplyReadsNextWithoutSending() {
        listen(sayNextAction(), "quitter");
        assertTrue(recognizer().isDestroyed());
        assertEquals(READ_NEXT_SMS, nextService().getAction());
        // This time there is no message extra, so "confirmer" plays NACK and sends nothing; the
        // ACK before it comes from "quitter".
        listen(sayNextAction(), "confirmer");
        assertEquals(List.of(TONE_PROP_ACK, TONE_PROP_NACK), tones());
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }

    @Test
    public void recognizerErrorOrNoResultsReasks() {
        // The attempt number 2 and the fallback action are set so the re-ask can be checked to
        // keep both unchanged.
        Intent sayNextAction = sayNextAction().putExtra("message", "à demain").putExtra("attemptNumber", 2)
                .putExtra("fallbackAction", CONFIRM_SMS_SENDING);
        new SayNextActionBroadcastReceiver().onReceive(app, sayNextAction);
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertTrue(recognizer().isDestroyed());
        new SayNextActionBroadcastReceiver().onReceive(app, sayNextAction);
        // An empty Bundle has no RESULTS_RECOGNITION key, and it is expected to be handled like
        // the error above.
        recognizer().triggerOnResults(new Bundle());
        assertEquals(List.of(TONE_PROP_NACK, TONE_PROP_NACK), tones());
        assertTonesReleasedOncePlayed(2);
        // Each of the two failures started exactly one service intent, and they are read in the
        // order they were started.
        for (int i = 0; i < 2; i++) {
            Intent reask = assertAbout(nextService(), CONFIRM_SMS_SENDING);
            assertEquals(2, reask.getIntExtra("attemptNumber", 0));
            assertEquals("à demain", reask.getStringExtra("dictatedMessage"));
        }
    }

    @Test
    public void receiversIgnoreBroadcastsWithoutSms() {
        // No "sms" extra is set, so neither receiver may start listening or start the service.
        new SayNextActionBroadcastReceiver().onReceive(app, new Intent(SayNextActionBroadcastReceiver.ACTION_SAY_NEXT_ACTION));
        new DictateSmsBroadcastReceiver().onReceive(app, new Intent(DICTATE_SMS));
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertNull(nextService());
    }

    // Dictating a reply.

    @Test
    public void dictationAsksToConfirmTheFirstHypothesis() {
        new DictateSmsBroadcastReceiver().onReceive(app, dictateSms());
        // Two hypotheses are given, and only the first, "à demain", must become the dictated
        // message.
        hear("à demain", "a demain");
        assertTrue(recognizer().isDestroyed());
        assertEquals("à demain", assertAbout(nextService(), CONFIRM_SMS_SENDING).getStringExtra("dictatedMessage"));
    }

    @Test
    public void dictationErrorOrNoResultsAsksToDictateAgain() {
        new DictateSmsBroadcastReceiver().onReceive(app, dictateSms());
        recognizer().triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
        assertTrue(recognizer().isDestroyed());
        new DictateSmsBroadcastReceiver().onReceive(app, dictateSms());
        recognizer().triggerOnResults(new Bundle());
        assertEquals(List.of(TONE_PROP_NACK, TONE_PROP_NACK), tones());
        assertTonesReleasedOncePlayed(2);
        // The attemptNumber of 3 set by dictateSms comes back unchanged on both retries.
        assertEquals(3, assertAbout(nextService(), DICTATE_SMS).getIntExtra("attemptNumber", 0));
        assertEquals(3, assertAbout(nextService(), DICTATE_SMS).getIntExtra("attemptNumber", 0));
    }

    // The service that speaks.

    @Test
    public void serviceSpeaksOnlyOnceTheEngineIsReadyThenHandsOn() {
        ServiceController<SayMyTextService> service =
                Robolectric.buildService(SayMyTextService.class, dictateSms()).create().startCommand(0, 1);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertNull(tts.getLastSpokenText());
        // Nothing has been spoken yet, so no hand-on has been broadcast.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(getMainLooper()).idle();
        // Once init succeeds, the deferred sentence is spoken and its hand-on follows, targeting
        // the dictation receiver with the extras copied over.
        assertEquals("Dictez votre réponse.", tts.getLastSpokenText());
        Intent dictate = assertAbout(shadowOf(app).getBroadcastIntents().get(0), DICTATE_SMS);
        assertEquals(DictateSmsBroadcastReceiver.class.getName(), dictate.getComponent().getClassName());
        assertEquals(3, dictate.getIntExtra("attemptNumber", 0));
        // The service keeps running after handing on, waiting for the next command.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void serviceStopsWhenTheEngineFails() {
        ServiceController<SayMyTextService> service = Robolectric.buildService(SayMyTextService.class).create();
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    private Intent sayNextAction() {
        // No component is set here, because these intents are handed straight to onReceive.
        return new Intent(SayNextActionBroadcastReceiver.ACTION_SAY_NEXT_ACTION).putExtra("sms", new SMS(SENDER));
    }

    private Intent dictateSms() {
        return new Intent(DICTATE_SMS).putExtra("sms", new SMS(SENDER)).putExtra("attemptNumber", 3);
    }

    private void listen(Intent sayNextAction, String... words) {
        new SayNextActionBroadcastReceiver().onReceive(app, sayNextAction);
        hear(words);
    }

    private static ShadowSpeechRecognizer recognizer() {
        // Returns the recognizer created last, which is whichever receiver started listening most
        // recently; it is null when none was created.
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    /** The recognizer that a receiver started last hears these hypotheses. */
    private static void hear(String... words) {
        Bundle results = new Bundle();
        // The hypotheses are kept in the given order, so the first word passed in is the top
        // hypothesis.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(words)));
        recognizer().triggerOnResults(results);
    }

    private Intent nextService() {
        // Each call consumes one started service intent in start order and returns null once none
        // are left, so repeated calls walk through successive steps.
        return shadowOf(app).getNextStartedService();
    }

    /** Asserts that the intent asks for this action about the sender's SMS, and returns it. */
    private static Intent assertAbout(Intent intent, String action) {
        assertEquals(action, intent.getAction());
        // The cast fails the test if the "sms" extra is not an SMS.
        assertEquals(SENDER, ((SMS) intent.getSerializableExtra("sms")).getSenderNumber());
        return intent;
    }

    private static void assertSmsSent(String text) {
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(SENDER, sms.getDestinationAddress());
        assertEquals(text, sms.getText());
    }

    /** Each tone generator is released after its tone has played, not while it plays. */
    private static void assertTonesReleasedOncePlayed(int count) {
        // Idling runs only the work due now; no generator is released yet because release is
        // scheduled after the tone.
        shadowOf(getMainLooper()).idle();
        assertEquals(0, ShadowReleasedToneGenerator.released);
        // Advancing the clock by a second runs the delayed releases, for example 2 after two
        // failures.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(count, ShadowReleasedToneGenerator.released);
    }

    private static List<Integer> tones() {
        List<Integer> tones = new ArrayList<>();
        for (ShadowToneGenerator.Tone tone : ShadowToneGenerator.getPlayedTones()) {
            // The tone types are collected in the order they were played, so the assertions check
            // sequence as well as count.
            tones.add(tone.type());
        }
        return tones;
    }

}

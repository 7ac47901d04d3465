/*
 * Reads text aloud with the platform TextToSpeech engine, one sentence per utterance. Static
 * helpers turn pause, resume, done, speed and timer into intents handled by onStartCommand, while
 * a bound client receives state, minute and completion events through SpeechCallback. speakCurrent
 * speaks the sentence at sentenceIndex, and each finished utterance advances the index through
 * onSentenceDone. A generation counter tags the utterance ids so that callbacks from stopped or
 * replaced utterances are dropped. finishSpeech resets everything and stops the service.
 */
package cn.zalnevik.tts;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import cn.zalnevik.h.settings.ReadSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 朗读服务：用系统 TextToSpeech 逐句朗读，浏览器和阅读器共用。
 * Action "startService" carries "content" (sentences separated by '@') and "speechButton" (true
 * when the reading starts from the speech button). When the last sentence is spoken the callback's
 * onComplete asks for the next content. States: 0 idle, 1 speaking, 2 paused.
 */
public class SpeechService extends Service {
    private static final String ACTION_PAUSE = "pauseSpeech";
    private static final String ACTION_RESUME = "resumeSpeech";
    private static final String ACTION_DONE = "doneSpeech";
    private static final String ACTION_SPEED = "speedRate";
    private static final String ACTION_TIMER = "speechTimer";

    /**
     * Set in onCreate and cleared in onDestroy; it is static so callers can test it without a
     * bound instance.
     */
    public static boolean serviceRunning = false;

    public interface SpeechCallback {
        void onEngineUnavailable();

        void onComplete();

        void onStateChanged(int state);

        void onMinutesChanged(int minutes);

        void onInitFailed();

        void onFinish();
    }

    public class LocalBinder extends Binder {
        public SpeechService getService() {
            return SpeechService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    /**
     * Main-looper handler: engine completions and the minute timer are posted here, so state
     * changes run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextToSpeech tts;
    /**
     * True once the engine has initialised; until then content is stored and speaking waits for
     * onEngineInit.
     */
    private boolean ready = false;
    private SpeechCallback callback;
    private List<String> sentences = new ArrayList<>();
    private int sentenceIndex = 0;
    // Raised on every stop, so a late onDone of a flushed sentence is ignored.
    private int generation = 0;
    private int state = 0;
    private float speedRate = 1.0f;
    private int minutesLeft = 0;

    private final Runnable timerTick = new Runnable() {
        @Override
        public void run() {
            // Example: a timer of 2 ticks once to 1 and reposts, then ticks to 0 and finishes,
            // about two minutes after it was set.
            minutesLeft--;
            if (callback != null) {
                callback.onMinutesChanged(minutesLeft);
            }
            if (minutesLeft <= 0) {
                finishSpeech();
            } else {
                handler.postDelayed(this, 60000);
            }
        }
    };

    public static void sendSpeedRate(Context context, float rate) {
        send(context, new Intent(context, SpeechService.class).setAction(ACTION_SPEED).putExtra("rate", rate));
    }

    public static void sendDone(Context context) {
        send(context, new Intent(context, SpeechService.class).setAction(ACTION_DONE));
    }

    public static void pauseSpeech(Context context) {
        send(context, new Intent(context, SpeechService.class).setAction(ACTION_PAUSE));
    }

    public static void resumeSpeech(Context context) {
        send(context, new Intent(context, SpeechService.class).setAction(ACTION_RESUME));
    }

    /**
     * Stops the reading after the given minutes; 0 cancels the timer.
     */
    public static void sendTimer(Context context, int minutes) {
        send(context, new Intent(context, SpeechService.class).setAction(ACTION_TIMER).putExtra("minutes", minutes));
    }

    private static void send(Context context, Intent intent) {
        // Commands only reach a running service; they never start one.
        if (serviceRunning) {
            context.startService(intent);
        }
    }

    public void setCallback(SpeechCallback callback) {
        this.callback = callback;
        // The new callback hears the current state at once, so a client that binds mid-reading
        // starts in step.
        callback.onStateChanged(state);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        serviceRunning = true;
        // The rate comes from settings; later ACTION_SPEED intents override it for this instance.
        speedRate = ReadSettings.getInstance().getSpeedRate();
        tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                onEngineInit(status);
            }
        });
    }

    private void onEngineInit(int status) {
        if (status != TextToSpeech.SUCCESS) {
            if (callback != null) {
                // A failed engine ends the whole session: the client hears onInitFailed, then the
                // state 0 and onFinish sent by finishSpeech.
                callback.onInitFailed();
            }
            finishSpeech();
            return;
        }
        ready = true;
        int result = tts.setLanguage(Locale.CHINA);
        // Missing or unsupported Chinese data is only reported; setup continues and speech is
        // still attempted.
        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
            if (callback != null) {
                callback.onEngineUnavailable();
            }
        }
        tts.setSpeechRate(speedRate);
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(final String utteranceId) {
                // Progress callbacks may arrive on another thread, so each completion is posted to
                // the handler before it touches any state.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onSentenceDone(utteranceId);
                    }
                });
            }

            @Override
            public void onError(String utteranceId) {
                // An error counts as completion, so a failing sentence is skipped rather than
                // stopping the reading.
                onDone(utteranceId);
            }
        });
        // Content that arrived before initialisation starts speaking now.
        if (state == 1) {
            speakCurrent();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if ("startService".equals(action)) {
            // Only the speech button starts a reading; later pages continue one that is running.
            if (!intent.getBooleanExtra("speechButton", false) && state == 0) {
                stopSelf();
                return START_NOT_STICKY;
            }
            String content = intent.getStringExtra("content");
            // Empty and whitespace-only pieces are dropped, so "A.@ @B.@" gives ["A.", "B."]. Null
            // content gives no sentences, so once ready, speakCurrent calls onComplete right away.
            sentences = new ArrayList<>();
            if (content != null) {
                for (String s : content.split("@")) {
                    if (s.trim().length() > 0) {
                        sentences.add(s);
                    }
                }
            }
            sentenceIndex = 0;
            setState(1);
            if (ready) {
                speakCurrent();
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == 1) {
                // Raising generation first makes the onDone of the utterance cut off by stop
                // mismatch, so it is dropped.
                generation++;
                tts.stop();
                setState(2);
            }
        } else if (ACTION_RESUME.equals(action)) {
            if (state == 2) {
                // Resuming restarts the current sentence from its beginning, since that sentence
                // was flushed on pause.
                setState(1);
                if (ready) {
                    speakCurrent();
                }
            }
        } else if (ACTION_DONE.equals(action)) {
            finishSpeech();
        } else if (ACTION_SPEED.equals(action)) {
            speedRate = intent.getFloatExtra("rate", 1.0f);
            tts.setSpeechRate(speedRate);
            // The sentence being spoken restarts at the new rate.
            if (state == 1 && ready) {
                speakCurrent();
            }
        } else if (ACTION_TIMER.equals(action)) {
            // Any running countdown is cancelled first, so each timer intent replaces the previous
            // one; a value of 0 leaves none.
            handler.removeCallbacks(timerTick);
            minutesLeft = intent.getIntExtra("minutes", 0);
            if (callback != null) {
                callback.onMinutesChanged(minutesLeft);
            }
            if (minutesLeft > 0) {
                handler.postDelayed(timerTick, 60000);
            }
        }
        return START_NOT_STICKY;
    }

    private void speakCurrent() {
        // Each utterance gets a fresh generation, e.g. id "5:2" for sentence 2. A restart at the
        // same index uses "6:2", so the old utterance's late onDone no longer matches.
        generation++;
        if (sentenceIndex >= sentences.size()) {
            // Nothing (more) to say on this content: ask the caller for the next one.
            if (callback != null) {
                // State stays 1 here; the next startService intent needs no speech button while
                // state is not 0, and it replaces the sentences.
                callback.onComplete();
            }
            return;
        }
        // QUEUE_FLUSH drops whatever the engine still had queued or speaking.
        tts.speak(sentences.get(sentenceIndex), TextToSpeech.QUEUE_FLUSH, null, generation + ":" + sentenceIndex);
    }

    private void onSentenceDone(String utteranceId) {
        // Only the utterance tagged with the current generation and index advances the reading,
        // and only while speaking.
        if (state != 1 || !(generation + ":" + sentenceIndex).equals(utteranceId)) {
            return;
        }
        sentenceIndex++;
        speakCurrent();
    }

    private void setState(int newState) {
        state = newState;
        if (callback != null) {
            callback.onStateChanged(state);
        }
    }

    /**
     * Ends the reading: the clients get state 0 and onFinish (they unbind), and the service stops.
     */
    private void finishSpeech() {
        // Raising generation and stopping the engine discards pending completions; clients see
        // state 0 before onFinish.
        generation++;
        handler.removeCallbacks(timerTick);
        minutesLeft = 0;
        if (tts != null) {
            tts.stop();
        }
        setState(0);
        if (callback != null) {
            callback.onFinish();
        }
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Clearing the flag makes later static commands do nothing; the engine is shut down only
        // here, while finishSpeech only stops it.
        serviceRunning = false;
        handler.removeCallbacks(timerTick);
        if (tts != null) {
            tts.shutdown();
        }
        super.onDestroy();
    }
}

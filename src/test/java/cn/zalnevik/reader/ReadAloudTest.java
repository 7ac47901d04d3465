package cn.zalnevik.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.zalnevik.R;
import cn.zalnevik.activity.reader.TxtReadActivity;
import cn.zalnevik.h.settings.ReadSettings;
import cn.zalnevik.tts.SpeechService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reading aloud through SpeechService and Android's TextToSpeech (Robolectric's shadow).
 * The test plays the host: it hands the service every intent the reader starts it with.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadAloudTest {
    private ServiceController<SpeechService> service;
    private int startId;

    @After
    public void stopService() {
        if (service != null) {
            service.destroy();
        }
    }

    /**
     * Hands the service the intents the reader has started it with so far (as the system would),
     * then lets the looper run: one page is read per call.
     */
    private void pump() {
        Application app = RuntimeEnvironment.getApplication();
        ReaderTestSupport.idle();
        List<Intent> queued = new ArrayList<>();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            queued.add(started);
        }
        for (Intent intent : queued) {
            service.get().onStartCommand(intent, 0, ++startId);
        }
        ReaderTestSupport.idle();
    }

    @Test
    public void readsPagesPausesResumesChangesSpeedAndStops() throws Exception {
        ReaderTestSupport.resetSingletons();
        File file = ReaderTestSupport.writeFile("aloud.txt", ReaderTestSupport.bookText(5, 30), Charset.forName("UTF-8"));
        TxtReadActivity reader = ReaderTestSupport.openTxtBook(file);
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINA);
        service = Robolectric.buildService(SpeechService.class).create();
        shadowOf(reader.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(reader, SpeechService.class), service.get().onBind(null));

        // The speech button in the top bar starts reading the page.
        ReaderTestSupport.tapPage(ReaderTestSupport.pageView(reader), 0.5f, 0.5f);
        reader.findViewById(R.id.reader_top_speech).performClick();
        pump();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ReaderTestSupport.idle();
        List<String> spoken = tts.getSpokenTextList();
        assertTrue(spoken.get(0).startsWith("第1章 山中的第1天"));
        // Page by page: when a page is read the next one is turned and handed to the service.
        int read = spoken.size();
        pump();
        assertTrue(ReaderTestSupport.pageView(reader).getReadPos()[1] > 0);
        assertTrue(tts.getSpokenTextList().size() > read);

        // The speech panel pauses and resumes.
        ReaderTestSupport.tapPage(ReaderTestSupport.pageView(reader), 0.5f, 0.5f);
        assertEquals(android.view.View.VISIBLE, reader.findViewById(R.id.voice_detail).getVisibility());
        reader.findViewById(R.id.reader_speech_toggle).performClick();
        pump();
        assertTrue(tts.isStopped());
        int count = tts.getSpokenTextList().size();
        reader.findViewById(R.id.reader_speech_toggle).performClick();
        pump();
        assertTrue(tts.getSpokenTextList().size() > count);

        // Speed: the bar stores the rate and the service takes it.
        SeekBar rate = reader.findViewById(R.id.reader_speech_rate);
        rate.setProgress(10);
        shadowOf(rate).getOnSeekBarChangeListener().onStopTrackingTouch(rate);
        pump();
        assertEquals(1.5f, ReadSettings.getInstance().getSpeedRate(), 0.001f);

        // Timer: 15 minutes, counted down by the service, then the reading stops.
        reader.findViewById(R.id.reader_speech_timer).performClick();
        pump();
        assertEquals("定时：15 分钟", ((TextView) reader.findViewById(R.id.reader_speech_timer)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        assertTrue(tts.isStopped());
        // Reading has stopped: a tap closes the speech panel, the next shows the menus, not the panel.
        ReaderTestSupport.tapPage(ReaderTestSupport.pageView(reader), 0.5f, 0.5f);
        ReaderTestSupport.tapPage(ReaderTestSupport.pageView(reader), 0.5f, 0.5f);
        assertEquals(android.view.View.GONE, reader.findViewById(R.id.voice_detail).getVisibility());
        assertEquals(android.view.View.VISIBLE, reader.findViewById(R.id.top).getVisibility());
    }
}

/*
 * Speech control panel whose buttons and rate bar forward user actions to the MenuListener and to
 * SpeechService, while the caller pushes back the timer minutes and the night colours. The rate is
 * kept as SeekBar progress equal to rate times ten minus five. The label follows the bar as it
 * moves, but the rate is saved and reported only when the drag ends. setListener must be called
 * before any control is touched, since every handler calls the listener without a null check.
 */
package cn.zalnevik.reader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.zalnevik.R;
import cn.zalnevik.h.settings.ReadSettings;
import cn.zalnevik.reader.callback.MenuListener;
import cn.zalnevik.reader.helper.DisplayHelper;
import cn.zalnevik.tts.SpeechService;
import cn.zalnevik.util.AnimationPresets;
import cn.zalnevik.util.ResourceUtils;

/**
 * 朗读面板：暂停/继续、退出朗读、语速、定时关闭。Shown by the reader while speech is active.
 */
public class SpeechView extends LinearLayout {
    private ImageView toggleView;
    private ImageView stopView;
    private TextView timerView;
    private TextView rateLabel;
    private SeekBar rateBar;
    private MenuListener listener;
    private DisplayHelper helper;
    /**
     * Holds the last value given to setTimer; nextTimer steps from it, so it changes only when the
     * caller reports the service's countdown back.
     */
    private int minutes = 0;

    public SpeechView(Context context) {
        super(context);
        init();
    }

    public SpeechView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SpeechView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.reader_speech_view, this, true);
        toggleView = (ImageView) findViewById(R.id.reader_speech_toggle);
        stopView = (ImageView) findViewById(R.id.reader_speech_stop);
        timerView = (TextView) findViewById(R.id.reader_speech_timer);
        rateLabel = (TextView) findViewById(R.id.reader_speech_rate_label);
        rateBar = (SeekBar) findViewById(R.id.reader_speech_rate);
        // The bar runs from 0.5 to 3.0 in steps of 0.1.
        float rate = ReadSettings.getInstance().getSpeedRate();
        // Rate to progress is rate*10-5, rounded: a rate of 1.5 gives 10, which maps back to
        // (10+5)/10 = 1.5.
        rateBar.setProgress(Math.round(rate * 10) - 5);
        showRate(rate);
        toggleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSpeechButtonClick();
            }
        });
        stopView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving speech runs the reader's back handling first, then the content-tap call
                // with true.
                listener.onBackKey();
                listener.onContentTapped(true);
            }
        });
        timerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                nextTimer();
            }
        });
        rateBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                showRate((progress + 5) / 10f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The rate is saved and sent once per drag, on release, rather than at each step
                // that onProgressChanged reports.
                float rate = (seekBar.getProgress() + 5) / 10f;
                ReadSettings.getInstance().setSpeedRate(rate);
                listener.onSpeedChanged(rate);
            }
        });
    }

    private void showRate(float rate) {
        rateLabel.setText(ResourceUtils.getFormattedString(R.string.reader_speech_rate, rate));
    }

    /**
     * Steps through the timer choices (off, 15, 30, 60 minutes); the service counts down.
     */
    private void nextTimer() {
        // Picks the choice after the first one at or above the current minutes, wrapping to the
        // start: with choices 0, 15, 30, 60, minutes 0 gives 15, a countdown at 29 gives 60, and
        // 60 gives 0. If every choice is below minutes, the first is sent.
        int[] choices = getResources().getIntArray(R.array.reader_speech_minutes);
        int next = choices[0];
        for (int i = 0; i < choices.length; i++) {
            if (choices[i] >= minutes) {
                next = choices[(i + 1) % choices.length];
                break;
            }
        }
        // This only reaches a running service; the label changes only when setTimer is called with
        // the new value.
        SpeechService.sendTimer(getContext(), next);
    }

    public void setListener(MenuListener listener) {
        this.listener = listener;
    }

    public void setHelper(DisplayHelper helper) {
        this.helper = helper;
    }

    public boolean isVisibleState() {
        return getVisibility() == VISIBLE;
    }

    public void show() {
        setVisibility(VISIBLE);
        startAnimation(AnimationPresets.enterAnimReverse);
    }

    public void hide() {
        setVisibility(GONE);
        startAnimation(AnimationPresets.exitAnimReverse);
    }

    public void pausePlayback() {
        SpeechService.pauseSpeech(getContext());
        toggleView.setImageResource(R.drawable.reader_speech_play);
        // Reports 2, the paused state in SpeechService's numbering; resumePlayback reports 1,
        // speaking.
        listener.onSpeechStateChanged(2);
    }

    public void resumePlayback() {
        SpeechService.resumeSpeech(getContext());
        toggleView.setImageResource(R.drawable.reader_speech_pause);
        listener.onSpeechStateChanged(1);
    }

    /**
     * Minutes left before reading stops; 0 is no timer.
     */
    public void setTimer(int minutes) {
        this.minutes = minutes;
        // Zero or below shows the no-timer text instead of a count.
        timerView.setText(minutes > 0 ? ResourceUtils.getFormattedString(R.string.reader_speech_timer, minutes)
                : ResourceUtils.getString(R.string.reader_speech_no_timer));
    }

    public void setNight(boolean night) {
        // One mode colour tints both icons and both texts.
        int color = ResourceUtils.getColorForMode(night);
        toggleView.setColorFilter(color);
        stopView.setColorFilter(color);
        timerView.setTextColor(color);
        rateLabel.setTextColor(color);
    }
}

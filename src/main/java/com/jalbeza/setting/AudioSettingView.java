/*
 * Builds a playback control panel with speed, sleep timer, verse jump, repeat and hide controls.
 * Choices are stored in the "BIBLE" shared preferences and applied to the singleton AudioPlayer.
 * Sleep timer state is static, so it outlives and is shared by every instance: a java.util.Timer
 * ticks once a second on its own thread and posts label text through the activity. When the count
 * reaches zero, playback is paused and any speech service is told to stop. Chapter-based sleep
 * choices are only saved as negative numbers here; nothing shown acts on them.
 */
package com.jalbeza.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalbeza.audio.AudioPlayer;
import com.jalbeza.audio.SpeakPlayService;
import com.jalbeza.bible.R;
import com.jalbeza.util.Util;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class AudioSettingView extends LinearLayout {

    /**
     * The label text itself is the stored preference value; index 1, "1X", is the default.
     */
    public static final String[] audioSpeedArray = {"0.75X", "1X", "1.25X", "1.5X", "2X"};
    /**
     * Parallel to sleepArray, index for index: label i describes value i.
     */
    static final String[] sleepLabelArray = {"Timer Off", "1 Chapter", "2 Chapters", "5 minutes", "10 minutes", "15 minutes", "30 minutes", "1 hour"};
    /**
     * 0 is off, negative values count chapters, positive values are minutes. Indices 0 to 2 are
     * persisted, and higher ones start a countdown.
     */
    static final Integer[] sleepArray = {0, -1, -2, 5, 10, 15, 30, 60};
    /**
     * Read each time the verse button is tapped, so a value set after construction is used.
     */
    public int maxVerseId;
    private Activity mainActivity;

    /**
     * At most one countdown runs across all instances; picking a new one cancels the old.
     */
    private static Timer sleepTimer;
    /**
     * Seconds left; volatile because the timer thread writes it and other threads read it.
     */
    private static volatile int countDown;
    /**
     * Points to the button of the most recently built panel, the only one the countdown label
     * updates.
     */
    private static Button timerButton;

    public AudioSettingView(final Activity context, final View containerAudioView, AttributeSet attrs) {
        super(context, attrs);
        mainActivity = context;

        LayoutInflater.from(getContext()).inflate(R.layout.audio_speed_pitch, this, true);

        initAudioSpeed(context, this);
        initSleepTimer(context, this);
        ImageButton btnHide = findViewById(R.id.btn_hide);
        btnHide.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                containerAudioView.setVisibility(View.GONE);
                // Hiding the panel brings back the floating button that presumably reopens it.
                viewHide(context);
            }
        });

        ImageButton btnVerse = findViewById(R.id.btn_verse);
        btnVerse.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                buildVerseView(view, maxVerseId);
            }
        });

        final ImageButton btnRepeat = findViewById(R.id.btn_repeat);
        SharedPreferences settings = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        // Only the icon is restored from the preference here; the toggle below reads the player's
        // current repeatMode.
        boolean repeat = settings.getBoolean("audio_repeat", false);
        if (repeat) {
            btnRepeat.setBackground(getResources().getDrawable(R.drawable.repeat_1));
        } else {
            btnRepeat.setBackground(getResources().getDrawable(R.drawable.repeat));
        }
        btnRepeat.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences settings = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                AudioPlayer audioPlayer = AudioPlayer.getInstance();
                // Flips the player between mode 0 and 1, then persists the new state as a boolean.
                if (audioPlayer.repeatMode == 0) {
                    btnRepeat.setBackground(getResources().getDrawable(R.drawable.repeat_1));
                    audioPlayer.repeatMode = 1;
                    editor.putBoolean("audio_repeat", true);
                } else {
                    btnRepeat.setBackground(getResources().getDrawable(R.drawable.repeat));
                    audioPlayer.repeatMode = 0;
                    editor.putBoolean("audio_repeat", false);
                }
                // commit writes synchronously, so the value is on disk before the click returns.
                editor.commit();
            }
        });
    }

    /**
     * Shows a popup grid of buttons numbered 1 to verseCount, four per row, just above the tapped
     * view. A tap closes it and broadcasts a scroll-to-verse request over LocalBroadcastManager.
     */
    void buildVerseView(View view, int verseCount) {

        Context context = view.getContext();

        TableLayout tableOfVerses = new TableLayout(context);
        int COLUMNS = 4;
        int width = (int) Util.convertDp2Px(context, 65);
        final PopupWindow pop = new PopupWindow(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);

        // Ceiling division: 10 verses gives 10 / 4 = 2 remainder 2, so 3 rows, the last holding
        // buttons 9 and 10.
        int rowAmount = verseCount % COLUMNS == 0 ? verseCount / COLUMNS : verseCount / COLUMNS + 1;
        for (int rowId = 0; rowId < rowAmount; rowId++) {
            TableRow row = new TableRow(context);
            row.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            for (int colId = 0; colId < COLUMNS; colId++) {
                // Numbers are 1-based: row 2, column 1 gives 2 * 4 + 1 + 1 = 10.
                final int index = rowId * COLUMNS + colId + 1;
                if (index > verseCount) break;

                Button button = new Button(context);
                // Buttons are 65 dp wide and 60% of that tall.
                button.setLayoutParams(new TableRow.LayoutParams(width, (int) (width * 0.6)));
                button.setText(index + "");
                button.setPadding(10, 10, 10, 10);

                row.addView(button);
                button.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v1) {
                        pop.dismiss();
                        SharedPreferences prefs = getContext().getSharedPreferences(
                                "BIBLE", Context.MODE_PRIVATE);
                        // Null when no first bible code has been saved; it is sent as is.
                        String bibleCode = prefs.getString("first_bible_code", null);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.jalbeza.audio");
                        broadcastIntent.putExtra("status", "onScrollToVerse");
                        broadcastIntent.putExtra("bibleCode", bibleCode);
                        // index is final per button, so each listener sends its own verse number.
                        broadcastIntent.putExtra("verseId", index);
                        LocalBroadcastManager.getInstance(v1.getContext()).sendBroadcast(broadcastIntent);
                    }
                });
            }

            tableOfVerses.addView(row);
        }


        pop.setContentView(tableOfVerses);


        int color = ContextCompat.getColor(context, android.R.color.holo_green_light);
        pop.setBackgroundDrawable(new ColorDrawable(color));

        pop.setFocusable(true);
        // With a background drawable set, a tap outside the popup dismisses it.
        pop.setOutsideTouchable(true);

        // anchor view's location on screen
        int[] location = new int[2];
        view.getLocationOnScreen(location);

        // The table is measured before showing so its size is known for positioning.
        tableOfVerses.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int popupWidth = tableOfVerses.getMeasuredWidth();
        int popupHeight = tableOfVerses.getMeasuredHeight();

        // center the popup horizontally just above the anchor view
        int x = location[0] + view.getWidth() / 2 - popupWidth / 2;
        int y = location[1] - popupHeight;

        pop.setAnimationStyle(R.style.AnimationPreview);
        pop.showAtLocation(view, Gravity.NO_GRAVITY, x, y);
    }

    void viewHide(Activity activity) {
        activity.findViewById(R.id.fab_audio_view).setVisibility(View.VISIBLE);
    }

    /**
     * Restores the saved speed label and wires a modal list for choosing a new one.
     */
    void initAudioSpeed(final Context context, View view) {
        SharedPreferences settings = context.getSharedPreferences(
                "BIBLE", Context.MODE_PRIVATE);
        String audioSpeed = settings.getString("audio_speed_key", "1X");

        final ListPopupWindow pop = new ListPopupWindow(context);
        final String[] array = AudioSettingView.audioSpeedArray;
        int position = Arrays.asList(array).indexOf(audioSpeed);
        final Button btn = view.findViewById(R.id.btn_speed);
        // indexOf returns -1 for a stored value not in the array; the button then shows "1X", but
        // the stored value is left unchanged.
        if (position < 0) {
            btn.setText(array[1]);
        } else {
            btn.setText(array[position]);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_list_item_1, array);
        pop.setAdapter(adapter);
        pop.setHeight(LayoutParams.WRAP_CONTENT);
        pop.setWidth(Util.dip2px(context, 100));
        pop.setAnchorView(btn);
        pop.setModal(true);
        pop.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                btn.setText(array[position]);
                SharedPreferences settings = context.getSharedPreferences(
                        "BIBLE", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("audio_speed_key", array[position]);
                editor.commit();
                pop.dismiss();
                updateAudioSpeed(context);
            }
        });

        btn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                pop.show();
            }
        });
    }

    void updateAudioSpeed(Context context) {
        AudioPlayer audioPlayer = AudioPlayer.getInstance();
        // Speed is pushed to the player only while it is playing; otherwise only the stored
        // preference changes here.
        if (audioPlayer.isPlaying()) {
            audioPlayer.setAudioSpeed(context, audioPlayer.mediaPlayer);
        }
    }

    /**
     * Wires the sleep timer list and restores the button label from the preference or from a
     * countdown still running.
     */
    void initSleepTimer(final Context context, View view) {
        final Button btn = view.findViewById(R.id.btn_sleep_timer);
        timerButton = btn;
        final ListPopupWindow pop = new ListPopupWindow(context);

        pop.setAdapter(new ArrayAdapter<String>(context,
                android.R.layout.simple_list_item_1, sleepLabelArray));
        pop.setHeight(LayoutParams.WRAP_CONTENT);
        pop.setAnchorView(btn);
        pop.setModal(true);
        pop.setOnItemClickListener((parent, view1, position, id) -> {
            // Every pick cancels a running countdown, including "Timer Off" and the chapter
            // choices.
            if (sleepTimer != null) {
                sleepTimer.cancel();
                sleepTimer.purge();
                sleepTimer = null;
            }
            if (position == 0) {
                btn.setText("Timer");
            } else {
                btn.setText(sleepLabelArray[position]);
            }
            pop.dismiss();
            SharedPreferences settings = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();

            // Minute choices drop the stored value and start a countdown. Example: position 4 maps
            // to 10 minutes, so 600 seconds.
            if (position > 2) {
                editor.remove("sleep_timer");
                editor.commit();
                startTimer(context, sleepArray[position], btn);
            } else {
                // Positions 0 to 2 store 0, -1 or -2.
                editor.putInt("sleep_timer", sleepArray[position]);
                editor.commit();
            }
        });

        SharedPreferences settings = context.getSharedPreferences(
                "BIBLE", Context.MODE_PRIVATE);
        int sleep_timer = settings.getInt("sleep_timer", 0);
        if (sleep_timer == 0) {
            if (sleepTimer == null) {
                btn.setText(sleepLabelArray[0]);
            } else {
                updateTimerLabel();
            }
        } else if (sleep_timer < 0) {
            // A negative value maps back to its label by negation: -2 gives index 2, "2 Chapters".
            btn.setText(sleepLabelArray[sleep_timer * -1]);
        } else {
            updateTimerLabel();
        }

        btn.setOnClickListener(v -> pop.show());
    }

    /**
     * Called from the timer thread once the count reaches zero.
     */
    void sleepTimerFinished() {
        AudioPlayer player = AudioPlayer.getInstance();
        if (player.isPlaying()) {
            player.pause();
        }
        // The speech service is stopped only when the HAS_TTS config flag is set and it reports
        // that it is speaking.
        if (Util.getBoolConfigValue("HAS_TTS")) {
            if (SpeakPlayService.isSpeaking) {
                // Stop the TTS play service
                Intent serviceIntent = new Intent(mainActivity, SpeakPlayService.class);
                serviceIntent.setAction("stop");
                mainActivity.startService(serviceIntent);
            }

        }
    }

    /**
     * time is in minutes; a previous timer is cancelled before the new one takes over the static
     * fields.
     */
    void startTimer(Context context, int time, Button btn) {
        if (sleepTimer != null) {
            sleepTimer.cancel();
            sleepTimer.purge();
        }
        final Timer timer = new Timer();
        sleepTimer = timer;
        // Minutes to seconds: 10 becomes 600.
        countDown = time * 60;
        TimerTask task = new TimerTask() {
            public void run() {
                countDown = countDown - 1;
                if (countDown <= 0) {
                    // The timer stops itself from inside its own task when the count reaches zero,
                    // leaving alone a newer timer picked meanwhile; the label update that follows
                    // then triggers sleepTimerFinished.
                    timer.cancel();
                    timer.purge();
                    if (sleepTimer == timer)
                        sleepTimer = null;
                }
                updateTimerLabel();
            }
        };
        // The first tick comes after 50 ms and already decrements, so a 10-minute timer shows
        // 09:59 almost at once.
        timer.schedule(task, 50, 1000L);
    }

    /**
     * Formats countDown as mm:ss, or hh:mm:ss from one hour up, and fires the finish handler when
     * the count is zero or below. Example: 3725 s gives hour 1, mins (3725 - 3600) / 60 = 2, secs
     * 5, so "01:02:05".
     */
    void updateTimerLabel() {
        String label = "Timer Off";
        if (countDown <= 0) {
            sleepTimerFinished();
        } else {
            int hour = countDown / 3600;
            int mins = (countDown - 3600 * hour) / 60;
            int secs = (countDown % 60);
            DecimalFormat df = new DecimalFormat("00");
            label = "";
            if (hour > 0) {
                label += df.format(hour) + ":";
            }
            label += df.format(mins) + ":" + df.format(secs);
        }

        final String label1 = label;
        // Timer ticks run off the UI thread, so the button text is set on the activity's UI
        // thread.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                timerButton.setText(label1);
            }
        });
    }
}

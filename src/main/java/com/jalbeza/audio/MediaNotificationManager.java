/*
 * Keeps one app-wide playback notification, drawn with custom RemoteViews, and one MediaSession
 * that turns hardware media keys into playback actions. The update methods store title, play
 * state, book and chapter, progress and duration in the singleton and then rebuild the whole
 * notification, reposting it under id 100, so each redraw shows the latest value of every field.
 * startForeground does nothing until a notification has been built at least once, and it also
 * recreates the media session. The notification buttons and the next and previous keys go out as
 * broadcasts with the actions "action_previous", "action_play", "action_next" and "action_close",
 * while the headset hook drives AudioPlayer directly.
 */
package com.jalbeza.audio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalbeza.bible.MainNewActivity;
import com.jalbeza.bible.R;

public class MediaNotificationManager {

    private static MediaNotificationManager mediaNotificationManager;
    private Notification audioNotification;
    /**
     * At most one session is live: buildMediaSession releases the previous one before creating
     * another.
     */
    MediaSession mediaSession;
    /**
     * True shows the play icon and hides pause; controlAudio passes true right after pausing and
     * false after starting playback.
     */
    boolean isPlay;
    String title;
    int bookId;
    int chapterId;
    /**
     * A percent for the progress bar, whose maximum is 100.
     */
    int progress;
    String duration;

    public static MediaNotificationManager getInstance() {
        if (mediaNotificationManager == null) {
            mediaNotificationManager = new MediaNotificationManager();
        }
        return mediaNotificationManager;
    }

    /**
     * The headset hook and the next and previous keys act on key release, once a press. Play and
     * pause are broadcast locally with the current bibleCode, while next and previous go out as
     * global broadcasts.
     */
    void controlAudio(Context context, KeyEvent keyEvent) {
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
            AudioPlayer audioPlayer = AudioPlayer.getInstance();
            Intent intent = new Intent();
            intent.setAction("com.jalbeza.audio");
            if (audioPlayer.isPlaying()) {
                audioPlayer.pause();
                intent.putExtra("status", "onAudioStop");
                // Passing true redraws the notification with the play icon, matching the player
                // that was just paused.
                updatePlayButton(context, true);
            } else {
                audioPlayer.play(context);
                intent.putExtra("status", "onAudioStartPlay");
                updatePlayButton(context, false);
            }
            // The bibleCode travels with the status so listeners can tell which Bible's audio
            // changed.
            intent.putExtra("bibleCode", (String) AudioPlayer.paramMap.get("bibleCode"));
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT && keyEvent.getAction() == KeyEvent.ACTION_UP) {
            Intent intent = new Intent();
            intent.setAction("action_next");
            context.sendBroadcast(intent);
        } else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS && keyEvent.getAction() == KeyEvent.ACTION_UP) {
            Intent intent = new Intent();
            intent.setAction("action_previous");
            context.sendBroadcast(intent);
        }
    }

    public void buildMediaSession(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mediaSession != null) {
                mediaSession.release();
            }
            // The callback captures the application context rather than the context passed in, so
            // the session does not keep a Service or Activity alive.
            final Context ctx = context.getApplicationContext();
            mediaSession = new MediaSession(context.getApplicationContext(), "jalbeza");
            mediaSession.setCallback(new MediaSession.Callback() {
                @Override
                public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                    if (Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction())) {
                        KeyEvent keyEvent = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                        controlAudio(ctx, keyEvent);
                    }
                    // Calls through to the default handling after controlAudio has acted; this
                    // callback overrides no transport methods such as onPlay.
                    return super.onMediaButtonEvent(mediaButtonEvent);
                }
            });
            mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            // An active session with a playback state listing these actions is what lets the
            // system route media keys to it; the state stays STOPPED because nothing here updates
            // it.
            PlaybackState state = new PlaybackState.Builder()
                            .setActions(PlaybackState.ACTION_STOP | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_PLAY_PAUSE)
                            .setState(PlaybackState.STATE_STOPPED, -1, 0)
                            .build();
            mediaSession.setPlaybackState(state);
            mediaSession.setActive(true);
        }
    }

    /**
     * Releasing here means the next startForeground builds a new session.
     */
    public void destroyMediaSession(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mediaSession != null) {
                mediaSession.release();
                mediaSession = null;
            }
        }
    }

    /**
     * Clearing audioNotification makes startForeground a no-op until one of the update methods
     * builds a new notification.
     */
    public void destroyNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(100);
        audioNotification = null;
    }

    /**
     * Uses id 100, the same id buildNotification posts under, so later updates replace the
     * foreground notification in place.
     */
    public void startForeground(Service service) {
        if (audioNotification != null) {
            service.startForeground(100, audioNotification);
            buildMediaSession(service);
        }
    }

    /**
     * Sets every display field except progress and duration, which keep their last values.
     */
    public void updateNotification(Context context, String title, boolean isPlay, int bookId, int chapterId) {
        this.title = title;
        this.isPlay = isPlay;
        this.bookId = bookId;
        this.chapterId = chapterId;
        buildNotification(context);
    }

    public void updatePlayButton(Context context, boolean isPlay) {
        this.isPlay = isPlay;
        buildNotification(context);
    }

    public void updateProgress(Context context, int progress, String duration) {
        this.progress = progress;
        this.duration = duration;
        buildNotification(context);
    }

    /**
     * Builds a fresh notification on every call. Each PendingIntent uses its own request code
     * (launch 5, previous 1, play 6, next 3, close 4) so they do not overwrite one another, and
     * FLAG_UPDATE_CURRENT makes the launch intent carry the current book_id and chapter_id.
     * FLAG_IMMUTABLE meets the explicit-mutability rule of newer Android versions.
     */
    private void buildNotification(Context context) {
        NotificationCompat.Builder notificationCompatBuilder = new NotificationCompat.Builder(context, "playing_notification");
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.media_notification);

        // Clicking the notification brings the app back to the front.
        final Intent launchIntent = new Intent(context, MainNewActivity.class);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        launchIntent.putExtra("book_id", bookId);
        launchIntent.putExtra("chapter_id", chapterId);
        remoteViews.setOnClickPendingIntent(R.id.notice, PendingIntent.getActivity(context, 5, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        Intent previousIntent = new Intent();
        previousIntent.setAction("action_previous");
        PendingIntent previousPendingIntent = PendingIntent.getBroadcast(context, 1, previousIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.widget_prev, previousPendingIntent);

        remoteViews.setImageViewResource(R.id.widget_play, R.drawable.widget_play);
        Intent playIntent = new Intent();
        playIntent.setAction("action_play");
        PendingIntent playPendingIntent = PendingIntent.getBroadcast(context, 6, playIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.widget_play, playPendingIntent);
        // Play and pause share one "action_play" intent, so whatever receives that broadcast
        // decides whether to start or stop.
        remoteViews.setOnClickPendingIntent(R.id.widget_pause, playPendingIntent);
        remoteViews.setTextViewText(R.id.widget_title, title);

        if (isPlay) {
            remoteViews.setViewVisibility(R.id.widget_pause, View.GONE);
            remoteViews.setViewVisibility(R.id.widget_play, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.widget_pause, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.widget_play, View.GONE);
        }

        Intent nextIntent = new Intent();
        nextIntent.setAction("action_next");
        PendingIntent nextPendingIntent = PendingIntent.getBroadcast(context, 3, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.widget_next, nextPendingIntent);

        Intent closeIntent = new Intent();
        closeIntent.setAction("action_close");
        PendingIntent closePendingIntent = PendingIntent.getBroadcast(context, 4, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        remoteViews.setOnClickPendingIntent(R.id.widget_close, closePendingIntent);

        remoteViews.setTextViewText(R.id.widget_duration, duration);
        // Example: progress 37 fills 37% of the bar; the last argument false keeps the bar
        // determinate.
        remoteViews.setProgressBar(R.id.widget_progressBar, 100, progress, false);

        notificationCompatBuilder.setSmallIcon(R.mipmap.ic_launcher);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists leaves it in place, so rebuilding on every
            // update is harmless. Sound and vibration are off so that frequent progress redraws
            // stay silent.
            NotificationChannel notificationChannel = new NotificationChannel("1", "BibleChannel", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setSound(null, null);
            notificationChannel.enableVibration(false);
            notificationChannel.setVibrationPattern(new long[]{0});
            notificationManager.createNotificationChannel(notificationChannel);
            // Replaces the "playing_notification" channel given to the builder with the channel
            // just created.
            notificationCompatBuilder.setChannelId("1");
        }
        audioNotification = notificationCompatBuilder.setWhen(System.currentTimeMillis()).setAutoCancel(false).setSound(null).setVibrate(new long[]{0}).build();
        // The same custom view fills both the collapsed and the expanded layouts.
        audioNotification.contentView = remoteViews;
        audioNotification.bigContentView = remoteViews;
        // The ongoing flag keeps the user from swiping the notification away while audio is
        // active.
        audioNotification.flags |= Notification.FLAG_ONGOING_EVENT;
        audioNotification.icon = R.mipmap.ic_launcher;
        notificationManager.notify(100, audioNotification);
    }
}

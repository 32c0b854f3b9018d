/*
 * Plays one audio source at a time in a foreground service driven by action intents: PLAY posts
 * the notification and prepares the player asynchronously, and onPrepared then takes audio focus
 * and starts playback. PAUSE, RESUME and SEEK act on the current player. STOP, completion, errors,
 * denied focus and permanent focus loss all release the player and stop the service. State is
 * mirrored into static volatile fields that other code can read without binding, and the
 * notification buttons send the same action intents back to this service.
 */
package com.telmetec.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import java.io.File;

/**
 * Single-instance MediaPlayer foreground service for native audio playback.
 *
 * One playback at a time. Stopping, completion or an error releases the player,
 * removes the foreground notification and stops the service.
 */
public class AudioService extends Service
    implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

  /**
   * Channel id used for the playback notification on Android O and later; ensureChannel creates it
   * once.
   */
  static final String CHANNEL = "audio_playback_v1";
  /**
   * One fixed id, so startForeground and every updateNotification replace the same notification.
   */
  static final int NOTIF_ID = 42001;

  static final String ACTION_PLAY = "com.telmetec.app.AUDIO_PLAY";
  static final String ACTION_PAUSE = "com.telmetec.app.AUDIO_PAUSE";
  static final String ACTION_RESUME = "com.telmetec.app.AUDIO_RESUME";
  static final String ACTION_SEEK = "com.telmetec.app.AUDIO_SEEK";
  static final String ACTION_STOP = "com.telmetec.app.AUDIO_STOP";

  /**
   * Set in onCreate and cleared in onDestroy; positionSec reads the player through it, so it stays
   * null while no service exists.
   */
  static volatile AudioService instance = null;
  static volatile String currentTitle = "";
  static volatile String currentKind = "";
  static volatile boolean prepared = false;
  static volatile boolean playing = false;
  static volatile int durationSec = 0;

  /**
   * Null whenever nothing is loaded; every control method checks this first.
   */
  private MediaPlayer player;
  private AudioManager audioManager;
  /**
   * Holds the AudioFocusRequest built on O and later, so abandonFocus can release that same
   * request; it stays null on older versions.
   */
  private Object focusRequest;
  /**
   * Records whether playback was running when focus was lost for a short time, so that regaining
   * focus resumes only what was playing before.
   */
  private boolean resumeOnFocus = false;

  /** Request audio focus before playback. Returns true if granted. */
  private boolean requestFocus() {
    // Fetched on each request, because abandonFocus is a no-op until this field has been set.
    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    if (audioManager == null) return true; // nothing to guard against

    // From O onward focus is requested with an AudioFocusRequest object; older versions use the
    // listener-based call with the music stream.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      AudioFocusRequest req = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
          .setAudioAttributes(new AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_MEDIA)
              .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
              .build())
          .setOnAudioFocusChangeListener(focusListener)
          .build();
      focusRequest = req;
      return audioManager.requestAudioFocus(req) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    } else {
      return audioManager.requestAudioFocus(focusListener,
          AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
          == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }
  }

  /**
   * Called from releasePlayer, so each stop or new PLAY gives up focus before any new request is
   * made.
   */
  private void abandonFocus() {
    if (audioManager == null) return;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest instanceof AudioFocusRequest) {
      audioManager.abandonAudioFocusRequest((AudioFocusRequest) focusRequest);
    } else {
      audioManager.abandonAudioFocus(focusListener);
    }
    // Cleared so a later abandon on older versions takes the listener path.
    focusRequest = null;
  }

  /**
   * Permanent loss tears the service down, a short loss pauses, a duck lowers the volume to 20%,
   * and a gain restores full volume and resumes only when resumeOnFocus is set.
   */
  private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
    @Override public void onAudioFocusChange(int focusChange) {
      switch (focusChange) {
        case AudioManager.AUDIOFOCUS_LOSS:
          // permanent loss — stop and go away
          stopPlayback();
          stopForeground(true);
          stopSelf();
          break;
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
          // Read before pausing, because pausePlayback sets playing to false.
          resumeOnFocus = playing;
          pausePlayback();
          break;
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
          // keep playing at a lower volume
          if (player != null) player.setVolume(0.2f, 0.2f);
          break;
        case AudioManager.AUDIOFOCUS_GAIN:
          if (player != null) player.setVolume(1.0f, 1.0f);
          if (resumeOnFocus) {
            resumeOnFocus = false;
            resumePlayback();
          }
          break;
      }
    }
  };

  // ── small helpers ───────────────────────────────────────────────────────

  static void ensureChannel(Context ctx) {
    // Channels exist only on O and later, and the lookup avoids recreating one that already
    // exists.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm != null && nm.getNotificationChannel(CHANNEL) == null) {
        NotificationChannel ch = new NotificationChannel(CHANNEL, "تشغيل الصوتيات",
            NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("إشعار ثابت أثناء تشغيل التلاوة أو الأذان");
        nm.createNotificationChannel(ch);
      }
    }
  }

  /** Returns files/adhan/adhan.mp3, or null if it is missing or empty. */
  static File adhanFile(Context ctx) {
    File f = new File(ctx.getFilesDir(), "adhan/adhan.mp3");
    return (f.exists() && f.length() > 0) ? f : null;
  }

  /**
   * Returns -1 with no service, no player or no prepared source. Otherwise it reports whole
   * seconds rounded down, so 61,999 ms gives 61.
   */
  static int positionSec() {
    AudioService s = instance;
    if (s == null || s.player == null || !prepared) return -1;
    try {
      return s.player.getCurrentPosition() / 1000;
    } catch (Exception e) {
      return -1;
    }
  }

  @Override public void onCreate() {
    super.onCreate();
    instance = this;
  }

  @Override public IBinder onBind(Intent intent) {
    return null;
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // An intent without an action carries no command, so the service stops instead of staying
    // idle.
    if (intent == null || intent.getAction() == null) {
      stopSelf();
      return START_NOT_STICKY;
    }
    String action = intent.getAction();
    // The channel must exist before buildNotification posts to it on O and later.
    ensureChannel(this);

    switch (action) {
      case ACTION_PLAY: {
        String src = intent.getStringExtra("src");
        String title = intent.getStringExtra("title");
        String kind = intent.getStringExtra("kind");
        if (src == null || src.isEmpty()) { stopSelf(); return START_NOT_STICKY; }
        // The foreground notification is posted before preparation starts and shows the paused
        // state until onPrepared refreshes it. From Q onward the media playback type is declared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
          startForeground(NOTIF_ID, buildNotification(title != null ? title : "تشغيل", false),
              android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        else
          startForeground(NOTIF_ID, buildNotification(title != null ? title : "تشغيل", false));
        // Returns before playback begins; the result comes later through onPrepared or onError.
        startPlayback(src, title, kind);
        break;
      }
      case ACTION_PAUSE:
        pausePlayback();
        break;
      case ACTION_RESUME:
        resumePlayback();
        break;
      case ACTION_SEEK:
        seekTo(intent.getIntExtra("sec", 0));
        break;
      case ACTION_STOP:
        stopPlayback();
        stopForeground(true);
        stopSelf();
        break;
    }
    return START_NOT_STICKY;
  }

  private void startPlayback(String src, String title, String kind) {
    // Drops any previous player and its focus so only one source plays at a time.
    releasePlayer();
    currentTitle = title != null ? title : "";
    currentKind = kind != null ? kind : "recitation";
    // Reset first so positionSec and resumePlayback treat the new source as not ready until
    // onPrepared runs.
    prepared = false; playing = false; durationSec = 0;
    try {
      player = new MediaPlayer();
      player.setAudioAttributes(new AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_MEDIA)
          .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
          .build());
      // http and https sources are passed as a Uri with this Context; anything else is treated as
      // a local file path.
      if (src.startsWith("http://") || src.startsWith("https://")) player.setDataSource(this, Uri.parse(src));
      else player.setDataSource(src);
      player.setOnPreparedListener(this);
      player.setOnCompletionListener(this);
      player.setOnErrorListener(this);
      // Prepares off the calling thread, so a slow network source does not block the service.
      player.prepareAsync();
    } catch (Exception e) {
      // Any setup failure ends the service the same way as STOP.
      stopPlayback(); stopForeground(true); stopSelf();
    }
  }

  @Override public void onPrepared(MediaPlayer mp) {
    // Focus is requested only once the source is ready, so an error during preparation never holds
    // focus.
    if (!requestFocus()) {
      // focus was denied
      stopPlayback(); stopForeground(true); stopSelf();
      return;
    }
    prepared = true;
    // MediaPlayer reports milliseconds; 185,400 becomes 185.
    durationSec = mp.getDuration() / 1000;
    mp.start();
    playing = true;
    updateNotification();
  }

  private void pausePlayback() {
    // Pausing when already paused does nothing, which also keeps the notification unchanged.
    if (player == null || !playing) return;
    player.pause();
    playing = false;
    updateNotification();
  }
  private void resumePlayback() {
    // Needs a prepared source, so a RESUME that arrives while the source is still preparing is
    // ignored.
    if (player == null || !prepared || playing) return;
    player.start();
    playing = true;
    updateNotification();
  }
  private void seekTo(int sec) {
    if (player == null || !prepared) return;
    // Negative seconds clamp to 0 and the rest convert to milliseconds, so 90 seeks to 90,000 ms.
    // It is ignored before preparation finishes.
    player.seekTo(Math.max(0, sec) * 1000);
  }
  private void stopPlayback() {
    releasePlayer();
    prepared = false; playing = false; currentTitle = ""; currentKind = ""; durationSec = 0;
  }
  private void releasePlayer() {
    // Focus is released together with the player, so later focus changes no longer reach this
    // source.
    abandonFocus();
    if (player != null) {
      // stop() can throw depending on the player's state, for example before preparation ends, and
      // release must still run.
      try { player.stop(); } catch (Exception ignored) {}
      player.release(); player = null;
    }
  }

  @Override public void onCompletion(MediaPlayer mp) {
    // Reaching the end stops the service rather than leaving a paused player and its notification
    // behind.
    stopPlayback();
    stopForeground(true);
    stopSelf();
  }

  @Override public boolean onError(MediaPlayer mp, int what, int extra) {
    stopPlayback(); stopForeground(true); stopSelf();
    // Returning true also means MediaPlayer does not go on to call onCompletion for this error.
    return true; // handled; playback is already stopped
  }

  private void updateNotification() {
    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm != null) nm.notify(NOTIF_ID, buildNotification(currentTitle, playing));
  }

  private Notification buildNotification(String title, boolean isPlaying) {
    Intent open = new Intent(this, MainActivity.class);
    // Each PendingIntent uses its own request code (0, 1, 2), and FLAG_UPDATE_CURRENT refreshes
    // the existing one on every rebuild.
    PendingIntent openPi = PendingIntent.getActivity(this, 0, open,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    Intent stop = new Intent(this, AudioService.class).setAction(ACTION_STOP);
    PendingIntent stopPi = PendingIntent.getService(this, 1, stop,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    // The toggle button sends whichever action reverses the current state, so each rebuild after a
    // pause or resume flips its target.
    Intent toggle = new Intent(this, AudioService.class).setAction(isPlaying ? ACTION_PAUSE : ACTION_RESUME);
    PendingIntent togglePi = PendingIntent.getService(this, 2, toggle,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    Notification.Builder b;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      b = new Notification.Builder(this, CHANNEL);
    else
      b = new Notification.Builder(this);
    b.setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(title)
        .setContentText(isPlaying ? "جارٍ التشغيل" : "متوقف مؤقتًا")
        .setContentIntent(openPi)
        .setOngoing(isPlaying)
        .addAction(0, isPlaying ? "إيقاف مؤقت" : "استئناف", togglePi)
        .addAction(0, "إيقاف", stopPi);
    return b.build();
  }

  @Override public void onDestroy() {
    // Also runs when the system destroys the service, so the player and focus are released and
    // static state no longer reports playback.
    releasePlayer();
    prepared = false; playing = false;
    instance = null;
    super.onDestroy();
  }
}

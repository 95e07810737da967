package ralrarex.android.ui;

import android.media.MediaPlayer;

/**
 * Plays the app's raw sounds (R.raw ids): "bgm_*" sounds loop on channel 0 (background music),
 * the others play once on channel 1 (sound effects). Volumes are 0..255 per channel.
 */
public class SoundPlayer {
    private static SoundPlayer instance;

    private final int[] volume = { 255, 255 };
    private final boolean[] mute = new boolean[2];
    private MediaPlayer bgm;
    private boolean stopped;

    public static synchronized SoundPlayer getInstance() {
        if (instance == null) {
            instance = new SoundPlayer();
        }
        return instance;
    }

    public void setVolume(int channel, int vol) {
        volume[channel] = vol;
        apply();
    }

    public void setMute(int channel, boolean on) {
        mute[channel] = on;
    }

    /** Puts volume and mute into effect. */
    public synchronized void apply() {
        if (bgm != null) {
            float v = level(0);
            bgm.setVolume(v, v);
        }
    }

    public void updateVolume() {
        apply();
    }

    private float level(int channel) {
        return mute[channel] ? 0f : volume[channel] / 255f;
    }

    /** Plays sound id; background music replaces the one playing. */
    public synchronized void play(int id) {
        IApplication app = IApplication.getCurrentApp();
        try {
            boolean music = app.getResources().getResourceEntryName(id).startsWith("bgm");
            MediaPlayer p = MediaPlayer.create(app, id);
            if (p == null) {
                return;
            }
            float v = level(music ? 0 : 1);
            p.setVolume(v, v);
            if (music) {
                if (bgm != null) {
                    bgm.release();
                }
                bgm = p;
                p.setLooping(true);
                if (stopped) {
                    return;
                }
            } else {
                p.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
            }
            p.start();
        } catch (RuntimeException e) {
            // a sound that cannot play is skipped
        }
    }

    /** Pauses the background music (the app is hidden). */
    public synchronized void stop() {
        if (!stopped && bgm != null && bgm.isPlaying()) {
            bgm.pause();
        }
        stopped = true;
    }

    /** Continues the background music paused by stop(). */
    public synchronized void resume() {
        if (stopped && bgm != null) {
            bgm.start();
        }
        stopped = false;
    }
}

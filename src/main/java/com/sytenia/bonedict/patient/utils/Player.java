/*
 * Plays one video URL on a SurfaceView and keeps a SeekBar in step with it. The MediaPlayer exists
 * only while the surface does: surfaceCreated builds it and starts any path already given to
 * playUrl, and surfaceDestroyed saves the position and releases it. playUrl prepares
 * asynchronously, and onPrepared then seeks, starts playback and launches a thread that copies the
 * position into the seek bar while mSeekBarAutoFlag is true. Seek bar changes seek the player when
 * the user drags and report a formatted time to the PlayerStateListener.
 */
package com.sytenia.bonedict.patient.utils;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.SeekBar;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class Player implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, SurfaceHolder.Callback {
    public MediaPlayer mediaPlayer;
    private SurfaceHolder surfaceHolder;
    private SeekBar skbProgress;
    private PlayerStateListener mListener;
    /**
     * Playback position in milliseconds, saved when the surface is destroyed mid-play and restored
     * in onPrepared on the next player.
     */
    private int mPosition;
    private String mVideoPath;
    private int videoWidth;
    private int videoHeight;

    /**
     * Loop condition of progressRunnable; clearing it ends the polling thread.
     */
    private boolean mSeekBarAutoFlag;

    /**
     * Only wires listeners here; no MediaPlayer exists until surfaceCreated, so play and pause
     * must not be called before then.
     */
    public Player(SurfaceView surfaceView, SeekBar skbProgress, PlayerStateListener listener) {
        this.skbProgress = skbProgress;
        this.skbProgress.setOnSeekBarChangeListener(new SeekBarChangeListener());
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        mListener = listener;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.e("mediaPlayer", "surface created");
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            // Plays a URL that playUrl stored while no player existed, and also reopens the same
            // video after the surface is recreated.
            if (mVideoPath != null) {
                playUrl(mVideoPath);
            }
        } catch (Exception e) {
            Log.e("mediaPlayer", "error", e);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.e("mediaPlayer", "surface changed");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The position is kept only while playing, so a paused player resumes from the last saved
        // position, or from the start if none.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mPosition = mediaPlayer.getCurrentPosition();
            Log.e("Player", "mPosition:  " + mPosition);
        }
        stop(); // 暂停或未开始播放时也释放，surfaceCreated会再建一个
    }

    public void playUrl(String videoUrl) {
        if (TextUtils.isEmpty(videoUrl)) {
            Log.e("Player", "videoUrl is null ");
        } else {
            // Stored before the null check so surfaceCreated can start it later.
            mVideoPath = videoUrl;
            if (mediaPlayer == null) { // surface还未创建，surfaceCreated时再播放
                return;
            }
            try {
                // reset returns a used player to the idle state so setDataSource is legal;
                // onPrepared fires once prepareAsync completes.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(videoUrl);
                mediaPlayer.prepareAsync();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.e("mediaPlayer", "onPrepared");
        // Seek bar units are milliseconds of the duration.
        videoWidth = mediaPlayer.getVideoWidth();
        videoHeight = mediaPlayer.getVideoHeight();
        skbProgress.setMax(mediaPlayer.getDuration());
        // With zero width or height, playback is not started and no progress thread is launched.
        if (videoHeight != 0 && videoWidth != 0) {
            if (mPosition > 0) {
                mediaPlayer.seekTo(mPosition);
            }
            // Set before the thread starts, or its loop would exit at once.
            mSeekBarAutoFlag = true;
            new Thread(progressRunnable).start(); // 开启线程更新进度条
            mediaPlayer.start();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.e("Player", "onCompletion....................");
        mListener.onComplete();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int bufferingProgress) {
        // Converts buffered percent to milliseconds, e.g. max 200000 and 50% gives 100000.
        skbProgress.setSecondaryProgress(skbProgress.getMax() * bufferingProgress / 100); // 进度条的最大值是时长（毫秒）
        int duration = mediaPlayer.getDuration();
        // The long multiply keeps 100 × position in range; e.g. 30000 of 120000 ms gives 25, and a
        // zero duration gives 0.
        int currentProgress = duration > 0 ? (int) (100L * mediaPlayer.getCurrentPosition() / duration) : 0;
        Log.e(currentProgress + "% play", bufferingProgress + "% buffer");
    }

    public void play() {
        Log.e("Player", "play.......................");
        mSeekBarAutoFlag = true;
        mediaPlayer.start();
    }

    public void pause() {
        Log.e("Player", "pause.......................");
        mSeekBarAutoFlag = false;
        mediaPlayer.pause();
    }

    /**
     * Safe to call repeatedly: after the first call mediaPlayer is null, so only the flag is
     * cleared.
     */
    public void stop() {
        Log.e("Player", "stop.......................");
        mSeekBarAutoFlag = false;
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Polls without sleeping while the flag is set; any exception ends the thread.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                while (mSeekBarAutoFlag) {
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        skbProgress.setProgress(mediaPlayer.getCurrentPosition());

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * 将毫秒数格式化为显示时间
     */
    public String getShowTime(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        SimpleDateFormat format = null;
        // 满60分钟时显示小时
        if (millis / 1000 / 60 >= 60) {
            format = new SimpleDateFormat("HH:mm:ss");
        } else {
            format = new SimpleDateFormat("mm:ss");
        }
        format.setTimeZone(TimeZone.getTimeZone("UTC")); // 时长，不是本地时刻
        return format.format(calendar.getTime());
    }

    private class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (progress >= 0) {
                // Only user drags seek, and only while playing; updates from progressRunnable just
                // refresh the time text.
                if (fromUser && mediaPlayer.isPlaying()) {
                    mediaPlayer.seekTo(progress);
                }
                // Called for every progress change, user or automatic.
                mListener.onCurrentTime(getShowTime(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    /**
     * onComplete comes from onCompletion; onCurrentTime gets getShowTime output for each seek bar
     * change.
     */
    public interface PlayerStateListener {
        public void onComplete();
        public void onCurrentTime(String currentTime);
    }
}

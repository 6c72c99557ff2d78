/*
 * Follows one exercise video from the exercise list through download, playback and full screen.
 * The single test first leaves a video screen right after it opens, then destroys one before the
 * server replies. Each time it waits for the download threads to end and deletes what they wrote.
 * It then opens the screen in earnest to check the file, the progress display, playback and
 * orientation, and a last open finds the kept file. Media players are collected as Robolectric
 * creates them, so playsTheVideo can compare the first and second player.
 */
package com.sytenia.bonedict.patient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import com.sytenia.bonedict.patient.R;
import com.sytenia.bonedict.patient.app.Constants;
import com.sytenia.bonedict.patient.fragment.ExerciseFragmentTest;

/** The exercise video: downloaded with progress into the videos folder, kept for next time, played, full screen. */
public class VideoWatchActivityTest extends AccountTestCase {

    /**
     * Where a finished download lands; part is the partial file written while the download runs.
     */
    private final File video = new File(Constants.FILE_DIRECTORY_ROOT + "/videos/action.mp4");
    private final File part = new File(video.getPath() + ".tmp");
    /**
     * Filled by the create listener in creation order: index 0 is the first player, and 1 is the
     * one made after the surface returns.
     */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    /**
     * The test sets this static flag, which would otherwise stay set for later tests.
     */
    @After
    public void sensorGone() {
        Constants.FLAG_DEVICE_BLUETOOTH_CONNECTED = false;
    }

    @Test
    public void downloadsKeepsAndPlaysTheVideoAndGoesOnToTheMeasuringScreen() throws Exception {
        // Registers the video path with Robolectric's media player as 1000 ms long with no
        // preparation delay, so using it as a data source succeeds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(player);
            }
        });
        signIn();
        ListView list = ExerciseFragmentTest.awaitActions(startFromSplash(MainActivity.class), 6);
        // Set before any video screen opens; finishing the exercise then starts
        // MeasureAngelActivity, as asserted below.
        Constants.FLAG_DEVICE_BLUETOOTH_CONNECTED = true;

        // left at once: the reply and the download after it reach the closed screen without harm
        ExerciseFragmentTest.rowView(list, 0).findViewById(R.id.item_action_play).performClick();
        ActivityController<VideoWatchActivity> left = Robolectric.buildActivity(VideoWatchActivity.class, started()).setup();
        left.get().findViewById(R.id.video_finishExercise).performClick();
        // The screen is torn down at once; the reply and the download arrive after it is gone.
        left.pause().stop().destroy();
        assertEquals(MeasureAngelActivity.class.getName(), started().getComponent().getClassName());
        // Waits for the download to start writing either file, then for it to end, and removes
        // both so the next step starts without a kept video.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return video.exists() || part.exists();
            }
        });
        awaitDownloads();
        video.delete();
        part.delete();

        // gone before the reply: the download it starts is no longer the closed screen's
        ExerciseFragmentTest.rowView(list, 0).findViewById(R.id.item_action_play).performClick();
        // Created and destroyed at once, before the server's reply arrives.
        VideoWatchActivity gone = Robolectric.buildActivity(VideoWatchActivity.class, started()).create().destroy().get();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return video.exists() || part.exists();
            }
        });
        awaitDownloads();
        // The destroyed screen's progress bar is never updated, so it stays visible.
        assertEquals(View.VISIBLE, gone.findViewById(R.id.video_progressBar).getVisibility());
        // The leftover partial file is removed before the screen is opened in earnest.
        part.delete();

        VideoWatchActivity watch = open(list);
        awaitDownloads();
        // The whole file arrives: its length matches the served source, and no partial file
        // remains.
        assertEquals(new File("stubs/server/data/action.mp4").length(), video.length());
        assertFalse(part.exists());
        // Progress reads 100 and the bar hides once the download ends.
        assertEquals(watch.getString(R.string.downLoadProgress, 100), text(watch, R.id.video_progressText));
        assertEquals(View.GONE, watch.findViewById(R.id.video_progressBar).getVisibility());
        playsTheVideo(watch);

        // Full screen hides the bottom bar and turns to landscape; back returns to portrait
        // without closing the screen.
        click(watch, R.id.video_iv_size);
        assertEquals(View.GONE, watch.findViewById(R.id.video_ll_bottom).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, watch.getRequestedOrientation());
        watch.onBackPressed();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, watch.getRequestedOrientation());
        click(watch, R.id.video_finishExercise);
        assertEquals(MeasureAngelActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(watch.isFinishing());

        // next time the kept file plays at once
        VideoWatchActivity again = open(list);
        assertEquals(View.GONE, again.findViewById(R.id.video_progressBar).getVisibility());
        assertFalse(part.exists());
    }

    /**
     * Taps the first row's play button, builds the screen from the started intent, and waits until
     * the reply fills in the group count.
     */
    private static VideoWatchActivity open(ListView list) throws Exception {
        ExerciseFragmentTest.rowView(list, 0).findViewById(R.id.item_action_play).performClick();
        final VideoWatchActivity watch = Robolectric.buildActivity(VideoWatchActivity.class, started()).setup().get();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return text(watch, R.id.video_groupCount).length() > 0;
            }
        });
        return watch;
    }

    /** Until no download thread of FileLoaderManager runs and its events are handed out. */
    private static void awaitDownloads() throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Any live thread whose name starts with the download prefix counts as a running
                // download.
                for (Thread thread : Thread.getAllStackTraces().keySet()) {
                    if (thread.getName().startsWith("download ")) {
                        return false;
                    }
                }
                return true;
            }
        });
        // Lets the main looper run briefly so that events posted by the threads are delivered
        // before the caller checks.
        idleFor(100);
    }

    /**
     * The surface comes up: the player takes the downloaded file. It goes (the screen hidden) before the video plays
     * and comes back: that player is let go, the next one takes the file.
     */
    private void playsTheVideo(VideoWatchActivity watch) {
        // The fake holder's callbacks are invoked by hand to raise and drop the surface.
        ShadowSurfaceView.FakeSurfaceHolder holder =
                shadowOf((SurfaceView) watch.findViewById(R.id.video_surfaceView)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        idleFor(100);
        // After the first surfaceCreated, the first player holds the downloaded file.
        assertEquals(DataSource.toDataSource(video.getPath()), shadowOf(players.get(0)).getDataSource());
        // Dropping and raising the surface before playback must release the first player (state
        // END) and give a second player the same file.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
            callback.surfaceCreated(holder);
        }
        idleFor(100);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertEquals(DataSource.toDataSource(video.getPath()), shadowOf(players.get(1)).getDataSource());
    }
}

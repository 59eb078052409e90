/*
 * Checks AndroidVideoPlayer by starting it from the Intent the game's Play call fired and running
 * it on Robolectric's shadow MediaPlayer. Every fake media lasts 3000 ms, and every player created
 * is recorded. The tests can then see that two players run, that the activity finishes when the
 * media ends, and that exactly one Unity callback is logged once it is destroyed.
 */
package com.zaldaria.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AndroidVideoPlayerTest
{
	private Activity game;
	/**
	 * Filled by the create listener in creation order; the assertions read index 0 and index 1 as
	 * the two players the activity opens.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void setUp()
	{
		game = Robolectric.setupActivity(Activity.class);
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider()
		{
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source)
			{
				// Every data source reports a 3000 ms duration with no preparation delay, so
				// idleFor(3000) plays any media to its end.
				return new ShadowMediaPlayer.MediaInfo(3000, 0);
			}
		});
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener()
		{
			@Override
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow)
			{
				players.add(player);
			}
		});
	}

	/** Starts the player activity the game asked for and creates its surface. */
	private ActivityController<AndroidVideoPlayer> startPlayer()
	{
		// getNextStartedActivity takes the Intent the game's last Play call fired, so each call is
		// used up by one startPlayer.
		ActivityController<AndroidVideoPlayer> controller = Robolectric.buildActivity(AndroidVideoPlayer.class,
				shadowOf(game).getNextStartedActivity()).setup();
		// Calls surfaceCreated on each callback registered with the SurfaceView's fake holder,
		// iterating over a copy in case a callback changes the list.
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) layout(controller.get()).getChildAt(0)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks()))
			callback.surfaceCreated(holder);
		// Runs what is due now on the main looper without moving the clock forward.
		idleFor(0);
		return controller;
	}

	private static ViewGroup layout(Activity player)
	{
		// The activity's content holds one layout whose child 0 is the SurfaceView and whose child
		// 1 is the skip button.
		return (ViewGroup) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static void idleFor(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private void assertPlaysToEnd(ActivityController<AndroidVideoPlayer> controller, String callback)
	{
		assertEquals(2, players.size());
		assertTrue(players.get(0).isPlaying());
		assertTrue(players.get(1).isPlaying());
		// No callback is logged while the media is still playing.
		assertTrue(PlariumWebViewTest.unityMessages().isEmpty());
		idleFor(3000);
		assertTrue(controller.get().isFinishing());
		controller.destroy();
		// Destroy leaves exactly one message, written by the UnityPlayer stub as
		// object.method(message).
		assertEquals("[" + callback + "]", PlariumWebViewTest.unityMessages().toString());
	}

	@Test
	public void playsIntroVideoFromAssets()
	{
		// Intro videos report to Init.VideoCallback, as the expected message shows.
		AndroidVideoPlayer.PlayIntroVideo("intro.mp4", "intro.ogg", game);
		assertPlaysToEnd(startPlayer(), "Init.VideoCallback(VideoFinished)");
	}

	@Test
	public void pluginPlaysIntroVideo()
	{
		// Plugin.playVideo with these arguments ends with the same Init.VideoCallback message as
		// PlayIntroVideo.
		new Plugin().playVideo("intro.mp4", "intro.ogg", 1, game);
		assertPlaysToEnd(startPlayer(), "Init.VideoCallback(VideoFinished)");
	}

	@Test
	public void playsPaywallVideoFromFiles() throws Exception
	{
		// Empty files are enough, because the shadow player takes its duration from the media info
		// provider set in setUp.
		File video = new File(game.getFilesDir(), "paywall.mp4");
		File audio = new File(game.getFilesDir(), "paywall.ogg");
		new FileOutputStream(video).close();
		new FileOutputStream(audio).close();
		AndroidVideoPlayer.PlayPaywallVideo(video.getPath(), audio.getPath(), game, "Shop", "OnVideoEnd");
		assertPlaysToEnd(startPlayer(), "Shop.OnVideoEnd(VideoFinished)");
	}

	@Test
	public void skipWorksAfterOneSecond()
	{
		AndroidVideoPlayer.PlayIntroVideo("intro.mp4", "intro.ogg", game);
		ActivityController<AndroidVideoPlayer> controller = startPlayer();
		ImageButton skip = (ImageButton) layout(controller.get()).getChildAt(1);
		assertNotNull(skip.getDrawable());

		// A click within the first second is ignored: the activity does not finish and playback
		// goes on.
		skip.performClick();
		assertFalse(controller.get().isFinishing());
		assertTrue(players.get(0).isPlaying());

		// After 1000 ms the same click finishes the activity and stops both players.
		idleFor(1000);
		skip.performClick();
		assertTrue(controller.get().isFinishing());
		assertFalse(players.get(0).isPlaying());
		assertFalse(players.get(1).isPlaying());
		controller.destroy();
		assertEquals("[Init.VideoCallback(VideoFinished)]", PlariumWebViewTest.unityMessages().toString());
	}

	@Test
	public void missingFileOrEarlyDestroySendsCallback()
	{
		// A missing asset finishes the player as soon as the surface exists and still reports
		// VideoFinished.
		AndroidVideoPlayer.PlayIntroVideo("missing.mp4", "intro.ogg", game);
		ActivityController<AndroidVideoPlayer> controller = startPlayer();
		assertTrue(controller.get().isFinishing());
		assertEquals("[Init.VideoCallback(VideoFinished)]", PlariumWebViewTest.unityMessages().toString());

		AndroidVideoPlayer.PlayPaywallVideo("intro.mp4", "intro.ogg", game, "Shop", "OnVideoEnd");
		// Destroying right after setup, with no surface created, still sends the paywall callback;
		// contains is used because the log still holds the first message.
		Robolectric.buildActivity(AndroidVideoPlayer.class, shadowOf(game).getNextStartedActivity()).setup().destroy();
		assertTrue(PlariumWebViewTest.unityMessages().contains("Shop.OnVideoEnd(VideoFinished)"));
	}
}

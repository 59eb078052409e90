/*
 * Plays a video full-screen in its own activity, started through the static Play methods, which
 * put the file paths and the Unity callback target into intent extras. onCreate reads those extras
 * into a VideoPlayData and builds a SurfaceView with a skip button. surfaceCreated then opens two
 * MediaPlayers, one for the picture and one for a separate audio file, and onPrepared starts them
 * together. Completion and the skip button go through StopAndReleaseVideoPlayer, setup errors go
 * through OnVideoException, and onDestroy covers any exit without a callback; all of these send a
 * UnitySendMessage to the configured object and method. The static currentTimeLine carries the
 * position across a pause so the next prepare can resume.
 */
package com.zaldaria.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.unity3d.player.UnityPlayer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AndroidVideoPlayer extends Activity implements SurfaceHolder.Callback, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener
{
	/**
	 * Static, so it outlives this activity instance; holds the playback position in milliseconds,
	 * saved by onPause and consumed and zeroed by onPrepared.
	 */
	private static int currentTimeLine;
	private boolean surfaceDestroyed = false;
	private boolean isPaused;
	/**
	 * While false, onCompletion ends the activity.
	 */
	private boolean showControls;
	/**
	 * Set by SendUnityCallback; PlayVideo and onDestroy check it so no setup continues and no
	 * second callback is sent after one has gone out.
	 */
	private boolean callbackSent;
	private MediaPlayer mediaPlayer;
	/**
	 * Plays the separate audio file; it is paused, sought, started and released alongside
	 * mediaPlayer.
	 */
	private MediaPlayer soundPlayer;
	private FrameLayout frameLayout;
	private int videoWidth;
	private int videoHeight;
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private VideoPlayData videoPlayData;
	private FileInputStream fileInputStreamVideo;
	private FileInputStream fileInputStreamAudio; 
	/**
	 * Becomes true one second after the layout is built; until then skip clicks and completion
	 * events are ignored.
	 */
	private boolean canSkip = false;
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LogMessage("onCreate with bundle " + savedInstanceState);
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // If the lock screen is showing, isPaused starts true; onPrepared recomputes it before
        // deciding whether to start.
        isPaused = keyguardManager.inKeyguardRestrictedInputMode();
        ConfigureVideoPlayData();
        CreateLayout();
    }

    @Override
    protected void onPause() 
    {
        super.onPause();
        LogMessage("onPause ");
        // Saves the position so that playback can resume from it when the players are next
        // prepared.
        if (mediaPlayer != null && currentTimeLine < 100) currentTimeLine = mediaPlayer.getCurrentPosition();
        PauseMediaPlayers();
        // Both players are released on pause; new ones are created only when PlayVideo runs again
        // from surfaceCreated.
        ReleaseMediaPlayer();
    }

    @Override
    protected void onDestroy() 
    {
        super.onDestroy();
        LogMessage("onDestroy ");
        frameLayout.removeAllViews();
        ReleaseMediaPlayer();
        DoCleanUp();
        // Notifies Unity as a cancel if the activity is destroyed before any callback was sent.
        if (!callbackSent) SendUnityCallback(true);
    }
    
    private void ConfigureVideoPlayData()
    {
    	LogMessage("ConfigureVideoPlayData");
    	// The extras are present when the activity is started through PlayIntroVideo or
    	// PlayPaywallVideo, which always add them.
    	Bundle extras = getIntent().getExtras();
        boolean isPaywallVideo = extras.getBoolean("isPaywall");
        String audioPath = extras.getString("audioPath");
        String videoPath = extras.getString("videoPath");
        String gameobjectName = extras.getString("gameobjectName");
        String methodName = extras.getString("methodName");
        // The callback message is the fixed string VideoFinished; only the target object and
        // method come from the extras.
        videoPlayData = new VideoPlayData(isPaywallVideo,videoPath,audioPath,gameobjectName,methodName,"VideoFinished");
    }
    
    /**
     * Builds a full-screen FrameLayout holding the video surface and a skip button in the
     * bottom-right corner. Registering this activity as the holder callback means playback begins
     * in surfaceCreated once the surface exists.
     */
    @SuppressLint("NewApi")
	private void CreateLayout() 
    {
    	LogMessage("CreateLayout");
        frameLayout = new FrameLayout(this);
        surfaceView = new SurfaceView(this);
        frameLayout.addView(surfaceView);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
	    ImageButton skipButton = new ImageButton(this);
	    Drawable skipImage = null;
		try 
		{
			// A missing or unreadable asset is only logged; the button then has no image.
			InputStream skipButtonStream = getAssets().open("skip_button.png");
			skipImage = Drawable.createFromStream(skipButtonStream, null);
			skipButtonStream.close();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int height = size.y;
		// The button image is scaled to a square one fifth of the display height, for example 216
		// by 216 on a screen 1080 pixels tall.
		if(skipImage != null)
			skipButton.setImageDrawable(Resize(skipImage, height / 5, height/5));
		skipButton.setScaleType(ImageView.ScaleType.FIT_XY);
		FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		buttonParams.gravity = Gravity.BOTTOM|Gravity.RIGHT;
		skipButton.setAdjustViewBounds(true);
		// setBackground exists only from API 16; older versions use setBackgroundDrawable.
		// Clearing the background leaves just the image visible.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			skipButton.setBackgroundDrawable(null);
		else
			skipButton.setBackground(null);
		skipButton.setLayoutParams(buttonParams);
		frameLayout.setForegroundGravity(Gravity.BOTTOM|Gravity.RIGHT);
		frameLayout.setLayoutParams(frameParams); 	       
        frameLayout.addView(skipButton);
        setContentView(frameLayout);
        
        skipButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	// Has no effect until canSkip has been set.
            	StopAndReleaseVideoPlayer(true);
            }
          });
        Runnable action = new Runnable() 
        {
            @Override
            public void run() 
            {
            	 SetSkip();
            }
          };
          // After 1000 ms on the main thread, skipping and completion handling are enabled.
          new Handler(Looper.getMainLooper()).postDelayed(action, 1000);
    }
    
    private void SetSkip()
    {
    	LogMessage("Runnable");
    	canSkip = true;
    }
    
    /**
     * Expects a BitmapDrawable, as decoding a PNG stream gives; any other drawable type fails the
     * cast. Scales without filtering to exactly width by height, ignoring aspect ratio.
     */
    private Drawable Resize(Drawable image, int width, int height) 
    {
    	Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
    	Bitmap bitmapResized = Bitmap.createScaledBitmap(bitmap, width, height, false);
    	return new BitmapDrawable(getResources(), bitmapResized); 
    }
    
    /**
     * Intro videos are read from the APK assets and report to the Init object's VideoCallback
     * method.
     */
    public static void PlayIntroVideo(String videoPath,String audioPath,Activity activity)
    {
    	Bundle bundle = new Bundle();
    	bundle.putBoolean("isPaywall",false);
    	bundle.putString("videoPath", videoPath);
    	bundle.putString("audioPath", audioPath);
    	bundle.putString("gameobjectName", "Init");
    	bundle.putString("methodName", "VideoCallback");
    	StartVideoActivity(activity,bundle);
    }
    
    /**
     * Paywall videos are read from file-system paths, and the caller chooses the Unity callback
     * target.
     */
    public static void PlayPaywallVideo(String videoPath,String audioPath,Activity activity,String gameObjectName,String methodName)
    {
    	Bundle bundle = new Bundle();
    	bundle.putBoolean("isPaywall",true);
    	bundle.putString("videoPath", videoPath);
    	bundle.putString("audioPath", audioPath);
    	bundle.putString("gameobjectName", gameObjectName);
    	bundle.putString("methodName", methodName);
    	StartVideoActivity(activity,bundle);
    }
    
    private static void StartVideoActivity(Activity activity,Bundle bundle)
    {
    	Intent myIntent = new Intent(activity,AndroidVideoPlayer.class);
		myIntent.putExtras(bundle);
		activity.startActivity(myIntent);
    }

    /**
     * Creates both players, sets their sources according to the video kind and prepares them
     * synchronously; the prepared listener then starts playback. Any exception reports a cancel to
     * Unity and finishes the activity.
     */
    public void PlayVideo() 
    {
    	LogMessage("playVideo " + videoPlayData.IsPaywallVideo + " " + videoPlayData.VideoPath + " " + videoPlayData.AudioPath);
    	try 
        {
    		mediaPlayer = new MediaPlayer();
    		soundPlayer = new MediaPlayer();
    		if(videoPlayData.IsPaywallVideo)
    			SetPaywallDataSource();
    		else
    			SetIntroDataSource();
    		// If setting a source failed, OnVideoException has already sent the callback and
    		// finished, so preparing is skipped.
    		if (callbackSent) return;
    		mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Only the video player draws into the SurfaceView; soundPlayer has no display.
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.prepare();
            soundPlayer.prepare();
        } 
        catch (Exception e) 
        {
        	OnVideoException(e,"PlayVideo");
        }
    }
    
    private void SetVideoSize()
    {
    	videoWidth = mediaPlayer.getVideoWidth();
    	videoHeight = mediaPlayer.getVideoHeight();
    }
    
    private void SetPaywallDataSource()
    {
    	LogMessage("SetPaywallDataSource ");
    	try
    	{
    		fileInputStreamVideo = new FileInputStream(videoPlayData.VideoPath);
    		fileInputStreamAudio = new FileInputStream(videoPlayData.AudioPath);
    		mediaPlayer.setDataSource(fileInputStreamVideo.getFD());
    		soundPlayer.setDataSource(fileInputStreamAudio.getFD());
    		// The streams are closed once the players hold the descriptors; if an error interrupts
    		// this, SendUnityCallback closes them.
    		fileInputStreamVideo.close();
    		fileInputStreamAudio.close();
    	}
    	catch(Exception e)
    	{
    		OnVideoException(e,"SetPaywallDataSource");
        }
    }
    
    private void SetIntroDataSource()
    {
    	LogMessage("SetIntroDataSource ");
    	try 
        {
    		//video from assets
    		AssetFileDescriptor afd = getAssets().openFd(videoPlayData.VideoPath);
            // Asset descriptors point into the APK, so the offset and length select the file
            // inside it.
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());  
            afd.close();
            //audio from assets
            AssetFileDescriptor afd2 = getAssets().openFd(videoPlayData.AudioPath);
            soundPlayer.setDataSource(afd2.getFileDescriptor(), afd2.getStartOffset(), afd2.getLength());
            afd2.close();
        } 
        catch (Exception e) 
        {
        	OnVideoException(e,"SetIntroDataSource");
        }    	
    }
    
    /**
     * Any setup failure is reported to Unity as a cancel, and the activity closes.
     */
    private void OnVideoException(Exception e,String methodName)
    {
    	LogMessage("OnVideoException1 " + methodName + e);        	
    	e.printStackTrace(); 
    	SendUnityCallback(true);
    	finish();
    }
    
    /**
     * Closes any open paywall streams, marks callbackSent, then sends the message. The message
     * sent does not depend on isCancel.
     */
    private void SendUnityCallback(Boolean isCancel)
    {
    	if(fileInputStreamVideo != null)
		{
			try 
			{
				fileInputStreamVideo.close();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}		
		}
		if(fileInputStreamAudio != null)
		{
			try 
			{
				fileInputStreamAudio.close();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}		
		}
		callbackSent = true;
    	UnityPlayer.UnitySendMessage(videoPlayData.UnityGameObjectName, videoPlayData.UnityMethodName,videoPlayData.UnityCallbackMessage);
    }
    
    /**
     * Does nothing before canSkip is set; afterwards it stops and releases both players, sends the
     * callback and finishes.
     */
    private void StopAndReleaseVideoPlayer(Boolean isCancel)
    {
    	LogMessage(String.valueOf(canSkip));
    	if(canSkip)
    	{
	    	if(mediaPlayer != null)
	    	{
	    		if(mediaPlayer.isPlaying())mediaPlayer.stop();
	    		mediaPlayer.release();
	    		mediaPlayer = null;
	    		if(soundPlayer!=null)
	    		{
	    			soundPlayer.stop();
	    			soundPlayer.release();
	    			soundPlayer = null;
	    		}
	    	}
	    	SendUnityCallback(isCancel);
			finish();
    	}
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) 
    {
    	LogMessage("onCompletion with mediaPlayer "+mediaPlayer);
    	// With showControls false, the end of the video closes the player.
    	if (!showControls)
    	{
    		LogMessage("video complete. releasing player and finishing");
    		StopAndReleaseVideoPlayer(true);
    	}
    }

    @Override
    public void onPrepared(MediaPlayer player)
    {
    	LogMessage("onPrepared");
    	// Rechecks the lock screen; while it is showing, playback is not started.
    	isPaused = ((KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE)).inKeyguardRestrictedInputMode();
        if (!isPaused) 
        {
        	SetVideoSize();
            SetSurfaceSize();
            // Pausing first lets both tracks be sought to the same point before starting them
            // together.
            PauseMediaPlayers();
            if(currentTimeLine > 0)
            {
            	// Resumes both tracks at the position saved in onPause, then clears it so that a
            	// later prepare starts from zero.
            	mediaPlayer.seekTo(currentTimeLine);
            	if(soundPlayer!=null)soundPlayer.seekTo(currentTimeLine);
            	currentTimeLine = 0;
            }
            StartMediaPlayers();
        }
    }
    
    /**
     * Sizes the surface buffer to the display; when the display width differs from the width read
     * in SetVideoSize, the display width is used.
     */
    private void SetSurfaceSize()
    {
    	Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;
		if(width != videoWidth)
		{
			videoWidth = width;
			videoHeight = (width / videoWidth) * height; 
		}
		surfaceHolder.setFixedSize(videoWidth,videoHeight);
    }

    public boolean canSeekBackward() 
    {
        return true;
    }

    public boolean canSeekForward() 
    {
        return true;
    }

	@Override
	public void surfaceChanged(SurfaceHolder sh, int f, int w, int h) 
	{
		LogMessage("surfaceChanged");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder sh) 
	{
		LogMessage("surfaceDestroyed");
		// Only recorded; playback itself is stopped in onPause.
		surfaceDestroyed = true;
	}

	@Override
	public void surfaceCreated(SurfaceHolder sh) 
	{
		LogMessage("surfaceCreated called");		
		// Each new surface recreates and prepares the players from scratch.
		PlayVideo();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return super.onTouchEvent(event);
	}
	
	/**
	 * Releases without stopping and sets both references to null, so the pause and start helpers
	 * that run later find null and do nothing.
	 */
	private void ReleaseMediaPlayer() 
	{
		if (mediaPlayer != null)
		{	
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (soundPlayer != null)
		{	
			soundPlayer.release();
			soundPlayer = null;
		}		
	}
	
	private void DoCleanUp() 
	{
		videoWidth = 0;
	    videoHeight = 0;	    
	    surfaceHolder = null;
	}
	
	private void PauseMediaPlayers()
	{
		// The audio is paused only when the video was playing, which keeps the two players in
		// step.
		if(mediaPlayer!=null && mediaPlayer.isPlaying()) 
		{
			mediaPlayer.pause();
			if (soundPlayer != null && soundPlayer.isPlaying()) 
			{
				soundPlayer.pause();
			}
		}
	}
	
	private void StartMediaPlayers()
	{
		if(mediaPlayer!=null)
		{
			mediaPlayer.start();
			if (soundPlayer != null) 
			{
				soundPlayer.start();
			}
		}
	}
	
	private void LogMessage(String message)
	{
		Log.w("AndroidVideoPlayer", message);
	}
	
	/**
	 * Holds the launch parameters read from the intent extras; filled once in
	 * ConfigureVideoPlayData.
	 */
	private class VideoPlayData
	{		
		public boolean IsPaywallVideo;
		public String VideoPath;
		public String AudioPath;
		public String UnityGameObjectName;
		public String UnityMethodName;
		public String UnityCallbackMessage;
		
		public VideoPlayData(boolean isPaywallVideo,String videoPath,String audioPath,String gameObjName,String methodName,String callbackMessageName)
		{
			IsPaywallVideo = isPaywallVideo;
			VideoPath = videoPath;
			AudioPath = audioPath;
			UnityGameObjectName = gameObjName;
			UnityMethodName = methodName;
			UnityCallbackMessage = callbackMessageName;
		}
	}		
}

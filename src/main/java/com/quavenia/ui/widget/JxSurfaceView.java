/*
 * Plays a media source on this SurfaceView through a MediaPlayer that setDataPath creates or
 * reuses. The view registers for its own surface callbacks: the player is bound to the surface
 * when it is created and released when it is destroyed. After release, setDataPath must run again
 * before play() has a player to control. The progress and time getters turn the player's
 * millisecond position and duration into a percent or a formatted clock string.
 */
package com.quavenia.ui.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class JxSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * surfaceview
	 */
	private android.view.SurfaceHolder sh = getHolder();
	/**
	 * 多媒体播放器
	 */
	private MediaPlayer mediaPlayer;
	
	/**
	 * 是否暂停
	 */
	private boolean isPause = false;

	/**
	 * 是否播放
	 */
	private boolean isPlaying = false;
	
	

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		
		
	}

	public JxSurfaceView(Context context ) {
		this(context,null);
	}

	public JxSurfaceView(Context context, AttributeSet attrs) {
		this(context,attrs,0);
	}

	public JxSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// 注册surface生命周期回调
		sh.addCallback(this);
	}

	//设置播放路径
	public void setDataPath(final String path){
		if(mediaPlayer==null){
			mediaPlayer = new MediaPlayer();
		}
		// reset() puts a reused player back in the idle state, which setDataSource requires.
		// prepareAsync then returns at once while preparation continues.
		mediaPlayer.reset();
		try {
			mediaPlayer.setDataSource(path);
			mediaPlayer.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// 当surfaceview创建的时候 设置wiedo在surfaceview的哪个区域显示
		if (mediaPlayer != null) {
			// Runs when the surface appears and binds whichever player exists at that moment to
			// the holder.
			mediaPlayer.setDisplay(sh);
		}

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}

	}

	/**
	 * 实现播放或者暂停
	 */
	public void play() {
		// The isPlaying and isPause fields change only through this toggle, stop() and their
		// setters, and the setters do not touch the player.
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				isPause = true;
				isPlaying = false;
			} else {
				isPause = false;
				isPlaying = true;
				mediaPlayer.start();
			}
		}
	}
	
	/**
	 * 停止
	 * 
	 */
	public void stop() {
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			// Paused at the start rather than stopped, so play() can start it again.
			mediaPlayer.pause();
			mediaPlayer.seekTo(0);
			isPlaying = false;
		}
	}

	/**
	 * 实现进度条的跳转
	 * @param progress 当前进度
	 */
	public void seekTo(int progress) {

		if (mediaPlayer != null) {
			// 先获取总长度
			int duration = mediaPlayer.getDuration();
			// 获取跳转到的位置 = 当前进度 * 总长度 / 进度条最大值 100
			int position = (progress * duration) / 100;
			mediaPlayer.seekTo(position);
		}

	}
	
	/**
	 * 返回当前播放的百分比
	 * @return
	 */
	public int getProgress(){
		int progress = 0;
		if(mediaPlayer!=null){
			int duration = mediaPlayer.getDuration();
			int currentPosition = mediaPlayer.getCurrentPosition();
			// Percent played, e.g. 30000 ms of 120000 ms gives 25. A duration of 0 or less yields
			// 0 instead of dividing.
			progress = duration > 0 ? currentPosition*100/duration : 0;
		}
		return progress;
	}
	
	/**
	 * 得到当前播放时间
	 * @return
	 */
	public String getCurrentTime(){
		String currentTime = "";
		if(mediaPlayer!=null){
			long currentPosition = mediaPlayer.getCurrentPosition();
			long millis = currentPosition % 1000;
			// A remainder above 500 ms rounds up to the next second: 61700 ms becomes 62700, i.e.
			// 62 seconds, formatted as 01:02, while 61500 stays 61 seconds. With no player, the
			// result is an empty string.
			if (millis > 500) {
				currentPosition += 1000;
			}
			currentTime += DateUtils.formatElapsedTime(currentPosition / 1000);
		}
		return currentTime;
	}
	
	/**
	 * 得到总的播放时间
	 * @return
	 */
	public String getDuration(){
		String duration = "";
		if(mediaPlayer!=null){
			long durationMs = mediaPlayer.getDuration();
			long millis = durationMs % 1000;
			// Applies the same half-second rounding as getCurrentTime, here to the total duration.
			if (millis > 500) {
				durationMs += 1000;
			}
			duration += DateUtils.formatElapsedTime(durationMs / 1000);
		}
		return duration;
	}

	public boolean isPlaying() {
		return isPlaying;
	}

	public void setPlaying(boolean isPlaying) {
		this.isPlaying = isPlaying;
	}

	public boolean isPause() {
		return isPause;
	}

	public void setPause(boolean isPause) {
		this.isPause = isPause;
	}

	public MediaPlayer getMediaPlayer() {
		return mediaPlayer;
	}

	public void setMediaPlayer(MediaPlayer mediaPlayer) {
		this.mediaPlayer = mediaPlayer;
	}

	/**
	 * Releases the player the same way surfaceDestroyed does, for callers that end playback while
	 * the surface still exists.
	 */
	public void destroy() {
		if(mediaPlayer!=null){
			mediaPlayer.release();
			mediaPlayer = null;
		}
		
	}
}

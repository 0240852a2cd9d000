/*
 * Plays voice files through one shared Android MediaPlayer and reports how each playback ends,
 * with the path from the most recent Play, to the one registered callback. Play resets the player
 * and starts preparing it in the background. onPrepared then starts playback only while
 * lastStateIsStop is false, so a Stop that arrives during preparation keeps the sound from
 * starting. Pause, ResumePlay and Stop work together through the isPaused flag. onError resets the
 * player, replaces it after a media-server death, and reports a result code.
 */
package com.alvivan.im;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.alvivan.im.IAudioPlayCallback.PlayErrorcode;

import java.io.File;

/**
 * 语音播放器
 */
public class AudioPlayer implements MediaPlayer.OnCompletionListener,
									MediaPlayer.OnPreparedListener,
									MediaPlayer.OnErrorListener {
	private static String				TAG					= "YIMAudioPlayer";
	private static AudioPlayer			_instance			= null;
	private MediaPlayer					mediaPlayer			= null;
	private boolean						isPaused			= false;
	/**
	 * Play sets this to false just before prepareAsync. Stop, or a failure during setup, sets it
	 * back to true.
	 */
	private boolean						lastStateIsStop		= true;
	private IAudioPlayCallback			playerCallback		= null;
	private String						playPath			= "";
	private float						volume				= 1.0f;
	
	/**
	 * 创建播放器并注册回调
	 */
	public AudioPlayer() {
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
	}
	
	/**
	 * 获取音频播放单例对象
	 */
	public static AudioPlayer GetInstance() {
		if (_instance == null) {
			_instance = new AudioPlayer();
		}
		return _instance;
	}
	
	/**
	 * 设置音频播放回调对象
	 */
	public void SetPlayCallback(IAudioPlayCallback callback) {
		playerCallback = callback;
	}
	
	public void SetVolume(float volume) {
		Log.d(TAG, "SetVolume: " + volume);
		// The stored level is used for both channels only at the next Play, so a sound that is
		// already playing keeps its current volume.
		this.volume = volume;
	}

	/**
	 * 是否正在播放
	 */
	public boolean IsPlaying() {
		if (mediaPlayer != null) {
			return mediaPlayer.isPlaying();
		} else {
			return false;
		}
	}
	
	/**
	 * 播放指定的语音文件
	 */
	public PlayErrorcode Play(String strPath) {
		File file = new File(strPath);
		// A missing file is rejected before the player is touched, so anything already playing
		// keeps playing.
		if (!file.exists()) {
			return PlayErrorcode.ERRORCODE_FILE_NOT_EXIST;
		}
		
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnErrorListener(this);
		}
		
		if (mediaPlayer == null) {
			return PlayErrorcode.ERRORCODEE_UNKNOW;
		}
		isPaused = false;
		PlayErrorcode ret = PlayErrorcode.ERRORCODEE_SUCCESS;
		// A sound that is still playing is stopped and replaced. The call then reports
		// ERRORCODE_PLAYING instead of success, even though the new file is still set up.
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
			ret = PlayErrorcode.ERRORCODE_PLAYING;
		}
		this.playPath = strPath;

		try {
			// Reset returns the player to its idle state, so setDataSource is legal whatever state
			// the previous playback left behind.
			mediaPlayer.reset();
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setDataSource(strPath);
			lastStateIsStop = false;
			mediaPlayer.setVolume(volume, volume); // 设置音量
			mediaPlayer.prepareAsync(); // prepare后在onPrepared()中调用mediaPlayer.start()
			Log.d(TAG, "prepareAsync4");
		} catch (Exception e) {
			lastStateIsStop = true;
			e.printStackTrace();
			return PlayErrorcode.ERRORCODEE_UNKNOW;
		}
		// The result covers setup only. Preparation and playback failures arrive later through
		// onError.
		return ret;
	}
	
	/**
	 * 暂停播放
	 */
	public boolean Pause() {
		// With no player this reports true, but with a player that is not playing it reports
		// false.
		if (mediaPlayer == null) {
			return true;
		}

		if (mediaPlayer.isPlaying()) {
			try {
				mediaPlayer.pause();
				isPaused = true;
			} catch (IllegalStateException e) {
				e.printStackTrace();
				isPaused = false;
			}
			return isPaused;
		}
		return false;
	}
	
	/**
	 * 恢复播放
	 */
	public boolean ResumePlay(){
		if (mediaPlayer == null)
		{
			return false;
		}
		// Only a pause recorded by Pause is resumed, so a player that finished or was stopped is
		// not restarted.
		if (isPaused && !mediaPlayer.isPlaying()) {
			mediaPlayer.start();
			return true;
		}
		return false;
	}
	
	/**
	 * 是否暂停中
	 */
	public boolean IsPaused(){
		return isPaused;
	}
	
	/**
	 * 停止播放
	 */
	public PlayErrorcode Stop() {
		// Set first, so that a player still preparing does not start in onPrepared.
		lastStateIsStop = true;
		// A paused player is not playing, so isPaused is what lets Stop end it.
		if (mediaPlayer != null && (mediaPlayer.isPlaying() || isPaused)) {
			isPaused = false;
			try {
				mediaPlayer.stop();
			} catch (IllegalStateException e) {
				return PlayErrorcode.ERRORCODEE_UNKNOW;
			}

			return PlayErrorcode.ERRORCODEE_SUCCESS;
		} else {
			return PlayErrorcode.ERRORCODE_NOT_START_PLAY;
		}
	}
	
	/**
	 * 语音播放完成
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.d(TAG, "onCompletion");
		// The player is reset to idle before success is reported with the path from the last Play.
		mediaPlayer.reset();
		if (playerCallback != null) {
			playerCallback.OnPlayCompletion(PlayErrorcode.ERRORCODEE_SUCCESS, playPath);
		}
	}
	
	/**
	 * 语音播放器准备完成
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.d(TAG, "onPrepared");
		if (lastStateIsStop == false) {
			Log.d(TAG, "start play");
			mediaPlayer.start();
		}
	}

	/**
	 * 出错回调
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.d(TAG, "what:" + what + " extra:" + extra);
		if (mediaPlayer != null) {
			mediaPlayer.reset();
		}
		
		PlayErrorcode ret = PlayErrorcode.ERRORCODEE_UNKNOW;
		// A media server that died leaves the player unusable, so it is released and replaced with
		// a new one that has the same listeners.
		if(MediaPlayer.MEDIA_ERROR_SERVER_DIED == what){
			if (null != mediaPlayer) {
				mediaPlayer.release();
			}
			
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnErrorListener(this);
		}
		// Any other code is reported as unknown.
		if(MediaPlayer.MEDIA_ERROR_UNSUPPORTED == extra) {
			ret = PlayErrorcode.ERRORCODEE_NOTSUPPORT;
		} else if(MediaPlayer.MEDIA_ERROR_TIMED_OUT == extra) {
			ret = PlayErrorcode.ERRORCODE_TIMEOUT;
		}
		
		if (playerCallback != null) {
			playerCallback.OnPlayCompletion(ret, playPath);
		}
		// Returning true tells MediaPlayer the error is handled, so onCompletion is not called as
		// well.
		return true;
	}
}

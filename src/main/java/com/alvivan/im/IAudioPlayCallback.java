/*
 * Callback that receives the outcome of playing a voice file, as one of the enum codes together
 * with the file's path.
 */
package com.alvivan.im;

/**
 * 语音播放结果回调
 */
public interface IAudioPlayCallback {

	enum PlayErrorcode {
		ERRORCODEE_SUCCESS,
		ERRORCODEE_UNKNOW,
		ERRORCODEE_NOTSUPPORT,
		ERRORCODE_TIMEOUT,
		ERRORCODE_FILE_NOT_EXIST,
		ERRORCODE_PLAYING,
		ERRORCODE_NOT_START_PLAY,
	}

	void OnPlayCompletion(PlayErrorcode errorcode, String path);
}

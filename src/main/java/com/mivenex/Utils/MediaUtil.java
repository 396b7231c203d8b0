/*
 * Plays a 150 ms acknowledge tone on the notification stream, creating one ToneGenerator on first
 * use and reusing it.
 */
package com.mivenex.Utils;

import android.media.AudioManager;
import android.media.ToneGenerator;

public class MediaUtil {
	private static ToneGenerator _tone;

	/**
	 * 设备命令应答提示音
	 */
	public static void onCommand(String trcd) {
		if (_tone == null) _tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80);
		_tone.startTone(ToneGenerator.TONE_PROP_ACK, 150);
	}
}

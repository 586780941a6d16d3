/*
 * Stand-in for the outside library's audio helper (stubs/): written here from its callers. Records
 * with MediaRecorder and plays with MediaPlayer.
 */
package com.callalor.library;

import android.media.MediaPlayer;
import android.media.MediaRecorder;

import com.callalor.library.utils.MLog;

import java.io.IOException;

public class AudioHelper {

	private static AudioHelper instance;

	private MediaRecorder recorder;

	private MediaPlayer player;

	public static synchronized AudioHelper getInstance() {
		if (instance == null) {
			instance = new AudioHelper();
		}
		return instance;
	}

	public void startRecord(String path) {
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(path);
		try {
			recorder.prepare();
			recorder.start();
		} catch (IOException e) {
			MLog.i("record failed: " + e);
			recorder = null;
		}
	}

	public int getAmplitude() {
		return recorder == null ? 0 : recorder.getMaxAmplitude();
	}

	public void stop() {
		if (recorder != null) {
			try {
				recorder.stop();
			} catch (RuntimeException e) {
				MLog.i("record stop failed: " + e);
			}
			recorder.release();
			recorder = null;
		}
	}

	public void playAudio(String path) {
		stopPlayAudio();
		player = new MediaPlayer();
		try {
			player.setDataSource(path);
			player.prepare();
			player.start();
		} catch (IOException e) {
			MLog.i("play failed: " + e);
			stopPlayAudio();
		}
	}

	public boolean isAudioPlaying() {
		return player != null && player.isPlaying();
	}

	public void stopPlayAudio() {
		if (player != null) {
			player.release();
			player = null;
		}
	}
}

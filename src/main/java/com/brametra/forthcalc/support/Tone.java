/*
 * Builds a whole 16-bit mono sine wave at 44100 Hz in memory, hands it to a static AudioTrack and
 * starts it. The track releases itself when playback reaches the last frame, and play returns
 * without waiting.
 */
package com.brametra.forthcalc.support;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays a sine tone, for the tone word.
 */
public class Tone {
  private static final int SAMPLE_RATE = 44100;

  public static void play(int millis, double hz) {
    // 200 ms gives 8820 frames, or 17640 bytes.
    int frames = SAMPLE_RATE * millis / 1000;
    // 16-bit samples, little-endian
    byte[] pcm = new byte[2 * frames];
    for (int i = 0; i < frames; i++) {
      short sample = (short) (Math.sin(2 * Math.PI * hz * i / SAMPLE_RATE) * Short.MAX_VALUE);
      pcm[2 * i] = (byte) sample;
      pcm[2 * i + 1] = (byte) (sample >> 8);
    }
    AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
        Math.max(2, pcm.length), AudioTrack.MODE_STATIC);
    track.write(pcm, 0, pcm.length);
    track.setNotificationMarkerPosition(frames);
    track.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
      @Override
      public void onMarkerReached(AudioTrack played) {
        played.release();
      }

      @Override
      public void onPeriodicNotification(AudioTrack played) {
        // no periodic notifications are asked for
      }
    });
    track.play();
  }
}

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
    short[] samples = new short[SAMPLE_RATE * millis / 1000];
    for (int i = 0; i < samples.length; i++) {
      samples[i] = (short) (Math.sin(2 * Math.PI * hz * i / SAMPLE_RATE) * Short.MAX_VALUE);
    }
    AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
        Math.max(2, samples.length * 2), AudioTrack.MODE_STATIC);
    track.write(samples, 0, samples.length);
    track.setNotificationMarkerPosition(samples.length);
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

/*
 * Stand-in for the Nokia Sound API, which no registry serves: the phone's sound device, with no
 * audio here. getState follows the calls made on it.
 */
package com.nokia.mid.sound;

public class Sound
{
  public static final int FORMAT_WAV = 5;

  public static final int SOUND_PLAYING = 0;

  private static final int SOUND_STOPPED = 1;

  private static final int SOUND_UNINITIALIZED = 3;

  private int state = SOUND_UNINITIALIZED;

  public Sound(byte[] data, int type)
  {
    init(data, type);
  }

  public void init(byte[] data, int type)
  {
    state = SOUND_STOPPED;
  }

  /**
   * Stays playing, where Nokia's Sound stops at playback end.
   */
  public void play(int loop)
  {
    state = SOUND_PLAYING;
  }

  public void stop()
  {
    if (state == SOUND_PLAYING)
    {
      state = SOUND_STOPPED;
    }
  }

  public void release()
  {
    state = SOUND_UNINITIALIZED;
  }

  public int getState()
  {
    return state;
  }
}

/*
 * Pairs a sound's raw WAV bytes with the player built from them.
 */
package unnamed;

import com.nokia.mid.sound.Sound;

public final class SoundSlot
{
  public byte[] data;

  public Sound sound;
}

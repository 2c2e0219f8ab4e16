package com.samsung.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the phone vendor's sound class, which is not to be had. It opens the clip resource
 * like the phone and fails the same way when it is missing, but plays nothing.
 */
public class AudioClip
{
  public AudioClip(int type, String path) throws IOException
  {
    InputStream in = AudioClip.class.getResourceAsStream(path);
    if (in == null) { throw new IOException(path); }
    in.close();
  }

  public static boolean isSupported()
  {
    return true;
  }

  public void play(int loop, int volume) {}

  public void stop() {}
}

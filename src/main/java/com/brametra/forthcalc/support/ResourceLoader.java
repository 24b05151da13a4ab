/*
 * Reads a raw resource fully into bytes, decodes it once as UTF-8 and evaluates it as one source
 * text.
 */
package com.brametra.forthcalc.support;

import android.content.res.Resources;
import android.util.Log;

import com.brametra.fcl.Fcl;
import com.brametra.fcl.Transcript;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Evaluates a library file from res/raw; a failure goes to the transcript.
 */
public class ResourceLoader {

  public static void load(Fcl fcl, Resources resources, int rawId, Transcript transcript) {
    try (InputStream in = resources.openRawResource(rawId)) {
      ByteArrayOutputStream text = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      // Decoding only after every chunk is read keeps intact a multi-byte character split across
      // two 8192-byte reads; read returns -1 at the end, which stops the loop.
      for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
        text.write(buffer, 0, n);
      }
      fcl.eval(new String(text.toByteArray(), StandardCharsets.UTF_8));
    } catch (IOException | RuntimeException e) {
      Log.w("SC", "Cannot load " + resources.getResourceEntryName(rawId), e);
      transcript.show("Cannot load " + resources.getResourceEntryName(rawId) + ": " + e.getMessage());
      transcript.cr();
    }
  }
}

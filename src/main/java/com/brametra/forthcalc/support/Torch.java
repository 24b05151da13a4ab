package com.brametra.forthcalc.support;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

/**
 * The camera LED, for the torch word: 0 on success, 1 without a camera LED, 2 when the camera
 * refuses.
 */
public class Torch {
  private static CameraManager cameraManager;

  public static void init(Context context) {
    cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
  }

  public static int torch(int status) {
    try {
      for (String id : cameraManager.getCameraIdList()) {
        Boolean flash = cameraManager.getCameraCharacteristics(id)
            .get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        if (Boolean.TRUE.equals(flash)) {
          cameraManager.setTorchMode(id, status != 0);
          return 0;
        }
      }
      return 1;
    } catch (Exception e) {
      return 2;
    }
  }
}

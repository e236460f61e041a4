package com.takusemba.cropme;

import android.graphics.Bitmap;

/**
 * Told by {@link Croppable#crop} how the crop ended: the cropped image, or why it failed.
 */
interface OnCropListener {

  void onSuccess(Bitmap bitmap);

  void onFailure(Exception e);
}

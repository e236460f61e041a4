/*
 * Package-private contract: set an image Uri, then crop with a listener.
 */
package com.takusemba.cropme;

import android.net.Uri;

interface Croppable {

  void setUri(Uri uri);

  void crop(OnCropListener listener);
}

/*
 * Turns a PixelCopy result code into a boolean for the owner: true only when the copy succeeded.
 */
package app.ui;

import android.view.PixelCopy;

public final class PixelCopyCallback implements PixelCopy.OnPixelCopyFinishedListener {
  public final EdgeToneCallback owner;

  public PixelCopyCallback(EdgeToneCallback owner) {
    this.owner = owner;
  }

  @Override
  public final void onPixelCopyFinished(int result) {
    owner.invoke(result == PixelCopy.SUCCESS);
  }
}

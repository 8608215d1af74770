/*
 * Chains image postprocessors: process copies the source into the output bitmap, then runs each
 * added postprocessor in insertion order on that output, so their effects stack; after clear,
 * process only copies.
 */
package net.calnonor.llimageview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.facebook.imagepipeline.request.BasePostprocessor;

import java.util.LinkedList;

public class CombinedPostprocessor extends BasePostprocessor {
  private LinkedList<BasePostprocessor> postprocessors;

  CombinedPostprocessor() {
    postprocessors = new LinkedList<>();
  }

  void add(BasePostprocessor pp) {
    postprocessors.addLast(pp);
  }

  void clear() {
    postprocessors.clear();
  }

  @Override
  public void process(Bitmap bitmap, Bitmap sourceBitmap) {
    Canvas canvas = new Canvas(bitmap);
    Paint paint = new Paint();
    // With an empty chain, this copy alone is the result.
    canvas.drawBitmap(sourceBitmap, 0, 0, paint);

    // Each postprocessor works in place on the result of the previous one
    for (BasePostprocessor bpp : postprocessors) {
      bpp.process(bitmap, bitmap);
    }
  }
}

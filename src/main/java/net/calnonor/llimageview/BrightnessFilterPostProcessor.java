package net.calnonor.llimageview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.facebook.imagepipeline.request.BasePostprocessor;

public class BrightnessFilterPostProcessor extends BasePostprocessor {
  private float mOffset = 0f;
  private static float inputScale = 255f;

  public void setBrightness(float brightness) {
    // Brightness is a fraction of full scale: 0.2 becomes an offset of 51 added to each colour
    // channel, and the filter clamps results to 0..255.
    mOffset = brightness * inputScale;
  }

  @Override
  public void process(Bitmap bitmap, Bitmap sourceBitmap) {
    Canvas canvas = new Canvas(bitmap);

    // Adds the same offset to the red, green and blue channels
    ColorMatrix matrix = new ColorMatrix(new float[] {1, 0, 0, 0, mOffset, 0, 1, 0, 0, mOffset, 0, 0, 1, 0, mOffset, 0, 0, 0, 1, 0});
    Paint paint = new Paint();
    paint.setColorFilter(new ColorMatrixColorFilter(matrix));
    // SRC writes the filtered pixels instead of blending them over what bitmap holds, which is the
    // source itself when chained, so alpha is kept.
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

    canvas.drawBitmap(sourceBitmap, 0f, 0f, paint);
  }
}

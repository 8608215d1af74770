package net.calnonor.llimageview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.facebook.imagepipeline.request.BasePostprocessor;

public class BWFilterPostProcessor extends BasePostprocessor {
  @Override
  public void process(Bitmap bitmap, Bitmap sourceBitmap) {
    super.process(bitmap, sourceBitmap);

    Canvas c = new Canvas(bitmap);

    ColorMatrix cm = new ColorMatrix();
    // Zero saturation maps each pixel to its luminance, giving a grayscale copy while alpha is
    // kept.
    cm.setSaturation(0f);

    Paint paint = new Paint();
    paint.setColorFilter(new ColorMatrixColorFilter(cm));

    c.drawBitmap(sourceBitmap, 0f, 0f, paint);
  }
}

package net.calnonor.llimageview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.facebook.imagepipeline.request.BasePostprocessor;

public class BWFilterPostProcessor extends BasePostprocessor {
  @Override
  public void process(Bitmap bitmap, Bitmap sourceBitmap) {
    Canvas c = new Canvas(bitmap);

    ColorMatrix cm = new ColorMatrix();
    // Zero saturation maps each pixel to its luminance, giving a grayscale copy while alpha is
    // kept.
    cm.setSaturation(0f);

    Paint paint = new Paint();
    paint.setColorFilter(new ColorMatrixColorFilter(cm));
    // SRC writes the filtered pixels instead of blending them over what bitmap holds, which is the
    // source itself when chained, so alpha is kept.
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

    c.drawBitmap(sourceBitmap, 0f, 0f, paint);
  }
}

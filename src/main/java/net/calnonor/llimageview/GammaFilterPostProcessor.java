/*
 * Applies gamma correction to a bitmap, either on the GPU through GPUImage's gamma filter or on
 * the CPU with a per-channel lookup table, as useGPU selects. The GPU path builds GPUImage from
 * the context given to setContext. process is synchronized because the CPU path rebuilds the
 * shared gammaTable on every call.
 */
package net.calnonor.llimageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.facebook.imagepipeline.nativecode.Bitmaps;
import com.facebook.imagepipeline.request.BasePostprocessor;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGammaFilter;

public class GammaFilterPostProcessor extends BasePostprocessor {
  final int MAX_SIZE = 256;
  final double MAX_VALUE_DBL = 255.0;
  final int MAX_VALUE_INT = 255;

  private float gamma = 1.0f;
  private Context context;
  private int[] gammaTable = new int[MAX_SIZE];

  public boolean useGPU = true;

  public void setGamma(float gamma) {
    this.gamma = gamma;
  }

  public void setContext(Context ctx) { this.context = ctx; }

  @Override
  public synchronized void process(Bitmap bitmap, Bitmap sourceBitmap) {
    if (useGPU) {
      GPUImage gpuImage = new GPUImage(context);
      GPUImageGammaFilter filter = new GPUImageGammaFilter(gamma);

      gpuImage.setFilter(filter);

      Bitmap filteredBitmap = gpuImage.getBitmapWithFilterApplied(sourceBitmap);
      // The GPU result is a separate bitmap, so its pixels are copied into the output bitmap.
      Bitmaps.copyBitmap(bitmap, filteredBitmap);
    } else {
      // Lookup table mapping each channel value to its gamma-corrected value
      for (int i = 0; i < MAX_SIZE; ++i) {
        // Adding 0.5 before the int cast rounds to nearest; with gamma 2.0, i = 128 gives 255 *
        // (128/255)^2 = 64.25, stored as 64.
        gammaTable[i] = Math.min(MAX_VALUE_INT, (int)(((MAX_VALUE_DBL * Math.pow(i / MAX_VALUE_DBL, gamma)) + 0.5)));
      }

      int sourceBitmapWidth = sourceBitmap.getWidth();
      int sourceBitmapHeight = sourceBitmap.getHeight();

      for(int x = 0; x < sourceBitmapWidth; ++x) {
        for(int y = 0; y < sourceBitmapHeight; ++y) {
          int color = sourceBitmap.getPixel(x, y);
          // Alpha passes through unchanged; only red, green and blue are remapped.
          bitmap.setPixel(x, y, Color.argb(Color.alpha(color),
              gammaTable[Color.red(color)],
              gammaTable[Color.green(color)],
              gammaTable[Color.blue(color)]));
        }
      }
    }
  }
}

/*
 * Checks each filter's pixel arithmetic, and the order in which a chain applies filters, by
 * running a postprocessor on a one-pixel bitmap and comparing the pixel it writes. Native code is
 * turned off before every test so bitmap copying stays in Java under Robolectric.
 */
package net.calnonor.llimageview;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.facebook.imagepipeline.core.NativeCodeSetup;
import com.facebook.imagepipeline.request.BasePostprocessor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FiltersTest {
  @Before
  public void useFrescosJavaPath() {
    NativeCodeSetup.setUseNativeCode(false);
  }

  /** Runs pp as Fresco does, on a fresh destination, and returns the one pixel it made. */
  private static int process(BasePostprocessor pp, int color) {
    // ARGB_8888 bitmaps store translucent colours premultiplied, so such a pixel may come back off
    // by rounding.
    Bitmap source = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    source.setPixel(0, 0, color);
    Bitmap dest = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    pp.process(dest, source);
    return dest.getPixel(0, 0);
  }

  @Test
  public void grayscaleIsLuminanceWithAlphaKept() {
    // Opaque 200, 50, 10 gives 79 in all three channels.
    assertEquals(Color.rgb(79, 79, 79), process(new BWFilterPostProcessor(), Color.rgb(200, 50, 10)));

    // Half transparent: alpha stays, the colour is gray (79, give or take premultiplied rounding)
    int gray = process(new BWFilterPostProcessor(), Color.argb(128, 200, 50, 10));
    assertEquals(128, Color.alpha(gray));
    assertEquals(Color.red(gray), Color.green(gray));
    assertEquals(Color.red(gray), Color.blue(gray));
    assertEquals(79, Color.red(gray), 1);
  }

  @Test
  public void brightnessAddsFractionOfFullScaleAndClamps() {
    BrightnessFilterPostProcessor brightness = new BrightnessFilterPostProcessor();
    brightness.setBrightness(0.2f);
    // 0.2 of 255 is 51, added to each channel: 100 gives 151, 250 gives 301, clamped to 255, and 0
    // gives 51.
    assertEquals(Color.rgb(151, 255, 51), process(brightness, Color.rgb(100, 250, 0)));
  }

  @Test
  public void gammaOnTheCpuUsesTheLookupTable() {
    GammaFilterPostProcessor gamma = new GammaFilterPostProcessor();
    gamma.useGPU = false;
    gamma.setGamma(2.0f);
    // Alpha 200 passes through; with gamma 2.0, 128 becomes 64 while 0 and 255 stay fixed.
    assertEquals(Color.argb(200, 64, 0, 255), process(gamma, Color.argb(200, 128, 0, 255)));
  }

  @Test
  public void chainRunsInOrderAndEmptyChainCopies() {
    BrightnessFilterPostProcessor brightness = new BrightnessFilterPostProcessor();
    brightness.setBrightness(0.2f);
    GammaFilterPostProcessor gamma = new GammaFilterPostProcessor();
    gamma.useGPU = false;
    gamma.setGamma(2.0f);
    // The same brightness and gamma objects are reused in both orders below.
    CombinedPostprocessor chain = new CombinedPostprocessor();

    // 200 brightened is 251, and 251 through gamma 2.0 is 247
    chain.add(brightness);
    chain.add(gamma);
    assertEquals(Color.rgb(247, 247, 247), process(chain, Color.rgb(200, 200, 200)));

    // 200 through gamma 2.0 is 157, and 157 brightened is 208
    chain.clear();
    chain.add(gamma);
    chain.add(brightness);
    assertEquals(Color.rgb(208, 208, 208), process(chain, Color.rgb(200, 200, 200)));

    chain.clear();
    // With nothing added, process still fills dest with the source pixel, translucent alpha
    // included.
    assertEquals(Color.argb(128, 10, 20, 30), process(chain, Color.argb(128, 10, 20, 30)));
  }
}

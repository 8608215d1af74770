/*
 * Reads filter choices from system properties, adds each chosen one to a CombinedPostprocessor in
 * a fixed order (grayscale, then brightness, then gamma) whatever order the flags come in, runs
 * the chain once from a decoded file into a new bitmap, and writes the result as PNG. A list of
 * labels mirrors the chain for the closing summary line.
 */
package net.calnonor.llimageview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.facebook.imagepipeline.core.NativeCodeSetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays Fresco's part: chains the filters asked for and runs them on a PNG.
 * mvn -q test -Dtest=FilterExample -Dimage=IN.png -Dout=OUT.png [-Dbw=true] [-Dbrightness=0.2] [-Dgamma=2.0]
 */
@RunWith(RobolectricTestRunner.class)
public class FilterExample {
  @Test
  public void run() throws IOException {
    String image = System.getProperty("image");
    String out = System.getProperty("out");
    // Missing paths print usage and return, so a bare test run passes.
    if (image == null || out == null) {
      System.out.println("usage: mvn -q test -Dtest=FilterExample -Dimage=IN.png -Dout=OUT.png"
          + " [-Dbw=true] [-Dbrightness=0.2] [-Dgamma=2.0]");
      return;
    }
    // Android's native libraries can't load on the JVM: Fresco copies bitmaps in Java instead.
    NativeCodeSetup.setUseNativeCode(false);

    CombinedPostprocessor chain = new CombinedPostprocessor();
    List<String> applied = new ArrayList<>();
    // True only when the property bw equals "true", ignoring case; an absent property means no
    // grayscale.
    if (Boolean.getBoolean("bw")) {
      chain.add(new BWFilterPostProcessor());
      applied.add("grayscale");
    }
    String brightness = System.getProperty("brightness");
    if (brightness != null) {
      BrightnessFilterPostProcessor filter = new BrightnessFilterPostProcessor();
      filter.setBrightness(Float.parseFloat(brightness));
      chain.add(filter);
      applied.add("brightness " + brightness);
    }
    String gamma = System.getProperty("gamma");
    if (gamma != null) {
      GammaFilterPostProcessor filter = new GammaFilterPostProcessor();
      // The CPU path is chosen here, matching the "(CPU)" label added below.
      filter.useGPU = false;
      filter.setGamma(Float.parseFloat(gamma));
      chain.add(filter);
      applied.add("gamma " + gamma + " (CPU)");
    }

    // decodeFile gives null for an unreadable or non-image file.
    Bitmap source = BitmapFactory.decodeFile(image);
    if (source == null) {
      throw new IOException("Not an image: " + image);
    }
    // The output is always ARGB_8888 at the source's size, whatever config the source decoded to.
    Bitmap dest = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
    chain.process(dest, source);
    try (FileOutputStream stream = new FileOutputStream(out)) {
      dest.compress(Bitmap.CompressFormat.PNG, 100, stream);
    }
    // An empty chain still copies source into dest, so the output then matches the input.
    System.out.println("Applied " + (applied.isEmpty() ? "nothing" : String.join(", ", applied))
        + " to " + image + " (" + source.getWidth() + "x" + source.getHeight() + "): wrote " + out);
  }
}

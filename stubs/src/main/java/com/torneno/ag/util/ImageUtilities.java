// Stand-in for the platform's image helpers: reads an image's width and height with javax.imageio.
package com.torneno.ag.util;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class ImageUtilities {
  public Dimension getEffectiveImageDimensions(InputStream in, String fileName) throws IOException {
    BufferedImage image = ImageIO.read(in);
    if (image == null) {
      throw new IOException(fileName + " is not an image");
    }
    return new Dimension(image.getWidth(), image.getHeight());
  }
}

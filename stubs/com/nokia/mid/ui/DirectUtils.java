// Stand-in for the Nokia UI API's DirectUtils, which no package registry serves: only the member
// that IconLoader calls. The host's mutable images have no alpha, so only the colour's RGB is filled.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectUtils
{
   public static Image createImage(int width, int height, int argb)
   {
      Image image = Image.createImage(width, height);
      Graphics g = image.getGraphics();
      // Fills are always opaque, whereas Nokia's DirectUtils keeps the given transparency.
      g.setColor(argb & 0xFFFFFF);
      g.fillRect(0, 0, width, height);
      return image;
   }
}

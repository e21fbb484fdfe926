/*
 * Cuts a strip of 16-pixel icons from one sheet into separate immutable images, with the
 * application icon in the last slot.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IconLoader
{
   public static Image[] load()
   {
      Image[] output = null;
      try
      {
         Image sheet = Image.createImage("/icons.png");
         // A 160-pixel-wide sheet gives 10 icons plus the extra slot, 11 in all.
         output = new Image[(sheet.getWidth() >> 4) + 1];
         output[output.length - 1] = Image.createImage("/icon.png");
         
         // cut the sheet into 16x16 icons
         final int n = output.length - 1;
         for (int i = 0; i < n; i++)
         {
            Image img = null;
            try
            {
               Class.forName("com.nokia.mid.ui.DirectUtils");
               // Where DirectUtils is present, the blank image is fully transparent (ARGB 0);
               // otherwise a plain mutable image is used.
               img = DirectUtils.createImage(16, 16, 0);
            }
            catch (ClassNotFoundException e)
            {
               img = Image.createImage(16, 16);
            }
            // Shifting the sheet left by 16 * i puts icon i at the image's origin.
            img.getGraphics().drawImage(sheet, -(i << 4), 0, Graphics.LEFT | Graphics.TOP);
            output[i] = Image.createImage(img);
         }
      }
      catch (IOException ioe) { }
      return output;
   }
}

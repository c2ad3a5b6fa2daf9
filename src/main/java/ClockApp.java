/*
 * Animates a clock drawn as a face inside an applet: a background thread wakes just after each
 * second, redraws the face into an off-screen image and copies it to the screen, and every few
 * seconds plays a blink by redrawing in quick steps. Colors are read from applet parameters each
 * time start runs, and stop ends the thread through the over flag and an interrupt. Hand lengths
 * and face proportions are derived from the applet size and recomputed only when it changes. The
 * eyes follow the second-hand tip, or the mouse pointer while it is inside the applet.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.net.URL;
import java.util.Date;
import java.util.Random;
import java.util.StringTokenizer;

public class ClockApp extends Applet implements Runnable
{
   final static String
     auth = "Go to author's homepage";
   final static Random
     generator = new Random();
   Thread
     clockThread;
   Image
     faceImage;
   Dimension
     oldSize;
   Color
     faceColor, backColor, noseColor,
     hourColor, minuteColor, secondColor;
   Point
     target = new Point(0,0);
   boolean
     mouseIn, over;
   int
     radius, secondLen, minuteLen, hourLen,
     faceRadius, eyeOffset, eyeRadius, pupilRadius,
     noseRadius, hourWidth, minuteWidth;
   /**
    * Height in pixels of the face-colored strip drawn over the top of each eye; 0 means open, and
    * only the animation thread changes it, during a blink.
    */
   volatile int
     eyelid;

   public boolean mouseDown (Event e, int x, int y)
   {
      try
      {
         // Any failure here, such as a malformed URL or a missing context, is ignored and the
         // click still counts as handled.
         getAppletContext().showDocument
           (new URL("http://www.applets.example/~clockman/"),
            "_blank");
      }
      catch (Exception e2)
      {
      }
      return true;
   }

   public boolean mouseEnter (Event e, int x, int y)
   {
      showStatus("Go to the applets homepage.");
      // While set, update leaves target alone, so the eyes follow mouseMove instead of the second
      // hand.
      mouseIn = true;
      return true;
   }

   public boolean mouseExit (Event e, int x, int y)
   {
      showStatus("");
      mouseIn = false;
      return true;
   }

   public String getAppletInfo()
   {
      return "ClockMan v" +
             "1.2. Author: John Example <author@mail.example>\n" +
             "http://www.applets.example/~clockman\t(Eng)\n"+
             "http://www.applets-ru.example/applet\t(Rus)";
   }

   public void start()
   {
      faceColor = parseColor(getParameter("FACE"), new Color(255, 228, 181));
      backColor = parseColor(getParameter("BACK"), Color.white);
      noseColor = parseColor(getParameter("NOSE"), Color.cyan);
      hourColor = parseColor(getParameter("HCOL"), Color.blue);
      minuteColor = parseColor(getParameter("MCOL"), Color.green);
      secondColor = parseColor(getParameter("SCOL"), Color.red);
      // Reset so that a restart after an earlier stop loops again.
      over = false;
      (clockThread = new Thread(this, "Anima")).start();
   }

   public void run()
   {
      // One Graphics serves the thread's whole life and is disposed in the finally block.
      Graphics graphics = getGraphics();
      int ticksToBlink = 10;
      try
      {
         // Each pass sleeps 1100 minus the millisecond part of now, so at 1300 ms it sleeps 800 ms
         // and wakes at 2100; the sleep always falls between 101 and 1100 ms.
         while (!over)
         {
            // wake up shortly after the next second boundary
            Thread.sleep(1100-(System.currentTimeMillis() % 1000));
            // ticksToBlink starts at 10, so the first blink comes on the
            // 11th tick.
            if (ticksToBlink-- == 0)
            {
               // blink: lower the eyelid, then raise it again
               while (eyelid <= eyeOffset)
               {
                  // Frames follow each other with no sleep, lowering the lid 4 pixels each; the
                  // lid covers the eye once it reaches eyeOffset, which equals the eye's diameter.
                  update(graphics);
                  eyelid += 4;
               }
               while (eyelid > 0)
               {
                  update(graphics);
                  eyelid -= 4;
               }
               // The 4-pixel steps can end below zero, so the lid is clamped back to fully open.
               eyelid = 0;
               // (nextInt()>>8) & 7 is 0 to 7, so the count is 1 to 8, and with the post-decrement
               // test the next blink comes 2 to 9 ticks later.
               ticksToBlink = (generator.nextInt()>>8 & 7) + 1;
               System.gc();
            }
            update(graphics);
         }
      }
      catch (InterruptedException e)
      {
      }
      finally
      {
         graphics.dispose();
         System.gc();
      }
   }

   public void stop()
   {
      over = true;
      if (clockThread != null)
      {
         // The interrupt wakes a sleeping thread, so it leaves through the InterruptedException
         // path instead of after its next tick.
         clockThread.interrupt();
      }
      clockThread = null;
   }

   /**
    * Synchronized because both the animation thread and AWT painting call it, and they share
    * faceImage, target and the size fields.
    */
   public synchronized void update(Graphics g)
   {
      Date d = new Date();
      Dimension size = size();
      radius = Math.min(size.width, size.height) >> 1;
      if (oldSize == null || size.width != oldSize.width ||
          size.height != oldSize.height)
      {
         faceImage = null;
         System.gc();
         faceImage = createImage(size.width, size.height);
         oldSize = size;
         // For radius 100: secondLen 94, minuteLen 75, hourLen 50, faceRadius 88, eyeOffset 44,
         // eyeRadius 22, pupil and nose 11, hourWidth 10, minuteWidth 5.
         secondLen = radius - (radius >> 4);
         minuteLen = radius - (radius >> 2);
         hourLen = radius >> 1;
         faceRadius = radius - (radius >> 3);
         eyeOffset = faceRadius >> 1;
         eyeRadius = eyeOffset >> 1;
         pupilRadius = eyeRadius >> 1;
         noseRadius = pupilRadius;
         hourWidth = noseRadius - (noseRadius >> 3);
         minuteWidth = noseRadius >> 1;
      }
      // The frame is built off screen and copied with one drawImage, so a half-drawn face is never
      // shown.
      Graphics offScreenG = faceImage.getGraphics();
      int sec = d.getSeconds();
      double curRad =  Math.PI * sec / 30.0;
      if (!mouseIn)
      {
         // Target is the second-hand tip relative to the centre; at 15 seconds it is (secondLen,
         // 0).
         target.x = (int) (Math.sin(curRad) * secondLen);
         target.y = - (int) (Math.cos(curRad) * secondLen);
      }
      if (backColor != null)
      {
         offScreenG.setColor(backColor);
         offScreenG.fillRect(0, 0, size.width, size.height);
      }
      else
      {
         offScreenG.clearRect(0, 0, size.width, size.height);
      }
      offScreenG.translate(size.width >> 1, size.height >> 1);
      offScreenG.setColor(faceColor);
      offScreenG.fillOval(-faceRadius, -faceRadius,
                          faceRadius << 1, faceRadius << 1);
      drawEye(offScreenG, -eyeOffset + pupilRadius, -eyeOffset,
              eyeRadius, pupilRadius, target);
      drawEye(offScreenG, eyeOffset - pupilRadius, -eyeOffset,
              eyeRadius, pupilRadius, target);
      offScreenG.setColor(Color.black);
      // mouth: two half arcs whose height follows the second hand
      int curA = (int) (Math.sin(curRad)*pupilRadius), bot = 180, top = 0;
      // A negative sine swaps which halves the two arcs draw, so the wavy mouth flips between the
      // first and second half-minute; at 0 and 30 seconds curA is 0 and a straight line is drawn
      // instead.
      if (curA < 0)
      {
         curA = - curA;
         bot = 0;
         top = 180;
      }
      if (curA == 0)
      {
         offScreenG.drawLine(- eyeOffset, eyeOffset, eyeOffset, eyeOffset);
      }
      else
      {
         offScreenG.drawArc(-eyeOffset, eyeOffset - curA,
                            eyeOffset, curA << 1, bot, 180);
         offScreenG.drawArc(0, eyeOffset - curA,
                            eyeOffset, curA << 1, top, 180);
      }
      int min = d.getMinutes();
      // The hour angle includes the minute fraction: 3:30 gives 3.5·π/6, 105 degrees clockwise
      // from twelve, and hours 12 to 23 land on the same angles as 0 to 11.
      drawArrow(offScreenG,
                (d.getHours() + min / 60.0) * Math.PI / 6.0, hourWidth, hourLen, hourColor);
      drawArrow(offScreenG,
                (min + sec / 60.0) * Math.PI / 30.0, minuteWidth, minuteLen, minuteColor);
      drawArrow(offScreenG, sec * Math.PI / 30.0, 2, secondLen, secondColor);
      offScreenG.setColor(noseColor);
      offScreenG.fillOval(-(noseRadius>>1), -(noseRadius>>1), noseRadius, noseRadius);
      g.drawImage(faceImage, 0, 0, null);
      offScreenG.dispose();
   }

   public void paint(Graphics g)
   {
      update(g);
   }

   final static private void drawArrow(Graphics g, double rad,
                                       int w, int l, Color c)
   {
      g.setColor(c);
      // For rad 0 and w 10, w becomes 9, the tip lands at (0, -l) and the base corners at (5, 5)
      // and (-5, 5), so the triangle's base sits just behind the centre.
      l <<= 1;
      w--;
      int[] xPoints = new int[3];
      int[] yPoints = new int[3];
      // l was doubled to make up for the halving, so the tip lands at (sin·l, -cos·l).
      double halfSin = Math.sin(rad)/2.0;
      double halfCos = Math.cos(rad)/2.0;
      xPoints[0] = (int) Math.round(halfSin * l);
      yPoints[0] = - (int) Math.round(halfCos * l);
      xPoints[1] = (int) Math.round(w * (halfCos - halfSin));
      yPoints[1] = (int) Math.round(w * (halfCos + halfSin));
      xPoints[2] = - (int) Math.round(w * (halfCos + halfSin));
      yPoints[2] = (int) Math.round(w * (halfCos - halfSin));
      g.fillPolygon(xPoints, yPoints, 3);
      // The centre-to-tip line keeps thin hands visible; with w 2 the base corners are only one
      // pixel from the centre.
      g.drawLine(0, 0, xPoints[0], yPoints[0]);
   }

   final private void drawEye(Graphics g, int x, int y, int re, int rp,
                              Point p)
   {
      double dx, dy;
      // The pupil shifts toward the target along a unit vector by re - rp, so it stays inside the
      // white; a target within pupilRadius of the eye centre leaves the pupil centred and avoids
      // dividing by a tiny distance.
      double distance = Math.sqrt((p.x - x)*(p.x - x) + (p.y - y)*(p.y - y));
      if (Math.abs(distance) > pupilRadius)
      {
         dx = (p.x - x) / distance;
         dy = (p.y - y) / distance;
      }
      else
      {
         dx = dy = 0;
      }
      g.setColor(Color.white);
      g.fillOval(x - re, y - re, re << 1, re << 1);
      g.setColor(Color.black);
      g.fillOval(x - rp + (int)(dx * (re - rp)),
                 y - rp + (int)(dy * (re - rp)), rp << 1, rp << 1);
      g.setColor(faceColor);
      // The lid is a face-colored rectangle hanging from the eye's top edge, eyelid pixels tall.
      g.fillRect(x - re, y - re, re << 1, eyelid);
   }

   public boolean mouseMove(Event evt, int x, int y)
   {
      // oldSize stays null until the first update has sized the face, so earlier moves are
      // ignored; coordinates are shifted to the centre-based system update draws in.
      if (oldSize != null)
      {
         target.x = x - (oldSize.width >> 1);
         target.y = y - (oldSize.height >> 1);
         repaint();
      }
      return true;
   }

   // accepts "#rrggbb" or three decimal components separated by spaces, ';' or ','
   final private static Color parseColor(String str, Color c)
   {
      if (str == null || str.length() < 2)
      {
         return c;
      }
      try
      {
         if (str.charAt(0) == '#')
         {
            // The hex digits give red, green and blue, and the OR forces the alpha byte to opaque.
            return new Color(Integer.parseInt(str.substring(1), 16)
                             | 0xff000000);
         }
         StringTokenizer tokenizer = new StringTokenizer(str, " ;,");
         // The starting 0xff becomes the alpha byte after three 8-bit shifts, so "255,128,0"
         // yields 0xffff8000.
         int res = 0x00000ff;
         for (int i = 0; i < 3; i++)
         {
            res = (res<<8) | Integer.parseInt(tokenizer.nextToken());
         }
         return new Color(res);
      }
      catch (Exception e)
      {
         // Non-numeric parts and fewer than three tokens both fall back to the default color.
         return c;
      }
   }

}

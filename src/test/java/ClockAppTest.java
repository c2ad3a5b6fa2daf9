/*
 * Tests for ClockApp that run a real applet inside a Frame and check its fields, its pixels and
 * what it sends to its host. show() installs a proxy host, places the applet at 200x200 and starts
 * it. still() then stops the animation thread, so pixels come only from draw(), which paints into
 * a 200x200 image that near() and looksAt() sample. close() runs after each test, halting any
 * thread still set and disposing the frame.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;

// Each test shows a real ClockApp in a Frame, with a host of its own that hands out the page's
// parameters and records what showStatus and showDocument receive.
public class ClockAppTest
{
   /**
    * params answers getParameter; said keeps only the latest arguments per method name, formatted
    * by Arrays.toString, so the tests compare strings such as "[]".
    */
   final Map<String, String>
     params = new HashMap<>(), said = new HashMap<>();
   final Frame
     frame = new Frame();
   /**
    * Same size as the applet's bounds, so image pixels map one to one onto applet coordinates,
    * with the centre at (100,100).
    */
   final BufferedImage
     image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
   ClockApp
     app;

   // counts the animation thread's updates and sees the eyelid go down and up again
   static class Blinker extends ClockApp
   {
      volatile int
        ticks;
      volatile boolean
        down, up;

      public void update(Graphics g)
      {
         // Only updates from the animation thread are counted, so paints made through draw() on
         // the event thread never move ticks or the blink flags.
         if (!EventQueue.isDispatchThread())
         {
            ticks++;
            // down latches once the eyelid is partly closed; up latches only when it is open again
            // after that, so up marks one whole blink.
            down |= eyelid > 0;
            up |= down && eyelid == 0;
         }
         super.update(g);
      }
   }

   ClockApp show(ClockApp applet, String... pairs)
   {
      // Arguments alternate key then value; an odd count throws on pairs[i + 1].
      for (int i = 0; i < pairs.length; i += 2)
      {
         params.put(pairs[i], pairs[i + 1]);
      }
      // One proxy implements both interfaces, so getAppletContext can return the proxy itself.
      applet.setStub((AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(),
         new Class<?>[] {AppletStub.class, AppletContext.class}, (host, m, args) ->
         {
            switch (m.getName())
            {
               case "getParameter": return params.get(args[0]);
               case "getAppletContext": return host;
               case "isActive": return true;
               // Both names record their arguments, then fall through to return null.
               case "showStatus": case "showDocument":
                  said.put(m.getName(), Arrays.toString(args));
               default: return null;
            }
         }));
      // With a null layout, the applet keeps the exact bounds set below.
      frame.setLayout(null);
      frame.add(applet);
      applet.setBounds(0, 0, 200, 200);
      frame.setSize(240, 240);
      frame.setVisible(true);
      applet.start();
      return app = applet;
   }

   // started and stopped as the host does, so that only draw() paints it afterwards
   void still(String... pairs) throws Exception
   {
      show(new ClockApp(), pairs);
      halt();
   }

   void halt() throws Exception
   {
      // Read before stop(), so the join below waits on the thread that was running, whatever
      // stop() does to the field.
      Thread t = app.clockThread;
      app.stop();
      t.join(2000);
      assertFalse(t.isAlive());
   }

   @After
   public void close() throws Exception
   {
      if (app != null && app.clockThread != null)
      {
         halt();
      }
      frame.dispose();
   }

   // updates on the event thread, where the host's own paints come
   void draw() throws Exception
   {
      // invokeAndWait blocks until the paint finishes, so pixel reads that follow see a complete
      // frame.
      EventQueue.invokeAndWait(() -> app.update(image.getGraphics()));
   }

   static boolean await(BooleanSupplier done, long ms) throws InterruptedException
   {
      // done is tested before the deadline on each pass, polling every 20 ms, so a condition
      // already true returns true at once.
      for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean(); Thread.sleep(20))
      {
         if (System.currentTimeMillis() > end)
         {
            return false;
         }
      }
      return true;
   }

   int rgb(int x, int y)
   {
      // The mask drops the alpha byte so colours compare as plain 0xRRGGBB.
      return image.getRGB(x, y) & 0xffffff;
   }

   // whether colour c is within a pixel of the point r from the centre at deg degrees clockwise from 12
   boolean near(double deg, int r, Color c)
   {
      // For example, deg 90 and r 85 give x = 185, y = 100.
      int x = 100 + (int) Math.round(Math.sin(Math.toRadians(deg)) * r);
      int y = 100 - (int) Math.round(Math.cos(Math.toRadians(deg)) * r);
      // A 3x3 window absorbs rounding in both the hand drawing and this calculation.
      for (int i = -1; i <= 1; i++)
      {
         for (int j = -1; j <= 1; j++)
         {
            if (rgb(x + i, y + j) == (c.getRGB() & 0xffffff))
            {
               return true;
            }
         }
      }
      return false;
   }

   // whether both pupils (the black inside each eye) sit 11 pixels from the eye's centre towards t
   boolean looksAt(Point t)
   {
      for (int ex : new int[] {67, 133})
      {
         double sx = 0, sy = 0, n = 0;
         for (int x = ex - 22; x <= ex + 22; x++)
         {
            for (int y = 34; y <= 78; y++)
            {
               // The pupil centre is the centroid of the black pixels inside an eye of radius 22
               // centred at (ex, 56).
               if (rgb(x, y) == 0 && Math.hypot(x - ex, y - 56) < 22)
               {
                  sx += x;
                  sy += y;
                  n++;
               }
            }
         }
         // t is relative to the centre, so t + 100 is the point in image coordinates, and d is its
         // distance from the eye.
         double d = Math.hypot(t.x + 100 - ex, t.y + 100 - 56);
         // The expected pupil is 11 pixels along the unit vector towards t; an error up to 4
         // pixels is accepted.
         if (Math.hypot(sx / n - ex - 11 * (t.x + 100 - ex) / d,
                        sy / n - 56 - 11 * (t.y + 100 - 56) / d) > 4)
         {
            return false;
         }
      }
      return true;
   }

   @Test
   public void drawsTheFace() throws Exception
   {
      still();
      draw();
      assertEquals(0xffffff, rgb(0, 0));
      // The face colour is checked at two opposite points, since a hand may cover one of them.
      assertTrue(rgb(20, 100) == 0xffe4b5 || rgb(180, 100) == 0xffe4b5);
      assertEquals(0x00ffff, rgb(100, 100));
   }

   @Test
   public void readsColourParameters() throws Exception
   {
      // These cover hex, space-, semicolon- and comma-separated values; "1,2" has too few parts
      // and "a,b,c" is not numeric, so both keep their defaults.
      still("FACE", "#102030", "BACK", "1 2 3", "NOSE", "4;5;6", "HCOL", "7,8,9",
            "MCOL", "1,2", "SCOL", "a,b,c");
      assertEquals(new Color(0x10, 0x20, 0x30), app.faceColor);
      assertEquals(new Color(1, 2, 3), app.backColor);
      assertEquals(new Color(4, 5, 6), app.noseColor);
      assertEquals(new Color(7, 8, 9), app.hourColor);
      assertEquals(Color.green, app.minuteColor);
      assertEquals(Color.red, app.secondColor);
      // After an empty value, start() reads the parameters again and restores the default face
      // colour.
      params.put("FACE", "");
      app.start();
      assertEquals(new Color(255, 228, 181), app.faceColor);
   }

   @Test
   public void handsTellTheTime() throws Exception
   {
      still();
      Calendar before = Calendar.getInstance();
      draw();
      boolean second = false, hour = false;
      // The time is read both before and after the paint, so a second rolling over during draw()
      // still matches one of them.
      for (Calendar t : new Calendar[] {before, Calendar.getInstance()})
      {
         int s = t.get(Calendar.SECOND), m = t.get(Calendar.MINUTE);
         // At 3:30 the hour angle is (3 + 0.5) * 30 = 105 degrees.
         double h = (t.get(Calendar.HOUR) + m / 60.0) * 30;
         second |= near(s * 6, 85, Color.red);
         // the minute or second hand may lie over the hour hand
         double covered = Math.min(Math.abs(Math.IEEEremainder(h - (m + s / 60.0) * 6, 360)),
                                   Math.abs(Math.IEEEremainder(h - s * 6, 360)));
         // The hour hand counts as hidden when it lies within 20 degrees of the minute or second
         // hand.
         hour |= covered < 20 || near(h, 20, Color.blue);
      }
      assertTrue(second);
      assertTrue(hour);
   }

   // where update() aims the eyes at second s when the mouse is outside
   static Point tip(int s)
   {
      // Radius 94 is secondLen at 200x200; for example, s = 15 gives (94, 0).
      return new Point((int) (Math.sin(Math.PI * s / 30) * 94), -(int) (Math.cos(Math.PI * s / 30) * 94));
   }

   @Test
   public void eyesFollowTheMouse() throws Exception
   {
      ClockApp fresh = new ClockApp();
      // On an applet that was never shown, mouseMove still leaves target at the origin.
      fresh.mouseMove(null, 5, 5);
      assertEquals(new Point(0, 0), fresh.target);
      still();
      draw();
      int s = Calendar.getInstance().get(Calendar.SECOND);
      // the mouse goes opposite the second hand, so that the two aims differ
      Point away = tip(s + 30);
      app.mouseEnter(null, away.x + 100, away.y + 100);
      app.mouseMove(null, away.x + 100, away.y + 100);
      draw();
      assertTrue(looksAt(away));
      app.mouseExit(null, away.x + 100, away.y + 100);
      draw();
      // The second may change between the reading above and the paint, so either second's tip is
      // accepted.
      assertTrue(looksAt(tip(s)) || looksAt(tip(Calendar.getInstance().get(Calendar.SECOND))));
   }

   @Test
   public void showsStatus() throws Exception
   {
      still();
      app.mouseEnter(null, 10, 10);
      assertEquals("[Go to the applets homepage.]", said.get("showStatus"));
      app.mouseExit(null, 10, 10);
      assertEquals("[]", said.get("showStatus"));
   }

   @Test
   public void clickOpensHomepage() throws Exception
   {
      still();
      assertTrue(app.mouseDown(null, 10, 10));
      assertEquals("[http://www.applets.example/~clockman/, _blank]", said.get("showDocument"));
   }

   int[] lengths()
   {
      return new int[] {app.radius, app.secondLen, app.minuteLen, app.hourLen, app.faceRadius,
                        app.eyeOffset, app.eyeRadius, app.pupilRadius, app.hourWidth,
                        app.minuteWidth};
   }

   @Test
   public void rebuildsOnResize() throws Exception
   {
      still();
      draw();
      assertArrayEquals(new int[] {100, 94, 75, 50, 88, 44, 22, 11, 10, 5}, lengths());
      // 120x100 gives radius 50, and every derived length scales with it, e.g. minuteLen goes from
      // 75 to 38.
      app.setSize(120, 100);
      draw();
      assertArrayEquals(new int[] {50, 47, 38, 25, 44, 22, 11, 5, 5, 2}, lengths());
   }

   @Test
   public void blinksByTheEleventhTick() throws Exception
   {
      Blinker blinker = (Blinker) show(new Blinker());
      // Polls up to 13 seconds for one full blink seen by the animation thread.
      assertTrue(await(() -> blinker.up, 13000));
   }

   @Test
   public void stopEndsTheThreadAndStartResumes() throws Exception
   {
      Blinker blinker = (Blinker) show(new Blinker());
      halt();
      // ticks is read after the thread has ended, so any later increase must come from a new
      // thread started by start().
      int ticks = blinker.ticks;
      blinker.start();
      assertTrue(await(() -> blinker.ticks > ticks, 2000));
   }
}

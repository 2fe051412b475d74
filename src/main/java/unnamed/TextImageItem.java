/*
 * A list item that draws a line of text beside an animated image. Its frames come either from an
 * array or from slices cut out of one strip image. startScrolling starts a ScrollTask thread,
 * which uses the static accessors here to step frameIndex, wrap it and repaint. stop ends that
 * loop for good. Text is shortened to fit the width left after the widest frame.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

public class TextImageItem
   extends ArchiveLoadTask
{
   private String text;
   // ui resources
   private Font font;
   /**
    * paint reads frames[frameIndex] directly, so this array must be set before the item is
    * painted.
    */
   private Image[] frames;
   /**
    * True while no ScrollTask loop runs. It is written on this thread and read on the task thread.
    */
   private boolean idle;
   private boolean centered;
   /**
    * Nothing shown here clears this flag, so after stop the scrolling cannot be restarted.
    */
   private boolean stopped;
   // animation data
   private int frameHeight = 0;
   private int frameWidth = 0;
   private int delay;
   private int frameIndex = 0;
   // text data
   private int textBaseline;
   private int textHeight;

   static {
      MultiME.classLoaded("ed");
   }

   /**
    * Setting idle ends the ScrollTask loop. Setting stopped keeps startScrolling from
    * restarting it.
    */
   public void stop() {
      stopped = true;
      idle = true;
   }

   public int getPriority() {
      // paint also uses this sum to place the delimiter line.
      return frameHeight + level + super.originY;
   }

   public boolean isReady() {
      return false;
   }

   public boolean canHandle(int originX, int originY) {
      return false;
   }

   /**
    * Wraps the index after nextFrame has stepped it: with 4 frames, an index of 4 becomes 0.
    */
   public static int advanceFrameMod(TextImageItem item, int count) {
      return item.frameIndex %= count;
   }

   public static int nextFrame(TextImageItem item) {
      return item.frameIndex++;
   }

   public static int getDelay(TextImageItem item) {
      return item.delay;
   }

   public static Image[] getFrames(TextImageItem item) {
      return item.frames;
   }

   public static boolean isIdle(TextImageItem item) {
      return item.idle;
   }

   public static void refreshScroll(TextImageItem item) {
      item.refreshScreen();
   }

   public void setText(String texts) {
      layoutText(texts);
      refreshScreen();
   }

   private void layoutText(String texts) {
      if(texts != null) {
         // The 4 pixels match the gap paint leaves between image and text at type + frameWidth +
         // 4. A null argument keeps the previous text.
         this.text = BaseScreen2.ellipsize(font, limit - super.originX - originY - 4 - frameWidth, texts);
      }
   }

   public void startScrolling() {
      // While idle is true no loop runs. It is cleared before the thread starts so that the loop
      // runs, and a second call cannot start another thread.
      if(idle && !stopped) {
         idle = false;
         ScrollTask task = new ScrollTask(this);
         (new Thread(task)).start();
      }
   }

   public void paint(Graphics g) {
      int dw = 0;
      // The offset is half of getScrollbarGap rounded up to even: 7 becomes 8, giving 4.
      if(centered && manager != null && type == manager.getScreenWidth() / 2) {
         int w = BaseScreen2.getScrollbarGap();
         if(w % 2 != 0) {
            w++;
         }
         dw = w / 2;
      }

      // draw text
      if(text != null) {
         g.setColor(0);
         g.setFont(font);
         // The text is centred on the frame height. With a font height of 12, textHeight is 16,
         // and with frameHeight 20 the shift is (20-12)/2 = 4.
         int ty = height + level + textBaseline;
         // This constant test always passes, so the centring always applies.
         if(0 == 0) {
            ty += (frameHeight - (textHeight - 4)) / 2;
         }
         g.drawString(text, type + frameWidth + 4 - dw, ty, Graphics.BASELINE | Graphics.LEFT);
      }
      // draw image
      Image frame = frames[frameIndex];
      if(frame != null) {
         int iy = height + level;
         if(0 != 0) {
            iy += (frameHeight - frame.getHeight()) / 2;
         }
         g.drawImage(frame, type - dw, iy, super.width);
      }
      // draw delimiter
      if(0 != 0) {
         int dy = height + getPriority() - 1;
         g.setColor(0xCD3400);
         g.drawLine(0, dy, model.getScreenWidth(), dy);
      }
   }

   /**
    * Each array element must be non-null, since every one is measured. The frame size is the
    * largest height and width found, and the idle flag starts true so that startScrolling can
    * launch the task.
    */
   public TextImageItem(int x, int y, int width, int height, int screenw, int originx, BaseScreen2 model, Image[] frames, int delay) {
      super(x, y, width, height, screenw, originx, model);
      idle = true;
      centered = false;
      stopped = false;
      // store animation data
      this.frames = frames;
      this.delay = delay;
      if(this.frames != null) {
         for(int i = 0; i < frames.length; i++) {
            int fh = this.frames[i].getHeight();
            int fw = this.frames[i].getWidth();
            if(fh > frameHeight) {
               frameHeight = fh;
            }
            if(fw > frameWidth) {
               frameWidth = fw;
            }
         }
      }
      // Leaves room for 6 pixels and the item's own x offset, measured against the screen width.
      limit = super.model.getScreenWidth() - 5 - 1 - type;
      // An odd width marks the item as centred: width 5 gives true, width 6 gives false.
      centered = (super.width & 1) == 1;
   }

   public TextImageItem(int x, int y, int width, int height, int screenw, int originx, BaseScreen2 model, Image frameStrip, int frameCount, boolean vert, int frameDelay, String text, Font font2) {
      // Passing null frames leaves the frame size at 0 until the strip is sliced below.
      this(x, y, width, height, screenw, originx, model, null, frameDelay);
      if(font2 == null) {
         this.font = BaseScreen2.getFontBySize(BaseScreen2.getDefaultFontIndex());
      }
      else {
         this.font = font2;
      }
      // store text data
      this.textBaseline = BaseScreen2.getBaselineForFont(this.font);
      // extract frames
      if(frameStrip != null && frameCount > 0) {
         // Vertical example: a 16x64 strip cut into 4 frames gives 16x16 frames. Frame i is drawn
         // at y -16i, so only cell i lands inside it.
         if(vert) {
            this.frameHeight = frameStrip.getHeight() / frameCount;
            this.frameWidth = frameStrip.getWidth();
            this.frames = new Image[frameCount];
            for(int i = 0; i < frameCount; i++) {
               Image frame = Image.createImage(this.frameWidth, this.frameHeight);
               frame.getGraphics().drawImage(frameStrip, 0, -i * this.frameHeight, Graphics.TOP | Graphics.LEFT);
               this.frames[i] = frame;
            }
         }
         else {
            // The horizontal slices work the same way along x, each one cell wide.
            this.frameHeight = frameStrip.getHeight();
            this.frameWidth = frameStrip.getWidth() / frameCount;
            this.frames = new Image[frameCount];
            for(int i = 0; i < frameCount; i++) {
               Image frame = Image.createImage(this.frameWidth, this.frameHeight);
               frame.getGraphics().drawImage(frameStrip, -i * this.frameWidth, 0, Graphics.TOP | Graphics.LEFT);
               this.frames[i] = frame;
            }
         }
      }
      // The font must be set before this line. layoutText runs last because it needs both the font
      // and frameWidth.
      this.textHeight = this.font.getHeight() + 4;
      this.layoutText(text);
   }

   public static void staticClinitSuperClone() {
      MultiME.classLoaded("ed");
   }

   public static void staticSuperCleaningRoutine() {}
}

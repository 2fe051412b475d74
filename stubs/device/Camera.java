/*
 * Stand-in for the handset's camera (capture://video and capture://image; the host has none).
 * Its sensor sees a plain scene: sky, ground and a sun that crosses the picture. The
 * VideoControl shows that scene as a preview over the given Canvas, in the rectangle the
 * application sets, while the control is visible (the emulator's screen is drawn on after each
 * repaint, as a phone's video overlay would be), and getSnapshot answers with a picture of the
 * size and encoding asked for ("encoding=jpeg&width=320&height=240"; jpeg or png; the source
 * size when none is given).
 */
package device;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.VideoControl;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;

public class Camera extends StandInPlayer implements VideoControl, DisplayRepaintListener {
    private static final int SOURCE_WIDTH = 640;
    private static final int SOURCE_HEIGHT = 480;

    private Canvas canvas;
    private int x;
    private int y;
    private int width = SOURCE_WIDTH;
    private int height = SOURCE_HEIGHT;
    private boolean visible;
    private volatile Thread refresher;

    public Camera() {
        super("video/x-rgb", "VideoControl");
    }

    public long getDuration() {
        return TIME_UNKNOWN;
    }

    /** Without a Canvas (null) the camera still takes snapshots; there is just no preview. */
    public Object initDisplayMode(int mode, Object arg) {
        if (mode != USE_DIRECT_VIDEO || arg != null && !(arg instanceof Canvas)) {
            throw new IllegalArgumentException("direct video on a Canvas only");
        }
        canvas = (Canvas) arg;
        return null;
    }

    public int getSourceWidth() {
        return SOURCE_WIDTH;
    }

    public int getSourceHeight() {
        return SOURCE_HEIGHT;
    }

    public synchronized void setDisplayLocation(int x, int y) {
        this.x = x;
        this.y = y;
        refresh();
    }

    public synchronized void setDisplaySize(int width, int height) throws MediaException {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException();
        }
        this.width = width;
        this.height = height;
        refresh();
    }

    public int getDisplayWidth() {
        return width;
    }

    public int getDisplayHeight() {
        return height;
    }

    public void setVisible(boolean visible) {
        DisplayComponent screen = screen();
        synchronized (this) {
            if (canvas == null || this.visible == visible) {
                return;
            }
            this.visible = visible;
            if (visible) {
                if (screen != null) {
                    screen.addDisplayRepaintListener(this);
                }
                refresher = new Thread(new Runnable() {
                    public void run() {
                        keepMoving();
                    }
                });
                refresher.start();
            } else {
                if (screen != null) {
                    screen.removeDisplayRepaintListener(this);
                }
                refresher = null;
            }
        }
        canvas.repaint();
    }

    public byte[] getSnapshot(String type) throws MediaException {
        String format = "png";
        int w = SOURCE_WIDTH;
        int h = SOURCE_HEIGHT;
        if (type != null) {
            String[] params = type.split("&");
            for (int i = 0; i < params.length; i++) {
                String param = params[i].trim();
                String value = param.substring(param.indexOf('=') + 1);
                if (param.startsWith("width=")) {
                    w = number(value);
                } else if (param.startsWith("height=")) {
                    h = number(value);
                } else if (value.equals("jpeg") || value.equals("jpg") || value.equals("image/jpeg")) {
                    format = "jpg";
                } else if (value.equals("png") || value.equals("image/png")) {
                    format = "png";
                } else {
                    throw new MediaException("encoding not supported: " + param);
                }
            }
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(scene(w, h), format, out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
    }

    /** Draws the preview over the emulator's screen after each repaint of the canvas. */
    public void repaintInvoked(MutableImage screen) {
        int px, py, w, h;
        synchronized (this) {
            if (!visible || getState() != STARTED) {
                return;
            }
            px = x;
            py = y;
            w = width;
            h = height;
        }
        int[] rgb = scene(w, h).getRGB(0, 0, w, h, null, 0, w);
        Graphics g = screen.getGraphics();
        g.drawRGB(rgb, 0, w, px, py, w, h, false);
    }

    /** Keeps the preview moving: the covered part of the canvas is repainted five times a second. */
    private void keepMoving() {
        while (Thread.currentThread() == refresher) {
            refresh();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected void closed() {
        setVisible(false);
    }

    private void refresh() {
        if (canvas != null && visible) {
            canvas.repaint(x, y, width, height);
        }
    }

    private static DisplayComponent screen() {
        EmulatorContext context = DeviceImpl.getEmulatorContext();
        return context != null ? context.getDisplayComponent() : null;
    }

    private static int number(String value) throws MediaException {
        try {
            int n = Integer.parseInt(value.trim());
            if (n > 0 && n <= 4096) {
                return n;
            }
        } catch (NumberFormatException e) {
        }
        throw new MediaException("bad size: " + value);
    }

    /** What the sensor sees now, at the given size. */
    private static BufferedImage scene(int w, int h) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        int horizon = h * 2 / 3;
        g.setColor(new Color(0x87CEEB));
        g.fillRect(0, 0, w, horizon);
        g.setColor(new Color(0x4C9A2A));
        g.fillRect(0, horizon, w, h - horizon);
        int r = Math.max(2, h / 8);
        int sunX = (int) ((System.currentTimeMillis() / 40) % (w + 2 * r)) - r;
        g.setColor(new Color(0xFFD700));
        g.fillOval(sunX - r, h / 4 - r, 2 * r, 2 * r);
        g.dispose();
        return image;
    }
}

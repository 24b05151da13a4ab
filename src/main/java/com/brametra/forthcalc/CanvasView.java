/*
 * Keeps a 320 by 320 off-screen bitmap that the static drawing calls paint into, and onDraw scales
 * it by a whole factor and centres it. The static calls reach the bitmap through INSTANCE, the
 * view constructed most recently, so a view must exist before any of them runs. They all share one
 * Paint that setPaint replaces. Their arguments come in the reverse of Canvas order, last
 * coordinate first.
 */
package com.brametra.forthcalc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.brametra.forthcalc.domain.CalculatorView;

public class CanvasView extends View {
  public static final int WIDTH = 320;
  public static final int HEIGHT = 320;

  private static CanvasView INSTANCE;
  private static Paint paint;

  private Bitmap bitmap;

  public CanvasView(Context context, AttributeSet attrs) {
    super(context, attrs);
    INSTANCE = this;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // A 1000 by 700 canvas gives scale min(3, 2) = 2, so the bitmap is drawn at 640 by 640. A
    // canvas narrower than 320 gives scale 0, and the max below holds each size at 1.
    int w = scale(canvas, bitmap()) * bitmap().getWidth();
    w = Math.max(1, w);
    int h = scale(canvas, bitmap()) * bitmap().getHeight();
    h = Math.max(1, h);
    Bitmap bm = Bitmap.createScaledBitmap(bitmap(), w, h, true);
    canvas.drawBitmap(bm, (canvas.getWidth() - bm.getWidth()) / 2,
            (canvas.getHeight() - bm.getHeight()) / 2, null);
  }

  private int scale(Canvas canvas, Bitmap bitmap) {
    return Math.min(canvas.getWidth() / bitmap.getWidth(),
            canvas.getHeight() / bitmap.getHeight());
  }

  public static void drawCircle(double radius, double y, double x) {
    new Canvas(INSTANCE.bitmap()).drawCircle((float) x, (float) y, (float) radius, paint());
  }

  public static void drawRect(double bottom, double right, double top,
                              double left) {
    new Canvas(INSTANCE.bitmap()).drawRect((float) left, (float) top,
            (float) right, (float) bottom, paint());

  }

  public static void drawPoint(double y, double x) {
    new Canvas(INSTANCE.bitmap()).drawPoint((float) x, (float) y, paint());
  }

  public static void drawLine(double y2, double x2, double y1, double x1) {
    new Canvas(INSTANCE.bitmap()).drawLine((float) x1, (float) y1, (float) x2, (float) y2, paint());
  }

  public static void drawText(String text, double y, double x,
                              int align) {
    var canvas = new Canvas(INSTANCE.bitmap());
    var paint = paint();
    var bounds = new Rect();
    paint.getTextBounds(text, 0, text.length(), bounds);
    // Bit 1 of align moves the text left by its width so it ends at x. Bit 2 moves it down by its
    // height so its top, not its baseline, sits near y. An align of 3 applies both.
    if ((align & 1) == 1) {
      x -= bounds.width();
    }
    if ((align & 2) == 2) {
      y += bounds.height();
    }
    canvas.drawText(text, (float) x, (float) y, paint);
  }

  public static void clear() {
    new Canvas(INSTANCE.bitmap()).drawColor(CalculatorView.LCD_COLOR);
  }

  /**
   * Replaces the shared paint for every later drawing call, with anti-aliasing kept off.
   */
  public static void setPaint(int color, double weight) {
    paint = new Paint();
    paint.setAntiAlias(false);
    paint.setColor(color);
    paint.setStrokeWidth((float) weight);
  }

  /**
   * Creates a default black paint on first use if setPaint has not run, leaving the stroke width
   * at the Paint default.
   */
  private static Paint paint() {
    if (paint == null) {
      paint = new Paint();
      paint.setAntiAlias(false);
      paint.setColor(Color.BLACK);
    }
    return paint;
  }

  /**
   * Created once and kept, so drawings accumulate across calls until clear fills the bitmap with
   * the display colour.
   */
  public Bitmap bitmap() {
    if (bitmap == null) {
      bitmap = Bitmap.createBitmap(CanvasView.WIDTH, CanvasView.HEIGHT,
              Bitmap.Config.ARGB_8888);
    }
    return bitmap;
  }
}

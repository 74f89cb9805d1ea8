/*
 * Draws text and dotted borders for Swing components. On Java 6 or later outside Mac, text goes
 * through TextRenderer; otherwise it goes to plain Graphics.drawString and refresh does nothing.
 * Dotted lines paint single pixels at even coordinates only, so parallel lines keep the same dot
 * pattern.
 */
package com.alvero.render;

import com.alvero.ProfilerEnv;
import com.alvero.util.Preconditions;

import java.awt.Graphics;

import javax.swing.JComponent;

public final class GraphicsHelper {
  /**
   * Draws text, delegating to {@link TextRenderer} on Java 6 or later when not running on Mac.
   */
  public static void drawText(JComponent jComp, Graphics g, String str, int mnemonicIndex, int x, int y) {
    Preconditions.checkNotNull(jComp);
    Preconditions.checkNotNull(g);
    if (ProfilerEnv.isJava6OrLater && !ProfilerEnv.isMac) {
      drawTextAgent(jComp, g, str, mnemonicIndex, x, y);
    } else {
      g.drawString(str, x, y);
    }
  }

  public static void refresh(JComponent jComp) {
    Preconditions.checkNotNull(jComp);
    if (ProfilerEnv.isJava6OrLater && !ProfilerEnv.isMac) {
      refreshAgent(jComp);
    }
  }

  private static void drawTextAgent(JComponent jComp, Graphics g, String str, int mnemonicIndex, int x, int y) {
    TextRenderer.drawString(jComp, g, str, mnemonicIndex, x, y);
  }

  private static void refreshAgent(JComponent jComp) {
    TextRenderer.refresh(jComp);
  }

  /**
   * Each side stops one pixel short of both ends, so no corner pixel is painted.
   */
  public static void drawBorder(Graphics g, int x1, int y1, int x2, int y2) {
    drawDottedHLine(g, x1 + 1, y1, x2 - 1);
    drawDottedVLine(g, x1, y1 + 1, y2 - 1);
    drawDottedHLine(g, x1 + 1, y2, x2 - 1);
    drawDottedVLine(g, x2, y1 + 1, y2 - 1);
  }

  /**
   * An odd start moves to the next even coordinate: x1=3, x2=8 paints dots at 4, 6 and 8. Nothing
   * is drawn when the start passes x2.
   */
  public static void drawDottedHLine(Graphics g, int x1, int y, int x2) {
    if (x1 % 2 != 0) {
      x1++;
    }

    for (int x = x1; x <= x2; x += 2) {
      g.drawLine(x, y, x, y);
    }
  }

  public static void drawDottedVLine(Graphics g, int x, int y1, int y2) {
    if (y1 % 2 != 0) {
      y1++;
    }

    for (int y = y1; y <= y2; y += 2) {
      g.drawLine(x, y, x, y);
    }
  }
}

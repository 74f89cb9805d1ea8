package com.alvero.render;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicGraphicsUtils;

/**
 * Draws text as Swing's own label UI does: with the component's text antialiasing and the
 * mnemonic underline.
 */
public final class TextRenderer {
  public static void drawString(JComponent jComp, Graphics g, String str, int underlinedIndex, int x, int y) {
    // The cast throws ClassCastException when g is not a Graphics2D.
    BasicGraphicsUtils.drawStringUnderlineCharAt(jComp, (Graphics2D) g, str, underlinedIndex, x, y);
  }

  /**
   * Installs the component's UI again, which takes up the desktop's current text settings.
   */
  public static void refresh(JComponent jComp) {
    jComp.updateUI();
  }
}

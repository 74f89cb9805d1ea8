package com.alvero.render;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicGraphicsUtils;

/**
 * Draws text the way Swing draws its own labels (the look and feel's text antialiasing), with the
 * mnemonic character underlined.
 */
public final class TextRenderer {

  public static void drawString(JComponent jComp, Graphics g, String str, int mnemonicIndex, int x, int y) {
    BasicGraphicsUtils.drawStringUnderlineCharAt(jComp, (Graphics2D) g, str, mnemonicIndex, x, y);
  }

  public static void refresh(JComponent jComp) {
    jComp.repaint();
  }
}

package com.alvero.swing;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.plaf.LabelUI;
import javax.swing.plaf.basic.BasicLabelUI;

/**
 * JLabel that always installs MultiLineLabelUI, so text containing line breaks is painted as
 * stacked lines.
 */
public final class MultiLineLabel extends JLabel {
    public MultiLineLabel(String text) {
        super(text);
    }

    /**
     * The alignment constants repeat the SwingConstants values they are compared with, so the
     * label's standard alignment settings apply unchanged.
     */
    private static final class MultiLineLabelUI extends BasicLabelUI {
        private String lastText;
        private String[] lines;

        static final int LEADING = 10;
        static final int TRAILING = 11;
        static final int LEFT = 2;
        static final int RIGHT = 4;
        static final int TOP = 1;
        static final int CENTER = 0;

        @Override
        protected String layoutCL(JLabel label, FontMetrics fontMetrics, String text, Icon icon, Rectangle viewR, Rectangle iconR, Rectangle textR) {
            // The text is split before layout so the size covers every line, not one long line.
            String result = layoutLabelText(label, fontMetrics, splitLines(text), icon, label.getVerticalAlignment(), label.getHorizontalAlignment(),
                    label.getVerticalTextPosition(), label.getHorizontalTextPosition(), viewR, iconR, textR, label.getIconTextGap());
            // An empty result means no clipping happened. The full text is then returned so
            // painting still sees every line.
            return result.equals("") ? text : result;
        }

        /**
         * Resolves LEADING and TRAILING into LEFT or RIGHT from the component orientation. A null
         * component counts as left-to-right.
         */
        public static String layoutLabelText(JComponent comp, FontMetrics fontMetrics, String[] texts, Icon icon,
                                             int verticalAlignment, int horizontalAlignment, int verticalTextPosition, int horizontalTextPosition,
                                             Rectangle viewR, Rectangle iconR, Rectangle textR, int iconTextGap) {
            int hAlignment = horizontalAlignment;
            int hTextPos = horizontalTextPosition;

            boolean ltr = (comp == null) || comp.getComponentOrientation().isLeftToRight();
            switch(horizontalAlignment) {
                case LEADING:
                    hAlignment = ltr ? LEFT : RIGHT;
                    break;
                case TRAILING:
                    hAlignment = ltr ? RIGHT : LEFT;
                    break;
            }

            switch(horizontalTextPosition) {
                case LEADING:
                    hTextPos = ltr ? LEFT : RIGHT;
                    break;
                case TRAILING:
                    hTextPos = ltr? RIGHT : LEFT;
                    break;
            }

            return layoutText(fontMetrics, texts, icon, verticalAlignment, hAlignment, verticalTextPosition, hTextPos, viewR, iconR, textR, iconTextGap);
        }

        /**
         * Fills iconR and textR in coordinates relative to the icon, then moves both by the same
         * offset to align their union inside viewR. Returns "" unless a single line had to be
         * clipped.
         */
        public static String layoutText(FontMetrics fontMetrics, String[] texts, Icon icon, int verticalAlignment,
                                        int horizontalAlignment, int verticalTextPosition, int horizontalTextPosition, Rectangle viewR, Rectangle iconR,
                                        Rectangle textR, int iconTextGap) {
            if (icon != null) {
                iconR.width = icon.getIconWidth();
                iconR.height = icon.getIconHeight();
            }
            else {
                iconR.width = iconR.height = 0;
            }

            // Null, zero lines, or one null or empty line all count as empty text. Empty text gets
            // a zero-size rectangle and no icon gap.
            boolean emptyText = (texts == null) || (texts.length == 0) || (texts.length == 1) && ((texts[0] == null) || (texts[0].equals("")));
            String text = "";
            if (emptyText) textR.width = textR.height = 0;
            else {
                Dimension textSize = getTextSize(fontMetrics, texts);
                textR.width = textSize.width;
                textR.height = textSize.height;
            }

            // The gap is kept only when both an icon and text are present.
            int textIconGap = !emptyText && (icon != null) ? iconTextGap : 0;
            if (!emptyText) {
                int availTextWidth;
                // Text centered over the icon may use the full width. Text beside the icon loses
                // the icon width plus the gap.
                if (horizontalTextPosition == CENTER) {
                    availTextWidth = viewR.width;
                }
                else availTextWidth = viewR.width - (iconR.width + textIconGap);
                // a single line that does not fit is clipped and ends with an ellipsis
                if ((textR.width > availTextWidth) && (texts.length == 1)) {
                    int ellipsisWidth = SwingUtilities.computeStringWidth(fontMetrics, "...");
                    int i = 0;
                    // Adds character widths to the ellipsis width and stops at the first character
                    // that overflows. Example: available 50, "..." 12, characters 8 wide each.
                    // Four characters reach 44, the fifth would reach 52, so i = 4 and four
                    // characters stay.
                    for (; i < texts[0].length(); i++) {
                        ellipsisWidth += fontMetrics.charWidth(texts[0].charAt(i));
                        if (ellipsisWidth > availTextWidth) break;
                    }
                    text = texts[0].substring(0, i) + "...";
                    textR.width = SwingUtilities.computeStringWidth(fontMetrics, text);
                }
            }

            // TOP and CENTER are handled explicitly. Every other value is treated as bottom
            // placement.
            if (verticalTextPosition == TOP) {
                if (horizontalTextPosition != CENTER) textR.y = 0;
                else textR.y = -(textR.height + textIconGap);
            }
            else if (verticalTextPosition == CENTER) textR.y = (iconR.height / 2) - (textR.height / 2);
            else {
                if (horizontalTextPosition != CENTER) textR.y = iconR.height - textR.height;
                else textR.y = iconR.height + textIconGap;
            }

            if (horizontalTextPosition == LEFT) textR.x = -(textR.width + textIconGap);
            else if (horizontalTextPosition == CENTER) textR.x = (iconR.width / 2) - (textR.width / 2);
            else textR.x = iconR.width + textIconGap;
            // The union of the icon and text rectangles is what gets aligned in viewR.
            int labelR_x = Math.min(iconR.x, textR.x);
            int labelR_width = Math.max(iconR.x + iconR.width, textR.x + textR.width) - labelR_x;
            int labelR_y = Math.min(iconR.y, textR.y);
            int labelR_height = Math.max(iconR.y + iconR.height, textR.y + textR.height) - labelR_y;
            int dy;
            if (verticalAlignment == TOP) dy = viewR.y - labelR_y;
            else if (verticalAlignment == CENTER) dy = (viewR.y + (viewR.height / 2)) - (labelR_y + (labelR_height / 2));
            else dy = (viewR.y + viewR.height) - (labelR_y + labelR_height);
            int dx;
            if (horizontalAlignment == LEFT) dx = viewR.x - labelR_x;
            else if (horizontalAlignment == RIGHT) dx = (viewR.x + viewR.width) - (labelR_x + labelR_width);
            else dx = (viewR.x + (viewR.width / 2)) - (labelR_x + (labelR_width / 2));

            // Applying one shift to both rectangles keeps the icon and text at the same distance
            // from each other.
            textR.x += dx;
            textR.y += dy;
            iconR.x += dx;
            iconR.y += dy;
            return text;
        }

        @Override
        protected void paintEnabledText(JLabel label, Graphics graphics, String text, int textX, int textY) {
            // Enabled and disabled text both show the mnemonic on the first line only.
            graphics.setColor(label.getForeground());
            paintText(label, graphics, text, label.getDisplayedMnemonicIndex(), textX, textY);
        }

        @Override
        protected void paintDisabledText(JLabel label, Graphics graphics, String text, int textX, int textY) {
            graphics.setColor(label.getBackground());
            paintText(label, graphics, text, label.getDisplayedMnemonicIndex(), textX, textY);
        }

        // only the first line shows the mnemonic
        protected void paintText(JComponent label, Graphics graphics, String text, int mnemonicIndex, int textX, int textY) {
            // Single-line text is drawn directly, without splitting.
            if (text.indexOf('\n') == -1) com.alvero.render.GraphicsHelper.drawText(label, graphics, text, mnemonicIndex, textX, textY);
            else {
                String[] lines = splitLines(text);
                int lineHeight = graphics.getFontMetrics().getHeight();
                com.alvero.render.GraphicsHelper.drawText(label, graphics, lines[0], mnemonicIndex, textX, textY);
                // Each following line is one font height lower and never shows the mnemonic.
                for (int i = 1; i < lines.length; i++)
                    com.alvero.render.GraphicsHelper.drawText(label, graphics, lines[i], -1, textX, textY + i * lineHeight);
            }
        }

        /**
         * Width is the widest line and height is the line count times the font height. Example: 3
         * lines at height 15 give a height of 45.
         */
        public static Dimension getTextSize(FontMetrics fontMetrics, String[] lines) {
            int width = 0;
            for (int i = 0; i < lines.length; i++) width = Math.max(width, SwingUtilities.computeStringWidth(fontMetrics, lines[i]));
            return new Dimension(width, fontMetrics.getHeight() * lines.length);
        }

        /**
         * Returns the cached array when the text equals lastText. Both \n and \r split lines, so
         * "\r\n" yields no empty line between them.
         */
        public String[] splitLines(String text) {
            if (text.equals(lastText)) return lines;
            lastText = expandTabs(text, 2);
            ArrayList<String> list = new ArrayList<String>();
            // keep empty lines, which the tokenizer would otherwise skip
            StringTokenizer tokenizer = new StringTokenizer(text.replaceAll("\n\n", "\n \n"), "\n\r");
            while (tokenizer.hasMoreTokens()) list.add(tokenizer.nextToken());
            lines = list.toArray(new String[list.size()]);
            return lines;
        }

        /**
         * Each tab becomes exactly tabsize spaces, with no column alignment. For example, "a\tb"
         * with size 2 becomes "a  b".
         */
        public static String expandTabs(String text, int tabsize) {
            StringBuffer buf = new StringBuffer(text.length());
            for(int i = 0; i < text.length(); i++) {
                char ch = text.charAt(i);
                if(ch == '\t') for(int j = 0; j < tabsize; j++) buf.append(' ');
                else buf.append(ch);
            }
            return buf.toString();
        }
    }

    /**
     * The given UI is ignored, so every look-and-feel update reinstalls a fresh MultiLineLabelUI.
     */
    @Override
    public void setUI(LabelUI ui) {
        super.setUI(new MultiLineLabelUI());
    }
}

package com.alvero.swing;

import com.alvero.render.GraphicsHelper;

import java.awt.Color;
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
 * JLabel whose UI splits its text at line breaks and stacks the lines.
 */
public final class MultiLineLabel extends JLabel {
    /**
     * Follows BasicLabelUI positioning but measures the text as a block of lines. The alignment
     * constants below have the same values as SwingConstants, so label properties compare against
     * them directly.
     */
    private static final class MultiLineLabelUI extends BasicLabelUI {
        private String
            cachedText;
        private String[]
            cachedLines;

        /**
         * Specifies that a UI object is to be oriented towards the <em>start</em> of the text flow.
         *
         * @see java.awt.ComponentOrientation
         */
        static final int
            LEADING             = 10,

        /**
         * Specifies that a UI object is to be oriented towards the <em>end</em> of the text flow.
         *
         * @see java.awt.ComponentOrientation
         */
            TRAILING            = 11,
        /**
         * Specifies that a UI object's contents are to be aligned or
         * positioned towards the object's left side.
         */
            LEFT                = 2,

        /**
         * Specifies that a UI object's contents are to be aligned or
         * positioned towards the object's right side.
         */
            RIGHT               = 4,

        /**
         * Specifies that a UI object's contents are to be aligned or
         * positioned on the object's upper edge.
         */
            TOP                 = 1,

        /**
         * Specifies that a UI object's contents are to be aligned or
         * positioned in the center, either vertically or horizontally.
         */
            CENTER              = 0;

        @Override
        protected String layoutCL(
            JLabel label,
            FontMetrics fontMetrics,
            String text,
            Icon icon,
            Rectangle viewR,
            Rectangle iconR,
            Rectangle textR) {
            String newString =
                layoutWithOrientation(
                    label, fontMetrics, text == null ? null : splitLines(text), icon,
                    label.getVerticalAlignment(), label.getHorizontalAlignment(),
                    label.getVerticalTextPosition(), label.getHorizontalTextPosition(),
                    viewR, iconR, textR, label.getIconTextGap());

            // layoutText returns "" unless it clipped a single line. Painting then receives the
            // full text and splits it again.
            return newString.equals("") ? text : newString;
        }

        /**
         * Resolves LEADING and TRAILING against the component orientation
         * and then calls the layoutText method.
         *
         * @param c label component to layout
         * @param fontMetrics the font metrics
         * @param text the text of the label
         * @param icon the icon of the label
         * @param verticalAlignment the vertical alignment
         * @param horizontalAlignment the horizontal alignment
         * @param verticalTextPosition the vertical text position
         * @param horizontalTextPosition the horizontal text position
         * @param viewR rectangle of view
         * @param iconR rectangle of icon
         * @param textR rectangle of text
         * @param iconTextGap gap between icon and text
         */

        public static String layoutWithOrientation(
            JComponent c, FontMetrics fontMetrics, String[] text, Icon icon,
            int verticalAlignment, int horizontalAlignment,
            int verticalTextPosition, int horizontalTextPosition,
            Rectangle viewR, Rectangle iconR, Rectangle textR, int iconTextGap) {
            int hAlignment = horizontalAlignment;
            int hTextPosition = horizontalTextPosition;
            // With no component, left-to-right is assumed.
            boolean ltr = (c == null) || c.getComponentOrientation().isLeftToRight();

            // Only LEADING and TRAILING are mapped; all other values pass through unchanged.
            switch (horizontalAlignment) {
            case LEADING:
                hAlignment = (ltr) ? LEFT : RIGHT;
                break;

            case TRAILING:
                hAlignment = (ltr) ? RIGHT : LEFT;
                break;
            }

            switch (horizontalTextPosition) {
            case LEADING:
                hTextPosition = (ltr) ? LEFT : RIGHT;
                break;
            case TRAILING:
                hTextPosition = (ltr) ? RIGHT : LEFT;
                break;
            }

            return layoutText(fontMetrics, text, icon,
                verticalAlignment, hAlignment,
                verticalTextPosition, hTextPosition,
                viewR, iconR, textR, iconTextGap);
        }

        /**
         * Compute and return the location of the icons origin, the
         * location of origin of the text baseline, and a possibly clipped
         * version of the compound labels string.  Locations are computed
         * relative to the viewR rectangle.
         * The JComponents orientation (LEADING/TRAILING) will not be taken into account.
         *
         * @param fontMetrics the font metrics to use for calculating the text width
         * @param text the label text
         * @param icon the a icon to use to lay out the text
         * @param verticalAlignment the vertical alignment of the label content area
         * @param horizontalAlignment the horizontal alignment of the label content area.
         * @param verticalTextPosition the vertical text position of the display text
         * @param horizontalTextPosition the horizontal text position of the display text
         * @param viewR the bounding rectangle of the view.
         * @param iconR the output bounding rectangle for the icon.
         * @param textR the output bounding rectangle for the text.
         * @param textIconGap the amount of space between the text and the icon displayed in this label.
         */
        public static String layoutText(
            FontMetrics fontMetrics,
            String[] text,
            Icon icon,
            int verticalAlignment,
            int horizontalAlignment,
            int verticalTextPosition,
            int horizontalTextPosition,
            Rectangle viewR,
            Rectangle iconR,
            Rectangle textR,
            int textIconGap) {
            if (icon != null) {
                iconR.width = icon.getIconWidth();
                iconR.height = icon.getIconHeight();
            } else {
                iconR.width = iconR.height = 0;
            }

            // Empty means no lines, or one null or empty line; then text size and gap are both
            // zero.
            boolean textIsEmpty = (text == null) || (text.length == 0) ||
                ((text.length == 1) && ((text[0] == null) || text[0].equals("")));
            String clippedStr = "";

            if (textIsEmpty) {
                textR.width = textR.height = 0;
            } else {
                Dimension size = getTextSize(fontMetrics, text);
                textR.width = size.width;
                textR.height = size.height;
            }

            // place text and icon. draw as much of the text as possible.

            int gap = (textIsEmpty || (icon == null)) ? 0 : textIconGap;
            // Only single-line text is clipped; multi-line text keeps its full width even when
            // wider than the view.
            if (!textIsEmpty) {
                // Text centred above or below the icon may use the whole view width; beside the
                // icon, the icon and gap are subtracted.
                int availableTextWidth =
                    (horizontalTextPosition == CENTER) ? viewR.width : viewR.width - (iconR.width + gap);

                if ((textR.width > availableTextWidth) && (text.length == 1)) {
                    String clipString = "...";
                    int totalWidth = SwingUtilities.computeStringWidth(fontMetrics, clipString);
                    int nChars;
                    // Stops at the first char that overflows and keeps the chars before it plus
                    // "...". With "..." at 12px, chars at 5px and 30px available: 17, 22, 27, then
                    // 32 > 30, so 3 chars are kept.
                    for (nChars = 0; nChars < text[0].length(); nChars++) {
                        totalWidth += fontMetrics.charWidth(text[0].charAt(nChars));
                        if (totalWidth > availableTextWidth) {
                            break;
                        }
                    }
                    clippedStr = text[0].substring(0, nChars) + clipString;
                    textR.width = SwingUtilities.computeStringWidth(fontMetrics, clippedStr);
                }
            }

            // Text offsets are computed as if the icon sat at the origin. The shift below moves
            // icon and text together.
            if (verticalTextPosition == TOP) {
                if (horizontalTextPosition != CENTER) {
                    textR.y = 0;
                } else {
                    textR.y = -(textR.height + gap);
                }
            } else if (verticalTextPosition == CENTER) {
                // Integer halves round toward zero: a 16px icon and 30px text give 8 - 15 = -7.
                textR.y = (iconR.height / 2) - (textR.height / 2);
            } else { // (verticalTextPosition == BOTTOM)
                if (horizontalTextPosition != CENTER) {
                    textR.y = iconR.height - textR.height;
                } else {
                    textR.y = (iconR.height + gap);
                }
            }

            if (horizontalTextPosition == LEFT) {
                textR.x = -(textR.width + gap);
            } else if (horizontalTextPosition == CENTER) {
                textR.x = (iconR.width / 2) - (textR.width / 2);
            } else { // (horizontalTextPosition == RIGHT)
                textR.x = (iconR.width + gap);
            }

            // unite the iconR and textR into a joinedR
            // the textR is the bounding box for multi-line text
            // this makes sure that the textR Y and HEIGHT are correct

            int minX = Math.min(iconR.x, textR.x);
            int maxX = Math.max(iconR.x + iconR.width, textR.x + textR.width);
            int minY = Math.min(iconR.y, textR.y);
            int maxY = Math.max(iconR.y + iconR.height, textR.y + textR.height);

            int width = maxX - minX;
            int height = maxY - minY;
            int deltaX = 0;
            int deltaY = 0;

            // find dX dY

            if (verticalAlignment == TOP) {
                deltaY = (viewR.y - minY);
            } else if (verticalAlignment == CENTER) {
                deltaY = (viewR.y + (viewR.height / 2)) - (minY + (height / 2));
            } else { // (verticalAlignment == BOTTOM)
                // Any value other than TOP or CENTER is treated as BOTTOM.
                deltaY = (viewR.y + viewR.height) - (minY + height);
            }

            if (horizontalAlignment == LEFT) {
                deltaX = viewR.x - minX;
            } else if (horizontalAlignment == RIGHT) {
                deltaX = (viewR.x + viewR.width) - (minX + width);
            } else { // (horizontalAlignment == CENTER)
                // Any value other than LEFT or RIGHT is centred, including LEADING or TRAILING
                // when layoutText is called directly.
                deltaX = (viewR.x + (viewR.width / 2)) - (minX + (width / 2));
            }

            // Apply dX dY.
            textR.x = textR.x + deltaX;
            textR.y = textR.y + deltaY;
            iconR.x = iconR.x + deltaX;
            iconR.y = iconR.y + deltaY;

            // return clipped text as per BasicLabelUI.paint() logic
            return clippedStr;
        }

        @Override
        protected void paintEnabledText(final JLabel l, final Graphics g, final String s,
            final int textX, final int textY) {
            g.setColor(l.getForeground());
            paintMultiLineText(l, g, s, l.getDisplayedMnemonicIndex(), textX, textY);
        }

        @Override
        protected void paintDisabledText(
            JLabel l, Graphics g, String s,
            int textX, int textY) {
            final int accChar = l.getDisplayedMnemonicIndex();
            final Color bg = l.getBackground();

            // A light copy offset by one pixel, then a dark copy on top, gives the etched disabled
            // look.
            g.setColor(bg.brighter());
            paintMultiLineText(l, g, s, accChar, textX + 1, textY + 1);

            g.setColor(bg.darker());
            paintMultiLineText(l, g, s, accChar, textX, textY);
        }

        /**
         * Only the first line gets the mnemonic underline, so the index counts within that line
         * only.
         */
        protected void paintMultiLineText(
            JComponent c,
            Graphics g,
            String text,
            int mnemonicIndex,
            int x,
            int y) {
            if (text.indexOf('\n') == -1) {
                GraphicsHelper.drawText(c, g, text, mnemonicIndex, x, y);
            } else {
                String[] lines = splitLines(text);
                int lineH = g.getFontMetrics().getHeight();
                GraphicsHelper.drawText(c, g, lines[0], mnemonicIndex, x, y);
                for (int i = 1; i < lines.length; i++) {
                    // Each later line moves down one font height: the third baseline is at y + 2 *
                    // lineH.
                    GraphicsHelper.drawText(c, g, lines[i], -1, x, y + (lineH * i));
                }

            }
        }

        /**
         * Width of the widest line; height is font height times line count, so 3 lines at 15px
         * give 45.
         */
        public static Dimension getTextSize(FontMetrics fontMetrics, String[] text) {
            int textWidth = 0;
            for (int i = 0; i < text.length; i++) {
                textWidth = Math.max(textWidth, SwingUtilities.computeStringWidth(fontMetrics, text[i]));
            }
            return new Dimension(textWidth, fontMetrics.getHeight() * text.length);
        }


        /**
         * StringTokenizer drops empty tokens, so a space is inserted between paired newlines to
         * keep a blank line. "\r" also splits, so "\r\n" acts as one break. Three newlines in a
         * row still give only one blank line.
         */
        public String[] splitLines(String s) {
            if (s.equals(cachedText)) {
                return cachedLines;
            } else {
                cachedText = s;
                ArrayList<String> lines = new ArrayList<String>();
                StringTokenizer st = new StringTokenizer(expandTabs(s, 2).replaceAll("\n\n", "\n \n"), "\n\r");
                while (st.hasMoreTokens()) {
                    lines.add(st.nextToken());
                }
                cachedLines = lines.toArray(new String[lines.size()]);
                return cachedLines;
            }
        }

        /**
         * Each tab becomes exactly tabSize spaces, not padding to a tab stop: "a\tb" with 2 gives
         * "a  b".
         */
        public static String expandTabs(String s, int tabSize) {
            StringBuffer result = new StringBuffer(s.length());
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '\t') {
                    for (int t = 0; t < tabSize; t++) {
                        result.append(' ');
                    }
                } else {
                    result.append(c);
                }
            }
            return result.toString();
        }
    }

    public MultiLineLabel(String text) {
        super(text);
    }

    @Override
    public void setUI(LabelUI ui) {
        // Ignores the passed UI, so look-and-feel updates never replace the multi-line UI. Each
        // call installs a fresh instance with empty caches.
        super.setUI(new MultiLineLabelUI());
    }
}

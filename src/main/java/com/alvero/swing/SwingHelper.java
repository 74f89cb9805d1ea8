/*
 * Swing helpers that build labels, radio buttons, check boxes and buttons from text in which an
 * underscore marks the mnemonic character. The underscore is removed from the shown text, and the
 * mnemonic key and its underline index are derived from its position, both -1 on Mac. The class
 * also tests whether keyboard focus lies inside a component, counts table rows against the
 * selection and switches CardLayout cards.
 */
package com.alvero.swing;

import com.alvero.ProfilerEnv;
import com.alvero.util.Assertions;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.DefaultKeyboardFocusManager;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

public final class SwingHelper {
    public static boolean isFocusInside(Component anAncestor) {
        // Uses the permanent focus owner, so a temporary focus change does not count as leaving
        // the component.
        Component focusOwner = DefaultKeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
        return (focusOwner != null) && SwingUtilities.isDescendingFrom(focusOwner, anAncestor);
    }

    public static int getFreeRowCount(JTable table) {
        Assertions.requireNonNull(table);
        return countUnselected(table.getSelectionModel(), table.getRowCount());
    }

    /**
     * Counts the selected indices between min and max. freeRowCount starts as the unselected rows
     * up to max, then is capped at one less than all unselected rows. With 10 rows and rows 2 and
     * 5 selected: 5 - 2 + 1 = 4, and since 4 < 8 the result is 4. With rows 8 and 9 selected: 9 -
     * 2 + 1 = 8, and since 8 >= 8 the result is 7. With no selection, min and max are -1, and the
     * result is 0.
     */
    private static int countUnselected(ListSelectionModel selectionModel, int rowCount) {
        Assertions.requireNonNull(selectionModel);
        int selectedCount = 0;
        int minSelectionIndex = selectionModel.getMinSelectionIndex();
        int maxSelectionIndex = selectionModel.getMaxSelectionIndex();
        for (int i = minSelectionIndex; i <= maxSelectionIndex; ++i)
            if (selectionModel.isSelectedIndex(i))
                ++selectedCount;
        int freeRowCount = maxSelectionIndex - selectedCount + 1;
        if (freeRowCount >= rowCount - selectedCount) freeRowCount = rowCount - selectedCount - 1;
        return freeRowCount;
    }

    public static JLabel createLabel(String text, Component target) {
        Assertions.requireNonNull(text);
        String strippedText = stripMnemonic(text);
        // Text containing a newline gets a MultiLineLabel; the cast gives both branches the type
        // JLabel.
        JLabel label = strippedText.indexOf('\n') != -1 ? (JLabel)new MultiLineLabel(strippedText) : new JLabel(strippedText);
        label.setDisplayedMnemonic(getMnemonicChar(text));
        label.setDisplayedMnemonicIndex(getMnemonicIndex(text));
        label.setLabelFor(target);
        return label;
    }

    public static JRadioButton createRadioButton(String text) {
        JRadioButton button = new JRadioButton(stripMnemonic(text));
        button.setMnemonic(getMnemonicChar(text));
        button.setDisplayedMnemonicIndex(getMnemonicIndex(text));
        return button;
    }

    public static JCheckBox createCheckBox(String text) {
        String strippedText = stripMnemonic(text);
        JCheckBox button = new JCheckBox(strippedText);
        button.setMnemonic(getMnemonicChar(text));
        button.setDisplayedMnemonicIndex(getMnemonicIndex(text));
        return button;
    }

    public static JButton createButton(String text) {
        String strippedText = stripMnemonic(text);
        JButton button = new JButton(strippedText);
        button.setMnemonic(getMnemonicChar(text));
        button.setDisplayedMnemonicIndex(getMnemonicIndex(text));
        return button;
    }

    public static String stripMnemonic(String text) {
        Assertions.requireNonNull(text);
        int i = indexOfMnemonic(text);
        // Only the first underscore is removed, so "Save _As" becomes "Save As".
        return i == -1 ? text : text.substring(0, i) + text.substring(i + 1);
    }

    public static int getMnemonicIndex(String text) {
        Assertions.requireNonNull(text);
        // Always -1 on Mac, whatever the text contains.
        return ProfilerEnv.isMac ? -1 : indexOfMnemonic(text);
    }

    public static int getMnemonicChar(String text) {
        Assertions.requireNonNull(text);
        if (ProfilerEnv.isMac) return -1;
        int mnemonicPos = indexOfMnemonic(text);
        if (mnemonicPos == -1) return -1;
        // The mnemonic is the character after the underscore, upper-cased, so "_open" gives 'O'.
        return Character.toUpperCase(text.charAt(mnemonicPos + 1));
    }

    // an underscore precedes the mnemonic character
    private static int indexOfMnemonic(String text) {
        return text.indexOf("_");
    }

    public static void showCard(JPanel panel, String cardName) {
        // The panel must use a CardLayout, or the cast below throws ClassCastException.
        Assertions.requireNonNull(panel);
        Assertions.requireNonNull(cardName);
        ((CardLayout)panel.getLayout()).show(panel, cardName);
    }
}

/*
 * Builds Swing controls from titles in which an underscore marks the mnemonic character, and adds
 * small focus, table-selection and card-layout helpers. Each factory shows the title without its
 * first underscore and derives the mnemonic key and displayed index from the original title
 * through findMnemonicMarker. On Mac both mnemonic values are -1, so controls there show no
 * mnemonic.
 */
package com.alvero.swing;

import com.alvero.ProfilerEnv;
import com.alvero.util.Preconditions;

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

public final class SwingUtils {
    public static boolean isFocusWithin(Component component) {
        java.awt.Component focusOwner = DefaultKeyboardFocusManager.getCurrentKeyboardFocusManager()
                .getPermanentFocusOwner();
        // isDescendingFrom also returns true when the focus owner is the component itself.
        return focusOwner != null && SwingUtilities.isDescendingFrom(focusOwner, component);
    }

    /**
     * Counts the unselected rows up to the last selected one, limited so that the result
     * stays a valid row index once the selected rows are removed.
     */
    public static int getUnselectedCount(JTable table) {
        Preconditions.checkNotNull(table);
        return countUnselectedInRange(table.getSelectionModel(), table.getRowCount());
    }

    private static int countUnselectedInRange(ListSelectionModel model, int rowCount) {
        Preconditions.checkNotNull(model);

        int selectedCount = 0;
        int start = model.getMinSelectionIndex();
        int end = model.getMaxSelectionIndex();
        // Example with 10 rows and rows 2, 3 and 7 selected: count is 7 - 3 + 1 = 5, which are the
        // unselected rows 0, 1, 4, 5 and 6. With an empty selection both indexes are -1 and count
        // is 0.
        for (int i = start; i <= end; i++) {
            if (model.isSelectedIndex(i)) {
                selectedCount++;
            }
        }
        int count = end - selectedCount + 1;
        // Clamps the count to the last index left after removal. With rows 8 and 9 of 10 selected,
        // count 8 reaches the 8 remaining rows and becomes 7; if no rows remain, the result is -1.
        if (count >= rowCount - selectedCount) {
            count = rowCount - selectedCount - 1;
        }
        return count;
    }

    public static JLabel createLabel(String title, Component labelFor) {
        Preconditions.checkNotNull(title);
        String text = SwingUtils.stripMnemonic(title);
        JLabel label;
        // Text with a line break gets a MultiLineLabel, which splits it into lines when painting.
        if (text.indexOf('\n') != -1) {
            label = new MultiLineLabel(text);
        } else {
            label = new JLabel(text);
        }
        // The mnemonic index still fits the stripped text, because removing the underscore moves
        // the next character onto it: "Save _As" gives "Save As" with index 5 at 'A'.
        label.setDisplayedMnemonic(SwingUtils.getMnemonicChar(title));
        label.setDisplayedMnemonicIndex(SwingUtils.getMnemonicIndex(title));
        label.setLabelFor(labelFor);
        return label;
    }

    public static JRadioButton createRadioButton(String title) {
        JRadioButton button = new JRadioButton(stripMnemonic(title));
        button.setMnemonic(getMnemonicChar(title));
        button.setDisplayedMnemonicIndex(getMnemonicIndex(title));
        return button;
    }

    public static JCheckBox createCheckBox(String title) {
        String text = SwingUtils.stripMnemonic(title);
        JCheckBox checkBox = new JCheckBox(text);
        checkBox.setMnemonic(getMnemonicChar(title));
        checkBox.setDisplayedMnemonicIndex(getMnemonicIndex(title));
        return checkBox;
    }

    public static JCheckBox createNonFocusableCheckBox(String title) {
        JCheckBox checkBox = createCheckBox(title);
        checkBox.setFocusable(false);
        return checkBox;
    }

    public static JButton createButton(String title) {
        String text = SwingUtils.stripMnemonic(title);
        JButton button = new JButton(text);
        button.setMnemonic(getMnemonicChar(title));
        button.setDisplayedMnemonicIndex(getMnemonicIndex(title));
        return button;
    }

    public static String stripMnemonic(String string) {
        Preconditions.checkNotNull(string);
        int index = findMnemonicMarker(string);
        if (index == -1) {
            return string;
        }
        // Only the first underscore is removed; any later ones stay in the text.
        return string.substring(0, index) + string.substring(index + 1);
    }

    public static int getMnemonicIndex(String string) {
        Preconditions.checkNotNull(string);
        return ProfilerEnv.isMac ? -1 : findMnemonicMarker(string);
    }

    public static int getMnemonicChar(String string) {
        Preconditions.checkNotNull(string);
        if (ProfilerEnv.isMac) {
            return -1;
        }
        int index = findMnemonicMarker(string);
        if (index == -1) {
            return -1;
        }
        // The marker needs a following character, since charAt(index + 1) is read unchecked; the
        // key is upper-cased, so "_file" yields 'F'.
        return Character.toUpperCase(string.charAt(index + 1));
    }

    private static int findMnemonicMarker(String string) {
        return string.indexOf("_");
    }

    public static void showCard(JPanel panel, String name) {
        Preconditions.checkNotNull(panel);
        Preconditions.checkNotNull(name);
        // The panel must use a CardLayout, otherwise this cast throws ClassCastException.
        CardLayout layout = (CardLayout) panel.getLayout();
        layout.show(panel, name);
    }

}

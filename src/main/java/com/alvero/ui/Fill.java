/*
 * Typed fill choices, each holding the GridBagConstraints int that GridConstraints passes on.
 */
package com.alvero.ui;

import java.awt.GridBagConstraints;

public enum Fill {
    NONE(GridBagConstraints.NONE),
    HORIZONTAL(GridBagConstraints.HORIZONTAL),
    BOTH(GridBagConstraints.BOTH);

    final int value;

    Fill(int value) {
        this.value = value;
    }
}

/*
 * Maps each typed anchor to its GridBagConstraints int, which GridConstraints reads through value.
 */
package com.alvero.ui;

import java.awt.GridBagConstraints;

public enum Anchor {
    CENTER(GridBagConstraints.CENTER),
    WEST(GridBagConstraints.WEST),
    NORTHWEST(GridBagConstraints.NORTHWEST),
    SOUTHEAST(GridBagConstraints.SOUTHEAST);

    final int value;

    Anchor(int value) {
        this.value = value;
    }
}

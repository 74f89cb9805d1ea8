/*
 * The enum anchor and fill are unwrapped to their int values and passed, with zero internal
 * padding, to the full GridBagConstraints constructor.
 */
package com.alvero.ui;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import org.jetbrains.annotations.NotNull;

/**
 * GridBagConstraints with typed anchor and fill, and no padding.
 */
public final class GridConstraints extends GridBagConstraints {

    public GridConstraints(int x, int y, int width, int height, double weightX, double weightY,
                           @NotNull Anchor anchor, @NotNull Fill fill) {
        // When no insets are given, each call creates a fresh zero Insets, so constraints built
        // this way never share one mutable Insets.
        this(x, y, width, height, weightX, weightY, anchor, fill, new Insets(0, 0, 0, 0));
    }

    public GridConstraints(int x, int y, int width, int height, double weightX, double weightY,
                           @NotNull Anchor anchor, @NotNull Fill fill, @NotNull Insets insets) {
        super(x, y, width, height, weightX, weightY, anchor.value, fill.value, insets, 0, 0);
    }
}

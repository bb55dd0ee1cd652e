package com.jjoe64.graphview;

import graph.LabelStyles;

/**
 * Stand-in for GraphView's GridLabelRenderer: holds the label styles in a.
 */
public class GridLabelRenderer {
    public final LabelStyles a = new LabelStyles();
}

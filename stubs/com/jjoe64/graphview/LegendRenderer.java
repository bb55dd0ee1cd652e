package com.jjoe64.graphview;

import graph.LegendStyles;

/**
 * Stand-in for GraphView's LegendRenderer: a holds the styles, c is visible, e the alignment.
 */
public class LegendRenderer {
    public final LegendStyles a = new LegendStyles();
    public boolean c;
    public int e;
}

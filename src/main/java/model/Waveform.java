/*
 * Four waveforms whose declaration order fixes their ordinals; reordering them changes which
 * formula each selects.
 */
package model;

/**
 * Waveform of the tone and of the AM modulator. The ordinal selects the synthesis formula: 0 sine,
 * 1 square, 2 sawtooth, 3 triangle.
 */
public enum Waveform {
    sine, square, sawtooth, triangle
}

/*
 * Plain holder for one noise preset: colour, duration, per-channel volumes, and switches for
 * fade-out, equalizer and right-channel polarity inversion. The equalizer preset list and both
 * dates are kept as text.
 */
package app.model;

/**
 * One row of the NoisePreset table as WaveDao.loadNoisePreset fills it and
 * WaveDao.saveNoisePreset stores it. The fields carry the names of their columns.
 */
public class NoisePresetRecord {
    /** _id; null until the row is inserted. */
    public Integer id;
    public String name;
    /** The noise alpha. */
    public double color;
    /** In seconds. */
    public double time;
    public double volumeLeft;
    public double volumeRight;
    public boolean fadeOutVolume;
    public boolean equalizerIsOn;
    public boolean invertTheRightChannelPolarity;
    public String equalizerPresetList;
    public String createDate;
    public String updateDate;
    public int displayOrder;
    /** true when loadNoisePreset found the row */
    public boolean found;
}

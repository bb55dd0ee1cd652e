/*
 * Plain holder for one sweep preset: waveform and repeat type, a start and end frequency over a
 * duration, and phase. It also holds two parallel amplitude-modulation groups (the second marked
 * by the suffix 2), silence gap, fades, per-channel volumes, display order, dates and ping. found
 * and presetType live only in memory; the other fields map to columns.
 */
package app.model;

import java.sql.Timestamp;

/**
 * One row of the Sweep table as WaveDao.loadSweep fills it and WaveDao.saveSweep stores it.
 */
public class PresetRecord {
    /** _id; null until the row is inserted. */
    public Integer id;
    public String name;
    public String waveformType;
    public String repeatType;
    /** column startF */
    public double startFrequency;
    /** column endF */
    public double endFrequency;
    /** column time */
    public double duration;
    /** column fdif */
    public double frequencyDif;
    public double phase;
    public boolean amIsEnabled;
    public double amFrequency;
    public double amAmplitude;
    public double amPhase;
    public String amWaveformType;
    public boolean amIsEnabled2;
    public double amFrequency2;
    public double amAmplitude2;
    public double amPhase2;
    public String amWaveformType2;
    public double silenceGap;
    public double fadeInTime;
    public double fadeOutTime;
    public double volumeLeft;
    public double volumeRight;
    public int displayOrder;
    public Timestamp createDate;
    public String updateDate;
    /** true when loadSweep found the row */
    public boolean found;
    public double ping;
    /** PlayActivity's preset type; no column holds it. */
    public int presetType;
}

/*
 * Plain holder for one tone line, linked to its header by headerId. Channel and waveform are kept
 * as text and mute as an int flag.
 */
package app.model;

/**
 * One row of the Line table (a tone of a multitone preset) as WaveDao.loadLines fills it and
 * WaveDao.saveLine stores it.
 */
public class LineRecord {
    /** _id; null until the row is inserted. */
    public Integer id;
    /** column headerID */
    public int headerId;
    public double frequency;
    public double phase;
    public double volume;
    public String channel;
    public String waveFormType;
    public int mute;
}

package app.model;

/**
 * One row of the NoisePreset table as WaveDao.loadNoisePreset fills it and
 * WaveDao.saveNoisePreset stores it.
 */
public class NoisePresetRecord {
    /** _id; null until the row is inserted. */
    public Integer a;
    /** name */
    public String b;
    /** color (the noise alpha) */
    public double c;
    /** time in seconds */
    public double d;
    /** volumeLeft */
    public double e;
    /** volumeRight */
    public double f;
    /** fadeOutVolume */
    public boolean g;
    /** equalizerIsOn */
    public boolean h;
    /** invertTheRightChannelPolarity */
    public boolean i;
    /** equalizerPresetList */
    public String j;
    /** createDate */
    public String k;
    /** updateDate */
    public String l;
    /** displayOrder */
    public int m;
    /** true when loadNoisePreset found the row */
    public boolean n;
}

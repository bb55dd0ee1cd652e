package app.model;

import java.sql.Timestamp;

/**
 * One row of the Sweep table as WaveDao.loadSweep fills it and WaveDao.saveSweep stores it.
 */
public class PresetRecord {
    /** _id; null until the row is inserted. */
    public Integer a;
    /** name */
    public String b;
    /** waveformType */
    public String c;
    /** repeatType */
    public String d;
    /** startF */
    public double e;
    /** endF */
    public double f;
    /** time */
    public double g;
    /** fdif */
    public double h;
    /** phase */
    public double i;
    /** amIsEnabled */
    public boolean j;
    /** amFrequency */
    public double k;
    /** amAmplitude */
    public double l;
    /** amPhase */
    public double m;
    /** amWaveformType */
    public String n;
    /** amIsEnabled2 */
    public boolean o;
    /** amFrequency2 */
    public double p;
    /** amAmplitude2 */
    public double q;
    /** amPhase2 */
    public double r;
    /** amWaveformType2 */
    public String s;
    /** silenceGap */
    public double t;
    /** fadeInTime */
    public double u;
    /** fadeOutTime */
    public double v;
    /** volumeLeft */
    public double w;
    /** volumeRight */
    public double x;
    /** displayOrder */
    public int y;
    /** createDate */
    public Timestamp z;
    /** updateDate */
    public String A;
    /** true when loadSweep found the row */
    public boolean B;
    /** ping */
    public double C;
    /** PlayActivity's preset type; no column holds it. */
    public int presetType;
}

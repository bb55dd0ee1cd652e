package app.model;

/**
 * One row of the Line table (a tone of a multitone preset) as WaveDao.loadLines fills it and
 * WaveDao.saveLine stores it.
 */
public class LineRecord {
    /** _id; null until the row is inserted. */
    public Integer a;
    /** headerID */
    public int b;
    /** frequency */
    public double c;
    /** phase */
    public double d;
    /** volume */
    public double e;
    /** channel */
    public String f;
    /** waveFormType */
    public String g;
    /** mute */
    public int h;
}

package app.model;

import java.sql.Timestamp;

/**
 * One row of the Header table (a multitone preset) as WaveDao.loadHeader fills it and
 * WaveDao.saveHeader stores it.
 */
public class HeaderRecord {
    /** _id; null until the row is inserted. */
    public Integer a;
    /** name */
    public String b;
    /** duration1 */
    public double c;
    /** displayOrder */
    public int d;
    /** createDate */
    public Timestamp e;
    /** updateDate */
    public String f;
    /** true when loadHeader found the row */
    public boolean g;
    /** ping */
    public double h;
    /** fadeInTime */
    public double i;
    /** fadeOutTime */
    public double j;
}

/*
 * Plain holder for one multitone preset header. The creation time is a Timestamp while the update
 * time stays text, and ping is a double here.
 */
package app.model;

import java.sql.Timestamp;

/**
 * One row of the Header table (a multitone preset) as WaveDao.loadHeader fills it and
 * WaveDao.saveHeader stores it.
 */
public class HeaderRecord {
    /** _id; null until the row is inserted. */
    public Integer id;
    public String name;
    /** column duration1 */
    public double duration;
    public int displayOrder;
    public Timestamp createDate;
    public String updateDate;
    /** true when loadHeader found the row */
    public boolean found;
    public double ping;
    public double fadeInTime;
    public double fadeOutTime;
}

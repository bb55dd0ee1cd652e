package app.model;

import java.sql.Timestamp;

/**
 * One row of the programmerPreset table as WaveDao.loadProgrammerPreset fills it and
 * WaveDao.saveProgrammerPreset stores it.
 */
public class Preset {
    /** _id; null until the row is inserted. */
    public Integer a;
    /** name */
    public String b;
    /** description; empty unless set, since the column is NOT NULL and a restored backup has none */
    public String c = "";
    /** code */
    public String d;
    /** displayOrder */
    public int e;
    /** createDate */
    public Timestamp f;
    /** updateDate */
    public String g;
    /** true when loadProgrammerPreset found the row */
    public boolean h;
}

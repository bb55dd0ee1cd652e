/*
 * Plain holder for one programmer preset: a name, its code and description, display order and
 * dates. The creation time is a Timestamp and the update time is text.
 */
package app.model;

import java.sql.Timestamp;

/**
 * One row of the programmerPreset table as WaveDao.loadProgrammerPreset fills it and
 * WaveDao.saveProgrammerPreset stores it.
 */
public class Preset {
    /** _id; null until the row is inserted. */
    public Integer id;
    public String name;
    /** description; empty unless set, since the column is NOT NULL and a restored backup has none */
    public String description = "";
    public String code;
    public int displayOrder;
    public Timestamp createDate;
    public String updateDate;
    /** true when loadProgrammerPreset found the row */
    public boolean found;
}

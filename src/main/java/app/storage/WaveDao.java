package app.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.sql.Timestamp;
import java.util.ArrayList;

import app.model.HeaderRecord;
import app.model.LineRecord;
import app.model.NoisePresetRecord;
import app.model.Preset;
import app.model.PresetRecord;
import app.text.StringFormatter;
import app.work.WorkUtils;

public final class WaveDao {

    public final DatabaseHelper helper;
    /**
     * Each method replaces this handle and closes it before returning, so one instance should not
     * serve two calls at once.
     */
    public SQLiteDatabase database;
    public final int kind;

    /**
     * Every kind builds the same DatabaseHelper; kind only affects which tables countRows,
     * getCursor and delete use.
     */
    public WaveDao(Context context, int kind) {
        this.kind = kind;
        switch (kind) {
            case 1:
                helper = new DatabaseHelper(context);
                break;
            case 2:
                helper = new DatabaseHelper(context);
                break;
            case 3:
                helper = new DatabaseHelper(context);
                break;
            case 4:
                helper = new DatabaseHelper(context);
                break;
            default:
                helper = new DatabaseHelper(context);
        }
    }

    /**
     * Returns a HeaderRecord whose g is true and fields filled from the matching Header row, or g
     * false and a null when no row has this _id.
     */
    public HeaderRecord loadHeader(int documentID) {
        HeaderRecord header = new HeaderRecord();
        String[] fields = {"_id", "name", "duration1", "displayOrder", "createDate", "updateDate", "ping", "fadeInTime", "fadeOutTime"};
        String sql = StringFormatter.concat("_id = ", documentID);
        database = helper.getReadableDatabase();
        Cursor cursor = database.query("Header", fields, sql, null, null, null, null);
        // Only the first matching row is read.
        if (cursor.getCount() > 0) {
            header.g = true;
            cursor.moveToFirst();
            header.a = cursor.getInt(cursor.getColumnIndex("_id"));
            header.b = cursor.getString(cursor.getColumnIndex("name"));
            header.c = cursor.getDouble(cursor.getColumnIndex("duration1"));
            header.d = cursor.getInt(cursor.getColumnIndex("displayOrder"));
            String timeString = cursor.getString(cursor.getColumnIndex("createDate"));

            // Timestamp.valueOf needs the "yyyy-[m]m-[d]d hh:mm:ss[.f...]" form and throws
            // IllegalArgumentException on a null or malformed createDate. saveHeader writes
            // e.toString(), which gives that form (zero nanos print as ".0"), so a value this
            // class saved reads back.
            Timestamp t = Timestamp.valueOf(timeString);
            header.e = t;

            header.f = cursor.getString(cursor.getColumnIndex("updateDate"));

            header.h = cursor.getDouble(cursor.getColumnIndex("ping"));
            header.i = cursor.getDouble(cursor.getColumnIndex("fadeInTime"));
            header.j = cursor.getDouble(cursor.getColumnIndex("fadeOutTime"));
        } else {
            header.g = false;
            // A null a makes a later saveHeader insert a new row instead of updating one.
            header.a = null;
        }
        cursor.close();
        database.close();
        return header;
    }

    public NoisePresetRecord loadNoisePreset(int documentID) {
        NoisePresetRecord noisePreset = new NoisePresetRecord();
        String[] fields = {"_id", "name", "color", "time", "volumeLeft", "volumeRight", "fadeOutVolume", "equalizerIsOn", "invertTheRightChannelPolarity", "equalizerPresetList"
                , "createDate", "updateDate", "displayOrder"};

        String sql = StringFormatter.concat("_id = ", documentID);

        database = helper.getReadableDatabase();
        Cursor cursor = database.query("NoisePreset", fields, sql, null, null, null, null);

        if (cursor.getCount() > 0) {
            noisePreset.found = true;
            cursor.moveToFirst();

            noisePreset.id = cursor.getInt(cursor.getColumnIndex("_id"));
            noisePreset.name = cursor.getString(cursor.getColumnIndex("name"));
            noisePreset.color = cursor.getDouble(cursor.getColumnIndex("color"));
            noisePreset.time = cursor.getDouble(cursor.getColumnIndex("time"));

            noisePreset.volumeLeft = cursor.getDouble(cursor.getColumnIndex("volumeLeft"));
            noisePreset.volumeRight = cursor.getDouble(cursor.getColumnIndex("volumeRight"));
            // Flags are stored as 1 or 0 by saveNoisePreset. Any other stored value reads as false
            // here.
            noisePreset.fadeOutVolume = cursor.getInt(cursor.getColumnIndex("fadeOutVolume")) == 1;
            noisePreset.equalizerIsOn = cursor.getInt(cursor.getColumnIndex("equalizerIsOn")) == 1;
            noisePreset.invertTheRightChannelPolarity = cursor.getInt(cursor.getColumnIndex("invertTheRightChannelPolarity")) == 1;

            noisePreset.equalizerPresetList = cursor.getString(cursor.getColumnIndex("equalizerPresetList"));

            noisePreset.createDate = cursor.getString(cursor.getColumnIndex("createDate"));
            noisePreset.updateDate = cursor.getString(cursor.getColumnIndex("updateDate"));
            noisePreset.displayOrder = cursor.getInt(cursor.getColumnIndex("displayOrder"));
        } else {
            noisePreset.found = false;
            noisePreset.id = null;
        }
        cursor.close();
        database.close();
        return noisePreset;
    }

    /**
     * Returns a Preset whose h is true and fields filled from the matching programmerPreset row,
     * or h false and a null when none matches.
     */
    public Preset loadProgrammerPreset(int iD) {
        Preset preset = new Preset();
        String[] fields = {"_id", "name", "description", "code", "displayOrder", "createDate", "updateDate"};
        String filter = StringFormatter.concat("_id = ", iD);
        database = helper.getReadableDatabase();

        Cursor cursor = database.query("programmerPreset", fields, filter, null, null, null, null);

        if (cursor.getCount() > 0) {
            preset.h = true;
            cursor.moveToFirst();

            preset.a = cursor.getInt(cursor.getColumnIndex("_id"));
            preset.b = cursor.getString(cursor.getColumnIndex("name"));
            preset.c = cursor.getString(cursor.getColumnIndex("description"));
            preset.d = cursor.getString(cursor.getColumnIndex("code"));
            preset.e = cursor.getInt(cursor.getColumnIndex("displayOrder"));
            String timeString;
            timeString = cursor.getString(cursor.getColumnIndex("createDate"));

            Timestamp t;
            // Same createDate format rule as loadHeader; saveProgrammerPreset writes f.toString(),
            // which parses back.
            t = Timestamp.valueOf(timeString);
            preset.f = t;

            preset.g = cursor.getString(cursor.getColumnIndex("updateDate"));
        } else {
            preset.h = false;
            preset.a = null;
        }
        cursor.close();
        database.close();
        return preset;
    }

    /**
     * Returns a PresetRecord whose B is true and fields filled from the matching Sweep row, or B
     * false and a null when none matches.
     */
    public PresetRecord loadSweep(int documentID) {
        PresetRecord preset = new PresetRecord();
        String[] fields = {"_id", "name", "waveformType", "repeatType", "startF", "endF", "time", "phase", "fdif", "amIsEnabled", "amFrequency", "amAmplitude", "amPhase"
                , "amWaveformType", "amIsEnabled2", "amFrequency2", "amAmplitude2", "amPhase2", "amWaveformType2", "silenceGap", "fadeInTime", "fadeOutTime", "volumeLeft", "volumeRight", "displayOrder", "createDate", "updateDate", "ping"};
        String sql = StringFormatter.concat("_id = ", documentID);

        database = helper.getReadableDatabase();

        Cursor cursor = database.query("Sweep", fields, sql, null, null, null, null);
        if (cursor.getCount() > 0) {
            preset.B = true;
            cursor.moveToFirst();
            preset.a = cursor.getInt(cursor.getColumnIndex("_id"));
            preset.b = cursor.getString(cursor.getColumnIndex("name"));
            preset.c = cursor.getString(cursor.getColumnIndex("waveformType"));
            preset.d = cursor.getString(cursor.getColumnIndex("repeatType"));
            preset.e = cursor.getDouble(cursor.getColumnIndex("startF"));
            preset.f = cursor.getDouble(cursor.getColumnIndex("endF"));
            preset.g = cursor.getDouble(cursor.getColumnIndex("time"));
            // Column fdif goes to h and phase to i, the reverse of the field list order. saveSweep
            // mirrors this pairing, so change both together.
            preset.h = cursor.getDouble(cursor.getColumnIndex("fdif"));
            preset.i = cursor.getDouble(cursor.getColumnIndex("phase"));

            // Any nonzero stored value counts as enabled. saveSweep stores the Java boolean, which
            // SQLite binds as 1 or 0.
            preset.j = cursor.getInt(cursor.getColumnIndex("amIsEnabled")) > 0;
            preset.k = cursor.getDouble(cursor.getColumnIndex("amFrequency"));
            preset.l = cursor.getDouble(cursor.getColumnIndex("amAmplitude"));
            preset.m = cursor.getDouble(cursor.getColumnIndex("amPhase"));
            preset.n = cursor.getString(cursor.getColumnIndex("amWaveformType"));
            preset.o = cursor.getInt(cursor.getColumnIndex("amIsEnabled2")) > 0;
            preset.p = cursor.getDouble(cursor.getColumnIndex("amFrequency2"));
            preset.q = cursor.getDouble(cursor.getColumnIndex("amAmplitude2"));
            preset.r = cursor.getDouble(cursor.getColumnIndex("amPhase2"));
            preset.s = cursor.getString(cursor.getColumnIndex("amWaveformType2"));

            preset.t = cursor.getDouble(cursor.getColumnIndex("silenceGap"));
            preset.u = cursor.getDouble(cursor.getColumnIndex("fadeInTime"));
            preset.v = cursor.getDouble(cursor.getColumnIndex("fadeOutTime"));

            preset.w = cursor.getDouble(cursor.getColumnIndex("volumeLeft"));
            preset.x = cursor.getDouble(cursor.getColumnIndex("volumeRight"));

            preset.y = cursor.getInt(cursor.getColumnIndex("displayOrder"));

            String timeString = cursor.getString(cursor.getColumnIndex("createDate"));

            Timestamp t;
            // A null or malformed createDate throws IllegalArgumentException; saveSweep writes
            // z.toString(), which parses back.
            t = Timestamp.valueOf(timeString);
            preset.z = t;

            preset.A = cursor.getString(cursor.getColumnIndex("updateDate"));
            preset.C = cursor.getDouble(cursor.getColumnIndex("ping"));
        } else {
            preset.B = false;
            preset.a = null;
        }
        cursor.close();
        database.close();
        return preset;
    }


    public ArrayList loadLines(int documentID) {
        database = helper.getReadableDatabase();
        // documentID is an int, so it goes into the SQL text without quoting. Rows come back in
        // ascending _id order, and callers see lines in that order.
        String query = WorkUtils.concatWithInt(documentID, "select * from Line where headerID = ", " order by _id");
        Cursor cursor = database.rawQuery(query, null);

        ArrayList documentLines = new ArrayList();

        // With no matching lines the returned list is empty, not null.
        if (cursor.getCount() > 0) {

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                LineRecord documentLineData = new LineRecord();
                documentLineData.a = cursor.getInt(cursor.getColumnIndex("_id"));
                documentLineData.b = cursor.getInt(cursor.getColumnIndex("headerID"));
                documentLineData.c = cursor.getDouble(cursor.getColumnIndex("frequency"));
                documentLineData.d = cursor.getDouble(cursor.getColumnIndex("phase"));
                documentLineData.e = cursor.getDouble(cursor.getColumnIndex("volume"));
                documentLineData.f = cursor.getString(cursor.getColumnIndex("channel"));
                documentLineData.g = cursor.getString(cursor.getColumnIndex("waveFormType"));
                documentLineData.h = cursor.getInt(cursor.getColumnIndex("mute"));
                documentLines.add(documentLineData);
                cursor.moveToNext();
            }
        }
        cursor.close();
        database.close();
        return documentLines;
    }


    /**
     * Inserts when a is null and stores the new row id back into a; otherwise updates the row with
     * _id equal to a. Returns a either way.
     */
    public int saveHeader(HeaderRecord header) {

        database = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("name", header.b);
        // The duration column is always written as 0; the value in c goes to duration1.
        values.put("duration", 0);
        values.put("duration1", header.c);
        values.put("displayOrder", header.d);
        values.put("ping", header.h);
        values.put("fadeInTime", header.i);
        values.put("fadeOutTime", header.j);

        // A null f leaves the stored updateDate unchanged on update, and leaves the column unset
        // on insert.
        if (header.f!=null) {
            values.put("updateDate", header.f);

        }


        // createDate is written only on insert, so an update keeps the original creation time. e
        // must be non-null here or toString throws.
        if (header.a == null) {
            values.put("createDate", header.e.toString());
            // insertOrThrow throws SQLException on failure instead of returning -1. The long row
            // id is narrowed to int.
            header.a = (int) database.insertOrThrow("Header", null, values);
        } else {
            String whereClause = "_id = " + header.a;
            database.update("Header", values, whereClause, null);


        }
        database.close();
        return header.a;
    }

    public int saveNoisePreset(NoisePresetRecord noisePreset) {
        database = helper.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("name", noisePreset.name);
        values.put("color", noisePreset.color);
        values.put("time", noisePreset.time);

        values.put("volumeLeft", noisePreset.volumeLeft);
        values.put("volumeRight", noisePreset.volumeRight);
        // Booleans are stored as 1 or 0 to match the == 1 test in loadNoisePreset.
        values.put("fadeOutVolume", noisePreset.fadeOutVolume ? 1 : 0);
        values.put("equalizerIsOn", noisePreset.equalizerIsOn ? 1 : 0);
        values.put("invertTheRightChannelPolarity", noisePreset.invertTheRightChannelPolarity ? 1 : 0);

        values.put("equalizerPresetList", noisePreset.equalizerPresetList);

        if(noisePreset.updateDate!=null) {
            values.put("updateDate", noisePreset.updateDate);
        }
        values.put("displayOrder", noisePreset.displayOrder);

        if (noisePreset.id == null) {
            // Unlike the other tables, createDate is stored as the record's string without Timestamp
            // parsing, and loadNoisePreset reads it back as a plain string.
            values.put("createDate", noisePreset.createDate);
            noisePreset.id = (int) database.insertOrThrow("NoisePreset", null, values);
        } else {
            String whereClause = "_id = " + noisePreset.id;
            database.update("NoisePreset", values, whereClause, null);
        }
        database.close();
        return noisePreset.id;
    }

    public int saveProgrammerPreset(Preset preset) {
        database = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", preset.b);
        values.put("description", preset.c);
        values.put("code", preset.d);
        values.put("displayOrder", preset.e);

        if (preset.g!=null) {
            values.put("updateDate", preset.g);

        }
        if (preset.a == null) {

            // f must be non-null on insert; on update createDate is left as stored.
            values.put("createDate", preset.f.toString());

            preset.a = (int) database.insertOrThrow("programmerPreset", null, values);
        } else {
            String where_clause = "_id = " + preset.a;
            database.update("programmerPreset", values, where_clause, null);
        }
        database.close();
        return preset.a;
    }

    public int saveSweep(PresetRecord preset) {
        database = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", preset.b);
        values.put("waveformType", preset.c);
        values.put("repeatType", preset.d);
        values.put("startF", preset.e);
        values.put("endF", preset.f);
        values.put("time", preset.g);
        values.put("phase", preset.i);
        values.put("fdif", preset.h);

        values.put("amIsEnabled", preset.j);
        values.put("amFrequency", preset.k);
        values.put("amAmplitude", preset.l);
        values.put("amPhase", preset.m);
        values.put("amWaveformType", preset.n);
        values.put("amIsEnabled2", preset.o);
        values.put("amFrequency2", preset.p);
        values.put("amAmplitude2", preset.q);
        values.put("amPhase2", preset.r);
        values.put("amWaveformType2", preset.s);

        values.put("silenceGap", preset.t);
        values.put("fadeInTime", preset.u);
        values.put("fadeOutTime", preset.v);

        values.put("volumeLeft", preset.w);
        values.put("volumeRight", preset.x);

        values.put("displayOrder", preset.y);
        values.put("ping", preset.C);

        if (preset.A!=null) {
            values.put("updateDate", preset.A);

        }
        if (preset.a == null) {

            // z must be non-null on insert; on update createDate is left as stored.
            values.put("createDate", preset.z.toString());

            preset.a = (int) database.insertOrThrow("Sweep", null, values);
        } else {
            String whereClause = "_id = " + preset.a;
            database.update("Sweep", values, whereClause, null);
        }
        database.close();
        return preset.a;
    }

    /**
     * b should hold the _id of a saved Header row, since loadLines selects lines by headerID.
     */
    public void saveLine(LineRecord line) {
        database = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("headerID", line.b);
        values.put("frequency", line.c);
        values.put("phase", line.d);
        values.put("volume", line.e);
        values.put("channel", line.f);
        values.put("waveFormType", line.g);
        values.put("mute", line.h);
        if (line.a == null) {
            // The new id is kept in a so saving the same record again updates the row instead of
            // inserting a duplicate.
            line.a = (int) database.insertOrThrow("Line", null, values);
        } else {
            String whereClause = "_id = " + line.a;
            database.update("Line", values, whereClause, null);
        }
        database.close();
        int ll = line.a;
    }

    /**
     * All Sweep rows (Header rows for kind 0) in the given order, for the older preset lists.
     * orderBy is one of the lists' fixed ORDER BY clauses. The cursor stays open for the list
     * adapter.
     */
    public Cursor getCursor(String orderBy) {
        database = helper.getReadableDatabase();
        // Kind 0, the older multi-tone list: the Header rows with their count of sounding lines.
        if (kind == 0) return database.rawQuery("select _id, name, createDate, ( select count(_id) from Line where headerID = Header._id and frequency > 0 ) as totalLines from Header order by " + orderBy, null);
        return database.rawQuery("select * from Sweep order by " + orderBy, null);
    }

    /**
     * Deletes the Sweep row (for kind 0, the Header row and its Lines) with this _id and returns
     * the number of rows deleted.
     */
    public int delete(int documentID) {
        database = helper.getWritableDatabase();
        if (kind == 0) {
            // Kind 0: a multi-tone preset, its Header row and its Line rows.
            database.delete("Line", "headerID = ?", new String[]{String.valueOf(documentID)});
            int deleted = database.delete("Header", "_id = ?", new String[]{String.valueOf(documentID)});
            database.close();
            return deleted;
        }
        int deleted = database.delete("Sweep", "_id = ?", new String[]{String.valueOf(documentID)});
        database.close();
        return deleted;
    }

    /**
     * kind selects the table: 0 counts Header, 2 NoisePreset, 3 programmerPreset, and any other
     * value, including 1 and 4, counts Sweep.
     */
    public long countRows() {
        long numRows;
        SQLiteDatabase sqLiteDatabase;

        switch (kind) {
            case 0:

                sqLiteDatabase = helper.getReadableDatabase();
                String TABLE_NAME = "Header";

                numRows = DatabaseUtils.queryNumEntries(sqLiteDatabase, TABLE_NAME);

                sqLiteDatabase.close();
                return numRows;

            case 2:
                sqLiteDatabase = helper.getReadableDatabase();
                String TABLE_NAME2 = "NoisePreset";

                numRows = DatabaseUtils.queryNumEntries(sqLiteDatabase, TABLE_NAME2);

                sqLiteDatabase.close();
                return numRows;

            case 3:
                sqLiteDatabase = helper.getReadableDatabase();
                String TABLE_NAME3 = "programmerPreset";

                numRows = DatabaseUtils.queryNumEntries(sqLiteDatabase, TABLE_NAME3);

                sqLiteDatabase.close();
                return numRows;
            default:
                sqLiteDatabase = helper.getReadableDatabase();
                String TABLE_NAME_ = "Sweep";

                numRows = DatabaseUtils.queryNumEntries(sqLiteDatabase, TABLE_NAME_);

                sqLiteDatabase.close();
                return numRows;
        }

    }

}

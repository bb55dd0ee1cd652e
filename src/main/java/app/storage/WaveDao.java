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
     * Returns a HeaderRecord whose found is true and fields filled from the matching Header row, or
     * found false and id null when no row has this _id.
     */
    public HeaderRecord loadHeader(int documentID) {
        HeaderRecord header = new HeaderRecord();
        String[] fields = {"_id", "name", "duration1", "displayOrder", "createDate", "updateDate", "ping", "fadeInTime", "fadeOutTime"};
        String filter = StringFormatter.concat("_id = ", documentID);
        database = helper.getReadableDatabase();
        Cursor cursor = database.query("Header", fields, filter, null, null, null, null);
        // Only the first matching row is read.
        if (cursor.getCount() > 0) {
            header.found = true;
            cursor.moveToFirst();
            header.id = cursor.getInt(cursor.getColumnIndex("_id"));
            header.name = cursor.getString(cursor.getColumnIndex("name"));
            header.duration = cursor.getDouble(cursor.getColumnIndex("duration1"));
            header.displayOrder = cursor.getInt(cursor.getColumnIndex("displayOrder"));
            String timeString = cursor.getString(cursor.getColumnIndex("createDate"));

            // Timestamp.valueOf needs the "yyyy-[m]m-[d]d hh:mm:ss[.f...]" form and throws
            // IllegalArgumentException on a null or malformed createDate. saveHeader writes
            // e.toString(), which gives that form (zero nanos print as ".0"), so a value this
            // class saved reads back.
            Timestamp createDate = Timestamp.valueOf(timeString);
            header.createDate = createDate;

            header.updateDate = cursor.getString(cursor.getColumnIndex("updateDate"));

            header.ping = cursor.getDouble(cursor.getColumnIndex("ping"));
            header.fadeInTime = cursor.getDouble(cursor.getColumnIndex("fadeInTime"));
            header.fadeOutTime = cursor.getDouble(cursor.getColumnIndex("fadeOutTime"));
        } else {
            header.found = false;
            // A null id makes a later saveHeader insert a new row instead of updating one.
            header.id = null;
        }
        cursor.close();
        database.close();
        return header;
    }

    public NoisePresetRecord loadNoisePreset(int documentID) {
        NoisePresetRecord noisePreset = new NoisePresetRecord();
        String[] fields = {"_id", "name", "color", "time", "volumeLeft", "volumeRight", "fadeOutVolume", "equalizerIsOn", "invertTheRightChannelPolarity", "equalizerPresetList"
                , "createDate", "updateDate", "displayOrder"};

        String filter = StringFormatter.concat("_id = ", documentID);

        database = helper.getReadableDatabase();
        Cursor cursor = database.query("NoisePreset", fields, filter, null, null, null, null);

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
     * Returns a Preset whose found is true and fields filled from the matching programmerPreset row,
     * or found false and id null when none matches.
     */
    public Preset loadProgrammerPreset(int id) {
        Preset preset = new Preset();
        String[] fields = {"_id", "name", "description", "code", "displayOrder", "createDate", "updateDate"};
        String filter = StringFormatter.concat("_id = ", id);
        database = helper.getReadableDatabase();

        Cursor cursor = database.query("programmerPreset", fields, filter, null, null, null, null);

        if (cursor.getCount() > 0) {
            preset.found = true;
            cursor.moveToFirst();

            preset.id = cursor.getInt(cursor.getColumnIndex("_id"));
            preset.name = cursor.getString(cursor.getColumnIndex("name"));
            preset.description = cursor.getString(cursor.getColumnIndex("description"));
            preset.code = cursor.getString(cursor.getColumnIndex("code"));
            preset.displayOrder = cursor.getInt(cursor.getColumnIndex("displayOrder"));
            String timeString;
            timeString = cursor.getString(cursor.getColumnIndex("createDate"));

            Timestamp createDate;
            // Same createDate format rule as loadHeader; saveProgrammerPreset writes
            // createDate.toString(), which parses back.
            createDate = Timestamp.valueOf(timeString);
            preset.createDate = createDate;

            preset.updateDate = cursor.getString(cursor.getColumnIndex("updateDate"));
        } else {
            preset.found = false;
            preset.id = null;
        }
        cursor.close();
        database.close();
        return preset;
    }

    /**
     * Returns a PresetRecord whose found is true and fields filled from the matching Sweep row, or
     * found false and id null when none matches.
     */
    public PresetRecord loadSweep(int documentID) {
        PresetRecord preset = new PresetRecord();
        String[] fields = {"_id", "name", "waveformType", "repeatType", "startF", "endF", "time", "phase", "fdif", "amIsEnabled", "amFrequency", "amAmplitude", "amPhase"
                , "amWaveformType", "amIsEnabled2", "amFrequency2", "amAmplitude2", "amPhase2", "amWaveformType2", "silenceGap", "fadeInTime", "fadeOutTime", "volumeLeft", "volumeRight", "displayOrder", "createDate", "updateDate", "ping"};
        String filter = StringFormatter.concat("_id = ", documentID);

        database = helper.getReadableDatabase();

        Cursor cursor = database.query("Sweep", fields, filter, null, null, null, null);
        if (cursor.getCount() > 0) {
            preset.found = true;
            cursor.moveToFirst();
            preset.id = cursor.getInt(cursor.getColumnIndex("_id"));
            preset.name = cursor.getString(cursor.getColumnIndex("name"));
            preset.waveformType = cursor.getString(cursor.getColumnIndex("waveformType"));
            preset.repeatType = cursor.getString(cursor.getColumnIndex("repeatType"));
            preset.startFrequency = cursor.getDouble(cursor.getColumnIndex("startF"));
            preset.endFrequency = cursor.getDouble(cursor.getColumnIndex("endF"));
            preset.duration = cursor.getDouble(cursor.getColumnIndex("time"));
            // Column fdif goes to frequencyDif and phase to phase, the reverse of the field list
            // order. saveSweep mirrors this pairing, so change both together.
            preset.frequencyDif = cursor.getDouble(cursor.getColumnIndex("fdif"));
            preset.phase = cursor.getDouble(cursor.getColumnIndex("phase"));

            // Any nonzero stored value counts as enabled. saveSweep stores the Java boolean, which
            // SQLite binds as 1 or 0.
            preset.amIsEnabled = cursor.getInt(cursor.getColumnIndex("amIsEnabled")) > 0;
            preset.amFrequency = cursor.getDouble(cursor.getColumnIndex("amFrequency"));
            preset.amAmplitude = cursor.getDouble(cursor.getColumnIndex("amAmplitude"));
            preset.amPhase = cursor.getDouble(cursor.getColumnIndex("amPhase"));
            preset.amWaveformType = cursor.getString(cursor.getColumnIndex("amWaveformType"));
            preset.amIsEnabled2 = cursor.getInt(cursor.getColumnIndex("amIsEnabled2")) > 0;
            preset.amFrequency2 = cursor.getDouble(cursor.getColumnIndex("amFrequency2"));
            preset.amAmplitude2 = cursor.getDouble(cursor.getColumnIndex("amAmplitude2"));
            preset.amPhase2 = cursor.getDouble(cursor.getColumnIndex("amPhase2"));
            preset.amWaveformType2 = cursor.getString(cursor.getColumnIndex("amWaveformType2"));

            preset.silenceGap = cursor.getDouble(cursor.getColumnIndex("silenceGap"));
            preset.fadeInTime = cursor.getDouble(cursor.getColumnIndex("fadeInTime"));
            preset.fadeOutTime = cursor.getDouble(cursor.getColumnIndex("fadeOutTime"));

            preset.volumeLeft = cursor.getDouble(cursor.getColumnIndex("volumeLeft"));
            preset.volumeRight = cursor.getDouble(cursor.getColumnIndex("volumeRight"));

            preset.displayOrder = cursor.getInt(cursor.getColumnIndex("displayOrder"));

            String timeString = cursor.getString(cursor.getColumnIndex("createDate"));

            Timestamp createDate;
            // A null or malformed createDate throws IllegalArgumentException; saveSweep writes
            // createDate.toString(), which parses back.
            createDate = Timestamp.valueOf(timeString);
            preset.createDate = createDate;

            preset.updateDate = cursor.getString(cursor.getColumnIndex("updateDate"));
            preset.ping = cursor.getDouble(cursor.getColumnIndex("ping"));
        } else {
            preset.found = false;
            preset.id = null;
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
                documentLineData.id = cursor.getInt(cursor.getColumnIndex("_id"));
                documentLineData.headerId = cursor.getInt(cursor.getColumnIndex("headerID"));
                documentLineData.frequency = cursor.getDouble(cursor.getColumnIndex("frequency"));
                documentLineData.phase = cursor.getDouble(cursor.getColumnIndex("phase"));
                documentLineData.volume = cursor.getDouble(cursor.getColumnIndex("volume"));
                documentLineData.channel = cursor.getString(cursor.getColumnIndex("channel"));
                documentLineData.waveFormType = cursor.getString(cursor.getColumnIndex("waveFormType"));
                documentLineData.mute = cursor.getInt(cursor.getColumnIndex("mute"));
                documentLines.add(documentLineData);
                cursor.moveToNext();
            }
        }
        cursor.close();
        database.close();
        return documentLines;
    }


    /**
     * Inserts when id is null and stores the new row id back into id; otherwise updates the row with
     * _id equal to id. Returns id either way.
     */
    public int saveHeader(HeaderRecord header) {

        database = helper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("name", header.name);
        // The duration column is always written as 0; the value in duration goes to duration1.
        values.put("duration", 0);
        values.put("duration1", header.duration);
        values.put("displayOrder", header.displayOrder);
        values.put("ping", header.ping);
        values.put("fadeInTime", header.fadeInTime);
        values.put("fadeOutTime", header.fadeOutTime);

        // A null updateDate leaves the stored updateDate unchanged on update, and leaves the column unset
        // on insert.
        if (header.updateDate!=null) {
            values.put("updateDate", header.updateDate);

        }


        // createDate is written only on insert, so an update keeps the original creation time.
        // createDate must be non-null here or toString throws.
        if (header.id == null) {
            values.put("createDate", header.createDate.toString());
            // insertOrThrow throws SQLException on failure instead of returning -1. The long row
            // id is narrowed to int.
            header.id = (int) database.insertOrThrow("Header", null, values);
        } else {
            String whereClause = "_id = " + header.id;
            database.update("Header", values, whereClause, null);


        }
        database.close();
        return header.id;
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
        values.put("name", preset.name);
        values.put("description", preset.description);
        values.put("code", preset.code);
        values.put("displayOrder", preset.displayOrder);

        if (preset.updateDate!=null) {
            values.put("updateDate", preset.updateDate);

        }
        if (preset.id == null) {

            // createDate must be non-null on insert; on update createDate is left as stored.
            values.put("createDate", preset.createDate.toString());

            preset.id = (int) database.insertOrThrow("programmerPreset", null, values);
        } else {
            String whereClause = "_id = " + preset.id;
            database.update("programmerPreset", values, whereClause, null);
        }
        database.close();
        return preset.id;
    }

    public int saveSweep(PresetRecord preset) {
        database = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", preset.name);
        values.put("waveformType", preset.waveformType);
        values.put("repeatType", preset.repeatType);
        values.put("startF", preset.startFrequency);
        values.put("endF", preset.endFrequency);
        values.put("time", preset.duration);
        values.put("phase", preset.phase);
        values.put("fdif", preset.frequencyDif);

        values.put("amIsEnabled", preset.amIsEnabled);
        values.put("amFrequency", preset.amFrequency);
        values.put("amAmplitude", preset.amAmplitude);
        values.put("amPhase", preset.amPhase);
        values.put("amWaveformType", preset.amWaveformType);
        values.put("amIsEnabled2", preset.amIsEnabled2);
        values.put("amFrequency2", preset.amFrequency2);
        values.put("amAmplitude2", preset.amAmplitude2);
        values.put("amPhase2", preset.amPhase2);
        values.put("amWaveformType2", preset.amWaveformType2);

        values.put("silenceGap", preset.silenceGap);
        values.put("fadeInTime", preset.fadeInTime);
        values.put("fadeOutTime", preset.fadeOutTime);

        values.put("volumeLeft", preset.volumeLeft);
        values.put("volumeRight", preset.volumeRight);

        values.put("displayOrder", preset.displayOrder);
        values.put("ping", preset.ping);

        if (preset.updateDate!=null) {
            values.put("updateDate", preset.updateDate);

        }
        if (preset.id == null) {

            // createDate must be non-null on insert; on update createDate is left as stored.
            values.put("createDate", preset.createDate.toString());

            preset.id = (int) database.insertOrThrow("Sweep", null, values);
        } else {
            String whereClause = "_id = " + preset.id;
            database.update("Sweep", values, whereClause, null);
        }
        database.close();
        return preset.id;
    }

    /**
     * headerId should hold the _id of a saved Header row, since loadLines selects lines by headerID.
     */
    public void saveLine(LineRecord line) {
        database = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("headerID", line.headerId);
        values.put("frequency", line.frequency);
        values.put("phase", line.phase);
        values.put("volume", line.volume);
        values.put("channel", line.channel);
        values.put("waveFormType", line.waveFormType);
        values.put("mute", line.mute);
        if (line.id == null) {
            // The new id is kept in id so saving the same record again updates the row instead of
            // inserting a duplicate.
            line.id = (int) database.insertOrThrow("Line", null, values);
        } else {
            String whereClause = "_id = " + line.id;
            database.update("Line", values, whereClause, null);
        }
        database.close();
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

                numRows = DatabaseUtils.queryNumEntries(sqLiteDatabase, "Header");

                sqLiteDatabase.close();
                return numRows;

            case 2:
                sqLiteDatabase = helper.getReadableDatabase();

                numRows = DatabaseUtils.queryNumEntries(sqLiteDatabase, "NoisePreset");

                sqLiteDatabase.close();
                return numRows;

            case 3:
                sqLiteDatabase = helper.getReadableDatabase();

                numRows = DatabaseUtils.queryNumEntries(sqLiteDatabase, "programmerPreset");

                sqLiteDatabase.close();
                return numRows;
            default:
                sqLiteDatabase = helper.getReadableDatabase();

                numRows = DatabaseUtils.queryNumEntries(sqLiteDatabase, "Sweep");

                sqLiteDatabase.close();
                return numRows;
        }

    }

}

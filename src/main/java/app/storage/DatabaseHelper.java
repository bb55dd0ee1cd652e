/*
 * Opens the SQLite database file "fg.db" at schema version 15 and defines how its tables come to
 * exist. onCreate builds the full current schema in one pass for a new install, while onUpgrade
 * walks an older database forward through each later migration step by step. The two paths must
 * produce the same columns, so any schema change needs both a new table definition in onCreate and
 * a matching migration step in onUpgrade.
 */
package app.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import app.text.StringFormatter;

public final class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        // Version 15 is what SQLiteOpenHelper compares against the stored version. Raising it
        // requires a new case in onUpgrade for the old value; otherwise the default branch throws.
        super(context, "fg.db", null, 15);
    }

    @Override
    public void finalize() throws Throwable {
        // Closes any open database held by the helper when the object is garbage collected.
        close();
        super.finalize();
    }

    @Override
  public void onCreate(SQLiteDatabase database) {
    // Sweep keeps two sets of amplitude modulation settings, the second marked by the suffix 2. On
    // upgraded databases these columns come from case 14.
    database.execSQL("CREATE TABLE Sweep (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, " +
      "waveformType TEXT NOT NULL, repeatType TEXT, startF DOUBLE NOT NULL, endF DOUBLE NOT NULL, " +
      "time DOUBLE NOT NULL, phase DOUBLE NOT NULL, fdif DOUBLE NOT NULL, " +
      "amIsEnabled INTEGER NOT NULL, amFrequency DOUBLE NOT NULL, amAmplitude DOUBLE NOT NULL, amPhase DOUBLE NOT NULL, amWaveformType TEXT NOT NULL, " +
      "amIsEnabled2 INTEGER NOT NULL, amFrequency2 DOUBLE NOT NULL, amAmplitude2 DOUBLE NOT NULL, amPhase2 DOUBLE NOT NULL, amWaveformType2 TEXT NOT NULL, " +
      "silenceGap DOUBLE NOT NULL, " +
      "fadeInTime DOUBLE NOT NULL, fadeOutTime DOUBLE NOT NULL, volumeLeft DOUBLE NOT NULL, volumeRight DOUBLE NOT NULL, ping DOUBLE NOT NULL, " +
      "displayOrder INTEGER NOT NULL, createDate TIMESTAMP NOT NULL, updateDate TEXT ) ");

    // duration is an INTEGER, and duration1 holds the same value as a DOUBLE; case 8 fills it by
    // copying from duration.
    database.execSQL("CREATE TABLE Header (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, " +
      "duration INTEGER NOT NULL, duration1 DOUBLE NOT NULL, displayOrder INTEGER NOT NULL, ping DOUBLE NOT NULL, " +
      "fadeInTime DOUBLE NOT NULL, fadeOutTime DOUBLE NOT NULL, createDate TIMESTAMP NOT NULL, updateDate TEXT )");

    // Each Line belongs to one Header through headerID. The ON DELETE CASCADE only takes effect
    // when foreign key enforcement is turned on for the SQLite connection.
    database.execSQL("CREATE TABLE Line (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
      "headerID INTEGER NOT NULL, frequency DOUBLE NOT NULL, phase DOUBLE NOT NULL, " +
      "volume DOUBLE NOT NULL, channel TEXT, waveFormType TEXT, mute INTEGER NOT NULL," +
      "FOREIGN KEY(headerID) REFERENCES Header(_id) ON DELETE CASCADE ) ");
    // Indexes headerID so that looking up the lines of one header does not scan the whole table.
    database.execSQL("CREATE INDEX line_headerID_idx ON Line(headerID)");

    database.execSQL("CREATE TABLE programmerPreset (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, " +
      "description TEXT NOT NULL, code Text NOT NULL, displayOrder INTEGER NOT NULL, createDate TIMESTAMP NOT NULL, updateDate TEXT )");

    database.execSQL("CREATE TABLE NoisePreset (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, " +
      "color DOUBLE NOT NULL, time DOUBLE NOT NULL, volumeLeft DOUBLE NOT NULL, volumeRight DOUBLE NOT NULL, fadeOutVolume DOUBLE NOT NULL, " +
      "equalizerIsOn INTEGER NOT NULL, invertTheRightChannelPolarity INTEGER NOT NULL, equalizerPresetList TEXT NOT NULL, " +
      "createDate TEXT NOT NULL, updateDate TEXT, displayOrder INTEGER NOT NULL )");
  }

    @Override
  public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // No case before 14 ends with break, so control falls through from oldVersion to the end
        // and runs every later step in order. For example, oldVersion 12 runs cases 12, 13 and 14.
        // newVersion is not read.
        switch (oldVersion) {
            case 1:
              // Version 1 Sweep lacks ping, updateDate and the modulation columns, which later
              // cases add.
              database.execSQL("CREATE TABLE Sweep (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, " +
                "waveformType TEXT NOT NULL, repeatType TEXT, startF DOUBLE NOT NULL, endF DOUBLE NOT NULL, time DOUBLE NOT NULL, " +
                "phase DOUBLE NOT NULL, fdif DOUBLE NOT NULL, amFrequency DOUBLE NOT NULL, amAmplitude DOUBLE NOT NULL, " +
                "silenceGap DOUBLE NOT NULL, " +
                "fadeInTime DOUBLE NOT NULL, fadeOutTime DOUBLE NOT NULL, volumeLeft DOUBLE NOT NULL, volumeRight DOUBLE NOT NULL, " +
                "displayOrder INTEGER NOT NULL, createDate TIMESTAMP NOT NULL ) ");
            case 2:
                // Added columns are nullable, unlike in onCreate, so each ALTER is followed by an
                // UPDATE that fills existing rows.
                database.execSQL("ALTER TABLE Line add column waveFormType TEXT ");
                database.execSQL("UPDATE Line set waveFormType = 'sine' ");
            case 3:
                database.execSQL("ALTER TABLE Sweep add column ping DOUBLE ");
                database.execSQL("UPDATE Sweep set ping = 0 ");
                database.execSQL("ALTER TABLE Header add column ping DOUBLE ");
                database.execSQL("UPDATE Header set ping = 0 ");
            case 4:
              // This table is created with description and updateDate already present, so the
              // ALTERs in cases 10 and 12 fail on databases that pass through here; their catch
              // blocks absorb that.
              database.execSQL("CREATE TABLE programmerPreset (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, " +
                "description TEXT NOT NULL, code Text NOT NULL, displayOrder INTEGER NOT NULL, createDate TIMESTAMP NOT NULL, updateDate TEXT )");
            case 5:
                database.execSQL("ALTER TABLE Header add column fadeInTime DOUBLE ");
                database.execSQL("UPDATE Header set fadeInTime = 0.1 ");
            case 6:
                database.execSQL("ALTER TABLE Header add column fadeOutTime DOUBLE ");
                database.execSQL("UPDATE Header set fadeOutTime = 0.1 ");
            case 7:
                // Overwrites the duration of every existing header with 60.
                database.execSQL("UPDATE Header set duration = 60 ");
            case 8:
                database.execSQL("ALTER TABLE Header ADD COLUMN duration1 DOUBLE ");
                database.execSQL("UPDATE Header set duration1 = duration ");

            case 9:
              // Created with displayOrder, so the ALTER in case 11 fails for databases that ran
              // this step; the catch lets the chain continue.
              database.execSQL("CREATE TABLE NoisePreset (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, " +
                "color DOUBLE NOT NULL, time DOUBLE NOT NULL, volumeLeft DOUBLE NOT NULL, volumeRight DOUBLE NOT NULL, " +
                  "fadeOutVolume DOUBLE NOT NULL, equalizerIsOn INTEGER NOT NULL, invertTheRightChannelPolarity INTEGER NOT NULL, " +
                  "equalizerPresetList TEXT NOT NULL, createDate TEXT NOT NULL, updateDate TEXT, displayOrder INTEGER NOT NULL )");
            case 10:
                try {
                    database.execSQL("ALTER TABLE programmerPreset ADD COLUMN description TEXT ");
                } catch (SQLiteException e) { }
            case 11:
                try {
                    database.execSQL("ALTER TABLE NoisePreset ADD COLUMN displayOrder INTEGER ");
                    database.execSQL("UPDATE NoisePreset set displayOrder = 0 ");
                } catch (SQLiteException e) { }
            case 12:
              // These two ALTERs are not guarded, so a column that already exists throws and
              // aborts the upgrade.
              database.execSQL("ALTER TABLE Sweep ADD COLUMN updateDate TEXT ");
              database.execSQL("ALTER TABLE Header ADD COLUMN updateDate TEXT ");
              // the table may already have the column when it was created in case 4
              try {
                  database.execSQL("ALTER TABLE programmerPreset ADD COLUMN updateDate TEXT ");
              } catch (SQLiteException e) { }
            case 13:
              database.execSQL("ALTER TABLE Line add column mute INTEGER ");
              database.execSQL("UPDATE Line set mute = 0 ");
            case 14:
              database.execSQL("ALTER TABLE Sweep add column amIsEnabled INTEGER ");
              // Modulation counts as enabled only where a frequency was set. For example,
              // amFrequency 2.5 gives 1 and 0 gives 0.
              database.execSQL("UPDATE Sweep set amIsEnabled = (case when amFrequency > 0 then 1 else 0 end)");
              database.execSQL("ALTER TABLE Sweep add column amPhase DOUBLE ");
              database.execSQL("UPDATE Sweep set amPhase = 0 ");
              database.execSQL("ALTER TABLE Sweep add column amWaveformType TEXT ");
              database.execSQL("UPDATE Sweep set amWaveformType = 'sine' ");

              // The second modulation set starts as a copy of the first set's enabled flag,
              // frequency and amplitude, with phase 0 and a sine waveform.
              database.execSQL("ALTER TABLE Sweep add column amIsEnabled2 INTEGER ");
              database.execSQL("UPDATE Sweep set amIsEnabled2 = (case when amFrequency > 0 then 1 else 0 end)");
              database.execSQL("ALTER TABLE Sweep add column amFrequency2 DOUBLE ");
              database.execSQL("UPDATE Sweep set amFrequency2 = amFrequency ");
              database.execSQL("ALTER TABLE Sweep add column amAmplitude2 DOUBLE ");
              database.execSQL("UPDATE Sweep set amAmplitude2 = amAmplitude ");
              database.execSQL("ALTER TABLE Sweep add column amPhase2 DOUBLE ");
              database.execSQL("UPDATE Sweep set amPhase2 = 0 ");
              database.execSQL("ALTER TABLE Sweep add column amWaveformType2 TEXT ");
              database.execSQL("UPDATE Sweep set amWaveformType2 = 'sine' ");
                // Ends the fall-through chain after the last migration.
                break;

            default:
                // Reached for any oldVersion outside 1 to 14, including 15 if the version is
                // raised without adding a case.
                throw new IllegalStateException(
                  StringFormatter.concat("onUpgrade() with unknown oldVersion ", oldVersion));
        }
    }
}

/*
 * Formats cursor columns for the preset list screens of four preset kinds, picked by mode: 0
 * multi-tone, 1 noise, 2 programmer, and any other value tone. Creation dates, update dates (a
 * null one shows the noDate text) and, for tones, frequency, duration and phase get custom text.
 * Column indexes are fixed per mode, except the tone dates, which are looked up by name. Returning
 * true tells SimpleCursorAdapter the view is bound; false lets it bind the raw column value as
 * text.
 */
package app.audio;

import android.app.ListActivity;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.jm.android.frequencygenerator.MultiTonePresetListActivity;
import com.jm.android.frequencygenerator.NoisePresetListActivity;
import com.jm.android.frequencygenerator.ProgrammerPresetListActivity;
import com.jm.android.frequencygenerator.R;
import com.jm.android.frequencygenerator.TonePresetListActivity;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public final class PresetCursorBinder implements SimpleCursorAdapter.ViewBinder {
	/**
	 * Each branch casts activity to the class matching its mode, so a mismatched pairing throws
	 * ClassCastException on the first bind.
	 */
	public final int mode;
	public final ListActivity activity;
	public final DateTimeFormatter formatter;

	public PresetCursorBinder(ListActivity activity,
	                          DateTimeFormatter formatter,
	                          int mode) {

		this.mode = mode;
		this.activity = activity;
		this.formatter = formatter;

	}

	@Override
	public boolean setViewValue(final View view, final Cursor cursor, final int column) {
		boolean handled = false;

		switch(mode) {
			case 0: {
				final MultiTonePresetListActivity multiTonePresetListActivity = (MultiTonePresetListActivity)activity;
				LocalDateTime dateTime;

				// The stored creation time has a space between date and time; swapping it for 'T'
				// gives the ISO form LocalDateTime.parse requires.
				if (column == 8) {
					final String rawDateTime = cursor.getString(column);
					dateTime = LocalDateTime.parse(rawDateTime.replace(' ', 'T'));
					((TextView)view).setText(dateTime.format(formatter));
					handled = true;
				} else if(column == 9) {
					String rawDateTime = cursor.getString(column);
					// A null update date shows the noDate string. A non-null one is parsed with no
					// space replacement, so it must already use the 'T' form, or parse throws
					// DateTimeParseException.
					if(rawDateTime == null) {
						((TextView)view).setText(multiTonePresetListActivity.resources.getString(R.string.noDate));
					} else {
						dateTime = LocalDateTime.parse(rawDateTime);
						((TextView)view).setText(dateTime.format(formatter));
					}
					handled = true;
				}
				break;
			}
			case 1: {
				final NoisePresetListActivity noisePresetListActivity = (NoisePresetListActivity)activity;
				LocalDateTime dateTime;

				if (column == 10) {
					final String rawDateTime = cursor.getString(column);
					// Unlike the other modes, the noise creation date is parsed with no space
					// replacement, so it must already contain 'T'.
					dateTime = LocalDateTime.parse(rawDateTime);
					((TextView)view).setText(dateTime.format(formatter));
					handled = true;
				} else if(column == 11) {
					String rawDateTime = cursor.getString(column);
					if(rawDateTime == null) {
						((TextView)view).setText(noisePresetListActivity.resources.getString(R.string.noDate));
					} else {
						dateTime = LocalDateTime.parse(rawDateTime);
						((TextView)view).setText(dateTime.format(formatter));
					}
					handled = true;
				}
				break;
			}
			case 2: {
				final ProgrammerPresetListActivity programmerPresetListActivity = (ProgrammerPresetListActivity)activity;
				LocalDateTime dateTime;

				// Same column layout logic as mode 0, at indexes 5 and 6.
				if (column == 5) {
					final String rawDateTime = cursor.getString(column);
					dateTime = LocalDateTime.parse(rawDateTime.replace(" ", "T"));
					((TextView)view).setText(dateTime.format(formatter));
					handled = true;
				} else if(column == 6) {
					String rawDateTime = cursor.getString(column);
					if(rawDateTime == null) {
						((TextView)view).setText(programmerPresetListActivity.resources.getString(R.string.noDate));
					} else {
						dateTime = LocalDateTime.parse(rawDateTime);
						((TextView)view).setText(dateTime.format(formatter));
					}
					handled = true;
				}
				break;
			}
			default: {
				final TonePresetListActivity tonePresetListActivity = (TonePresetListActivity)activity;
				LocalDateTime dateTime;

				// Columns 4, 5 and 8 hold frequencies and are shown through hzFormat.
				if(column == 4 || column == 5 || column == 8) {
					final Double frequency = cursor.getDouble(column);
					((TextView)view).setText(tonePresetListActivity.hzFormat.format(frequency));
					handled = true;
				} else if(column == 6) {
					double duration = cursor.getDouble(column);
					// Only a duration exactly equal to the infinityTime integer resource shows the
					// infinity text.
					if(duration == tonePresetListActivity.resources.getInteger(R.integer.infinityTime)) {
						((TextView)view).setText(tonePresetListActivity.resources.getString(R.string.infinity));
					} else {
						// Durations under one second are shown in milliseconds, so 0.25 becomes
						// 250; anything else is formatted as seconds.
						if (duration < 1 ) {
							duration *= 1000;
							((TextView)view).setText(tonePresetListActivity.millisecondsFormat.format(duration));
						} else {
							((TextView)view).setText(tonePresetListActivity.secondsFormat.format(duration));
						}
					}
					handled = true;
				} else if(column == 7) {
					final Double phaseAngle = cursor.getDouble(column);
					((TextView)view).setText(tonePresetListActivity.degreesFormat.format(phaseAngle));
					handled = true;
				} else if(column == cursor.getColumnIndex("createDate")) {
					final String rawDateTime = cursor.getString(column);
					dateTime = LocalDateTime.parse(rawDateTime.replace(" ", "T"));
					((TextView)view).setText(dateTime.format(formatter));
					handled = true;
				} else if(column == cursor.getColumnIndex("updateDate")) {
					String rawDateTime = cursor.getString(column);
					if(rawDateTime == null) {
						((TextView)view).setText(tonePresetListActivity.resources.getString(R.string.noDate));
					} else {
						dateTime = LocalDateTime.parse(rawDateTime);
						((TextView)view).setText(dateTime.format(formatter));
					}
					handled = true;
				}
				break;
			}
		}

		return handled;
	}
}

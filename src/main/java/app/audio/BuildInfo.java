/*
 * Holds one build timestamp as a Date, built from epoch milliseconds.
 */
package app.audio;

import java.util.Date;

public abstract class BuildInfo {
	
	final static public Date DATE = new Date(1769643236985L); //millis

}

/*
 * Main menu screen. On creation it loads stored preferences, checks whether this build is past its
 * lifetime, starts a version fetch, draws four small preview waveforms and, for non-pro users,
 * requests consent information. Each generator button opens its screen with a request code from 2
 * to 5, guarded by the expiry check and the activityLaunching flag; the pro screen always uses
 * code 1. onActivityResult reloads preferences after every return and may randomly reopen the pro
 * screen. onPause and onStop write counters, dates and the shown text back to two stores: the
 * shared ObjectHolder preferences and this activity's own private preferences.
 */
package com.jm.android.frequencygenerator;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.audio.BuildInfo;
import app.audio.FetchTextTask;
import app.audio.StatusTicker;
import app.core.ObjectHolder;

import listener.ResultCallback;

import com.google.android.gms.internal.ads.vu;
import com.google.android.gms.internal.consent_sdk.c7_2;
import com.google.android.gms.internal.consent_sdk.d;
import com.google.android.gms.internal.consent_sdk.h_2;
import com.google.android.gms.internal.consent_sdk.i0_2;
import com.google.android.gms.internal.consent_sdk.z2_2;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jjoe64.graphview.GraphView;

import consent.ConsentCallback;

import defaults.DefaultValues;

import com.jjoe64.graphview.Viewport;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.Executor;

import requests.RequestParams;

import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import startup.SplashScreenStarter;

import app.ui.ErrorNotifier;

import webview.TaggedDelegate;

public class ControlPanelActivity extends Activity 
{
	/**
	 * Read in onRestart to choose the yellow update notice over the module prompt.
	 */
	public static boolean newVersionAvailable;
	public static Integer currentVersion;
	public LineGraphSeries<DataPoint> toneSeries;
	public LinearLayout proVersionLayout;
	/**
	 * activityLaunching is set by the click handlers and cleared in onResume, so extra taps are
	 * ignored until the launched screen returns. appHasExpired is computed once in onCreate.
	 */
	public boolean isProVersion, hasSavedState, activityLaunching, appHasExpired, isPlaying;
	public ObjectHolder preferenceStore;
	public Context appContext;
	public Resources resources;
	/**
	 * versionTtlMonths is how many months after the build date the app counts as expired.
	 * proPromptIntervalDays is the minimum number of whole days between random pro prompts for pro
	 * users.
	 */
	public int versionTtlMonths, proPromptIntervalDays;
	public FirebaseAnalytics analytics;
	public TaggedDelegate adTiming;
	public z2_2 consentInformation;
	public boolean canShowAds;
	/**
	 * Loaded in loadPreferences and written back unchanged in onPause.
	 */
	public int adClickedTotalCount;

	public TextView wikiTextView;

	// Handler & Runnable posted shortly after launch
	public final Handler mainHandler = new Handler();
	/**
	 * Posted 200 ms after a fresh launch and removed in onPause.
	 */
	public final StatusTicker statusTicker = new StatusTicker(this, 0);
	/**
	 * Cleared by every click handler and by onPause.
	 */
	public boolean statusPending = false;

	public int statusStep = 0;

	public final Random random = new Random();
	


	@Override
	public final void onCreate(Bundle savedInstanceState) 
	{
		(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new SplashScreenStarter(this) : new ObjectHolder(23, this)).start();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.control_panel);
		this.resources=getResources();
		this.appContext=getApplicationContext();
		// Must exist before adTiming and loadPreferences, which both read from it.
		this.preferenceStore = new ObjectHolder(this.appContext);
		this.adTiming = new TaggedDelegate(26, this.preferenceStore);

		this.versionTtlMonths=resources.getInteger(R.integer.versionTTL_months);
		proPromptIntervalDays=resources.getInteger(R.integer.timeSpanInDaysToShowProversionScreenAgain);
		final int orientation = resources.getConfiguration().orientation;
		// True after a recreation such as rotation. It decides whether the prompt is shown at once
		// and whether the delayed ticker is skipped.
		this.hasSavedState = savedInstanceState!=null;
		this.wikiTextView = (TextView)this.findViewById(R.id.tvWiki);
		this.wikiTextView.setText("");
		View masterLayout = (LinearLayout)this.findViewById(R.id.masterLayout);
		View toneLayout=(LinearLayout)this.findViewById(R.id.toneLayout);
		View multitoneLayout=(LinearLayout)this.findViewById(R.id.multitoneLayout);
		View noiseLayout=(LinearLayout)this.findViewById(R.id.noiseLayout);
		View programmerLayout=(LinearLayout)this.findViewById(R.id.programmerLayout);
		this.proVersionLayout=(LinearLayout)this.findViewById(R.id.proVersionLayout);
		
		// Obtain the FirebaseAnalytics instance.
		this.analytics = FirebaseAnalytics.getInstance(this);
		//check if app has expired 
		Calendar expirationDate=Calendar.getInstance();
		expirationDate.setTime(BuildInfo.DATE);
		expirationDate.add(Calendar.MONTH, this.versionTtlMonths);
		Calendar today=Calendar.getInstance();
		// Expired when today is later than the build date plus versionTtlMonths months. For
		// example, a build from month 3 with a TTL of 12 expires after month 15, and compareTo
		// then returns a positive value.
		this.appHasExpired=today.compareTo(expirationDate)>0;
		// Below API 26 the app never counts as expired.
		if (android.os.Build.VERSION.SDK_INT<26) this.appHasExpired=false;
		// get saved preferences
		loadPreferences();
		// loadPreferences has to run first, because it sets isProVersion, which is logged here.
		Bundle bundle = new Bundle();
		bundle.putString("UserIsPro",this.isProVersion?"YES":"NO");
		this.analytics.a(bundle,"UserIsPro");
		// Starts the session count at zero, overriding the stored value that loadPreferences just
		// read.
		this.sessionPlayCount=0;// new session
		// getPreferences is used instead of the shared preferences store
    	SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		// Read from this activity's private preferences, which onStop writes. It defaults to 0
		// when the key has never been saved.
		this.lastProVersionScreenShown=preferences.getLong("lastProversionScreenShown", 0);

		String message=resources.getString(R.string.chooseTheModule);
		// show message after rotation
		if(hasSavedState) 
			ErrorNotifier.showMessage(this.appContext,this.wikiTextView, Color.WHITE, resources.getDimension(R.dimen.body),message);

		ControlPanelActivity.currentVersion=298;
		String versionUrl="https://updates.example/version.txt";
		new FetchTextTask().execute(new String[]{versionUrl});


		// Post the deferred runnable after a 200ms delay
		if (!hasSavedState) {
		    // Only posted on a fresh start, so a rotation does not restart the ticker.
		    statusPending = true;
		    mainHandler.postDelayed(statusTicker, 200);
		}

		// Sine wave graphics
		GraphView toneGraph = (GraphView) findViewById(R.id.toneGraph);
		toneGraph.getGridLabelRenderer().setHorizontalLabelsVisible(false);
		toneGraph.getGridLabelRenderer().setVerticalLabelsVisible(false);
		Viewport toneVP = toneGraph.getViewport();
		// Fixing the y axis to [-1, 1] keeps the 0.8-amplitude tone wave at a constant scale
		// instead of letting the graph auto-fit it.
		toneVP.setYAxisBoundsManual(true);
		toneVP.setMinY(-1.0);
		toneVP.setMaxY(1.0);
		toneSeries = new LineGraphSeries<>();
		toneSeries.setColor(Color.GREEN);
		toneGraph.addSeries(toneSeries);
		// Draw the tone sine wave
		updateToneGraph();

		// Waveform graphics for Multitone
		GraphView multitoneGraph = (GraphView) findViewById(R.id.multitoneGraph);
		multitoneGraph.getGridLabelRenderer().setHorizontalLabelsVisible(false);
		multitoneGraph.getGridLabelRenderer().setVerticalLabelsVisible(false);
		DataPoint[] mtPoints=new DataPoint[100];
		for (int i=0; i<mtPoints.length; i++){
			// A step of 0.05π per point gives a period of 40 points, so the 100 points show 2.5
			// cycles.
			double y=Math.sin(0.05*Math.PI*i);
			mtPoints[i]=new DataPoint(i, y);
		}
		LineGraphSeries<DataPoint> mtSeries=new LineGraphSeries<>(mtPoints);
		mtSeries.setColor(Color.rgb(0, 119, 204));
		multitoneGraph.addSeries(mtSeries);
		// Second, phase-shifted waveform for Multitone
		DataPoint[] mtPoints2=new DataPoint[100];
		for (int i=0; i<mtPoints2.length; i++){
			// Half the amplitude and shifted by π, so this wave is the inverted copy of the first.
			double y=0.5*Math.sin(0.05*Math.PI*i+Math.PI);
			mtPoints2[i]=new DataPoint(i, y);
		}
		LineGraphSeries<DataPoint> mtSeries2=new LineGraphSeries<>(mtPoints2);
		mtSeries2.setColor(Color.RED);
		multitoneGraph.addSeries(mtSeries2);


		// Waveform graphics for Noise Generator
		GraphView noiseGraph = (GraphView) findViewById(R.id.noiseGraph);
		noiseGraph.getGridLabelRenderer().setHorizontalLabelsVisible(false);
		noiseGraph.getGridLabelRenderer().setVerticalLabelsVisible(false);
		Random randomizer=new Random();  
		DataPoint[] noisePoints=new DataPoint[100];
		for (int i=0; i<noisePoints.length; i++){
			// Uniform values in [-1, 1), drawn anew on every creation.
			double rnd_x=2.0*randomizer.nextDouble()-1.0;
			noisePoints[i]=new DataPoint(i, rnd_x);
		}
		LineGraphSeries<DataPoint> noiseSeries=new LineGraphSeries<>(noisePoints);
		noiseSeries.setColor(Color.LTGRAY);
		noiseGraph.addSeries(noiseSeries);

		



		// Waveform graphics for Programmed Generator
		GraphView progGraph = (GraphView) findViewById(R.id.programmerGraph);
		progGraph.getGridLabelRenderer().setHorizontalLabelsVisible(false);
		progGraph.getGridLabelRenderer().setVerticalLabelsVisible(false);
		DataPoint[] progPoints=new DataPoint[100];
		for (int i=0; i<progPoints.length; i++){
			// A step of 0.1π gives a period of 20 points. From index 41 onward each sample is
			// forced to +0.7 or -0.7, turning the sine into a square-like wave.
			double y=Math.sin(0.1*Math.PI*i);
			if(i>40) 
				if(y>0.0) y=0.7;
				else y=-0.7;
			progPoints[i]=new DataPoint(i, y);
		}
		LineGraphSeries<DataPoint> progSeries=new LineGraphSeries<>(progPoints);
		progSeries.setColor(Color.rgb(25, 255, 0));
		progGraph.addSeries(progSeries);

		//check if user is pro and request consent information otherwise
		if (this.isProVersion) {
			this.proVersionLayout.setVisibility(View.GONE);
		} else {

		requestConsentInfo();

		}





	    // Create the NotificationChannel.
	    String channelId=resources.getString(R.string.notificationChannelID);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = getString(R.string.channel_name);
			String description = getString(R.string.channel_description);
			int importance = NotificationManager.IMPORTANCE_LOW;

			NotificationChannel channel = new NotificationChannel(channelId, name, importance);
			channel.setDescription(description);
			// Register the channel with the system. You can't change the importance
			// or other notification behaviors after this.
			NotificationManager notificationManager = this.getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}

	}




	/**
	 * Called from onCreate for non-pro users and again from onResume after a consent reset. The
	 * outcome arrives through ConsentCallback(8, this) on success or ResultCallback(18) on
	 * failure.
	 */
	public final void requestConsentInfo() {
		RequestParams consentRequestParameters = new RequestParams(15);
		z2_2 information = (z2_2) ((c7_2) d.s(this).h).d();
		// Kept in a field so the latest consent information object is reachable after this call.
		this.consentInformation = information;
		ConsentCallback successListener = new ConsentCallback(8, this);
		ResultCallback failureListener = new ResultCallback(18);
		// request the consent information update on the loader's executor
		synchronized (information.d) {
			information.f = true;
		}
		((Queue) information.e.f.get()).add(System.currentTimeMillis());
		d loader = information.b;
		vu updateTask = new vu(loader, this, consentRequestParameters, successListener, failureListener);
		((Executor) loader.c).execute(updateTask);
	}


	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.controlpanel_menu, menu);
		MenuItem item=menu.findItem(R.id.menuRate);
		// The Rate item is visible only to pro users. After the pro screen returns,
		// onActivityResult calls invalidateOptionsMenu so this runs again with the reloaded flag.
		item.setVisible(this.isProVersion);
		return true;
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {

		Bundle bundle = new Bundle();
		// Every selection is logged by its title before dispatch, including items that fall
		// through to super.
		bundle.putString("ItemSelected",item.getTitle().toString());
		this.analytics.a(bundle,"ControlPanelMenu");
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.menuRate) {
			openStorePage();
			return true;
		} else if (id == R.id.menuProVersion) {
			openProVersion();
			return true;

		} else if (id == R.id.menuSettings) {
			// Show Signal Settings panel
			Intent settingsIntent = new Intent(this, SoundConfigurationActivity.class);
			// Codes 7, 8 and 9 are all 6 or above, so on return a non-pro user never gets the
			// random pro prompt from these screens.
			startActivityForResult(settingsIntent,7);//7 is arbitrary, non-zero value
			return true;

		} else if (id == R.id.menuMyApps) {
			// ActivityNotFoundException means no app handles the link. A SecurityException shows
			// its own message instead.
			try {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				browserIntent.setData(Uri.parse(resources.getString(R.string.storeLink)));
				startActivity(browserIntent);
			} catch (ActivityNotFoundException e){
				Toast.makeText(this, resources.getString(R.string.googlePlayStoreNotInstalled), Toast.LENGTH_SHORT).show();
			} catch (SecurityException e){
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
			}
			return true;
		} else if (id == R.id.menuFileList) {
			// Show Saved Signals panel
			Intent filesActivity = new Intent(this, FileListActivity.class);
			startActivityForResult(filesActivity,8);//8 is arbitrary, non-zero value
			return true;

		} else if (id == R.id.menuFaq){
			Intent faqActivity = new Intent(this, FaqActivity.class);
			startActivityForResult(faqActivity,9);//9 is arbitrary, non-zero value
			return true;

		} else if(id == R.id.menuShare) {
			Intent share = new Intent();
			share.setAction(Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(Intent.EXTRA_TEXT, resources.getString(R.string.appLink));
			share.putExtra(Intent.EXTRA_TITLE, resources.getString(R.string.tryThisApp));
			share.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.tryThisApp));

			// The chooser lets the user pick the sharing app every time rather than using a
			// default.
			startActivity(Intent.createChooser(share, resources.getString(R.string.shareAppLink)));
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Set by openProVersion, saved in onStop and read back in onCreate. It drives the day-interval
	 * check for pro users.
	 */
	public long lastProVersionScreenShown=0;


	/**
	 * Loads preferences from storage
	 */
	public final void loadPreferences()
	{
		// When no install date is stored, the value from DefaultValues is used and then saved back
		// in onPause.
		this.installDate=preferenceStore.preferences.getLong("installDate", DefaultValues.DEFAULT_INSTALL_DATE);
		long installMillis=System.currentTimeMillis()-this.installDate;
		// Integer division truncates partial days. For example, 3 days and 5 hours is 277,200,000
		// ms, which divided by 86,400,000 gives 3.
		this.installTotalDays=installMillis/(24*60*60*1000);
		this.isProVersion = preferenceStore.isProUser();
		// The title is reset on each reload, so it switches to the pro name as soon as a returning
		// screen changes the pro status.
		if (this.isProVersion) setTitle(R.string.app_name_small_pro); else setTitle(R.string.app_name_small);
		this.adClickedTotalCount=this.preferenceStore.preferences.getInt("adClickedTotalCount", 0);
	 	this.isPlaying=this.preferenceStore.preferences.getBoolean("isPlaying", false);
	 	this.sessionPlayCount=this.preferenceStore.preferences.getInt("sessionPlayCount", 0);
	}

    @Override
    public final void onPause() {
        super.onPause();

        // Cancel the pending deferred runnable when leaving the activity
        mainHandler.removeCallbacks(statusTicker);
        statusPending = false;
		// Each value uses its own editor, and apply writes it asynchronously. Saving installDate
		// keeps whatever value loadPreferences fell back to from now on.
		SharedPreferences.Editor adEditor = this.preferenceStore.preferences.edit();
		adEditor.putInt("adClickedTotalCount", this.adClickedTotalCount);
		adEditor.apply();
		SharedPreferences.Editor installDateEditor = this.preferenceStore.preferences.edit();
		installDateEditor.putLong("installDate", this.installDate);
		installDateEditor.apply();
		SharedPreferences.Editor installDaysEditor = this.preferenceStore.preferences.edit();
		installDaysEditor.putLong("installTotalDays", this.installTotalDays);
		installDaysEditor.apply();
		// The playing flag is always stored as false when leaving this screen.
		this.preferenceStore.setPlaying(false);
		this.preferenceStore.setSessionPlayCount(this.sessionPlayCount);
		SharedPreferences.Editor adsEditor = this.preferenceStore.preferences.edit();
		adsEditor.putBoolean("canShowAds", this.canShowAds);
		adsEditor.apply();

	}

	public long installDate, installTotalDays;

@Override
    public final void onRestart() {
    	super.onRestart();
    	
		// Resets the message text whenever the user comes back from another activity.
		if(ControlPanelActivity.newVersionAvailable) {
			ErrorNotifier.applyText(this.wikiTextView, resources.getDimension(R.dimen.body),resources.getString(R.string.newVersionAvailable),Color.YELLOW,Gravity.CENTER);
		} else {
			String message = resources.getString(R.string.chooseTheModule);
			ErrorNotifier.applyText(this.wikiTextView, resources.getDimension(R.dimen.body),message,Color.WHITE,Gravity.CENTER);
		}
    }

	public int sessionPlayCount;

	
    @Override
    public final void onResume() {
    	super.onResume();
    	// Re-enables the generator buttons once the launched screen has closed.
    	this.activityLaunching=false;// regain user control after the app loads
		// Runs only for non-pro users whose resetConsent flag is set. It removes the stored
		// consent entries with a synchronous commit, then requests fresh consent. The flag is
		// cleared before the request, so each set flag triggers one reset.
		if (!this.isProVersion && this.preferenceStore.preferences.getBoolean("resetConsent", false)) {
			// clear the stored consent information and request it again
			z2_2 resetInformation = (z2_2) ((c7_2) d.s(this.appContext).h).d();
			resetInformation.c.c.set(null);
			h_2 consentStore = resetInformation.a;
			Application application = consentStore.a;
			HashSet storedKeys = consentStore.c;
			i0_2.e(application, storedKeys);
			storedKeys.clear();
			consentStore.b.edit().remove("stored_info").remove("consent_status").remove("consent_type")
					.remove("privacy_options_requirement_status").remove("is_pub_misconfigured")
					.remove("written_values").commit();
			synchronized (resetInformation.d) {
				resetInformation.f = false;
			}
			SharedPreferences.Editor editor = this.preferenceStore.preferences.edit();
			editor.putBoolean("resetConsent", false);
			editor.apply();
			requestConsentInfo();
		}
    }

	/**
	 * Opens the app's store page, or its web link if the store cannot be opened
	 */
	public final void openStorePage()
	{
		// Tries the market URI first, then the web link from resources, and shows a toast only if
		// neither can be opened.
		try{
			Intent browserIntent = new Intent(Intent.ACTION_VIEW);
			browserIntent.setData(Uri.parse("market://details?id=com.jm.android.frequencygenerator"));
			startActivity(browserIntent);
		} catch (ActivityNotFoundException gpException) {
			try {
				String url=resources.getString(R.string.appLink);
				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				browserIntent.setData(Uri.parse(url));
				startActivity(browserIntent);
			} catch (ActivityNotFoundException webBrowserException) {
				Toast.makeText(this, resources.getString(R.string.couldNotOpenWebBrowser), Toast.LENGTH_SHORT).show();
			}
		}

	}

	
	public final void openProVersion() 
	{
		// Recorded before launch so the pro-user interval check in onActivityResult measures from
		// this moment.
		lastProVersionScreenShown=System.currentTimeMillis();
		Intent intent = new Intent(this,ProVersionActivity.class);
		startActivityForResult(intent,1);
	}


    @Override public final void onActivityResult(int requestCode, int resultCode, final Intent data) 
    { 
    	// reload preferences, because any of them may have changed
    	loadPreferences();

		// Code 1 is the pro screen. The menu and the promo layout are refreshed to match the
		// reloaded pro status.
		if (requestCode == 1) {
    		invalidateOptionsMenu();
			this.proVersionLayout.setVisibility(isProVersion?View.GONE:View.VISIBLE);
        } else {//Show the PRO version screen at random depending on user's PRO status
        	
        	Random randomizer=this.random;  
        	
        	if (!this.isProVersion) {
        		int positiveOutcomes=1;
        		int outOf=20;
        		// nextInt(20) returns 0 to 19 and only 0 passes, giving a 1 in 20 chance. For
        		// non-pro users it applies only to request codes 2 to 5, the generator screens.
        		if(randomizer.nextInt(outOf)<positiveOutcomes && requestCode<6) {
            		openProVersion();
        		}
        	} else {
        		int positiveOutcomes=1;
        		int outOf=20;
        		if(randomizer.nextInt(outOf)<positiveOutcomes) {
            		// For pro users it also requires more whole days than proPromptIntervalDays
            		// since the last showing. With an interval of 30, a gap of 31 days opens the
            		// screen and a gap of exactly 30 does not. A stored value of 0 gives a very
            		// large day count, so that check passes.
            		if((System.currentTimeMillis()-lastProVersionScreenShown)/(24*60*60*1000)>proPromptIntervalDays) 
            			openProVersion();
        		}

        		
        		
        	}
        }
    	
    }
  

	private static final double INITIAL_PHASE = 0, PLOT_WINDOW = 200, PHASE_FACTOR = 0.0001, AMPLITUDE = 0.8;

	public final double FREQUENCY = 0.05;
	

    /**
     * Builds 200 points in which phaseStep starts at 0.0125 and grows by 0.0001 per point, so the
     * frequency rises across the plot. At point 199 the step used is 0.0125 + 0.0199 = 0.0324.
     * toneSeries must already exist, which is why onCreate creates it before calling this.
     */
    public final void updateToneGraph() {
    	int pointCount = (int)PLOT_WINDOW;
    	double phaseStep = FREQUENCY/4.0;
    	DataPoint newDataPoints[] = new DataPoint[pointCount];

        for (int i = 0; i < pointCount; i++) {
            double currentSample = AMPLITUDE * Math.sin(
                          2 * Math.PI * phaseStep * i - INITIAL_PHASE);
            phaseStep += PHASE_FACTOR;
            newDataPoints[i] = new DataPoint(i, currentSample);
        }
        // Update the GraphView

        toneSeries.resetData(newDataPoints);
    }



	public void toneGenerator_click(View view) {
		// The checks run in order: the ticker is stopped, an expired app shows its warning and
		// blocks the launch, and then a launch already in progress blocks it too.
		this.statusPending=false;if(this.showExpiredWarning()) return;if(this.activityLaunching)return;
		this.activityLaunching=true;
		Intent toneActivity = new Intent(this,ToneActivity.class);
		startActivityForResult(toneActivity,2);
	}

	public void multitoneGenerator_click(View view) {
		this.statusPending=false;if(this.showExpiredWarning()) return;if(this.activityLaunching)return;
		this.activityLaunching=true;
		Intent multitoneActivity = new Intent(this,MultiToneActivity.class);
		startActivityForResult(multitoneActivity,3);
	}

	public void noiseGenerator_click(View view) {
		this.statusPending=false;if(this.showExpiredWarning()) return;if(this.activityLaunching)return;
		this.activityLaunching=true;
		Intent noiseActivity = new Intent(this,NoiseActivity.class);
		startActivityForResult(noiseActivity,4);
	}


	public void programmerGenerator_click(View view) {
		this.statusPending=false;if(this.showExpiredWarning()) return;if(this.activityLaunching)return;
		this.activityLaunching=true;
		Intent programmerActivity = new Intent(this,ProgrammerActivity.class);
		startActivityForResult(programmerActivity,5);
	}



	public void tvWiki_onClick(View view) 
    {
		Bundle params = new Bundle();
		// Compares the current text with three resource strings and opens the store page on a
		// match. Any other text does nothing. The expiry string is formatted with versionTtlMonths
		// exactly as showExpiredWarning formats it, so the two texts match.
		if (this.wikiTextView.getText().toString().equals(resources.getString(R.string.newVersionAvailable))) {
			params.putString("NewVersionMessage", "Click");
			this.analytics.a(params,"NewVersionMessage");
			this.openStorePage();
		} else if (this.wikiTextView.getText().toString().equals(resources.getString(R.string.thisAppVersionIsVeryOld,versionTtlMonths))) {
			params.putString("AppHasExpiredMessage", "Click");
			this.analytics.a(params,"AppHasExpiredMessage");
			this.openStorePage();	
		} else if (this.wikiTextView.getText().toString().equals(resources.getString(R.string.writeReview))) {
			params.putString("WriteReviewMessage", "Click");
			this.analytics.a(params,"WriteReviewMessage");
			this.openStorePage();	
		}
    }



	/**
	 * Shows the warning and logs a Display event on every call while expired, then returns the
	 * flag so callers can stop.
	 */
	public final boolean showExpiredWarning() 
	{
		if(this.appHasExpired) {
			ErrorNotifier.showMessage(this.appContext,this.wikiTextView, 0xffffff00, resources.getDimension(R.dimen.body),resources.getString(R.string.thisAppVersionIsVeryOld,versionTtlMonths));
			Bundle bundle = new Bundle();
			bundle.putString("AppHasExpiredMessage","Display");
			this.analytics.a(bundle,"AppHasExpiredMessage");
		}
		return this.appHasExpired;
	}

	
	
	
	/** Called when the PRO version layout is clicked (attached through its android:onClick attribute) */
	public void proVersion_click(View view) 
	{
		// Unlike the generator buttons, this path has no expiry check, so the pro screen stays
		// reachable after expiry.
		this.statusPending=false;if(this.activityLaunching)return;
		this.activityLaunching=true;
		this.openProVersion();
	}
	
	public final Handler delayHandler = new Handler();
	public final StatusTicker refreshRunnable = new StatusTicker(this, 1);
	public boolean pendingRefresh = false;

	public long statusDelay = 0L;
	public boolean adsInitialized;


	@Override
	public final void onStop() {
		super.onStop();

    	SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    	SharedPreferences.Editor editor = preferences.edit(); 
    	editor.putString("lbWiki", this.wikiTextView.getText().toString());
    	// The last-shown time is stored here on stop and read back in onCreate on the next
    	// creation.
    	editor.putLong("lastProversionScreenShown", this.lastProVersionScreenShown);
    	editor.apply();  
	}


}

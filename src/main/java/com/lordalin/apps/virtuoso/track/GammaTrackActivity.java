/*
 * Drives the gamma track screen: one frame shows either the readings fragment or a map fragment,
 * and buttons run the start, pause, resume, stop and manual-save steps of a track recording. All
 * session data lives in ServiceHelper.service.tracker and service.model, which GammaTrackHandler
 * and LocationService also read. tracker.state decides which buttons show. Start opens
 * StartTrackDialogFragment, startTrack opens the session, and Stop or a confirmed Back closes it
 * through stopTrack. LocationService learns of changes through EventBus RedrawEvent and
 * PauseEvent, new points are announced as TrackPointEvent, and track and settings rows are written
 * through VirtuosoDbHelper.
 */
package com.lordalin.apps.virtuoso.track;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.comm.CommService;
import app.comm.CrashHandler;
import app.comm.DeviceController;
import app.comm.GammaReading;
import app.comm.ServiceHelper;

import app.data.TrackPointInfoFragment;
import app.data.TrackPointSelectListener;

import events.GammaUpdateEvent;
import events.LocationUpdateEvent;
import events.PauseEvent;
import events.RedrawEvent;
import events.TrackPointEvent;

import app.gamma.GammaValuesFragment;
import map.OnMapPointSelectListener;

import com.lordalin.apps.virtuoso.CustomWindow;
import com.lordalin.apps.virtuoso.R;
import com.lordalin.apps.virtuoso.sqlite.TrackParams;
import com.lordalin.apps.virtuoso.sqlite.TrackPoint;
import com.lordalin.apps.virtuoso.sqlite.VirtuosoDbHelper;

import dialogs.ConfirmCallback;
import dialogs.StartTrackDialogFragment;
import dialogs.TextInputListener;
import dialogs.StartTrackDialogHost;

import java.util.ArrayList;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;

public class GammaTrackActivity extends CustomWindow
        implements
        View.OnClickListener,
        ConfirmCallback,
        StartTrackDialogHost,
        OnMapPointSelectListener,
        TrackPointSelectListener,
        TextInputListener {
    /**
     * Made once per activity instance and handed to the service in onResume, so service messages
     * update this instance's antenna and battery views.
     */
    private final GammaTrackHandler handler = new GammaTrackHandler(this);

    ImageView switchToMapButton;
    ImageView switchToValButton;
    ImageView startButton;
    ImageView stopButton;
    ImageView pauseButton;
    ImageView resumeButton;
    ImageView saveButton;

    View toolbarView, detectorInfoView;
    View trackControlsView;

    public static final int DEFAULT_INDEX = 0;
    
	/**
	 * Selects the layout that updateLayout applies: 0 for the readings and 1 once the map fragment
	 * is pushed. It survives recreation through onSaveInstanceState and drops by one on each
	 * back-stack pop.
	 */
	byte displayMode;

    /**
     * Republishes the current dose rate and intensity. When the last fix is stale it also
     * publishes a location of -1 values, the same marker recordPoint stores for an unknown
     * position. It needs service.model, service.tracker and tracker.lastPoint to be set.
     */
    public static void postLocationState() {
    	EventBus bus = EventBus.getDefault();
    	GammaReading model = ServiceHelper.service.model;
        bus.post(new GammaUpdateEvent(model.doseRate, model.intensity));
    	if (ServiceHelper.service.tracker.lastPoint.isStale()) {
            bus.post(new LocationUpdateEvent(-1.0, -1.0, -1.0F));
    	}
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Installed first so that exceptions thrown later in setup also reach CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

        setContentView(R.layout.gamma_track);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // get references to the widgets
        switchToValButton = findViewById(R.id.buttonSwitchToVal);
        switchToValButton.setOnClickListener(this);
        switchToMapButton = findViewById(R.id.buttonSwitchToMap);
        switchToMapButton.setOnClickListener(this);
        toolbarView = findViewById(R.id.toolbar);
        detectorInfoView = findViewById(R.id.detectorInfo);
        trackControlsView = findViewById(R.id.trackControls);
        saveButton = findViewById(R.id.buttonSave);
        saveButton.setOnClickListener(this);
        startButton = findViewById(R.id.buttonStart);
        startButton.setOnClickListener(this);
        stopButton = findViewById(R.id.buttonStop);
        stopButton.setOnClickListener(this);
        pauseButton = findViewById(R.id.buttonPause);
        pauseButton.setOnClickListener(this);
        resumeButton = findViewById(R.id.buttonResume);
        resumeButton.setOnClickListener(this);
        
        this.antennaView = findViewById(R.id.antenna);
        this.batteryView = findViewById(R.id.battery);
        this.titleView = findViewById(R.id.title);

        // The tags record which drawable each icon shows. GammaTrackHandler casts them back to
        // Integer to alternate the charging and warning icons, so they must be set before any
        // message arrives.
        this.antennaView.setTag(R.drawable.antenna_none);
        this.batteryView.setTag(Integer.valueOf(R.drawable.bat_charged));
        if (ServiceHelper.checkServiceState(false) != "") {
            finish();
            return;
        }

        // On a fresh start the readings fragment is added. On recreation the fragment manager
        // restores fragments itself, so only the display mode is read back, and it stays 0 if the
        // key is absent.
        if (savedInstanceState == null) {
    		FragmentManager fm = getSupportFragmentManager();
    		FragmentTransaction ft = fm.beginTransaction();
    		ft.add(R.id.dataFrame, new GammaValuesFragment());
    		ft.commit();
        } else {
        	if (savedInstanceState.keySet().contains("trackDisplayMode")) {
        		displayMode = savedInstanceState.getByte("trackDisplayMode");
        	}
    	}

        // Create the reading model and the track session if they don't exist yet
        CommService service = ServiceHelper.service;
        // Both objects must exist before refreshViews below, which reads tracker.state. Settings
        // are loaded only when the session is created here.
        if (service.model == null) {
        	service.model = new GammaReading();
        }
        if (service.tracker == null) {
        	service.tracker = new TrackSession();
            ServiceHelper.service.tracker.loadSettings(this);
        }

        this.refreshViews();
    }

    @Override
    public final void onStart() {
        super.onStart();
    }

    @Override
    public final void onResume() {
        super.onResume();

        String errors = ServiceHelper.checkServiceState(false);
        if (errors != "") {
            finish();
            return;
        }
        
        // In demo mode the DeviceController is created once and is started again after onPause has
        // cleared running.
        if (ServiceHelper.demoMode) {
            if (ServiceHelper.fragmentSupport == null) {
                getResources();
                ServiceHelper.fragmentSupport = new DeviceController();
                ServiceHelper.fragmentSupport.start();
            } else if (!ServiceHelper.fragmentSupport.running) {
        		ServiceHelper.fragmentSupport.start();
            }
        }

        // update the handler in service
        ServiceHelper.service.setHandler(handler);

        // Any status other than 1 or 2 sets the readings to -1, switches status and phase to 2 and
        // starts polling; statuses 1 and 2 are left as they are.
        byte playStatus = ServiceHelper.service.getStatus();
        if (playStatus != 1 && playStatus != 2) {
        	CommService service = ServiceHelper.service;
        	GammaReading model = service.model;
        	model.doseRate = -1.0F;
        	model.intensity = -1;
            service.setStatus((byte) 2);
            ServiceHelper.service.setPhase((byte) 2);
            ServiceHelper.service.startPolling();
        }
        
    	TrackSession tracker = ServiceHelper.service.tracker;
        // A paused session (state 2, set by the Pause button) reloads its settings and refreshes
        // the controls.
        if (tracker.state == 2) {
        	tracker.loadSettings(this);
            this.refreshViews();
    	}
    }

    @Override
    public final void onPause() {
    	// Clearing running lets onResume restart the controller; onResume is assumed to have
    	// created it in demo mode.
    	if (ServiceHelper.demoMode) {
    		ServiceHelper.fragmentSupport.running = false;
    		ServiceHelper.fragmentSupport.stop();
        }
    	super.onPause();
    }

    @Override
    public final void onStop() {
    	super.onStop();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putByte("trackDisplayMode", displayMode);
		// Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    private void refreshViews() {
    	this.updateLayout();
        this.updateButtons();
    }

    
    /**
     * Stores one point only while recording or paused. It uses the last fix unless that fix is
     * missing or stale, in which case latitude, longitude and accuracy are all -1. The point
     * carries the current time in milliseconds and the model's dose rate and intensity, and is
     * announced as a TrackPointEvent.
     */
    final void recordPoint(boolean button) {
    	TrackSession tracker = ServiceHelper.service.tracker;
    	if (!tracker.isTracking() && tracker.state != 2)
    		return;
    	
    	TrackPoint point = tracker.lastPoint;
        double lat, lon;
        float acc;
    	if (point == null || point.isStale()) {
        	lat = -1;
        	lon = -1;
        	acc = -1;
    	} else {
        	lat = point.getLatitude();
        	lon = point.getLongitude();
        	acc = point.getAccuracy();
    	}
       	Context context = getApplicationContext();
       	long time = new Date().getTime();
        GammaReading model = ServiceHelper.service.model;
        TrackPoint tp = tracker.addPoint(context, lat, lon, acc, time, model.doseRate, model.intensity, (byte)2, 0);
        EventBus.getDefault().post(new TrackPointEvent(tp));
        // If user clicks on Save button, show "Track point saved"
        // (no need to show it if tracker records points automatically)
        if (button) Toast.makeText(this ,R.string.trackPointSaved, Toast.LENGTH_SHORT).show();
    }
    
    // Stop current track
    final void stopTrack() {
    	// State 0 is set first, so refreshViews shows Start again. A track with no points has its
    	// row deleted; otherwise its stop_dt becomes now. The settings row is deleted when
    	// unsavedCount is 0. params and settings must be set.
    	TrackSession tracker = ServiceHelper.service.tracker;
        tracker.state = 0;
		long stopDT = new Date().getTime();
        VirtuosoDbHelper db = new VirtuosoDbHelper(this);
        ContentValues contentValues;
        if (tracker.pointCount == 0) {
            long trackId = tracker.params.getId();
            db.getWritableDatabase().delete("track", "id=" + trackId, null);
        } else {
            long trackId = tracker.params.getId();
    		contentValues = new ContentValues();
    		contentValues.put("stop_dt", stopDT);
    		db.getWritableDatabase().update("track", contentValues, "id=" + trackId, null);
        }
        if (tracker.unsavedCount == 0) {
        	long settingsId = tracker.settings.getId();
            db.getWritableDatabase().delete("track_settings", "id=" + settingsId, null);
        }
        db.closeDatabase();
    	this.refreshViews();
    }
    
    // Callback to edit track point's comment
	@Override
	public final void onEditTrackPoint(long id, String comment) {
        // Keeps the point id and the old comment as extras on the activity's intent, so that
        // onTextEntered, called later, knows which point it edits and what the point held.
        Intent intent = getIntent();
        intent.putExtra("id", id);
        intent.putExtra("comment", comment);
		showEditDialog(getString(R.string.empty), getString(R.string.textCommentTitle), (byte) 0, comment, 0);
	}

	// Callback to update track point's comment in database
	@Override
	public final void onTextEntered(String buttonText, int tag) {
        // Reads back what onEditTrackPoint stored; id is 0 if none was stored.
        Intent intent = getIntent();
        long id = intent.getLongExtra("id", 0);
        String text = intent.getStringExtra("comment");
        // Return if user pressed "Save" with unmodified comment
        if (text.equals(buttonText)) {
            return;
        }
        // The point_info fragment must be attached; reloading it shows the new comment.
        VirtuosoDbHelper db = new VirtuosoDbHelper(this);
        db.updatePointComment(id, buttonText);
		TrackPointInfoFragment tpif = (TrackPointInfoFragment) getSupportFragmentManager().findFragmentByTag(
	            "point_info");
		tpif.loadTrackPoint();
	    db.closeDatabase();

	    Toast.makeText(this, this.getString(R.string.commentUpdated),
	            Toast.LENGTH_LONG).show();
	}

	/**
	 * Inserts the TrackParams row first so that stopTrack knows its id, then clears the in-memory
	 * counters. Settings are loaded before RedrawEvent because LocationService reads the distance
	 * and time options when it handles that event. State becomes 1 before recordPoint, which
	 * returns early unless the track is recording or paused, so the first point is stored at
	 * start.
	 */
	public final void startTrack(String text, String editText,
			long startDT) {
    	TrackSession tracker = ServiceHelper.service.tracker;
        VirtuosoDbHelper db = new VirtuosoDbHelper(this);
    	tracker.params = new TrackParams();
    	tracker.params.setName(text);
    	tracker.params.setDescription(editText);
    	tracker.params.setSerialNumber(ServiceHelper.serialNumber);
    	tracker.params.setStartTime(startDT);
    	long trackId = db.insertTrackParams(tracker.params);
    	tracker.params.setId(trackId);
    	db.closeDatabase();
    	tracker.points = new ArrayList<>();
    	tracker.pointCount = 0;
    	tracker.unsavedCount = 0;
    	tracker.maxDoseRate = 0.0F;
    	tracker.firstPoint = true;
    	ServiceHelper.service.tracker.loadSettings(this);
        EventBus.getDefault().post(new RedrawEvent());

        ServiceHelper.service.tracker.state = 1;
        this.recordPoint(false);
        this.updateButtons();
	}
    
    /**
     * Maps tracker.state to controls: 0 shows Start, 1 shows Pause, and 2 shows Resume and Stop.
     * Stop is therefore only reachable from a paused track. For example, after Pause the state is
     * 2, which hides Start and Pause.
     */
    final void updateButtons() {
    	byte tracking = ServiceHelper.service.tracker.state;
        startButton.setVisibility(tracking == 0 ? View.VISIBLE : View.GONE);
    	pauseButton.setVisibility(tracking == 1 ? View.VISIBLE : View.GONE);
    	resumeButton.setVisibility(tracking == 2 ? View.VISIBLE : View.GONE);
        stopButton.setVisibility(tracking == 2 ? View.VISIBLE : View.GONE);
    	this.updateSaveButton(tracking);
    }
    
    @Override
    public final void onBackPressed() {
    	TrackSession tracker;
    	// An entry on the back stack means the map is showing. Popping it returns to the readings
    	// and lowers displayMode, for example from 1 to 0.
    	if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
        	getSupportFragmentManager().popBackStack();
        	displayMode--;
        	this.updateLayout();
    	} else {
            tracker = ServiceHelper.service.tracker;
    		// With no recording or paused track, leaving stops LocationService and closes the
    		// screen. Otherwise the user confirms first, and onConfirm also closes the track.
    		if (!tracker.isTracking() && tracker.state != 2) {
                Intent intent = new Intent(this, LocationService.class);
    			stopService(intent);
	    		finish();
    		} else {
    			showConfirmDialog(DEFAULT_INDEX, getString(R.string.trackRecordTitle), getString(R.string.trackRecordMessage));
    		}
    	}
    }

	@Override
	public void onClick(View v) {
        FragmentManager fm;
		FragmentTransaction ft;
		StartTrackDialogFragment dialog;
    	TrackSession tracker;

        switch (v.getId()) {
            case R.id.buttonSwitchToMap:
                fm = getSupportFragmentManager();
                ft = fm.beginTransaction();
                // Pushed on the back stack so that Back and the values button can pop it.
                ft.replace(R.id.dataFrame, new TrackMapFragment(), "map");
                ft.addToBackStack("map");
                ft.commit();
                displayMode = 1;
                this.updateLayout();
                break;
            case R.id.buttonSave:
                this.recordPoint(true);
                break;
            case R.id.buttonStart:
                // Wipes the previous session in memory only, so the controls show Start until
                // startTrack runs; database rows are untouched.
                tracker = ServiceHelper.service.tracker;
                tracker.state = 0;
                tracker.params = null;
                tracker.settings = null;
                try {
                    tracker.points.clear();
                } catch (Exception ex) {
                    // the list may be absent; it is dropped below anyway
                }
                tracker.points = null;
                tracker.pointCount = 0;
                tracker.unsavedCount = 0;
                tracker.maxDoseRate = 0.0F;
                tracker.firstPoint = true;
                this.refreshViews();

                // The default title and the dialog's dt argument come from this one timestamp.
                long startDT = new Date().getTime();
                String title = "Track " + ServiceHelper.formatDateName(this, startDT);

                fm = getSupportFragmentManager();
                dialog = new StartTrackDialogFragment();
                Bundle model = new Bundle();
                model.putString("editText", title);
                model.putLong("dt", startDT);
                dialog.setArguments(model);
                dialog.show(fm, "dialog_start_track");
                break;
            case R.id.buttonStop:
                this.stopTrack();
                break;
            case R.id.buttonPause:
                // The last point is recorded while state is still 1. PauseEvent then makes
                // LocationService cancel its timer, drop the distance listener and leave the
                // foreground, and only then does state become 2.
                this.recordPoint(false);
                EventBus.getDefault().post(new PauseEvent());

                ServiceHelper.service.tracker.state = 2;
                this.refreshViews();
                break;
            case R.id.buttonResume:
            	// Repeats the start sequence without a new track row: reload settings, post
            	// RedrawEvent, set state 1, then record a point.
            	ServiceHelper.service.tracker.loadSettings(this);
                EventBus.getDefault().post(new RedrawEvent());

            	ServiceHelper.service.tracker.state = 1;
            	this.recordPoint(false);
                this.refreshViews();
                break;
            case R.id.buttonSwitchToVal:
                this.onBackPressed();
                break;
        }
    }
	
	/**
	 * Mode 1 hides the toolbar and detector info; mode 2 hides the track controls and Save; other
	 * values change no views. Readings are republished after every call.
	 */
	final void updateLayout() {
        switch (displayMode) {
            case 0:
                switchToMapButton.setVisibility(View.VISIBLE);
                switchToValButton.setVisibility(View.GONE);
                toolbarView.setVisibility(View.VISIBLE);
                detectorInfoView.setVisibility(View.VISIBLE);
                trackControlsView.setVisibility(View.VISIBLE);
                this.updateSaveButton(ServiceHelper.service.tracker.state);
                break;
            case 1:
                switchToValButton.setVisibility(View.VISIBLE);
                switchToMapButton.setVisibility(View.GONE);
                toolbarView.setVisibility(View.GONE);
                detectorInfoView.setVisibility(View.GONE);
                trackControlsView.setVisibility(View.VISIBLE);
                updateSaveButton(ServiceHelper.service.tracker.state);
                break;
            case 2:
                switchToValButton.setVisibility(View.GONE);
                switchToMapButton.setVisibility(View.GONE);
                toolbarView.setVisibility(View.VISIBLE);
                detectorInfoView.setVisibility(View.VISIBLE);
                trackControlsView.setVisibility(View.GONE);
                saveButton.setVisibility(View.GONE);
                break;
        }
		postLocationState();
	}
	
	/**
	 * Save shows only when manual saving is enabled and the track is recording or paused.
	 */
	final void updateSaveButton(byte tracking) {
	   	if (!ServiceHelper.service.tracker.manualEnabled)
	   		saveButton.setVisibility(View.GONE);
	   	else
	   		saveButton.setVisibility((tracking == 1 || tracking == 2) ? View.VISIBLE : View.GONE);
	}

	// The point details here are always opened from the map, so showing a point goes back to it.
	@Override
	public final void showOnMap(long[] trackPointIds, boolean showInfo) {
		onBackPressed();
	}

	/**
	 * Like showOnMap, this ignores the request and just goes back.
	 */
	@Override
	public final void openMapApp() {
		onBackPressed();
	}

	@Override
	public final void onConfirm(int tag) {
		this.stopTrack();
        Intent intent = new Intent(this, LocationService.class);
		this.stopService(intent);
		this.finish();
	}
	
	/**
	 * Cancelling leaves the recording running and the screen open.
	 */
	@Override
	public final void onCancel() {}
}

/*
 * Runs a phone-side controller for a power supply reached through a ConnectionDriver, using
 * DeviceProtocol to build requests and decode the device's register replies. Polling is a loop:
 * the timeout callback onElapsed sends a state request, onReset collects reply bytes and decodes a
 * complete reply, then 50 ms later processTick either sends a program-step command or asks for
 * state again. Decoded readings go to MainFragment and, while a recording is open, to a CSV file
 * that is shared when recording stops. A step list edited in ControlFragment can be run on a
 * timer. In-app billing decides which menu items and features are unlocked.
 */
package com.prireto.ruidengdps;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.strings.StringDecoder;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.crashlytics.android.core.CrashlyticsCore;
import com.prireto.communicationpackage.DriverConfigurationActivity;
import com.prireto.communicationpackage.connection.ConnectionDriver;
import com.prireto.communicationpackage.connection.ConnectionSettings;
import com.prireto.communicationpackage.connection.DeviceInfo;
import com.prireto.communicationpackage.connection.DriverListener;
import com.prireto.communicationpackage.connection.TimeoutListener;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Scanner;

import org.codechimp.apprater.AppRater;


/**
 * Acts as the listener for billing, connection timeouts and driver events; every callback works on
 * the shared fields below, so the fields carry the polling, recording and playlist state between
 * calls.
 */
public class MainActivity extends androidx.appcompat.app.AppCompatActivity
        implements BillingProcessor.IBillingHandler, TimeoutListener, DriverListener {
    //region Variables
    private final static String logTag = StringDecoder.decode(102);
    private final boolean _enabled = false;
    boolean fabricEnabled;
    private final String logPrefix = StringDecoder.decode(39);

    /**
     * Builds the outgoing requests and decodes replies; getState returns the most recently decoded
     * readings.
     */
    private final DeviceProtocol _decoder = new DeviceProtocol();
    /**
     * onCreate prepends a second decoded part to this value, and the result is what
     * onCreateOptionsMenu passes to BillingProcessor.
     */
    private String licenseKey = StringDecoder.decode(40);
    private final String licenseTag = StringDecoder.decode(41);
    /**
     * Set only from billing results; menu_toggle_run and menu_control refuse to act while it is
     * false.
     */
    private boolean premiumUnlocked = false;
    private ConnectionSettings connectionSettings;
    private ConnectionDriver connection;
    private MainFragment mainFragment;
    private ControlFragment controlFragment;
    private Menu optionsMenu;
    private BillingProcessor billingHelper;


    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread, so posted ticks run on the UI thread.
     */
    final Handler uiHandler = new Handler();
    /**
     * A non-null writer means a recording is open; menu_record starts or stops recording based on
     * this alone.
     */
    private OutputStreamWriter csvWriter;
    private File csvFile;
    /**
     * Row number written as the first CSV column; it restarts at 0 for each new recording.
     */
    private long recordCount;
    /**
     * Holds at most 40 reply bytes; further bytes are read but dropped. byteCount is the fill
     * level and is reset on a timeout and after each decoded reply.
     */
    private int[] byteBuffer = new int[40];
    private int byteCount = 0;


    /**
     * Last decoded device state; its gotoStep is passed along whenever step settings are written.
     */
    private ProgramStep latestData = new ProgramStep();


    /**
     * Steps are run in order; playlistIndex is the next one to run and nextStepTime is the
     * wall-clock time in ms before which the next step may not start.
     */
    private ArrayList<ProgramStep> playlist;
    private int playlistIndex;
    private boolean running;
    private long nextStepTime;
    /**
     * Makes sure the gotoStep analytics event in onReset is logged at most once per activity
     * instance.
     */
    private boolean warnedShown = false;

    //region Actions
    // Executes the command text of a program step
    private void processCommand(ProgramStep item) {
        // A null command does nothing. Scanner splits on whitespace and the first token chooses
        // the action; a blank command makes next() throw NoSuchElementException.
        if (item.command == null) return;
        Scanner scanner = new Scanner(item.command);
        String command = scanner.next();
        if (command.equals(StringDecoder.decode(59))) {
            _decoder.setOutput(true, connection);
        } else if (command.equals(StringDecoder.decode(60))) {
            _decoder.setOutput(false, connection);
        } else if (command.equals(StringDecoder.decode(61))) {
            // The number is stored minus one; when this runs from processTick, the increment there
            // adds one back, so a value of 3 leaves playlistIndex at 3 for the next tick.
            playlistIndex = scanner.nextInt() - 1;
        } else if (command.equals(StringDecoder.decode(62))) {
            // Sends the step's set values, then holds the playlist for the step's delay in
            // seconds; a delay of 5 means the next step may run 5000 ms from now.
            _decoder.writeSettings(item, connection, latestData.gotoStep);
            nextStepTime = System.currentTimeMillis() + (item.delay * 1000);
            Toast.makeText(this, String.format(Locale.getDefault(), StringDecoder.decode(63), item.voltageSet, item.currentSet), Toast.LENGTH_SHORT).show();
        }


    }


    /**
     * FileProvider turns the private file into a content URI. The authority string must match a
     * provider the app declares, or getUriForFile throws IllegalArgumentException.
     */
    private void shareFile(File f) {
        Uri _uri = FileProvider.getUriForFile(MainActivity.this,
                StringDecoder.decode(96),
                f);
        // Create the Share Intent
        final Intent myShareIntent = new Intent();

        myShareIntent.setAction(StringDecoder.decode(97)); // Action to perform

        myShareIntent.setType(StringDecoder.decode(98)); // Type of content

        myShareIntent.putExtra(StringDecoder.decode(99), StringDecoder.decode(100) + f.getName()); // Subject

        myShareIntent.putExtra(StringDecoder.decode(101), _uri); // Add the URI

        // The chooser shows the file name as its title so the user picks which app receives the
        // CSV.
        final Intent chooser = Intent.createChooser(myShareIntent, f.getName()); // Build the chooser

        // start the activity with the intent
        startActivity(chooser); // Initiate the intent
    }

    /**
     * When stopped, this starts a run: pause=true keeps the playlist a caller has already set, and
     * false loads the steps from the Control screen. Setting index 0 and a start time of now lets
     * the first step run on the next tick. When running, it only stops, whatever pause is.
     */
    private void toggleRunning(boolean pause) {
        if (!running) {
            if (!pause)
                playlist = controlFragment.getSteps();
            playlistIndex = 0;
            nextStepTime = System.currentTimeMillis();
            running = true;
        } else {
            running = false;
        }
        // The step editor is locked while a run is active and unlocked when it ends.
        controlFragment.setEditMode(running);
    }

    /**
     * Does nothing when no recording is open; write errors are printed and swallowed so a failed
     * row does not break the polling loop.
     */
    private void writeToCsv(String _s) {
        try {
            if (this.csvWriter != null)
                this.csvWriter.write(_s);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private void setReconnectItemVisible(final boolean visible) {
        // Posted to the UI thread because menu items must be changed there; the null check covers
        // callbacks that arrive before the menu has been created.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (optionsMenu != null)
                    optionsMenu.findItem(R.id.menu_reconnect).setVisible(visible);
            }
        });
    }

    /**
     * Unlocking hides the purchase item, enables recording and the log, and turns off ads.
     * optionsMenu must already exist; the billing callbacks that call this can only fire after
     * onCreateOptionsMenu has created billingHelper.
     */
    private void updateMenuState(boolean unlock) {
        optionsMenu.findItem(R.id.menu_unlock).setVisible(!unlock);
        optionsMenu.findItem(R.id.menu_record).setEnabled(unlock);
        optionsMenu.findItem(R.id.menu_log).setEnabled(unlock);
        mainFragment.setAdsEnabled(!unlock);
    }

//endregion

    //region Initialize

    private SharedPreferences prefs;
    /**
     * Counts app launches in private preferences; the first launch opens the intro screen.
     */
    private int launchCount;

    /**
     * Defaults to true, so crash reporting is on unless the user switched it off in settings.
     */
    private void loadFabricPreference() {
        this.fabricEnabled = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(getString(R.string.Fabric_key), true);
    }

    /**
     * Removes the top back-stack entry; it is used to dismiss the first-run dialog fragment.
     */
    private void popFragment(boolean animate) {
        getSupportFragmentManager().popBackStack();
    }

    private void startScanning() {
        // Settings are reloaded on every call, so changes made in the driver configuration screen
        // take effect when onStart calls this again.
        connectionSettings = new ConnectionSettings();
        connectionSettings.load(this);
        connection = connectionSettings.createDriver(this);
        connection.setDriverListener(this);
        connection.setTimeoutListener(this);
        // The first timeout is short so the first state request follows soon after connecting;
        // onElapsed raises it to 5000 ms afterwards.
        connection.setTimeoutMs(1000);
        // Connects only when permissions are already held; otherwise the grant comes back through
        // onRequestPermissionsResult and onPermissionResult, which calls this method again.
        if (connection.requestPermissions(this)) {
            connection.connect(this);
        }
    }

    /**
     * Returns true when this tick has used its turn on the link, so the caller skips its state
     * request. A clicked step runs before any scheduled step, and the run icon is refreshed on
     * every tick.
     */
    private boolean processTick() {
        if (optionsMenu != null) {
            optionsMenu.findItem(R.id.menu_toggle_run).setIcon(running ? R.drawable.ic_pause_circle_filled_white_24dp
                    : R.drawable.ic_play_circle_filled_white_24dp);
        }


        if (pendingItem != null) {
            processCommand(pendingItem);
            pendingItem = null;
            return true;
        }

        // With a playlist of two steps, ticks run index 0 and 1; at index 2 the run stops. That
        // stopping tick sends nothing but still returns true, so no state request goes out on it.
        if (running && nextStepTime < System.currentTimeMillis()) {
            if (playlistIndex > playlist.size() - 1) {
                MainActivity.this.running = false;
                controlFragment.setEditMode(running);
            } else {
                final ProgramStep item = playlist.get(playlistIndex);
                if (controlFragment.isVisible())
                    controlFragment.selectStep(playlistIndex);
                processCommand(item);
            }

            // Advanced after every scheduled tick, including the stopping tick and after a jump
            // command.
            playlistIndex++;
            return true;
        }
        return false;
    }

    private void openDriverConfiguration() {
        // The link is closed before leaving; onStart reconnects with the new settings when the
        // user comes back.
        connection.disconnect(this);

        Intent driverConfigurationIntent =
                new Intent(MainActivity.this, DriverConfigurationActivity.class);
        driverConfigurationIntent.putExtra(StringDecoder.decode(81), true);
        driverConfigurationIntent.putExtra(StringDecoder.decode(82), false);
        driverConfigurationIntent.putExtra(StringDecoder.decode(83), true);
        driverConfigurationIntent.putExtra(StringDecoder.decode(84), false);
        startActivity(driverConfigurationIntent);
    }

//endregion

    //region MainMenu
    //region CSV
    private void startRecording() {
        try {
            // The file name is built from the current time so each recording gets its own file.
            final String fileNameDate
                    = new SimpleDateFormat(StringDecoder.decode(90))
                    .format(Calendar.getInstance().getTime());
            StringDecoder.decode(91);

            csvFile = null;
            String fileName = fileNameDate + StringDecoder.decode(92);
            // Stored in a subfolder of the app's private files directory; mkdirs creates it on the
            // first recording and does nothing if it already exists.
            File path = new File(getFilesDir(), StringDecoder.decode(93));
            path.mkdirs();
            this.csvFile = new File(path, fileName);
            this.csvWriter = new OutputStreamWriter(new FileOutputStream(csvFile));
            // Writes the header row before any data rows.
            writeToCsv(StringDecoder.decode(94));
            Toast.makeText(this,
                    StringDecoder.decode(95) + fileName, Toast.LENGTH_SHORT).show();
            // If the file cannot be opened, the exception is printed, the writer stays null and no
            // recording starts.
            this.recordCount = 0;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // The menu title follows the writer's state, so a failed start still shows the record
        // title.
        if (optionsMenu != null) {
            optionsMenu.findItem(R.id.menu_record).setTitle(
                    getString(csvWriter == null ? R.string.record_to_csv_file : R.string.stop_recording));
        }
    }

    private void stopRecording() {
        try {
            if (this.csvWriter != null) {
                // The writer is set to null so menu_record starts a new recording on its next
                // press.
                this.csvWriter.close();
                this.csvWriter = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (optionsMenu != null) {
            optionsMenu.findItem(R.id.menu_record).setTitle(
                    getString(R.string.record_to_csv_file));
        }
        // The closed file is offered to other apps through the share chooser.
        shareFile(csvFile);
    }

    //endregion


    //endregion

    //region Android Events
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fabric is initialised with Crashlytics disabled when the preference is off; the
        // preference must be read before this call.
        loadFabricPreference();
        Fabric.with(
                this, new Crashlytics.Builder()
                        .core(new CrashlyticsCore.Builder().disabled(!fabricEnabled).build()
                        ).build()
        );


        setContentView(R.layout.activity_main);
        // Keeps the screen on while this activity is in front so readings stay visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        // This must run before onCreateOptionsMenu, which passes the completed key to
        // BillingProcessor.
        this.licenseKey = StringDecoder.decode(42) + this.licenseKey;

        mainFragment = new MainFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragmentContainer, mainFragment)
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .commit();
        // A state command becomes a one-step playlist; toggleRunning(true) keeps that list. If a
        // run is already active, the same call stops it instead.
        mainFragment.setListener(new MainFragment.ControlListener() {
            @Override
            public void onAdsConsentReset() {
                billingHelper.purchase(MainActivity.this, StringDecoder.decode(38));
            }

            @Override
            public void onStateCommand(final ProgramStep item) {
                playlist = new ArrayList<>();
                playlist.add(item);
                toggleRunning(true);
            }
        });

        controlFragment = new ControlFragment();
        // A clicked step is not sent straight away; processTick sends it on its next turn, ahead
        // of any scheduled step.
        controlFragment.setStepClickListener(new ControlFragment.OnStepClickListener() {
            @Override
            public void onStepClick(final int index, final ProgramStep item) {
                pendingItem = item;
            }
        });


        //Set preferences
        prefs = getSharedPreferences(
                StringDecoder.decode(43), Context.MODE_PRIVATE);
        //Get Count
        launchCount = prefs.getInt(
                StringDecoder.decode(44), 0);
        //Increment
        launchCount += 1;

        // launchCount is 1 only on the first launch after install or a data wipe.
        if (launchCount == 1) {
            //if first run, start intro activity
            startActivity(new Intent(this, IntroActivity.class));
        }

        //Update count
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(StringDecoder.decode(45), launchCount);
        editor.apply();

        AppRater.app_launched(this);
        // Until the acknowledgement flag is set, a dialog fragment replaces the main screen and is
        // added to the back stack, so popFragment brings the main screen back.
        if (!prefs.getBoolean(StringDecoder.decode(46), false)) {
            final UnderstandDialogFragment dialog = new UnderstandDialogFragment();
            dialog.setListener(animate -> popFragment(animate));
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, dialog)
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                    .addToBackStack(StringDecoder.decode(47))
                    .commit();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_main, menu);

        optionsMenu = menu;
        // Created after optionsMenu is assigned, so the billing callbacks can use the menu.
        billingHelper = new BillingProcessor(this, this.licenseKey, this);

        return true;
    }

    @Override
    public void onDestroy() {
        // Releases billing and closes any open recording so its buffered rows are written.
        if (billingHelper != null)
            billingHelper.release();
        try {
            if (csvWriter != null)
                csvWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.onDestroy();


    }


    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        switch (mi.getItemId()) {
            case R.id.menu_settings: {
                final Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                return true;
            }

            case R.id.menu_show_log_chart: {
                mainFragment.showLogChart();
                Answers.getInstance().logContentView(new ContentViewEvent()
                        .putContentName(StringDecoder.decode(74))
                );
                return true;
            }
            case R.id.menu_deviceListSelect:
                openDriverConfiguration();
                Answers.getInstance().logContentView(new ContentViewEvent()
                        .putContentName(StringDecoder.decode(73))
                );
                return true;
            case R.id.menu_reconnect:
                // Closes the current link and rebuilds the driver from saved settings.
                connection.disconnect(this);
                startScanning();
                Answers.getInstance().logContentView(new ContentViewEvent()
                        .putContentName(StringDecoder.decode(72))
                );
                return true;

            case R.id.menu_record: {
                // Toggles on the writer alone: no open writer starts a recording, an open one
                // stops and shares it.
                if (this.csvWriter == null) startRecording();
                else stopRecording();
                Answers.getInstance().logContentView(new ContentViewEvent()
                        .putContentName(StringDecoder.decode(75))
                );
                return true;
            }
            case R.id.menu_toggle_run: {
                if (!premiumUnlocked) {
                    Toast.makeText(this, R.string.notAvailableInFreeVersion, Toast.LENGTH_SHORT).show();
                    return true;
                }
                // pause=false reloads the steps from the Control screen when a run starts.
                toggleRunning(false);
                Answers.getInstance().logContentView(new ContentViewEvent()
                        .putContentName(StringDecoder.decode(77))
                );
                return true;
            }
            case R.id.menu_control: {
                if (!premiumUnlocked) {
                    Toast.makeText(this, R.string.notAvailableInFreeVersion, Toast.LENGTH_SHORT).show();
                    return true;
                }

                if (controlFragment == null) {
                    controlFragment = new ControlFragment();
                }
                // The fragment is added only when it is not already showing, so repeated presses
                // do not stack duplicate back-stack entries.
                if (!controlFragment.isVisible()) {
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.fragmentContainer, controlFragment)
                            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                            .addToBackStack(null)
                            .commit();
                }

                Answers.getInstance().logContentView(new ContentViewEvent()
                        .putContentName(StringDecoder.decode(76))
                );
                return true;
            }
            case R.id.menu_import: {
                // Imports only while the Control screen shows.
                if (controlFragment != null && controlFragment.isVisible()) {
                    controlFragment.pasteFromClipboard();
                }
                return true;
            }
            case R.id.menu_log: {
                if (controlFragment == null) {
                    controlFragment = new ControlFragment();
                }
                if (!controlFragment.isVisible()) {
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.fragmentContainer, controlFragment)
                            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                            .addToBackStack(null)
                            .commit();
                }
                // showLog is delayed by one second so the fragment transaction above can commit
                // and the fragment can create its view first.
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        controlFragment.showLog();
                    }
                }, 1000);
                Answers.getInstance().logContentView(new ContentViewEvent()
                        .putContentName(StringDecoder.decode(79))
                );
                return true;
            }


            case R.id.menu_unlock: {
                billingHelper.purchase(this, StringDecoder.decode(78));
                return true;
            }
            case R.id.menu_howTo:
                startActivity(new Intent(this, IntroActivity.class));
                Answers.getInstance().logContentView(new ContentViewEvent()
                        .putContentName(StringDecoder.decode(80))
                );
                return true;


        }

        return super.onOptionsItemSelected(mi);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Billing gets the first chance at every activity result; other results go to the default
        // handling.
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // The driver interprets the result and reports it back through onPermissionResult.
        connection.onPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (controlFragment != null) {
            // Steps saved in onStop are loaded back each time the activity becomes visible.
            controlFragment.loadSteps(prefs);
        }
        startScanning();
    }

    @Override
    protected void onStop() {
        // The link is closed whenever the activity leaves the screen; onStart opens a new one.
        if (connection != null && connection.isConnected())
            connection.disconnect(this);
        if (controlFragment != null) {
            controlFragment.saveSteps(prefs);
        }
        // An open recording stays open; the rows written so far reach the file.
        try {
            if (csvWriter != null)
                csvWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    //endregion

    //region ConnectionDriver Handling

    @Override
    public void onPurchaseHistoryRestored() {

    }

    @Override
    public void onBillingError(int requestCode, Throwable e) {

    }

    /**
     * After a timeout, any partial reply is thrown away and a new state request is sent. No other
     * method in this class sends the first request, so after connecting polling begins here once
     * the 1000 ms timeout has elapsed.
     */
    @Override
    public void onElapsed(final long elapsedMs) {
        byteCount = 0;
        connection.setTimeoutMs(5000);
        connection.clearPendingReads();
        _decoder.requestState(connection);
    }

    @Override
    public void onStateChanged(ConnectionDriver.ConnectionState state) {
        // The reconnect item is offered only in the None and ScanningEnd states; any other state
        // leaves the title and menu as they were.
        switch (state) {
            case Scanning:
                mainFragment.setTitle(StringDecoder.decode(65));
                setReconnectItemVisible(false);
                break;
            case None:
                mainFragment.setTitle(StringDecoder.decode(64));
                setReconnectItemVisible(true);
                break;
            case ScanningEnd:
                mainFragment.setTitle(StringDecoder.decode(66));
                setReconnectItemVisible(true);
                break;
            case Connecting:
                mainFragment.setTitle(StringDecoder.decode(67));
                setReconnectItemVisible(false);
                break;
            case Connected:
                mainFragment.setTitle(StringDecoder.decode(68));
                setReconnectItemVisible(false);
                break;
        }
    }

    @Override
    public void onError(ConnectionDriver.ErrorType type, String message) {

    }

    @Override
    public void onMessage(String message) {

    }

    @Override
    public void onPermissionResult(String permission, int result) {
        // A grant retries scanning; a denial shows a toast
        // and a dialog.
        if (result == PackageManager.PERMISSION_GRANTED) {
            startScanning();
        } else {
            Toast.makeText(MainActivity.this, StringDecoder.decode(69), Toast.LENGTH_SHORT).show();

            final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(MainActivity.this);
            builder.setMessage(StringDecoder.decode(70))
                    .setPositiveButton(StringDecoder.decode(71), new DialogInterface.OnClickListener() {
                        // The button only closes the dialog.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            builder.create().show();
        }
    }

    @Override
    public void onProductPurchased(String str, TransactionDetails hVar) {
        // Premium is rechecked with isPurchased instead of relying on the product id passed to
        // this callback.
        premiumUnlocked = billingHelper.isPurchased(StringDecoder.decode(86));
        updateMenuState(premiumUnlocked);
        Analytics.logPurchase(1.7,
                StringDecoder.decode(87),
                StringDecoder.decode(88),
                StringDecoder.decode(89)
        );
    }

    @Override
    public void onDevicesFound(ArrayList<DeviceInfo> devices, boolean finished) {

    }

    @Override
    public void onBillingInitialized() {
        // optionsMenu is set by this point because billingHelper is created inside
        // onCreateOptionsMenu.
        optionsMenu.findItem(R.id.menu_unlock).setEnabled(true);
        premiumUnlocked = billingHelper.isPurchased(StringDecoder.decode(85));
        updateMenuState(premiumUnlocked);
    }

    //endregion
    private ProgramStep pendingItem = null;

    @Override
    public void onReset() {
        Logger.logDebug(StringDecoder.decode(48), StringDecoder.decode(49) + connection.getPendingReadCount());
        // Every pending byte is read so the driver queue empties, and each value is masked to
        // 0..255. Bytes beyond 40 are discarded.
        while (connection.getPendingReadCount() > 0) {
            final int value = (connection.readAndLog() & 0xFF);
            if (byteCount < byteBuffer.length) {
                byteBuffer[byteCount] = value;
                byteCount++;
            }
        }

        Logger.logInfo(StringDecoder.decode(50), StringDecoder.decode(51) + Arrays.toString(byteBuffer));
        Logger.logError(StringDecoder.decode(52), StringDecoder.decode(53) + byteCount);

        // decode once a complete response for function 0x03, 0x10 or 0x06 has been received
        boolean decodeModbusResponse = false;
        // byteBuffer[1] holds the function code. A read reply counts as complete only at exactly
        // 31 bytes, and a write reply at 8 or more; with 30 bytes of a read reply nothing happens
        // until more bytes arrive or a timeout resets the buffer.
        decodeModbusResponse |= (byteCount == 31) & (byteBuffer[1] == DeviceProtocol.READ_HOLDING_REGISTERS);
        decodeModbusResponse |= (byteCount >= 8) & (byteBuffer[1] == DeviceProtocol.WRITE_MULTIPLE_REGISTERS);
        decodeModbusResponse |= (byteCount >= 8) & (byteBuffer[1] == DeviceProtocol.WRITE_SINGLE_REGISTER);

        if (decodeModbusResponse) {
            Logger.logInfo(StringDecoder.decode(54), StringDecoder.decode(55));

            // Only the filled part is copied so the decoder sees the exact reply length.
            int[] bufferToDecode = new int[byteCount];
            System.arraycopy(byteBuffer, 0, bufferToDecode, 0, byteCount);

            final int function = _decoder.decode(bufferToDecode);

            switch (function) {
                case DeviceProtocol.WRITE_MULTIPLE_REGISTERS:
                case DeviceProtocol.WRITE_SINGLE_REGISTER:
                    this.byteCount = 0;
                    break;
                case DeviceProtocol.READ_HOLDING_REGISTERS:
                    this.byteCount = 0;
                    this.latestData = this._decoder.getState();
                    // The analytics event is logged the first time a reply shows a nonzero
                    // gotoStep.
                    if (!warnedShown) {
                        if (this.latestData.gotoStep != 0) {
                            Analytics.logCustomEvent(
                                    StringDecoder.decode(56),
                                    StringDecoder.decode(57),
                                    String.valueOf(latestData.gotoStep)
                            );
                            warnedShown = true;
                        }
                    }

                    mainFragment.showState(latestData);


                    if (csvWriter != null) {
                        // Each row holds the row number, the current time twice, then measured
                        // voltage, current and power; recordCount++ numbers the first row 0.
                        writeToCsv(String.format(Locale.getDefault(),
                                StringDecoder.decode(58),
                                recordCount++,
                                System.currentTimeMillis(), System.currentTimeMillis(),
                                _decoder.getState().measuredVoltage,
                                _decoder.getState().measuredCurrent,
                                _decoder.getState().power));
                        mainFragment.setRecording(true);
                    } else
                        mainFragment.setRecording(false);
                    break;
            }

            // One tick runs 50 ms after each decoded reply: either a step command or the next
            // state request goes out, so only one request is in flight at a time.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!processTick()) {
                        _decoder.requestState(connection);
                    }
                }
            }, 50);
        }

    }

}

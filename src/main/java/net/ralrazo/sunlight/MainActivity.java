/*
 * Runs the phone-side setup screen for a watch face: it edits display options kept in the default
 * shared preferences and pushes them to connected Wear nodes over the Wearable message API.
 * MainFragment binds each control to one or more preference keys. Its floating button snapshots
 * those keys into JSON, calls sendMsgToWear and swaps in UpdateFragment under the tag UPDATE.
 * Outcomes come back as local broadcasts on MESSAGE_RECEIVED, and mReceiver turns the first one
 * seen while UPDATE is visible into a result fragment. The activity owns the GoogleApiClient: it
 * connects in onStart, disconnects in onStop and routes connection failures to a resolution
 * activity or an error dialog. The floating button lives in the activity layout, and each fragment
 * restyles it and replaces its click listener.
 */
package net.ralrazo.sunlight;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.transition.TransitionInflater;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the connection callback interfaces, but the client built in onCreate registers its
 * own anonymous callbacks. Of those, only the failure callback reaches the activity, through
 * onConnectionFailed.
 */
public class MainActivity extends ActionBarActivity
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener{

    Location mCurrentLocation;
    /**
     * Built once in onCreate and shared by onStart, onStop, the error-resolution path, getNodes
     * and every send in sendMsgToWear.
     */
    private GoogleApiClient mGoogleApiClient;
    private static final long REPEAT_TIME = 60000;
    /**
     * Holds the floating button from the activity layout; the fragments do not use this field and
     * look the button up again through getActivity().
     */
    Button fab = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sunlight_main);

        fab = (Button) findViewById(R.id.fabButton);

        // Launches the intro once: the flag defaults to true, so the first creation starts Intro
        // and then stores false. apply writes to disk asynchronously, but the in-memory value
        // changes at once, so a quick recreation will not launch Intro again.
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean firstRun = sharedPref.getBoolean("FirstRun2131623960", true);
        if (firstRun) {
            Intent i = new Intent(MainActivity.this, Intro.class);
            startActivity(i);
            SharedPreferences.Editor editor=sharedPref.edit();
            editor.putBoolean("FirstRun2131623960", false);
            editor.apply();
        }

        // Listens only for MESSAGE_RECEIVED, the action every outcome broadcast in this class
        // uses. Registration happens before any fragment is added, so no outcome posted after
        // creation is missed.
        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(this);
        IntentFilter wIntentFilter = new IntentFilter();
        wIntentFilter.addAction(MESSAGE_RECEIVED);
        bManager.registerReceiver(mReceiver, wIntentFilter);

        // With readAgain false, the framework does not reapply defaults once they have been set,
        // so values the user has changed survive later launches.
        PreferenceManager.setDefaultValues(this, R.xml.setup, false);
        PreferenceManager.setDefaultValues(this, R.xml.settings, false);

        // On recreation the fragment manager restores the existing fragments itself, so adding
        // MainFragment only when there is no saved state avoids a second copy in the container.
        if (savedInstanceState == null) {
            Fragment newFragment = new MainFragment();
            String tag = "MAIN";
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            // Slide transitions exist only from Lollipop on. Both branches add a MainFragment to
            // R.id.container under the tag MAIN without a back stack entry, so Back from it leaves
            // the activity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                newFragment.setExitTransition(TransitionInflater.from(this).inflateTransition(android.R.transition.slide_left));
                newFragment.setEnterTransition(TransitionInflater.from(this).inflateTransition(android.R.transition.slide_left));
                newFragment.setAllowEnterTransitionOverlap(true);
                newFragment.setAllowReturnTransitionOverlap(true);
                transaction.add(R.id.container, newFragment, tag);
                transaction.commit();
            } else {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.container, new MainFragment(), tag)
                        .commit();
            }
        }

        // The toolbar stands in for the action bar. Its up arrow arrives as android.R.id.home in
        // onOptionsItemSelected, which finishes the activity.
        Toolbar toolbar = (Toolbar) findViewById(R.id.myToolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle("");

        // Only the failure listener acts: it forwards to the activity's onConnectionFailed, and
        // the connected and suspended callbacks take no action. Building the client does not
        // connect it; onStart does that.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle connectionHint) {

                    }
                    @Override
                    public void onConnectionSuspended(int result) {

                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        MainActivity.this.onConnectionFailed(result);
                    }
                })
                .addApi(Wearable.API)
                .build();
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Key under which showErrorDialog stores the error code in the ErrorDialogFragment argument
     * bundle.
     */
    private static final String DIALOG_ERROR = "dialog_error";
    /**
     * True while a resolution activity or error dialog is up. It keeps onConnectionFailed from
     * starting a second one and keeps onStart from reconnecting meanwhile. onActivityResult and
     * onDialogDismissed clear it.
     */
    private boolean mResolvingError = false;
    /**
     * Request code shared by startResolutionForResult and the error dialog, so both outcomes land
     * in onActivityResult.
     */
    private static final int REQUEST_RESOLVE_ERROR = 1001;
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

    /**
     * Handles only REQUEST_RESOLVE_ERROR. The flag is cleared whatever the result, but only
     * RESULT_OK reconnects, and only when the client is neither connecting nor connected. A
     * cancelled resolution therefore leaves the client disconnected until the next onStart.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_RESOLVE_ERROR) {
            mResolvingError = false;
            if (resultCode == RESULT_OK) {
                if (!mGoogleApiClient.isConnecting() &&
                        !mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.connect();
                }
            }
        }
    }

    /**
     * These are the activity's own callbacks. The client built in onCreate registers anonymous
     * callbacks instead, so that client does not call these.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    /**
     * Receives failures forwarded from the client's listener. While mResolvingError is set, a
     * failure does nothing, so repeated failures during one resolution bring up only one screen.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if(result.getErrorCode() == ConnectionResult.API_UNAVAILABLE){

        }
        if (!mResolvingError) {
            // With a resolution, the flag is set first, then the system's resolution activity
            // starts and its outcome returns to onActivityResult. If the resolution intent can no
            // longer be sent, the client simply tries to connect again.
            if (result.hasResolution()) {
                try {
                    mResolvingError = true;
                    result.startResolutionForResult(this, REQUEST_RESOLVE_ERROR);
                } catch (IntentSender.SendIntentException e) {
                    mGoogleApiClient.connect();
                }
            } else {
                // Without a resolution, the Play services error dialog for this code is shown, and
                // the flag stays set until the dialog is dismissed.
                showErrorDialog(result.getErrorCode());
                mResolvingError = true;
            }
        }
    }

    /**
     * Passes the error code through fragment arguments rather than a field, so a dialog fragment
     * that the framework recreates can still read it.
     */
    private void showErrorDialog(int errorCode) {
        ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putInt(DIALOG_ERROR, errorCode);
        dialogFragment.setArguments(args);
        dialogFragment.show(getSupportFragmentManager(), "errordialog");
    }

    /**
     * Public and static so the framework can recreate it after a configuration change, with no
     * hidden reference to an old activity.
     */
    public static class ErrorDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // getErrorDialog builds the dialog for that code. Any activity it starts reports back
            // with REQUEST_RESOLVE_ERROR, so the result goes through onActivityResult like a
            // direct resolution.
            int errorCode = this.getArguments().getInt(DIALOG_ERROR);
            return GooglePlayServicesUtil.getErrorDialog(errorCode,
                    this.getActivity(), REQUEST_RESOLVE_ERROR);
        }

        /**
         * Dismissing the dialog clears the activity's resolving flag, which lets the next onStart
         * or failure try again. The host must be a MainActivity because of the cast.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            ((MainActivity) getActivity()).onDialogDismissed();
        }
    }

    public void onDialogDismissed() {
        mResolvingError = false;
    }

    /**
     * Connects each time the activity becomes visible, unless a resolution is in progress or the
     * client is already connecting or connected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!mResolvingError && !mGoogleApiClient.isConnecting() &&
                !mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onDestroy() {
        // The receiver registered in onCreate goes with this activity, so a recreated one does
        // not leave it behind.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * Disconnects whenever the activity is no longer visible; onStart connects again on return.
     */
    @Override
    protected void onStop() {
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_sunlight_main, menu);
        return true;
    }

    /**
     * Every handled item returns true, and anything else goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean result = true;

        switch (id) {
            // The toolbar's up arrow finishes the activity instead of navigating to a parent.
            case android.R.id.home:
                finish();
                break;

            case R.id.action_settings:
                Intent i = new Intent(MainActivity.this, Preferences.class);
                startActivity(i);
                break;

            // Opens Intro with the boolean extra from_overflow set. MainFragment's help buttons
            // pass from_shake or from_touch instead, so the three entry points carry different
            // extras.
            case R.id.action_intro:
                Intent k = new Intent(MainActivity.this, Intro.class);
                Bundle b = new Bundle();
                b.putBoolean("from_overflow", true);
                k.putExtras(b);
                startActivity(k);
                break;

            case R.id.action_help:
                Intent j = new Intent(MainActivity.this, Help.class);
                startActivity(j);
                break;

            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Duration in milliseconds of every expand or collapse animation that expand builds.
     */
    public static final Integer SPEED_ANIMATION_TRANSITION = 200;

    /**
     * Builds a height animation that expands or collapses the view. The view is measured at its
     * parent's width with an unspecified height, so its full content height is known.
     */
    public static Animation expand(final View v, final boolean expand) {
        // Measure the view through its own onMeasure to learn its full height
        try {
            // getDeclaredMethod looks only in the view's own class, so this works only when that
            // class itself declares onMeasure. Otherwise the exception is printed and the height
            // from the last layout pass is used. The parent must be a View that has already been
            // measured, because its measured width is passed as the exact width.
            Method m = v.getClass().getDeclaredMethod("onMeasure", int.class, int.class);
            m.setAccessible(true);
            m.invoke(
                    v,
                    View.MeasureSpec.makeMeasureSpec(
                            ((View) v.getParent()).getMeasuredWidth(), View.MeasureSpec.EXACTLY
                    ),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The full content height. Both directions animate between 0 and this value.
        final int initialHeight = v.getMeasuredHeight();

        // Starts from the opposite end so the first frame does not jump: an expand starts at 0 and
        // a collapse at the full height.
        if (expand) {
            v.getLayoutParams().height = 0;
        } else {
            v.getLayoutParams().height = initialHeight;
        }

        // The view is made visible even for a collapse, since a GONE view would show no shrinking
        // frames. It is hidden again on the last frame.
        v.setVisibility(View.VISIBLE);
        // The animation changes layout params on each frame instead of scaling, so views laid out
        // below the panel move with it.
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Height scales linearly with interpolated time. For a 300 px panel at time 0.25,
                // expanding gives 75 px and collapsing gives 225 px; the int cast drops fractions.
                int newHeight;
                if (expand) {
                    newHeight = (int) (initialHeight * interpolatedTime);
                } else {
                    newHeight = (int) (initialHeight * (1 - interpolatedTime));
                }
                v.getLayoutParams().height = newHeight;
                v.requestLayout();

                // Only the last frame of a collapse sets GONE, so the panel stops taking space and
                // stays hidden with its layout height at 0.
                if (interpolatedTime == 1 && !expand) {
                    v.setVisibility(View.GONE);
                }
            }

            // Reports that bounds change during the animation, so the parent lays out again on
            // each frame.
            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // The listener callbacks are empty; applyTransformation already handles the end of a
        // collapse.
        a.setDuration(SPEED_ANIMATION_TRANSITION);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        return a;
    }

    /**
     * Sends one message to every connected Wear node. strMsg is the message path and the JSON
     * text, encoded as UTF-8, is the payload. Outcomes come back only as MESSAGE_RECEIVED
     * broadcasts with the body no_devices or communication_error; a successful send posts nothing
     * here. It must be called on the main thread, because it creates and executes an AsyncTask.
     */
    public void sendMsgToWear(final String strMsg, final JSONObject jsonData) {

        // A settings send first posts a service_check broadcast. mReceiver acts on that body only
        // while UPDATE is visible and the client is not connected, and then it shows
        // ApiErrorFragment.
        if(strMsg.equals("settings")){
            Intent notifyMain = new Intent(MESSAGE_RECEIVED);
            notifyMain.putExtra("body", "service_check");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(notifyMain);
        } else if(strMsg.equals("weather")){
        }

        // getNodes blocks on await, so it runs in doInBackground. The sends and broadcasts happen
        // in onPostExecute on the main thread.
        new AsyncTask<Void, Void, List<Node>>() {
            @Override
            protected List<Node> doInBackground(Void... args) {
                return getNodes();
            }

            @Override
            protected void onPostExecute(List<Node> nodes) {
                // An empty node list broadcasts no_devices, and the loop below then has nothing to
                // send.
                if(nodes.isEmpty()){
                    Intent notifyMain = new Intent(MESSAGE_RECEIVED);
                    notifyMain.putExtra("body", "no_devices");
                    LocalBroadcastManager.getInstance(MainActivity.this.getApplicationContext()).sendBroadcast(notifyMain);
                }
                for(Node node : nodes){
                    byte[] data = null;
                    try {
                        // The payload is encoded again for each node. UTF-8 is a charset that
                        // every Java platform must support.
                        data = jsonData.toString().getBytes("utf-8");
                    } catch (UnsupportedEncodingException e) {
                    }
                    // sendMessage returns a pending result at once, and the outcome is handled
                    // later in the callback below.
                    PendingResult<MessageApi.SendMessageResult> result = Wearable.MessageApi.sendMessage(
                            mGoogleApiClient, node.getId(), strMsg, data);

                    result.setResultCallback(new ResultCallback<MessageApi.SendMessageResult>() {
                        @Override
                        public void onResult(MessageApi.SendMessageResult sendMessageResult) {
                            // A non-null status message counts as a failure and is broadcast with
                            // the message as the extra. With several nodes, each failing send
                            // posts its own broadcast, but mReceiver shows a result only for the
                            // first one that finds UPDATE visible.
                            if(sendMessageResult.getStatus().getStatusMessage() != null){
                                Intent notifyMain = new Intent(MESSAGE_RECEIVED);
                                notifyMain.putExtra("body", "communication_error");
                                notifyMain.putExtra("extra", sendMessageResult.getStatus().getStatusMessage());
                                LocalBroadcastManager.getInstance(MainActivity.this.getApplicationContext()).sendBroadcast(notifyMain);

                            }
                        }
                    });
                }
            }
        }.execute();

    }

    /**
     * Copies the connected nodes into a new list. await blocks the calling thread until the
     * Wearable API answers, so this method must run off the main thread.
     */
    private List<Node> getNodes() {
        List<Node> nodes = new ArrayList<Node>();
        NodeApi.GetConnectedNodesResult rawNodes =
                Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await();
        for (Node node : rawNodes.getNodes()) {
            nodes.add(node);
        }
        return nodes;
    }

    /**
     * Appends one timestamped line to weatherlog.txt in the app's external files directory, but
     * only when the WEATHER_LOGFILE preference is true; it defaults to false. The pattern
     * yyyyMMdd-HHmmss.SSS gives local date, time and milliseconds, followed by a colon, a space
     * and the text.
     */
    public void appendLog(String text) {
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getBoolean("WEATHER_LOGFILE", false) == false) {
            return;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss.SSS");
        String timeStamp = dateFormat.format(new Date());
        String logEntry = timeStamp + ": " + text;

        File logFile = new File(getExternalFilesDir(null), "weatherlog.txt");
        // Creating the file first is optional: FileWriter in append mode creates it if needed, and
        // a failure here is only printed.
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            // Append mode keeps earlier entries. A writer is opened and closed for each entry, so
            // nothing stays open between calls.
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
            buf.append(logEntry);
            buf.newLine();
            buf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Action of every local broadcast that mReceiver handles. The bodies that lead to a screen are
     * settings, no_devices and communication_error, plus any other body, such as service_check,
     * while the client is disconnected.
     */
    public static final String MESSAGE_RECEIVED = "net.ralrazo.sunlight.MESSAGE_RECEIVED";

    /**
     * A field initializer runs before onCreate, so the receiver already exists when onCreate
     * registers it.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(MESSAGE_RECEIVED)) {
                try {
                    // Runs transactions that are committed but not yet executed, so an UPDATE
                    // fragment committed just before this broadcast can be found by tag below.
                    getSupportFragmentManager().executePendingTransactions();
                } catch (NullPointerException e) {

                }
                Bundle extras = intent.getExtras();

                // A result is shown only while UPDATE is on screen. A broadcast that arrives at
                // any other time, such as after the user has left the waiting screen, is dropped.
                if (getSupportFragmentManager().findFragmentByTag("UPDATE") != null
                        && getSupportFragmentManager().findFragmentByTag("UPDATE").isVisible()) {
                    // Every result fragment is added under the tag RESULT.
                    String tag = "RESULT";
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    // Each branch first pops the UPDATE entry, then replaces the container with
                    // the result fragment on a new back stack entry. Back from a result therefore
                    // returns to MainFragment and not to the spinner. Once these transactions run,
                    // UPDATE is gone, so later broadcasts find nothing to replace and only the
                    // first outcome is shown.
                    if (extras.get("body").equals("settings")) {
                        getSupportFragmentManager().popBackStack();
                        Fragment newFragment = new UpdateDoneFragment();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            newFragment.setExitTransition(TransitionInflater.from(getApplicationContext()).inflateTransition(android.R.transition.slide_left));
                            newFragment.setEnterTransition(TransitionInflater.from(getApplicationContext()).inflateTransition(android.R.transition.slide_left));
                            newFragment.setAllowEnterTransitionOverlap(true);
                            newFragment.setAllowReturnTransitionOverlap(true);
                            transaction.replace(R.id.container, newFragment, tag);
                            transaction.addToBackStack(null);
                            transaction.commit();
                        } else {
                            transaction.replace(R.id.container, newFragment, tag);
                            transaction.addToBackStack(null);
                            transaction.commit();
                        }
                    } else if (extras.get("body").equals("no_devices")) {
                        getSupportFragmentManager().popBackStack();
                        Fragment newFragment = new NoDevicesFragment();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            newFragment.setExitTransition(TransitionInflater.from(getApplicationContext()).inflateTransition(android.R.transition.slide_left));
                            newFragment.setEnterTransition(TransitionInflater.from(getApplicationContext()).inflateTransition(android.R.transition.slide_left));
                            newFragment.setAllowEnterTransitionOverlap(true);
                            newFragment.setAllowReturnTransitionOverlap(true);
                            transaction.replace(R.id.container, newFragment, tag);
                            transaction.addToBackStack(null);
                            transaction.commit();
                        } else {
                            transaction.replace(R.id.container, newFragment, tag);
                            transaction.addToBackStack(null);
                            transaction.commit();
                        }
                    } else if (extras.get("body").equals("communication_error")) {
                        getSupportFragmentManager().popBackStack();
                        Fragment newFragment = new CommErrorrFragment();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            newFragment.setExitTransition(TransitionInflater.from(getApplicationContext()).inflateTransition(android.R.transition.slide_left));
                            newFragment.setEnterTransition(TransitionInflater.from(getApplicationContext()).inflateTransition(android.R.transition.slide_left));
                            newFragment.setAllowEnterTransitionOverlap(true);
                            newFragment.setAllowReturnTransitionOverlap(true);
                            transaction.replace(R.id.container, newFragment, tag);
                            transaction.addToBackStack(null);
                            transaction.commit();
                        } else {
                            transaction.replace(R.id.container, newFragment, tag);
                            transaction.addToBackStack(null);
                            transaction.commit();
                        }
                    } else if (!mGoogleApiClient.isConnected()) {
                        getSupportFragmentManager().popBackStack();
                        Fragment newFragment = new ApiErrorFragment();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            newFragment.setExitTransition(TransitionInflater.from(getApplicationContext()).inflateTransition(android.R.transition.slide_left));
                            newFragment.setEnterTransition(TransitionInflater.from(getApplicationContext()).inflateTransition(android.R.transition.slide_left));
                            newFragment.setAllowEnterTransitionOverlap(true);
                            newFragment.setAllowReturnTransitionOverlap(true);
                            transaction.replace(R.id.container, newFragment, tag);
                            transaction.addToBackStack(null);
                            transaction.commit();
                        } else {
                            transaction.replace(R.id.container, newFragment, tag);
                            transaction.addToBackStack(null);
                            transaction.commit();
                        }
                    }
                }
            }
        }

        private void removeUpdateFragment() {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(getSupportFragmentManager().findFragmentByTag("UPDATE"));
            transaction.commit();
        }
    };

    /**
     * The settings screen. Each control is first set from its preference and only then given a
     * listener, so loading the stored state writes nothing back. After that, every change is
     * written at once with apply. Its floating button sends the whole set of keys to the watch.
     */
    public static class MainFragment extends Fragment {

        /**
         * These view fields are static, so every MainFragment instance shares them, and they point
         * to the views of the instance created last.
         */
        private static RadioGroup prefRadioGroup, prefRadioGroupTheme, prefRadioGroupTicks;
        private static RadioButton prefRadioButton, prefRadioButtonLight, prefRadioButtonDark;
        private static SwitchCompat prefSwitchCompat1, prefSwitchCompat2, prefSwitchCompat3, prefSwitchCompat4,
                prefSwitchCompat5, prefSwitchCompat6, prefSwitchCompat7, prefSwitchCompat8, prefSwitchCompat9;
        private static CheckBox prefCheckbox2, prefCheckbox6, prefCheckbox5, prefCheckbox7, prefCheckbox4, prefCheckbox3, prefCheckbox;
        private static Integer radioGroupID;
        private static String radioGroupValue;
        private static String selectedButtonValue;
        ArrayList<RadioButton> listOfRadioButtons;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            final View rootView = inflater.inflate(R.layout.fragment_sunlight_main, container, false);

            Button settingsButton = (Button) rootView.findViewById(R.id.settingsButton);
            settingsButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), Preferences.class);
                    startActivity(i);
                }
            });

            // Both help buttons open Intro, each with its own boolean extra: from_shake or
            // from_touch.
            Button shakeHelpButton = (Button) rootView.findViewById(R.id.shakeHelpButton);
            shakeHelpButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent k = new Intent(getActivity(), Intro.class);
                    Bundle b = new Bundle();
                    b.putBoolean("from_shake", true);
                    k.putExtras(b);
                    startActivity(k);
                }
            });

            Button touchHelpButton = (Button) rootView.findViewById(R.id.touchHelpButton);
            touchHelpButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent k = new Intent(getActivity(), Intro.class);
                    Bundle b = new Bundle();
                    b.putBoolean("from_touch", true);
                    k.putExtras(b);
                    startActivity(k);
                }
            });

            // Opens a store web address with ACTION_VIEW, and the system picks the app that
            // handles it.
            Button getit = (Button) rootView.findViewById(R.id.getitButton);
            getit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/" +
                            "apps/developer?id=Example+Studio")));
                }
            });

            // Collapsible option panels. Each is opened and closed by one switch below through
            // expand.
            final RelativeLayout weatherOptions = (RelativeLayout) rootView.findViewById(R.id.weatherOptions);
            final RelativeLayout weatherOptionsA = (RelativeLayout) rootView.findViewById(R.id.weatherOptionsA);
            final RelativeLayout shakeOptions = (RelativeLayout) rootView.findViewById(R.id.shakeOptions);
            final RelativeLayout touchOptions = (RelativeLayout) rootView.findViewById(R.id.touchOptions);

            // One editor is shared by every listener in this fragment, and each listener calls
            // apply after its own put.
            final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            final SharedPreferences.Editor editor = sharedPref.edit();

            prefRadioGroup = (RadioGroup) rootView.findViewById(R.id.radioDesign);
            prefRadioGroupTheme = (RadioGroup) rootView.findViewById(R.id.radioTheme);
            prefRadioButtonLight = (RadioButton) rootView.findViewById(R.id.radioLight);
            prefRadioButtonDark = (RadioButton) rootView.findViewById(R.id.radioDark);

            // The design group compares the stored DESIGN value with each button's text, while the
            // other groups compare with the hint. When nothing is stored, the default none is
            // used, so no button is checked unless one has that text.
            selectedButtonValue = sharedPref.getString("DESIGN", "none");
            listOfRadioButtons = new ArrayList<RadioButton>();

            for (int i = 0; i < prefRadioGroup.getChildCount(); i++) {
                // If several buttons match, the last one checked wins, since a RadioGroup keeps a
                // single checked button.
                prefRadioButton = (RadioButton) prefRadioGroup.getChildAt(i);

                if (prefRadioButton.getText().equals(selectedButtonValue)) {
                    prefRadioGroup.check(prefRadioButton.getId());
                }
            }

            // One design choice writes three keys: the button's hint as DESIGN_TEXT, its tag as
            // DESIGN_HAND and its text as DESIGN. The floating button later sends all three.
            prefRadioGroup.setOnCheckedChangeListener(
                    new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            prefRadioButton = (RadioButton) rootView.findViewById(checkedId);
                            editor.putString("DESIGN_TEXT", prefRadioButton.getHint().toString());
                            editor.putString("DESIGN_HAND", prefRadioButton.getTag().toString());
                            editor.putString("DESIGN", prefRadioButton.getText().toString());
                            editor.apply();
                        }
                    });

            // The variable is reused for each group. The listener set on the previous group stays
            // attached to that group.
            prefRadioGroup = (RadioGroup) rootView.findViewById(R.id.radioTimeFormat);

            // TIME_FORMAT, RING, TEMPERATURE_FORMAT, WIND_FORMAT and DESIGN_BACK all follow this
            // pattern: the stored string is compared with each button's hint, and a change stores
            // the newly checked button's hint.
            selectedButtonValue = sharedPref.getString("TIME_FORMAT", "none");
            listOfRadioButtons = new ArrayList<RadioButton>();

            for (int i = 0; i < prefRadioGroup.getChildCount(); i++) {
                prefRadioButton = (RadioButton) prefRadioGroup.getChildAt(i);

                if (prefRadioButton.getHint().equals(selectedButtonValue)) {
                    prefRadioGroup.check(prefRadioButton.getId());
                }
            }

            prefRadioGroup.setOnCheckedChangeListener(
                    new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            prefRadioButton = (RadioButton) rootView.findViewById(checkedId);
                            editor.putString("TIME_FORMAT", prefRadioButton.getHint().toString());
                            editor.apply();
                        }
                    });

            prefRadioGroup = (RadioGroup) rootView.findViewById(R.id.radioTicks);

            selectedButtonValue = sharedPref.getString("RING", "ticks");
            listOfRadioButtons = new ArrayList<RadioButton>();

            for (int i = 0; i < prefRadioGroup.getChildCount(); i++) {
                prefRadioButton = (RadioButton) prefRadioGroup.getChildAt(i);

                if (prefRadioButton.getHint().equals(selectedButtonValue)) {
                    prefRadioGroup.check(prefRadioButton.getId());
                }
            }

            prefRadioGroup.setOnCheckedChangeListener(
                    new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            prefRadioButton = (RadioButton) rootView.findViewById(checkedId);
                            editor.putString("RING", prefRadioButton.getHint().toString());
                            editor.apply();
                        }
                    });

            prefRadioGroup = (RadioGroup) rootView.findViewById(R.id.radioTemperatureFormat);

            selectedButtonValue = sharedPref.getString("TEMPERATURE_FORMAT", "none");
            listOfRadioButtons = new ArrayList<RadioButton>();

            for (int i = 0; i < prefRadioGroup.getChildCount(); i++) {
                prefRadioButton = (RadioButton) prefRadioGroup.getChildAt(i);

                if (prefRadioButton.getHint().equals(selectedButtonValue)) {
                    prefRadioGroup.check(prefRadioButton.getId());
                }
            }

            prefRadioGroup.setOnCheckedChangeListener(
                    new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            prefRadioButton = (RadioButton) rootView.findViewById(checkedId);
                            editor.putString("TEMPERATURE_FORMAT", prefRadioButton.getHint().toString());
                            editor.apply();
                        }
                    });

            prefRadioGroup = (RadioGroup) rootView.findViewById(R.id.radioWindFormat);
            // The defaults kmph here, ticks for RING and light for DESIGN_BACK are also the values
            // the floating button sends when the key was never stored.
            selectedButtonValue = sharedPref.getString("WIND_FORMAT", "kmph");
            listOfRadioButtons = new ArrayList<RadioButton>();

            for (int i = 0; i < prefRadioGroup.getChildCount(); i++) {
                prefRadioButton = (RadioButton) prefRadioGroup.getChildAt(i);

                if (prefRadioButton.getHint().equals(selectedButtonValue)) {
                    prefRadioGroup.check(prefRadioButton.getId());
                }
            }

            prefRadioGroup.setOnCheckedChangeListener(
                    new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            prefRadioButton = (RadioButton) rootView.findViewById(checkedId);
                            editor.putString("WIND_FORMAT", prefRadioButton.getHint().toString());
                            editor.apply();
                        }
                    });

            prefRadioGroup = (RadioGroup) rootView.findViewById(R.id.radioTheme);
            selectedButtonValue = sharedPref.getString("DESIGN_BACK", "light");
            listOfRadioButtons = new ArrayList<RadioButton>();

            for (int i = 0; i < prefRadioGroup.getChildCount(); i++) {
                prefRadioButton = (RadioButton) prefRadioGroup.getChildAt(i);

                if (prefRadioButton.getHint().equals(selectedButtonValue)) {
                    prefRadioGroup.check(prefRadioButton.getId());
                }
            }

            prefRadioGroup.setOnCheckedChangeListener(
                    new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, int checkedId) {
                            prefRadioButton = (RadioButton) rootView.findViewById(checkedId);
                            editor.putString("DESIGN_BACK", prefRadioButton.getHint().toString());
                            editor.apply();
                        }
                    });

            // Switches without a panel store isChecked directly. setChecked runs before the
            // listener is attached, so loading the stored value does not write it back.
            prefSwitchCompat1 = (SwitchCompat) rootView.findViewById(R.id.batteryIndicatorRing);
            prefSwitchCompat1.setChecked(sharedPref.getBoolean("SHOW_BATTERY_RING", false));
            prefSwitchCompat1.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                            editor.putBoolean("SHOW_BATTERY_RING", isChecked);
                            editor.apply();
                        }
                    });

            prefSwitchCompat2 = (SwitchCompat) rootView.findViewById(R.id.digitalTime);
            prefSwitchCompat2.setChecked(sharedPref.getBoolean("SHOW_DIGITAL_TIME", false));
            prefSwitchCompat2.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                            editor.putBoolean("SHOW_DIGITAL_TIME", isChecked);
                            editor.apply();
                        }
                    });

            // prefSwitchCompat2 is reused for a second switch; the first switch keeps its own
            // listener.
            prefSwitchCompat2 = (SwitchCompat) rootView.findViewById(R.id.digitalTimeA);
            prefSwitchCompat2.setChecked(sharedPref.getBoolean("SHOW_DIGITAL_TIMEA", false));
            prefSwitchCompat2.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                            editor.putBoolean("SHOW_DIGITAL_TIMEA", isChecked);
                            editor.apply();
                        }
                    });

            prefSwitchCompat3 = (SwitchCompat) rootView.findViewById(R.id.dayOTW);
            prefSwitchCompat3.setChecked(sharedPref.getBoolean("SHOW_DOTW", false));
            prefSwitchCompat3.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                            editor.putBoolean("SHOW_DOTW", isChecked);
                            editor.apply();
                        }
                    });

            prefSwitchCompat5 = (SwitchCompat) rootView.findViewById(R.id.battery);
            prefSwitchCompat5.setChecked(sharedPref.getBoolean("SHOW_BATTERY", false));
            prefSwitchCompat5.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                            editor.putBoolean("SHOW_BATTERY", isChecked);
                            editor.apply();
                        }
                    });

            prefSwitchCompat3 = (SwitchCompat) rootView.findViewById(R.id.dayOTWA);
            prefSwitchCompat3.setChecked(sharedPref.getBoolean("SHOW_DOTWA", false));
            prefSwitchCompat3.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                            editor.putBoolean("SHOW_DOTWA", isChecked);
                            editor.apply();
                        }
                    });

            prefSwitchCompat5 = (SwitchCompat) rootView.findViewById(R.id.batteryA);
            prefSwitchCompat5.setChecked(sharedPref.getBoolean("SHOW_BATTERYA", false));
            prefSwitchCompat5.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                            editor.putBoolean("SHOW_BATTERYA", isChecked);
                            editor.apply();
                        }
                    });

            prefSwitchCompat9 = (SwitchCompat) rootView.findViewById(R.id.rainA);
            prefSwitchCompat9.setChecked(sharedPref.getBoolean("SHOW_AMBIENTRAIN", true));
            prefSwitchCompat9.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                            editor.putBoolean("SHOW_AMBIENTRAIN", isChecked);
                            editor.apply();
                        }
                    });

            // The weatherA switch also drives the weatherOptionsA panel. The panel is made visible
            // here only when the key is true; otherwise it keeps its layout visibility.
            prefSwitchCompat7 = (SwitchCompat) rootView.findViewById(R.id.weatherA);
            prefSwitchCompat7.setChecked(sharedPref.getBoolean("SHOW_WEATHERA", true));
            if(sharedPref.getBoolean("SHOW_WEATHERA", true)){
                weatherOptionsA.setVisibility(View.VISIBLE);
            }
            prefSwitchCompat7.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                            editor.putBoolean("SHOW_WEATHERA", isChecked);
                            editor.apply();
                            // The key is read back right after apply, which already holds the new
                            // value in memory, so this matches isChecked and chooses between
                            // expanding and collapsing. The panel runs the animation it is given
                            // on its next draw.
                            if (sharedPref.getBoolean("SHOW_WEATHERA", true)) {
                                Animation a = expand(weatherOptionsA, true);
                                weatherOptionsA.setAnimation(a);
                                a.start();
                            } else {
                                Animation a = expand(weatherOptionsA, false);
                                weatherOptionsA.setAnimation(a);
                                a.start();
                            }
                        }
                    });

            // Checkboxes use click listeners rather than change listeners, so only user taps
            // write; the setChecked call above does not.
            prefCheckbox2 = (CheckBox) rootView.findViewById(R.id.autoHide);
            prefCheckbox2.setChecked(sharedPref.getBoolean("AUTOHIDE", false));
            prefCheckbox2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox checkBox = (CheckBox) v;
                    editor.putBoolean("AUTOHIDE", checkBox.isChecked());
                    editor.apply();
                }
            });

            prefSwitchCompat4 = (SwitchCompat) rootView.findViewById(R.id.weather);
            prefSwitchCompat4.setChecked(sharedPref.getBoolean("SHOW_WEATHER", true));
            if(sharedPref.getBoolean("SHOW_WEATHER", true)){
                weatherOptions.setVisibility(View.VISIBLE);
            }
            prefSwitchCompat4.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                            editor.putBoolean("SHOW_WEATHER", isChecked);
                            editor.apply();
                            // Same panel logic as the weatherA switch, applied to SHOW_WEATHER and
                            // weatherOptions.
                            if (sharedPref.getBoolean("SHOW_WEATHER", true)) {
                                Animation a = expand(weatherOptions, true);
                                weatherOptions.setAnimation(a);
                                a.start();
                            } else {
                                Animation a = expand(weatherOptions, false);
                                weatherOptions.setAnimation(a);
                                a.start();
                            }
                        }
                    });

            // TOUCH_WIND defaults to false, so touchOptions keeps its layout visibility until the
            // key is set.
            prefSwitchCompat8 = (SwitchCompat) rootView.findViewById(R.id.touch);
            prefSwitchCompat8.setChecked(sharedPref.getBoolean("TOUCH_WIND", false));
            if(sharedPref.getBoolean("TOUCH_WIND", false)){
                touchOptions.setVisibility(View.VISIBLE);
            }
            prefSwitchCompat8.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                            editor.putBoolean("TOUCH_WIND", isChecked);
                            editor.apply();
                            if (sharedPref.getBoolean("TOUCH_WIND", false)) {
                                Animation a = expand(touchOptions, true);
                                touchOptions.setAnimation(a);
                                a.start();
                            } else {
                                Animation a = expand(touchOptions, false);
                                touchOptions.setAnimation(a);
                                a.start();
                            }
                        }
                    });

            // The shake switch is stored as SHOW_WIND and drives the shakeOptions panel.
            prefSwitchCompat6 = (SwitchCompat) rootView.findViewById(R.id.shake);
            prefSwitchCompat6.setChecked(sharedPref.getBoolean("SHOW_WIND", false));
            if(sharedPref.getBoolean("SHOW_WIND", false)){
                shakeOptions.setVisibility(View.VISIBLE);
            }
            prefSwitchCompat6.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                            editor.putBoolean("SHOW_WIND", isChecked);
                            editor.apply();
                            if (sharedPref.getBoolean("SHOW_WIND", false)) {
                                Animation a = expand(shakeOptions, true);
                                shakeOptions.setAnimation(a);
                                a.start();
                            } else {
                                Animation a = expand(shakeOptions, false);
                                shakeOptions.setAnimation(a);
                                a.start();
                            }
                        }
                    });

            final SeekBar shakeSens = (SeekBar) rootView.findViewById(R.id.shakeSens);
            final TextView shakeText = (TextView) rootView.findViewById(R.id.shakeText);

            // If SHAKE_SENS was stored with a type other than int, getInt throws
            // ClassCastException and the default 8 is kept.
            int shakeSensVal = 8;
            try {
                shakeSensVal = sharedPref.getInt("SHAKE_SENS", 8);
            } catch (java.lang.ClassCastException e) {

            }
            // Clamped to 0..35 before scaling, so the progress stays within 0..100.
            if (shakeSensVal > 35) {
                shakeSensVal = 35;
            } else if (shakeSensVal < 0) {
                shakeSensVal = 0;
            }
            // The seek bar shows the 0..35 sensitivity scaled to 0..100
            shakeSens.setProgress(Math.round(shakeSensVal * 100f / 35f));
            // The shown number is read back from the bar rather than from the stored value, so it
            // matches what the bar can show. For example, stored 8 becomes progress round(800/35)
            // = 23, and with a max of 100 that reads back as round(23*35/100) = round(8.05) = 8.
            final int shownSens = Math.round(shakeSens.getProgress() *
                    35 / (float) shakeSens.getMax());
            shakeText.setText(String.valueOf(shownSens));

            shakeSens.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        // Starts at the value shown, so a touch that does not move the thumb
                        // saves that value.
                        int progress = shownSens;

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                            // Each move maps progress back to 0..35. For example, progress 50 on a
                            // bar with a max of 100 gives round(1750/100f) = round(17.5) = 18.
                            // progresValue*35 is an int product, but the division is done in
                            // float.
                            progress = Math.round(progresValue *
                                    35 / (float) seekBar.getMax());
                            shakeText.setText(String.valueOf(progress));

                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        // Only the final value is stored, when the finger lifts, so dragging does
                        // not write on every step.
                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            shakeText.setText(String.valueOf(progress));
                            editor.putInt("SHAKE_SENS", progress);
                            editor.apply();
                        }
                    });

            // Each remaining checkbox maps to one boolean key, with the same default the floating
            // button uses when it sends that key.
            prefCheckbox7 = (CheckBox) rootView.findViewById(R.id.showgust);
            prefCheckbox7.setChecked(sharedPref.getBoolean("SHOW_GUST", true));
            prefCheckbox7.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox checkBox = (CheckBox) v;
                    editor.putBoolean("SHOW_GUST", checkBox.isChecked());
                    editor.apply();
                }
            });

            prefCheckbox5 = (CheckBox) rootView.findViewById(R.id.touchLeft);
            prefCheckbox5.setChecked(sharedPref.getBoolean("TOUCH_LEFT", false));
            prefCheckbox5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox checkBox = (CheckBox) v;
                    editor.putBoolean("TOUCH_LEFT", checkBox.isChecked());
                    editor.apply();
                }
            });

            prefCheckbox6 = (CheckBox) rootView.findViewById(R.id.touchRight);
            prefCheckbox6.setChecked(sharedPref.getBoolean("TOUCH_RIGHT", true));
            prefCheckbox6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox checkBox = (CheckBox) v;
                    editor.putBoolean("TOUCH_RIGHT", checkBox.isChecked());
                    editor.apply();
                }
            });

            prefCheckbox = (CheckBox) rootView.findViewById(R.id.minMaxTemp);
            prefCheckbox.setChecked(sharedPref.getBoolean("SHOW_MINMAX", true));
            prefCheckbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox checkBox = (CheckBox) v;
                    editor.putBoolean("SHOW_MINMAX", checkBox.isChecked());
                    editor.apply();
                }
            });

            prefCheckbox4 = (CheckBox) rootView.findViewById(R.id.condition);
            prefCheckbox4.setChecked(sharedPref.getBoolean("SHOW_CONDITION", true));
            prefCheckbox4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox checkBox = (CheckBox) v;
                    editor.putBoolean("SHOW_CONDITION", checkBox.isChecked());
                    editor.apply();
                }
            });

            // MainFragment restores the floating button's icon and background and stops the spin
            // that UpdateFragment started. Replace destroys this view and a pop recreates it, so
            // this code runs again on return. That reinstalls the send listener that the result
            // fragments overwrote.
            Button fab = (Button) getActivity().findViewById(R.id.fabButton);
            fab.clearAnimation();
            Drawable top = this.getResources().getDrawable(R.drawable.ic_cached_white_24dp);
            fab.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
            fab.setBackground(getResources().getDrawable(R.drawable.ripple));

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                // From Lollipop on, the outline is an oval of fab_size pixels, which shapes the
                // shadow. An IllegalStateException from setOval is ignored.
                ViewOutlineProvider viewOutlineProvider = new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        int size = getResources().getDimensionPixelSize(R.dimen.fab_size);
                        try {
                            outline.setOval(0, 0, size, size);
                        } catch (IllegalStateException e) {
                        }
                    }
                };
                fab.setOutlineProvider(viewOutlineProvider);
            }

            fab.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // Preferences are read again at click time, so the current value of every key
                    // is sent.
                    final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

                    // Each key is read with a fallback default for when it was never stored. Keys
                    // such as LAYOUT, SHOW_ANALOG, FEELS and UPDATE_INT are not edited in this
                    // fragment but are sent along with the rest.
                    JSONObject data = new JSONObject();
                    try {
                        data.put("SHOW_BATTERY_RING", sharedPref.getBoolean("SHOW_BATTERY_RING", false));
                        data.put("SHOW_DIGITAL_TIME", sharedPref.getBoolean("SHOW_DIGITAL_TIME", false));
                        data.put("SHOW_DIGITAL_TIMEA", sharedPref.getBoolean("SHOW_DIGITAL_TIMEA", false));
                        data.put("SHOW_WEATHER", sharedPref.getBoolean("SHOW_WEATHER", true));
                        data.put("SHOW_WEATHERA", sharedPref.getBoolean("SHOW_WEATHERA", true));
                        data.put("SHOW_AMBIENTRAIN", sharedPref.getBoolean("SHOW_AMBIENTRAIN", true));
                        data.put("SHOW_DOTW", sharedPref.getBoolean("SHOW_DOTW", false));
                        data.put("SHOW_DOTWA", sharedPref.getBoolean("SHOW_DOTWA", false));
                        data.put("SHOW_BATTERY", sharedPref.getBoolean("SHOW_BATTERY", false));
                        data.put("SHOW_BATTERYA", sharedPref.getBoolean("SHOW_BATTERYA",false));
                        data.put("SHOW_ANALOG", sharedPref.getBoolean("SHOW_ANALOG", true));
                        data.put("AUTOHIDE", sharedPref.getBoolean("AUTOHIDE", false));
                        data.put("LAYOUT", sharedPref.getString("LAYOUT", "auto"));
                        data.put("SHOW_WIND", sharedPref.getBoolean("SHOW_WIND", false));
                        // A SHAKE_SENS stored with another type falls back to 8, as it does when
                        // the seek bar is loaded.
                        try {
                            data.put("SHAKE_SENS", sharedPref.getInt("SHAKE_SENS", 8));
                        } catch (java.lang.ClassCastException e) {
                            data.put("SHAKE_SENS", 8);
                        }
                        data.put("WIND_FORMAT", sharedPref.getString("WIND_FORMAT", "kmph"));
                        data.put("SHOW_GUST", sharedPref.getBoolean("SHOW_GUST", true));
                        data.put("TOUCH_LEFT", sharedPref.getBoolean("TOUCH_LEFT", false));
                        data.put("TOUCH_RIGHT", sharedPref.getBoolean("TOUCH_RIGHT",true));
                        data.put("TOUCH_WIND", sharedPref.getBoolean("TOUCH_WIND",false));
                        data.put("SHOW_MINMAX", sharedPref.getBoolean("SHOW_MINMAX", true));
                        data.put("SHOW_CONDITION", sharedPref.getBoolean("SHOW_CONDITION", true));
                        data.put("DESIGN", sharedPref.getString("DESIGN", "design1"));
                        data.put("DESIGN_TEXT", sharedPref.getString("DESIGN_TEXT", "#ff000000"));
                        data.put("DESIGN_BACK", sharedPref.getString("DESIGN_BACK", "light"));
                        data.put("DESIGN_HAND", sharedPref.getString("DESIGN_HAND", "#ffff5722"));
                        data.put("TIME_FORMAT", sharedPref.getString("TIME_FORMAT","24h" ));
                        data.put("RING", sharedPref.getString("RING", "ticks"));
                        data.put("TEMPERATURE_FORMAT", sharedPref.getString("TEMPERATURE_FORMAT", "celsius"));
                        data.put("FEELS", sharedPref.getBoolean("FEELS", false));
                        data.put("AMBIENT_MODE_PEEK_CARD", sharedPref.getBoolean("AMBIENT_MODE_PEEK_CARD", true));
                        data.put("LARGE_PEEK_CARD", sharedPref.getBoolean("LARGE_PEEK_CARD", false));
                        data.put("UPDATE_INT", sharedPref.getString("UPDATE_INT", "60"));

                    } catch (JSONException e) {
                        data = null;
                    }
                    // LocalBroadcastManager delivers the service_check broadcast later, through
                    // the main looper. By then the UPDATE transaction below has been committed,
                    // and mReceiver executes pending transactions before looking for it.
                    String message = "settings";
                    ((MainActivity) getActivity()).sendMsgToWear(message, data);

                    // UPDATE goes on the back stack, so the cancel button or a result branch can
                    // pop it to return to MainFragment.
                    Fragment newFragment = new UpdateFragment();
                    String tag = "UPDATE";
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        newFragment.setExitTransition(TransitionInflater.from(getActivity()).inflateTransition(android.R.transition.slide_left));
                        newFragment.setEnterTransition(TransitionInflater.from(getActivity()).inflateTransition(android.R.transition.slide_left));
                        newFragment.setAllowEnterTransitionOverlap(true);
                        newFragment.setAllowReturnTransitionOverlap(true);
                        transaction.replace(R.id.container, newFragment, tag);
                        transaction.addToBackStack(null);
                        transaction.commit();
                    } else {
                        transaction.replace(R.id.container, newFragment, tag);
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }
                }
            });
            return rootView;
        }
    }

    /**
     * Shown when an outcome arrives while the client is disconnected. Like the other result
     * fragments, it reuses the update layout, makes the floating button a red error button and
     * shows the card_view2 card.
     */
    public static class ApiErrorFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_sunlight_update, container, false);

            // The floating button now pops the back stack, the same as the Go back button.
            final Button fab = (Button) getActivity().findViewById(R.id.fabButton);
            fab.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    getFragmentManager().popBackStack();
                }
            });

            final Button cancel = (Button) rootView.findViewById(R.id.cancelButton);
            final android.support.v7.widget.CardView rateUs = (android.support.v7.widget.CardView)
                    rootView.findViewById(R.id.card_view2);
            final TextView headLine = (TextView)rootView.findViewById(R.id.headLine);
            final TextView infoText = (TextView)rootView.findViewById(R.id.infoText);

            headLine.setText("Communication Error");
            headLine.setTextColor(Color.parseColor("#E91E63"));
            infoText.setText("Sorry, but I cannot communicate with your Android Wear device. " +
                    "Do you have Google Play Services installed?");
            cancel.setText("Go back");
            cancel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            // The card_view2 card, hidden on the waiting screen, is shown again on the result
            // screens.
            rateUs.setVisibility(View.VISIBLE);
            fab.clearAnimation();
            Drawable top = this.getResources().getDrawable(R.drawable.ic_action_error);
            fab.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
            fab.setBackground(getResources().getDrawable(R.drawable.ripple_red));
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getFragmentManager().popBackStack();
                }
            });
            return rootView;
        }
    }

    /**
     * Shown for communication_error. Its layout and button handling match ApiErrorFragment, and it
     * adds a playButton that opens a store address for this app's package with ACTION_VIEW.
     */
    public static class CommErrorrFragment extends Fragment {

        @Override
        public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_sunlight_update, container, false);

            final Button fab = (Button) getActivity().findViewById(R.id.fabButton);
            fab.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    getFragmentManager().popBackStack();
                }
            });

            final Button cancel = (Button) rootView.findViewById(R.id.cancelButton);
            final android.support.v7.widget.CardView rateUs = (android.support.v7.widget.CardView)
                    rootView.findViewById(R.id.card_view2);
            final TextView headLine = (TextView)rootView.findViewById(R.id.headLine);
            final TextView infoText = (TextView)rootView.findViewById(R.id.infoText);

            headLine.setText("Communication Error");
            headLine.setTextColor(Color.parseColor("#E91E63"));
            infoText.setText("Something went wrong while communicating with your Android Wear device. " +
                    "Please go back and try again.");
            cancel.setText("Go back");
            cancel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            rateUs.setVisibility(View.VISIBLE);
            fab.clearAnimation();
            Drawable top = this.getResources().getDrawable(R.drawable.ic_action_error);
            fab.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
            fab.setBackground(getResources().getDrawable(R.drawable.ripple_red));
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getFragmentManager().popBackStack();
                }
            });

            final Button play = (Button) rootView.findViewById(R.id.playButton);
            play.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://" +
                            "play.google.com/store/" +
                            "apps/details?id=net.ralrazo.sunlight")));
                }
            });
            return rootView;
        }
    }

    /**
     * Shown for no_devices. It differs from the error screens in its text and in the question icon
     * on the floating button.
     */
    public static class NoDevicesFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_sunlight_update, container, false);

            final Button fab = (Button) getActivity().findViewById(R.id.fabButton);
            fab.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    getFragmentManager().popBackStack();
                }
            });

            final Button cancel = (Button) rootView.findViewById(R.id.cancelButton);
            final android.support.v7.widget.CardView rateUs = (android.support.v7.widget.CardView)
                    rootView.findViewById(R.id.card_view2);
            final TextView headLine = (TextView)rootView.findViewById(R.id.headLine);
            final TextView infoText = (TextView)rootView.findViewById(R.id.infoText);

            headLine.setText("No Wear Devices");
            headLine.setTextColor(Color.parseColor("#E91E63"));
            infoText.setText("Sorry, but I cannot find any Android Wear devices in range. " +
                    "Please make sure you are connected.");
            cancel.setText("Go back");
            cancel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            rateUs.setVisibility(View.VISIBLE);
            fab.clearAnimation();
            Drawable top = this.getResources().getDrawable(R.drawable.ic_action_question);
            fab.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
            fab.setBackground(getResources().getDrawable(R.drawable.ripple_red));
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getFragmentManager().popBackStack();
                }
            });

            final Button play = (Button) rootView.findViewById(R.id.playButton);
            play.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://" +
                            "play.google.com/store/" +
                            "apps/details?id=net.ralrazo.sunlight")));
                }
            });
            return rootView;
        }
    }

    /**
     * Shown for the settings body: a green success screen that hides the cancel button.
     */
    public static class UpdateDoneFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_sunlight_update, container, false);

            final Button fab = (Button) getActivity().findViewById(R.id.fabButton);
            fab.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    getFragmentManager().popBackStack();
                }
            });

            final Button cancel = (Button) rootView.findViewById(R.id.cancelButton);
            final android.support.v7.widget.CardView rateUs = (android.support.v7.widget.CardView)
                    rootView.findViewById(R.id.card_view2);
            final TextView headLine = (TextView)rootView.findViewById(R.id.headLine);
            final TextView infoText = (TextView)rootView.findViewById(R.id.infoText);

            headLine.setText("Done!");
            headLine.setTextColor(Color.parseColor("#8BC34A"));
            infoText.setText("The watch face was updated successfully.");
            cancel.setText("Go back");
            // With the cancel button hidden, the info text gets 16 dp of bottom padding in its
            // place. Multiplying by density and adding 0.5 rounds to pixels; for example, density
            // 2.0 gives (int) 32.5 = 32 px.
            final float scale = this.getResources().getDisplayMetrics().density;
            final int pixels = (int) (16 * scale + 0.5f);
            cancel.setVisibility(View.GONE);
            infoText.setPadding(infoText.getPaddingLeft(), infoText.getPaddingTop(), infoText.getPaddingRight(), pixels);
            cancel.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            rateUs.setVisibility(View.VISIBLE);
            fab.clearAnimation();
            Drawable top = this.getResources().getDrawable(R.drawable.ic_action_done);
            fab.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
            fab.setBackground(getResources().getDrawable(R.drawable.ripple_green));
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getFragmentManager().popBackStack();
                }
            });

            final Button play = (Button) rootView.findViewById(R.id.playButton);
            play.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://" +
                            "play.google.com/store/" +
                            "apps/details?id=net.ralrazo.sunlight")));
                }
            });
            return rootView;
        }
    }

    /**
     * The waiting screen that the floating button pushes under the tag UPDATE. It removes the
     * floating button's click listener, so no second send can start while waiting, and spins the
     * button with R.anim.rotate. The next fragment to restyle the button calls clearAnimation,
     * which stops the spin.
     */
    public static class UpdateFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_sunlight_update, container, false);

            final Button fab = (Button) getActivity().findViewById(R.id.fabButton);
            fab.setOnClickListener(null);
            Animation rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
            fab.startAnimation(rotation);
            Drawable top = this.getResources().getDrawable(R.drawable.ic_cached_white_24dp);
            fab.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
            fab.setBackground(getResources().getDrawable(R.drawable.ripple));

            final Button cancel = (Button) rootView.findViewById(R.id.cancelButton);
            final android.support.v7.widget.CardView rateUs = (android.support.v7.widget.CardView)
                    rootView.findViewById(R.id.card_view2);
            final TextView headLine = (TextView)rootView.findViewById(R.id.headLine);
            final TextView infoText = (TextView)rootView.findViewById(R.id.infoText);

            headLine.setText(this.getResources().getText(R.string.update_head));
            headLine.setTextColor(getResources().getColor(R.color.colorPrimary));
            infoText.setText(this.getResources().getText(R.string.update_text));
            cancel.setText(this.getResources().getText(R.string.update_button));
            // Here the cancel button sits at the end and pops the back stack, back to
            // MainFragment. A result broadcast that arrives after that finds UPDATE gone and is
            // dropped.
            cancel.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            // The card_view2 card stays hidden while waiting; each result screen shows it.
            rateUs.setVisibility(View.GONE);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getFragmentManager().popBackStack();
                }
            });

            final Button play = (Button) rootView.findViewById(R.id.playButton);
            play.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://" +
                            "play.google.com/store/" +
                            "apps/details?id=net.ralrazo.sunlight")));
                }
            });
            return rootView;
        }
    }
}

/*
 * Fetches weather for a location and pushes it as JSON messages to connected Android Wear nodes,
 * running as a started service. Each start reads WEATHER_AUTO_LOCATION: when false, the Play
 * Services location client connects, its onConnected stores the last fix in preferences,
 * disconnects it and connects the Wear client; when true, the Wear client connects directly. The
 * Wear client's onConnected resets two completion flags and starts MyWeatherTask, plus
 * MyForecastTask for the "owm" provider. Each task downloads a body by HTTP POST, and its
 * onPostExecute either hands the parsed JSON to sendMsgToWear or marks its part cancelled. Once
 * both flags are true the Wear client is disconnected, ending the round.
 */
package net.ralrazo.sunlight;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The location client is built with this service as its connection and failure listener, so these
 * overrides serve it, while the Wear client is given its own anonymous listeners in
 * setUpWearClientIfNeeded.
 */
public class WeatherService extends Service implements
    GooglePlayServicesClient.ConnectionCallbacks, 
    GooglePlayServicesClient.OnConnectionFailedListener,
    GoogleApiClient.ConnectionCallbacks, 
    GoogleApiClient.OnConnectionFailedListener {
    
    /**
     * Built lazily and set back to null by onDestroy and onDisconnected, so the next start builds
     * a fresh client.
     */
    private LocationClient mLocationClient;
    /**
     * Holds the last fix read in onConnected; getLastLocation can return null when no fix is
     * known, which the inner NullPointerException catch absorbs.
     */
    Location mCurrentLocation;
    /**
     * Shared by getNodes, sendMsgToWear and both tasks' onPostExecute, any of which may disconnect
     * it once a round is complete.
     */
    private GoogleApiClient mGoogleApiClient;
    private static final int REQUEST_RESOLVE_ERROR = 1001;
    /**
     * Completion flags for one round, reset to false when the Wear client connects and set either
     * by a send in sendMsgToWear or by a task that got no data. With "wwo" the weather task sets
     * both, because no forecast task runs.
     */
    private Boolean forecastDone = false, weatherDone = false;
    
    private boolean mResolvingError = false;
    
    /**
     * Binding is not supported; the service runs through onStartCommand.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public void onCreate() {
        super.onCreate();
    }
    /**
     * Reuses the existing client so repeated starts do not create a new one; the three this
     * arguments register this service for connection and failure callbacks.
     */
    private void setUpLocationClientIfNeeded() {
        if (mLocationClient == null) {
            mLocationClient = new LocationClient(this, this, this);
        }
    }
    
    /**
     * Built once; its onConnected is where a fetch round begins, so any connect of this client
     * starts new downloads.
     */
    private void setUpWearClientIfNeeded() {
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        
                        @Override
                        public void onConnected(Bundle connectionHint) {
                            appendLog("Connected to Android Wear Data Layer API (should be null): " + connectionHint);
                            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                            // WEATHER_PROVIDER is read on each connect, so a changed provider
                            // takes effect in the next round; it defaults to "wwo".
                            String weatherProvider = sharedPref.getString("WEATHER_PROVIDER", "wwo");
                            
                            // The flags must be cleared before the tasks start, otherwise values
                            // left from the previous round would let the first finished part
                            // disconnect the client early.
                            weatherDone = false;
                            forecastDone = false;
                            new MyWeatherTask().execute();
                            // The forecast task runs for "owm" only; a "wwo" response goes out as
                            // "weatherwwo", which counts as both weather and forecast.
                            if (weatherProvider.equals("owm")) {
                                new MyForecastTask().execute();
                            }
                            
                        }
                        
                        @Override
                        public void onConnectionSuspended(int cause) {
                            appendLog("!!! Android Wear Data Layer API connection suspended: " + cause);
                        }
                    }).addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult result) {
                            appendLog("!!! Android Wear Data Layer API connection failed: " + result);
                        }
                    }).addApi(Wearable.API).build();
        }
    }
    
    /**
     * Each start repeats the whole cycle; START_STICKY asks the system to recreate the service if
     * it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        appendLog("SOMEONE WOKE ME UP.");
        
        // Manual location override
        Boolean autoweather = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
            .getBoolean("WEATHER_AUTO_LOCATION", false);
        // When false, coordinates come from the device; a connection already in progress is left
        // alone, and its own onConnected continues the chain.
        if (autoweather==false) {
            setUpLocationClientIfNeeded();
            if(mLocationClient.isConnected() || mLocationClient.isConnecting()){
                appendLog("!!! Google Play Services location client already connected or connecting.");
            }
            else{
                mLocationClient.connect();
                appendLog("Connecting Google Play Services location client.");
            }
        } else {
            appendLog("Location override in effect. Skipping Google Play Services location client.");
            // The tasks use the WEATHER_MANUAL_LOCATION name in this case, so no location fix is
            // needed.
            setUpWearClientIfNeeded();
            if (!mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected()) {
                mGoogleApiClient.connect();
                appendLog("Connecting Android Wear Data Layer API client.");
            }
            else {
                appendLog("!!! Android Wear Data Layer API client already connected or connecting.");
                // connect() does nothing on a client that is already connected or connecting, so
                // it is disconnected first; the fresh connection fires onConnected again and
                // starts a new round.
                appendLog("Disconnecting Android Wear Data Layer API client forcefully to and reconnecting.");
                mGoogleApiClient.disconnect();
                mGoogleApiClient.connect();
            }
        }
        return START_STICKY;
    }
    
    /**
     * strMsg is used as the message path ("weather", "forecast" or "weatherwwo") and decides which
     * flags the send sets. getNodes blocks, so it runs in doInBackground, while sending and flag
     * updates run in onPostExecute on the main thread. The flags are set inside the node loop, so
     * with no connected nodes neither changes and the client stays connected.
     */
    public void sendMsgToWear (final String strMsg, final JSONObject jsonData) {
        new AsyncTask<Void, Void, List<Node>>() {
            @Override
            protected List<Node> doInBackground(Void... params) {
                appendLog("Preparing to send " + strMsg + " information to watch.");
                return getNodes();
            }
            
            @Override
            protected void onPostExecute(List<Node> nodeList) {
                appendLog("Searching for devices to send " + strMsg + " information.");
                for (Node node : nodeList) {
                    appendLog("Sending " + strMsg + " to node: " + node.getId());
                    byte[] data=null;
                    try {
                        // "utf-8" is a standard charset, so the catch is not expected to run; if
                        // it did, data would stay null.
                        data = jsonData.toString().getBytes("utf-8");
                    } catch (UnsupportedEncodingException e) {
                        appendLog("UnsupportedEncodingException: " + e.toString());
                    } 
                    // sendMessage returns at once with a pending result whose callback only logs
                    // the status; the flags below are set without waiting for delivery.
                    PendingResult<MessageApi.SendMessageResult> result = Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(), strMsg,
                            data);
                    result.setResultCallback(new ResultCallback<MessageApi.SendMessageResult>() {
                        @Override
                        public void onResult(MessageApi.SendMessageResult sendMessageResult) {
                            appendLog("Status message for " + strMsg + " information (should be null): " + sendMessageResult.getStatus().getStatusMessage());
                        }
                    });
                    if (strMsg.equals("forecast")) {
                        forecastDone = true;
                        appendLog("FORECAST DONE.");
                    }
                    if (strMsg.equals("weather")) {
                        weatherDone = true;
                        appendLog("WEATHER DONE.");
                    }
                    if (strMsg.equals("weatherwwo")) {
                        weatherDone = true;
                        forecastDone = true;
                        appendLog("WEATHER AND FORECAST DONE.");
                    }
                }
                // The wear client is released only once both flags are true and every node has
                // been sent to. A "weatherwwo" send sets both, while "weather" and "forecast" each
                // set one, so the other must also arrive or be cancelled.
                if (forecastDone && weatherDone) {
                    mGoogleApiClient.disconnect();
                    appendLog("I GUESS I'M DONE. Disconnecting Android Wear Data Layer API.");
                }
            };
        }.execute();

    }
    
    // requires background thread or it will crash
    private List<Node> getNodes() {
        // await() blocks until the node query finishes, which is why the comment above requires a
        // background thread; the list is empty when no nodes are connected.
        appendLog("Getting Android Wear Data Layer API communication nodes.");
        List<Node> nodes = new ArrayList<>();
        NodeApi.GetConnectedNodesResult rawNodes =
                Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).await();
        for (Node node : rawNodes.getNodes()) {
            nodes.add(node);
            appendLog("Node: " + node.getId());
        }
        return nodes;
    }
    
    /**
     * Both clients are disconnected and dropped so that a later start rebuilds them from scratch.
     */
    @Override
    public void onDestroy() {
        if (mLocationClient != null) {
            mLocationClient.disconnect();
        }
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        mLocationClient = null;
        mGoogleApiClient = null;
        appendLog("I GOT DESTROYED.");
        super.onDestroy();
    }
    
    /**
     * Reads one fix and stores it as floats under LOC_LATITUDE and LOC_LONGITUDE, where both tasks
     * read it. A float keeps about seven significant digits, so a latitude of 51.5073509 is stored
     * as roughly 51.50735.
     */
    @Override
    public void onConnected(Bundle bundle) {
        appendLog("LOCATION UPDATE.");
        try {
            mCurrentLocation = mLocationClient.getLastLocation();
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = sharedPref.edit();
            // When getLastLocation returns null, nothing is stored and the tasks use the
            // coordinates saved in an earlier round, or 0 and 0 if none were ever saved.
            try {
                Double d_LatitudeCurrent = mCurrentLocation.getLatitude();
                Double d_LongitudeCurrent = mCurrentLocation.getLongitude();
                editor.putFloat("LOC_LATITUDE", d_LatitudeCurrent.floatValue());
                editor.putFloat("LOC_LONGITUDE", d_LongitudeCurrent.floatValue());
                editor.apply();
            } catch (NullPointerException e) {
                appendLog("NullPointerException: " + e.toString());
            }
        } catch (IllegalStateException e) {
            // getLastLocation throws IllegalStateException when the client is not connected; the
            // chain still continues with the Wear client below.
            appendLog("IllegalStateException (I guess I'm not connected to the Location Service): "
                    + e.toString());
        }
        appendLog("Disconnecting Google Play Services location client.");
        // The client is needed for this single reading, so it is released before the Wear round
        // starts.
        mLocationClient.disconnect();
        
        // Same forced reconnect as in onStartCommand, so a round starts even if the Wear client is
        // already connected.
        setUpWearClientIfNeeded();
        if (!mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected()) {
            mGoogleApiClient.connect();
            appendLog("Connecting Android Wear Data Layer API client.");
        } else {
            appendLog("!!! Android Wear Data Layer API client already connected or connecting.");
            appendLog("Disconnecting Android Wear Data Layer API client forcefully and reconnecting.");
            mGoogleApiClient.disconnect();
            mGoogleApiClient.connect();
        }

    }

    /**
     * Location client callback; both fields are nulled so the next setUp call builds new clients.
     */
    @Override
    public void onDisconnected() {
        mLocationClient = null;
        mGoogleApiClient = null;
        appendLog("Everything got disconnected.");
    }
    @Override
    public void onConnectionSuspended(int cause) {
        appendLog("!!! The connection has been interrupted.");
    }
    
    /**
     * API_UNAVAILABLE gets its own log line; the mResolvingError check then decides between the
     * two closing messages.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if (result.getErrorCode() == ConnectionResult.API_UNAVAILABLE) {
            appendLog("!!! The Android Wear app is not installed.");
        }
        if (mResolvingError) {
            appendLog("!!! Attempting to resolve an error.");
          return;
        } else {
            appendLog("!!! I give up. Something is not right.");
        }
    }
    
    /**
     * A read that fails part way still closes the stream, which releases the connection. A failed
     * request leaves no stream to close.
     */
    private static void closeAfterFailedRead(InputStream inputStream) {
        // The stream is null when the request threw before one was assigned; an error while
        // closing is only printed.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * WEATHER_LOGFILE is read on every call, and when it is true one line, a timestamp of date,
     * dash, time and milliseconds followed by ": " and the text, is appended to weatherlog.txt in
     * the app's external files directory. It is called from background threads as well as the main
     * thread, and each call opens and closes the file.
     */
    public void appendLog(String text)
    {
        boolean weatherlog = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getBoolean("WEATHER_LOGFILE", false);
        if (weatherlog==true) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss.SSS");
        String timeStamp = dateFormat.format(new Date());
        String logentry = timeStamp + ": " + text;
        
        File logFile = new File(getExternalFilesDir(null),"weatherlog.txt");
        if (!logFile.exists())
        {
            try
            {
                logFile.createNewFile();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        try
        {
            //true to set append to file flag
            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true)); 
            buf.append(logentry);
            buf.newLine();
            buf.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        }
    }
    
    // async task for open weather map forecast
    
    class MyForecastTask extends AsyncTask<String, String, Void> {

        InputStream inputStream = null;
        String result = "";

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(String... params) {
            Log.i("Krona Sunlight","weather forecast update in background");
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Both default to 0 when no fix has ever been stored.
            Float d_LatitudeCurrent = sharedPref.getFloat("LOC_LATITUDE", 0);
            Float d_LongitudeCurrent = sharedPref.getFloat("LOC_LONGITUDE", 0);
            String url_select = "http://api.openweathermap.org/data/2.5/forecast";
            Boolean autoweather = sharedPref.getBoolean("WEATHER_AUTO_LOCATION", false);
            // When false the query is built from coordinates, Float.toString giving text such as
            // "51.50735"; when true the manual name is URL-encoded, so "London, UK" becomes
            // "London%2C+UK".
            if (autoweather==false) {
                url_select = "http://api.openweathermap.org/data/2.5/forecast?lat=" + d_LatitudeCurrent.toString() + "&lon=" + d_LongitudeCurrent.toString() + "&APPID=YOUR_OWM_APP_ID";
            }
            else
            {
                try {
                    String weatherlocation = java.net.URLEncoder.encode(sharedPref.getString("WEATHER_MANUAL_LOCATION", "London, UK"), "UTF-8");
                    url_select = "http://api.openweathermap.org/data/2.5/forecast?q=" + weatherlocation + "&APPID=YOUR_OWM_APP_ID";
                } catch (UnsupportedEncodingException e1) {
                }
            }
            // The form entity is empty; all query values travel in the URL.
            ArrayList<NameValuePair> param = new ArrayList<NameValuePair>();
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(url_select); // URL of the page to load
                httpPost.setEntity(new UrlEncodedFormEntity(param)); // set the parameters to the request
                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();
                // Any exception above leaves inputStream null, so the reader below fails, the
                // catch runs and result stays "".
                inputStream = httpEntity.getContent();
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            } catch (ClientProtocolException e2) {
                e2.printStackTrace();
            } catch (IllegalStateException e3) {
                e3.printStackTrace();
            } catch (IOException e4) {
                e4.printStackTrace();
            }
            try {
                // ISO-8859-1 turns each byte into one character, and the reader buffer holds 8
                // characters.
                BufferedReader bReader = new BufferedReader(
                        new InputStreamReader(inputStream, "iso-8859-1"),
                        // 8 is the size of the buffer memory
                        8);
                StringBuilder sBuilder = new StringBuilder();
                String line = null;
                while ((line = bReader.readLine()) != null) {
                    // readLine strips line endings, so a newline is added back after each line.
                    sBuilder.append(line + "\n");
                }
                inputStream.close(); // stream close
                result = sBuilder.toString(); // get the whole string from the stringbuilder
            } catch (Exception e) {
                e.printStackTrace();
                closeAfterFailedRead(inputStream);
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void v) {
            JSONObject jObj = null;
            try {
                jObj = new JSONObject(result);
            } catch (JSONException e) {
            }
            if(jObj != null) {
                sendMsgToWear("forecast",jObj);
            } else {
                appendLog("!!! No data.");
                forecastDone = true;
                appendLog("FORECAST CANCELED.");
                if (forecastDone && weatherDone) {
                    mGoogleApiClient.disconnect();
                    appendLog("I GUESS I'M DONE. Disconnecting Android Wear Data Layer API.");
                }
            }
        }
    }

    // async task for weather

    class MyWeatherTask extends AsyncTask<String, String, Void> {

        InputStream inputStream = null;
        String result = "";

        @Override
        protected void onPreExecute() {
            appendLog("LET ME TRY TO FETCH THE WEATHER INFORMATION.");
        }

        @Override
        protected Void doInBackground(String... params) {
            Log.i("Krona Sunlight","weather update in background");
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            String weatherProvider = sharedPref.getString("WEATHER_PROVIDER", "wwo");
            appendLog("Weather update in progress: " + weatherProvider + ".");
            Float d_LatitudeCurrent = sharedPref.getFloat("LOC_LATITUDE", 0);
            Float d_LongitudeCurrent = sharedPref.getFloat("LOC_LONGITUDE", 0);
            String url_select = "";
            String url_select_noapi = "";
            Boolean autoweather = sharedPref.getBoolean("WEATHER_AUTO_LOCATION", false);
            // url_select carries the key and is requested, while url_select_noapi omits the key,
            // adds mode=xml and is the one logged and stored.
            if (weatherProvider.equals("owm")) {
            	url_select = "http://api.openweathermap.org/data/2.5/weather";
            	url_select_noapi = "http://api.openweathermap.org/data/2.5/weather";
	            if (autoweather==false) {
	                url_select = "http://api.openweathermap.org/data/2.5/weather?lat=" + d_LatitudeCurrent.toString() + "&lon=" + d_LongitudeCurrent.toString() + "&APPID=YOUR_OWM_APP_ID";
	                url_select_noapi = "http://api.openweathermap.org/data/2.5/weather?lat=" + d_LatitudeCurrent.toString() + "&lon=" + d_LongitudeCurrent.toString() + "&mode=xml";
	            }
	            else
	            {
	                try {
	                    String weatherlocation = java.net.URLEncoder.encode(sharedPref.getString("WEATHER_MANUAL_LOCATION", "London, UK"), "UTF-8");
	                    // Commas are turned back from "%2C", so "London, UK" becomes "London,+UK"
	                    // in the query.
	                    weatherlocation = weatherlocation.replace("%2C", ",");
	                    url_select = "http://api.openweathermap.org/data/2.5/weather?q=" + weatherlocation + "&APPID=YOUR_OWM_APP_ID";
	                    url_select_noapi = "http://api.openweathermap.org/data/2.5/weather?q=" + weatherlocation + "&mode=xml";
	                } catch (UnsupportedEncodingException e1) {
	                    appendLog("!!! UnsupportedEncodingException: " + e1.toString() + "("+ sharedPref.getString("WEATHER_MANUAL_LOCATION", "London, UK") + ")");
	                }
	            }
            } else if (weatherProvider.equals("wwo")) {
            	url_select = "http://api2.worldweatheronline.com/premium/v1/weather.ashx";
            	url_select_noapi = "http://api2.worldweatheronline.com/premium/v1/weather.ashx";
                if (autoweather==false) {
                    // Coordinates go into q as "lat,lon"; format=json and the key appear in
                    // url_select only.
                    url_select = "http://api2.worldweatheronline.com/premium/v1/weather.ashx?q=" + d_LatitudeCurrent.toString() + "," + d_LongitudeCurrent.toString() + "&showlocaltime=yes&num_of_days=3&includeLocation=yes&extra=localObsTime,utcDateTime&tp=3&format=json&key=YOUR_WWO_API_KEY";
                    url_select_noapi = "http://api2.worldweatheronline.com/premium/v1/weather.ashx?q=" + d_LatitudeCurrent.toString() + "," + d_LongitudeCurrent.toString() + "&showlocaltime=yes&num_of_days=3&includeLocation=yes&extra=localObsTime,utcDateTime&tp=3";
                }
                else
                {
                    try {
                        String weatherlocation = java.net.URLEncoder.encode(sharedPref.getString("WEATHER_MANUAL_LOCATION", "London, UK"), "UTF-8");
                        weatherlocation = weatherlocation.replace("%2C", ",");
                        url_select = "http://api2.worldweatheronline.com/premium/v1/weather.ashx?q=" + weatherlocation + "&showlocaltime=yes&num_of_days=3&includeLocation=yes&extra=localObsTime,utcDateTime&tp=3&format=json&key=YOUR_WWO_API_KEY";
                        url_select_noapi = "http://api2.worldweatheronline.com/premium/v1/weather.ashx?q=" + weatherlocation + "&showlocaltime=yes&num_of_days=3&includeLocation=yes&extra=localObsTime,utcDateTime&tp=3";
                    } catch (UnsupportedEncodingException e1) {
                        appendLog("!!! UnsupportedEncodingException: " + e1.toString() + "("+ sharedPref.getString("WEATHER_MANUAL_LOCATION", "London, UK") + ")");
                    }
                }
            }
            appendLog("Downloading " + url_select_noapi);
            SharedPreferences.Editor editor = sharedPref.edit();
            // Stored before the request, so it reflects this attempt whether or not the download
            // succeeds, for both providers.
            editor.putString("OPENWEATHERMAP", url_select_noapi);
            editor.apply();
            ArrayList<NameValuePair> param = new ArrayList<NameValuePair>();
            try {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(url_select); // URL of the page to load
                httpPost.setEntity(new UrlEncodedFormEntity(param)); // set the parameters to the request
                HttpResponse httpResponse = httpClient.execute(httpPost);
                HttpEntity httpEntity = httpResponse.getEntity();
                // As in the forecast task, a failure here leaves inputStream null, so the read
                // below fails and result stays "".
                inputStream = httpEntity.getContent();
            } catch (UnsupportedEncodingException e1) {
                appendLog("!!! UnsupportedEncodingException: " + e1.toString());
                e1.printStackTrace();
            } catch (ClientProtocolException e2) {
                appendLog("!!! ClientProtocolException: " + e2.toString());
                e2.printStackTrace();
            } catch (IllegalStateException e3) {
                appendLog("!!! IllegalStateException: " + e3.toString());
                e3.printStackTrace();
            } catch (IOException e4) {
                appendLog("!!! IOException: " + e4.toString());
                e4.printStackTrace();
            }
            try {
                BufferedReader bReader = new BufferedReader(
                        new InputStreamReader(inputStream, "iso-8859-1"),
                        // 8 is the size of the buffer memory
                        8);
                StringBuilder sBuilder = new StringBuilder();
                String line = null;
                while ((line = bReader.readLine()) != null) {
                    sBuilder.append(line + "\n");
                }
                inputStream.close(); // stream close
                result = sBuilder.toString(); // get the whole string from the stringbuilder
            } catch (Exception e) {
                appendLog("!!! Error converting result: " + e.toString());
                closeAfterFailedRead(inputStream);
            }
            return null;
        }
        /**
         * The provider is read again here to pick the message path: "owm" sends "weather" and
         * relies on the forecast task for the other flag, while "wwo" sends "weatherwwo", which
         * sets both. Parsed data from any other provider is not sent and no flag changes.
         */
        protected void onPostExecute(Void v) {
            JSONObject jObj = null;
            appendLog("Processing weather information.");
            try {
                jObj = new JSONObject(result);
            } catch (JSONException e) {
                appendLog("!!! JSONException: " + e.toString());
            }
            if(jObj != null) {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String weatherProvider = sharedPref.getString("WEATHER_PROVIDER", "wwo");
                if (weatherProvider.equals("owm")) {
                	sendMsgToWear("weather",jObj);
                } else if (weatherProvider.equals("wwo")) {
                	sendMsgToWear("weatherwwo",jObj);
                }
            } else {
                appendLog("!!! No data.");
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String weatherProvider = sharedPref.getString("WEATHER_PROVIDER", "wwo");
                // With "wwo" no forecast task runs, so both parts are marked done; otherwise only
                // weather, and the forecast task completes the round.
                if (weatherProvider.equals("wwo")) {
                	weatherDone = true;
                	forecastDone = true;
                	appendLog("WEATHER AND FORECAST CANCELED.");
                } else {
                	weatherDone = true;
                	appendLog("WEATHER CANCELED.");
                }
                // Disconnecting here ends the round when this failure is the last part to finish.
                if (forecastDone && weatherDone) {
                    mGoogleApiClient.disconnect();
                    appendLog("I GUESS I'M DONE. Disconnecting Android Wear Data Layer API.");
                }
            }
        }
    }
}

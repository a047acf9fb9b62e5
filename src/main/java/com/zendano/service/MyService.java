/*
 * Runs in the background to time a ride, turn location fixes into ride statistics and play audio
 * found in the device media store. onCreate starts a polling thread that checks the static GPSOpen
 * flag once a second and, through handlerGps, either requests location updates or removes them.
 * Each fix reaching MyLocationListener updates speed, altitude, distance and slope fields and,
 * while timerState is START, hands them to app.rideLog. callback() reacts to timerState by
 * starting, pausing or ending the half-second tick thread through the ClockControl stub that
 * onBind also returns. Track titles, paths and artists sit in parallel lists addressed by the
 * shared index field, and the completion listener moves through them according to playMode.
 */
package com.zendano.service;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.util.Log;

import com.zendano.aidl.ClockControl;
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.bikeceo.common.MyGlobal;
import com.zendano.bikeceo.common.RideLog;
import com.zendano.bikeceo.tools.MusicActivity;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class MyService extends Service {

    public static Handler locHandler = null;
    /**
     * Values for timerState: callback() acts only on START, PAUSE and OVER, and the location
     * listener records ride data only while the state equals START.
     */
    public static int START = 1;
    public static int PAUSE = 2;
    public static int OVER = 3;
    public static int MUSIC = 4;
    /**
     * Values for playMode, read by the completion listener each time a track ends to choose the
     * next index.
     */
    public static int SINGLE_RECYCLE = 1;
    public static int LIST_RECYCLE = 2;
    public static int RANDOM = 3;
    public static int LIST_ORDER = 4;
    /**
     * Starts at 0, which matches no state, so callback() does nothing and location fixes only
     * refresh nowAltitude until a state is set.
     */
    public static int timerState = 0;
    public static int palyMusic = 0;
    public static int playMode = LIST_ORDER;
    /**
     * Set true by a pause and false by a start; at OVER it decides whether stub.over() still has a
     * tick thread to stop.
     */
    public static boolean Interrupt = false;
    // Ride time in seconds, advanced by the timer thread
    public static double i = 0;
    public static Handler locStateHandler = null;
    public static ArrayList<String> listMusicStr = new ArrayList<String>();
    private static ArrayList<String> listMusicPathStr = new ArrayList<String>();
    private static ArrayList<String> listMusicEr = new ArrayList<String>();
    public static String curMusicName = null;
    public static String curMusicPath = null;
    public static String curMusicer = null;
    public static int currentProgress;
    public static MediaPlayer mediaPlayer = null;
    /**
     * One position shared by listMusicStr, listMusicPathStr and listMusicEr, which readMusic fills
     * in the same order so one index names one track.
     */
    public static int index = 0;
    /**
     * Rebuilt by each readMusic call as one map per track with the keys musicName, musicer and
     * musicPath.
     */
    public static ArrayList<Map<String, Object>> list = null;
    public static Map<String, Object> map = null;
    /**
     * Polled every second by MyRunnableGPS: while true it asks handlerGps to open location
     * updates, while false it asks for them to be stopped.
     */
    public static boolean GPSOpen = false;
    /**
     * Loop condition of MyRunnableGPS; when true the poller leaves its loop after its current
     * sleep.
     */
    private static boolean threadGPS_close = false;
    // Ride time kept when the ride is over
    public static double i2;
    public static int maxAltitude = 0;
    public static int minAltitude = 0;
    public static float maxSpeed = 0;
    public static float avgSpeed = 0;
    /**
     * podu holds the slope of the latest pair of fixes; poDu holds the average of the last six
     * podu values.
     */
    public static float podu = 0;
    public static float poDu = 0;
    private static int pouduTick = 0;
    /**
     * Written by doubleVal as the distance in km between the last two fixes.
     */
    private static double juli = 0;
    /**
     * Previous fix of the ride; null means the next fix is the first, so no distance or slope is
     * computed for it.
     */
    private static Location locLast = null;
    /**
     * Distance of the current ride in km, summed from juli on every fix after the first.
     */
    public static float Now_Mileage = 0;
    public static float Now_Mileage0 = 0;
    public static float MileageTotal = 0;
    public static float MileageTotalInit = 0;
    /**
     * Counter and sum behind avgSpeed; only fixes with non-zero speed are counted.
     */
    private static int nSpeedTick = 0;
    private static float avgSpeedTotal = 0;
    public static float nowSpeed = 0;
    public static int nowAltitude = 0;
    private String musicName;
    private String musicPath;
    private String musicer;
    private Thread threadGPS;
    private static float podutotal = 0;
    /**
     * Chosen by openGps; non-null means location updates were requested with it.
     */
    private String provider;

    /**
     * Built with the service, so its messages run on the main thread. Message 1 opens location
     * updates and then clears isGpsOpening, which lets the poller send 1 again a second later;
     * those repeats do nothing in openGps while alm and provider are both set. Message 0 stops
     * updates.
     */
    Handler handlerGps = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            if (what == 1) {

                openGps();
                isGpsOpening = false;
            } else if (what == 0) {
                stopGps();
            }

        }

    };
    /**
     * Any message here reloads the track lists on the main thread.
     */
    Handler muiscinfo = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            readMusic();
        }


    };
    private BikeCeoApp app = null;


    public static final double RADIANS_TO_DEGREES = 180.0 / Math.PI;
    public static final double DEGREES_TO_RADIANS = Math.PI / 180;
    /**
     * Twice EARTH_MEAN_RADIUS_KM (6371.009 × 2 = 12742.018), so doubleVal can multiply atan2
     * directly instead of 2R.
     */
    private static final double EARTH_MEAN_DIAMETER = 12742.018;
    public static final double EARTH_MEAN_RADIUS_KM = 6371.009;

    private boolean isruning = false;
    private boolean over = true;
    /**
     * Loop condition of the tick thread; callback() sets it true on START and false on PAUSE and
     * OVER before stopping the thread.
     */
    private boolean work = false;

    private LocationManager alm = null;

    private ArrayList<Location> arraylist = new ArrayList<Location>();

    @Override
    public IBinder onBind(Intent arg0) {
        // Clients that bind get the ClockControl stub and drive the ride timer and music through
        // it.
        return stub;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i("\u6807\u793a", "onUnbind");

        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        Log.i("\u6807\u8bc6", "onCreate");
        // Published so other code, and onDestroy itself, can reach callback() on the live
        // instance.
        BikeCeoApp.service = this;

        // Cleared before the poller starts, because it may still be true from an earlier
        // onDestroy.
        threadGPS_close = false;
        threadGPS = new Thread(new MyRunnableGPS());
        threadGPS.start();
        initMusicMedia();
        super.onCreate();

    }


    private MyLocationListener listener = new MyLocationListener();

    /**
     * Turns each fix into ride statistics; outside START only the current altitude is updated.
     */
    public class MyLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            MyGlobal.writeTxt("get location loc " + location + location.getSpeed() + "\n");
            // The application object is fetched lazily on the first fix and reused after that.
            if (app == null)
                app = (BikeCeoApp) getApplication();

            String msg = getCurrTime() + "  ";
            // Set once on the first fix received and not cleared anywhere in this class.
            if (location != null && !isLocGetted) {
                isLocGetted = true;
                MyGlobal.writeTxt("gps getted");
            }

            if (timerState == START) {
                Log.d("getlocal", "get local at0: " + location.getSpeed() + "  " + System.currentTimeMillis());
                // m/s to km/h
                float Speed = (float) (location.getSpeed() * 3.6);
                nowSpeed = Speed;
                int Altitude = (int) location.getAltitude();
                if (Speed > maxSpeed) {
                    maxSpeed = Speed;
                }
                if (Altitude > maxAltitude) {
                    maxAltitude = Altitude;
                }
                nowAltitude = Altitude;
                // The first fix of a ride sets the lowest altitude, which starts at 0.
                if (Altitude < minAltitude || locLast == null && Now_Mileage == 0) {
                    minAltitude = Altitude;
                }

                // Zero speeds are left out of the average; fixes at 10, 0 and 20 km/h give
                // avgSpeed 15, not 10.
                if (Speed != 0) {
                    nSpeedTick++;
                    avgSpeedTotal += Speed;
                    if (nSpeedTick != 0)
                        avgSpeed = (float) avgSpeedTotal / nSpeedTick;
                }

                if (locLast != null) {
                    double latCenterRad = locLast.getLatitude();
                    double lonCenterRad = locLast.getLongitude();
                    double latVals = location.getLatitude();
                    double lonVals = location.getLongitude();

                    // doubleVal stores its result in juli instead of returning it, so Now_Mileage
                    // must be updated right after the call.
                    doubleVal(latCenterRad, lonCenterRad, latVals, lonVals);
                    Now_Mileage += juli;

                    int heightpast = (int) locLast.getAltitude();

                    int heightnow = (int) location.getAltitude();

                    // Slope angle in degrees between the last and the current fix; juli is in km
                    if (juli != 0)
                        podu = (float) Math.toDegrees(Math.atan((heightnow - heightpast) / (juli * 1000)));
                    else
                        podu = 0;

                    pouduTick++;
                    podutotal += podu;

                    // After six slope values their average becomes poDu, shown on the dashboard,
                    // and the running sum and count start over.
                    if (pouduTick > 5) {
                        Log.i("i", "\u524d\u53f0GPS\u6b63\u5728\u8fd0\u884c" + MyService.i);

                        poDu = podutotal / 6;
                        pouduTick = 0;
                        podutotal = 0;
                    }
                }
                // Stored even on the first fix, so the next fix has a starting point for distance
                // and slope.
                locLast = location;

                // The ride log is created on first use with the shared content resolver.
                if (app != null && app.rideLog == null)
                    app.rideLog = new RideLog(BikeCeoApp.contentResolver);

                double nowTimming;
                // i2 is non-zero only between an OVER and the next START, so during a ride the
                // live tick count is stored and after it the frozen value.
                if (i2 == 0)
                    nowTimming = MyService.i;
                else
                    nowTimming = i2;

                // The stored total for the user is read back and written again together with the
                // current ride figures on every fix.
                MileageTotal = app.rideLog.getMileageTotal(app.getUid());
                app.rideLog.setData(app.getUid(), Now_Mileage, MileageTotal,
                        (float) nowTimming, maxSpeed, avgSpeed, minAltitude, maxAltitude);
            } else {
                // When no ride is running only the altitude readout is kept current.
                int Altitude = (int) location.getAltitude();
                nowAltitude = Altitude;
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    /**
     * Set by the poller before it sends message 1 and cleared by handlerGps after openGps, so at
     * most one open request is pending at a time.
     */
    private boolean isGpsOpening = false;


    /**
     * The reader thread is started before mediaPlayer is assigned, but its message is handled on
     * the main thread only after onCreate returns, by which time the player exists.
     */
    private void initMusicMedia() {
        Thread thread = new Thread(new MyRunnableMusicInfo());
        thread.start();
        mediaPlayer = new MediaPlayer();
        // Picks the next track according to the play mode
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // In list order playback stops after the last track, because index is not advanced
                // past size - 1.
                if (playMode == LIST_ORDER) {
                    if (index < listMusicStr.size() - 1) {
                        index += 1;
                        curMusicName = listMusicStr.get(index);
                        curMusicer = listMusicEr.get(index);
                        curMusicPath = listMusicPathStr.get(index);
                        try {
                            mediaPlayer.reset();
                            mediaPlayer.setDataSource(curMusicPath);
                            mediaPlayer.prepare();
                            // The progress bar's maximum is set to the new track's duration
                            // whenever the music screen has one.
                            if (MusicActivity.getProgressBar() != null) {
                                MusicActivity.getProgressBar().setMax(mediaPlayer.getDuration());
                            }
                            mediaPlayer.start();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (playMode == LIST_RECYCLE) {
                    // Wraps to the start: with three tracks, index 2 becomes -1 and then 0.
                    if (index >= listMusicStr.size() - 1) {
                        index = -1;
                    }
                    index += 1;
                    curMusicName = listMusicStr.get(index);
                    curMusicer = listMusicEr.get(index);
                    curMusicPath = listMusicPathStr.get(index);
                    try {
                        mediaPlayer.reset();
                        mediaPlayer.setDataSource(curMusicPath);
                        mediaPlayer.prepare();
                        if (MusicActivity.getProgressBar() != null) {
                            MusicActivity.getProgressBar().setMax(mediaPlayer.getDuration());
                        }
                        mediaPlayer.start();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (playMode == SINGLE_RECYCLE) {
                    // The same index is reloaded, so the track plays again from the beginning.
                    curMusicName = listMusicStr.get(index);
                    curMusicer = listMusicEr.get(index);
                    curMusicPath = listMusicPathStr.get(index);
                    try {
                        mediaPlayer.reset();
                        mediaPlayer.setDataSource(curMusicPath);
                        mediaPlayer.prepare();
                        if (MusicActivity.getProgressBar() != null) {
                            MusicActivity.getProgressBar().setMax(mediaPlayer.getDuration());
                        }
                        mediaPlayer.start();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else if (playMode == RANDOM) {
                    Random random = new Random();
                    // Any track may be chosen, including the one that just ended.
                    index = random.nextInt(listMusicStr.size());
                    curMusicName = listMusicStr.get(index);
                    curMusicer = listMusicEr.get(index);
                    curMusicPath = listMusicPathStr.get(index);
                    try {
                        mediaPlayer.reset();
                        mediaPlayer.setDataSource(curMusicPath);
                        mediaPlayer.prepare();
                        if (MusicActivity.getProgressBar() != null) {
                            MusicActivity.getProgressBar().setMax(mediaPlayer.getDuration());
                        }
                        mediaPlayer.start();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
    }

    /**
     * Posts a single load request and then sleeps three seconds before ending; the sleep does not
     * delay the request.
     */
    class MyRunnableMusicInfo implements Runnable {

        @Override
        public void run() {
            muiscinfo.sendEmptyMessage(1);
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onDestroy() {
        // Setting OVER and running callback() ends an active ride the same way a stop from the
        // user does.
        timerState = OVER;
        BikeCeoApp.service.callback();
        // Ends the GPS polling thread; onCreate clears the flag again.
        threadGPS_close = true;
        // A non-null provider means requestLocationUpdates ran, so there is a registration to
        // remove.
        if (provider != null && alm != null && listener != null) {
            alm.removeUpdates(listener);
        }
        // Drops a pending readMusic so it cannot run against the released player.
        muiscinfo.removeCallbacksAndMessages(null);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            // The static reference is cleared so later code sees that no player exists.
            mediaPlayer = null;
        }

        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

    }

    /**
     * Applies the current timerState: starts or stops the tick thread through the stub and updates
     * work, Interrupt and the saved ride time.
     */
    public void callback() {
        if (timerState == START) {
            work = true;
            // Clearing i2 makes the listener report the live tick count again.
            i2 = 0;
            try {
                stub.start();
            } catch (RemoteException e1) {
                e1.printStackTrace();
            }
            Interrupt = false;
            arraylist = new ArrayList<Location>();
            Log.i("\u6807\u8bc6", "" + isruning);
        } else if (timerState == PAUSE) {
            work = false;
            try {
                stub.pause();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            Interrupt = true;
            Log.i("\u6807\u8bc6", "PAUSE");
        } else if (timerState == OVER) {
            work = false;
            // If the ride was never paused the tick thread still runs and stub.over() stops it;
            // after a pause the thread is already gone. Both paths save the time in i2 and set i
            // to 0.01, a non-zero value, so the next start() builds a new thread instead of
            // restarting a used one.
            if (MyService.i != 0 && !Interrupt) {
                try {
                    stub.over();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                i2 = MyService.i;
                MyService.i = 0.01;
            } else if (MyService.i != 0 && Interrupt) {
                i2 = MyService.i;
                MyService.i = 0.01;
            }
            // Statistics are cleared for the next ride, while i2 keeps the finished ride's time.
            resetDtata();
            // With GPSOpen false the poller sends a stop request every second.
            GPSOpen = false;

            // Keeps the GPS poller running after a ride ends so the next ride can reopen updates.
            threadGPS_close = false;

            Log.i("\u6807\u8bc6", "OVER");
            Log.i("\u6807\u8bc6", work + "");
        }


    }

    /**
     * Clears the per-ride statistics; ride time and isLocGetted are left to their other owners.
     */
    private void resetDtata() {
        juli = 0;
        maxAltitude = 0;
        minAltitude = 0;
        maxSpeed = 0;
        avgSpeed = 0;
        podu = 0;
        poDu = 0;
        pouduTick = 0;
        locLast = null;
        Now_Mileage = 0;
        Now_Mileage0 = 0;
        MileageTotal = 0;
        MileageTotalInit = 0;
        nSpeedTick = 0;
        avgSpeedTotal = 0;
        nowSpeed = 0;
        nowAltitude = 0;
        podutotal = 0;
    }

    // Haversine distance in km between two points given in degrees, stored in juli
    public void doubleVal(double latCenterRad, double lonCenterRad, double latVals, double lonVals) {
        double latRad;
        double lonRad;
        latRad = latVals * MyService.DEGREES_TO_RADIANS;
        lonRad = lonVals * MyService.DEGREES_TO_RADIANS;
        // Latitude and longitude differences, converted to radians before taking half-angle sines.
        double diffX = MyService.DEGREES_TO_RADIANS * latCenterRad - latRad;
        double diffY = MyService.DEGREES_TO_RADIANS * lonCenterRad - lonRad;
        double hsinX = Math.sin(diffX * 0.5);
        double hsinY = Math.sin(diffY * 0.5);
        double latCenterRad_cos = Math.cos(MyService.DEGREES_TO_RADIANS * latCenterRad);
        double h = hsinX * hsinX + (latCenterRad_cos * Math.cos(latRad) * hsinY * hsinY);
        // Equals 2R·atan2(√h, √(1 − h)) because EARTH_MEAN_DIAMETER is 2R.
        juli = EARTH_MEAN_DIAMETER * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    // Advances the ride time by half a second per tick
    Handler myhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Two ticks a second add 1.0 to the ride time per second.
            MyService.i = MyService.i + 0.5;
        }
    };
    /**
     * Started only by the first start(); later starts replace it, since a Thread can be started
     * once.
     */
    Thread thread = new Thread(new MyRunnable());

    class MyRunnable implements Runnable {

        @Override
        public void run() {
            // An interrupt from pause or over only breaks the current sleep; the loop ends because
            // callback() has already set work to false.
            while (work) {
                try {
                    Thread.sleep(500);
                    myhandler.sendEmptyMessage(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Checks GPSOpen once a second until threadGPS_close is set and asks the main thread to open
     * or stop location updates.
     */
    class MyRunnableGPS implements Runnable {

        @Override
        public void run() {
            while (!threadGPS_close) {

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (GPSOpen) {
                    if (!isGpsOpening) {
                        isGpsOpening = true;
                        MyGlobal.writeTxt("gps is open\n");
                        handlerGps.sendEmptyMessage(1);
                    }
                } else {
                    // Sent every second while GPSOpen is false; stopGps does nothing once alm is
                    // null.
                    handlerGps.sendEmptyMessage(0);
                }
            }
        }
    }

    private void openGps() {

        // Runs only when there is no manager or no provider yet, so repeated open requests while
        // updates are active do nothing.
        if (alm == null || provider == null)
        {
            alm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            Criteria criteria = new Criteria();

            criteria.setCostAllowed(true);
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            criteria.setPowerRequirement(Criteria.POWER_LOW);

            // Prefer GPS, otherwise fall back to the best enabled provider
            if (alm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                provider = LocationManager.GPS_PROVIDER;
            } else {
                provider = alm.getBestProvider(criteria, true);
            }
            MyGlobal.writeTxt("provider is " + provider + "\n");

            Log.d("", "open gps provider is " + provider);

            // Updates come no more often than every 1000 ms and only after moving at least 2
            // metres; with no usable provider nothing is requested.
            if (provider != null)
                alm.requestLocationUpdates(provider, 1000, 2, listener);

            // Cuts the poller's current or next one-second sleep short so it checks GPSOpen again
            // at once.
            threadGPS.interrupt();
        }
    }

    public void stopGps() {
        // Clearing alm makes the next openGps rebuild the manager and request updates again.
        if (alm != null && listener != null) {
            alm.removeUpdates(listener);
            alm = null;
        }
    }

    /**
     * Queries external audio sorted by title key and refills the three parallel lists and the map
     * list from the rows, then loads the track at index.
     */
    public void readMusic() {
        list = new ArrayList<Map<String, Object>>();
        ContentResolver cr = getContentResolver();
        Cursor cursor = null;

        try {
            cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Audio.Media.TITLE_KEY);
            // On a null cursor the old track lists are kept, while list is already a fresh empty
            // list.
            if (cursor == null)
                return;
            listMusicStr.clear();
            listMusicPathStr.clear();
            listMusicEr.clear();
            while (cursor.moveToNext()) {
                musicPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                musicer = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                musicName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                Log.i("i", musicer + "");
                map = new HashMap<String, Object>();
                listMusicStr.add(musicName);
                listMusicPathStr.add(musicPath);
                listMusicEr.add(musicer);
                map.put("musicName", musicName);
                map.put("musicer", musicer);
                map.put("musicPath", musicPath);
                list.add(map);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (cursor != null) {
                cursor.close();
            }
        }
        Log.i("list", list.toString());
        Log.i("list", "" + list.size());
        if (cursor != null) {
            cursor.close();
        }
        Log.i("list", "" + list.toString());
        // The track is started and paused right away, so it is prepared and paused at its start
        // and later playback can resume it.
        if (listMusicStr.size() != 0) {
            curMusicName = listMusicStr.get(index);
            curMusicer = listMusicEr.get(index);
            curMusicPath = listMusicPathStr.get(index);
            // Load the first track and leave it paused
            try {
                mediaPlayer.reset();
                mediaPlayer.setDataSource(curMusicPath);
                mediaPlayer.prepare();
                mediaPlayer.start();
                mediaPlayer.pause();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads the track at the current index and refreshes the current name, artist and path, but
     * unlike the completion listener it does not start playback.
     */
    public void musicback() {
        curMusicName = listMusicStr.get(index);
        curMusicer = listMusicEr.get(index);
        curMusicPath = listMusicPathStr.get(index);
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(curMusicPath);
            mediaPlayer.prepare();
            if (MusicActivity.getProgressBar() != null) {
                MusicActivity.getProgressBar().setMax(mediaPlayer.getDuration());
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Implements ClockControl for bound clients; callback() also calls it directly within the
     * service.
     */
    ClockControl.Stub stub = new ClockControl.Stub() {


        @Override
        public void start() throws RemoteException {
            // i is 0 only before the first ride, the only time the field's original thread is
            // still unstarted.
            if (MyService.i == 0) {
                thread.start();
            } else {
                thread = new Thread(new MyRunnable());
                thread.start();
            }
        }

        @Override
        public void pause() throws RemoteException {
            thread.interrupt();
            // Nulling the thread is why over() checks for null before interrupting.
            thread = null;
            Interrupt = true;
        }

        @Override
        public void over() throws RemoteException {
            if (thread != null) {
                thread.interrupt();
            }
            thread = null;
        }

        @Override
        public void playmusic() throws RemoteException {
            try {
                // reset() discards the old position, so curMusicPath always plays from the
                // beginning.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(curMusicPath);
                mediaPlayer.prepare();
                mediaPlayer.start();

            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    public static boolean isLocGetted = false;

    /**
     * Formats the current local time as year-month-day hour:minute:second with a new formatter on
     * each call.
     */
    private String getCurrTime() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());
        String nowTime = formatter.format(curDate);
        return nowTime;
    }

}

// Stand-in for the AMap map SDK's OfflineMapManager: a small fixed catalogue of cities; a
// "download" is a Handler on the main looper that reports progress to the listener and finally
// writes a small file <city>.dat into MapsInitializer.sdcardDir (or <filesDir>/offlinemap).
// Status codes as the app reads them: 0 downloading (completeCode 0..90), 4 finished (100),
// 5 stopped (the file could not be written).
package com.amap.api.maps.offlinemap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.AMapException;
import com.amap.api.maps.MapsInitializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OfflineMapManager {
    public interface OfflineMapDownloadListener {
        void onDownload(int status, int completeCode, String name);
    }

    private static final int LOADING = 0, SUCCESS = 4, STOPPED = 5;
    private static final long TICK_MS = 200;
    private static final int STEP = 10;

    private static final List<OfflineMapCity> CATALOGUE = Arrays.asList(
            new OfflineMapCity("北京", "北京市", 38_700_000L),
            new OfflineMapCity("上海", "上海市", 31_200_000L),
            new OfflineMapCity("广东", "广州市", 27_400_000L),
            new OfflineMapCity("广东", "深圳市", 22_900_000L),
            new OfflineMapCity("浙江", "杭州市", 19_800_000L),
            new OfflineMapCity("浙江", "宁波市", 12_600_000L),
            new OfflineMapCity("四川", "成都市", 21_300_000L),
            new OfflineMapCity("云南", "昆明市", 10_500_000L));

    private final Context context;
    private final OfflineMapDownloadListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private String current;      // city being downloaded, or null
    private int progress;
    private boolean paused;
    private final Runnable tick = this::tick;

    public OfflineMapManager(Context context, OfflineMapDownloadListener listener) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.listener = listener;
    }

    /** Starts the city's download (replacing any running one); false for a city not in the catalogue. */
    public boolean downloadByCityName(String cityName) throws AMapException {
        if (cityName == null) throw new AMapException("city name is null");
        if (getItemByCityName(cityName) == null) return false;
        main.removeCallbacks(tick);
        current = cityName;
        progress = 0;
        paused = false;
        main.post(tick);
        return true;
    }

    public void pause() {
        paused = true;
        main.removeCallbacks(tick);
    }

    public void restart() {
        if (current != null && paused) {
            paused = false;
            main.postDelayed(tick, TICK_MS);
        }
    }

    /** Stops the running download (no callback). */
    public void stop() {
        pause();
        current = null;
    }

    /** Deletes the city's file and stops its download if running (no callback). */
    public void remove(String cityName) {
        if (cityName == null) return;
        if (cityName.equals(current)) {
            main.removeCallbacks(tick);
            current = null;
        }
        new File(dir(), cityName + ".dat").delete();
    }

    public OfflineMapCity getItemByCityName(String cityName) {
        for (OfflineMapCity c : CATALOGUE) if (c.getCity().equals(cityName)) return c;
        return null;
    }

    /** The whole catalogue. */
    public List<OfflineMapCity> getOfflineMapCityList() { return new ArrayList<OfflineMapCity>(CATALOGUE); }

    /** Cities whose file is in the offline folder. */
    public List<OfflineMapCity> getDownloadOfflineMapCityList() {
        List<OfflineMapCity> out = new ArrayList<OfflineMapCity>();
        for (OfflineMapCity c : CATALOGUE) if (new File(dir(), c.getCity() + ".dat").isFile()) out.add(c);
        return out;
    }

    private File dir() {
        String d = MapsInitializer.sdcardDir;
        return d != null ? new File(d) : new File(context.getFilesDir(), "offlinemap");
    }

    private void tick() {
        String city = current;
        if (city == null || paused) return;
        if (progress <= 100 - STEP) {
            listener.onDownload(LOADING, progress, city);
            progress += STEP;
            if (city.equals(current) && !paused) {
                main.removeCallbacks(tick);
                main.postDelayed(tick, TICK_MS);
            }
            return;
        }
        current = null;
        File dir = dir();
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, city + ".dat"))) {
            out.write(("city=" + city + "\nsize=" + getItemByCityName(city).getSize() + "\n")
                    .getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            listener.onDownload(STOPPED, progress, city);
            return;
        }
        listener.onDownload(SUCCESS, 100, city);
    }
}

// Stand-in for the AMap 3D search SDK's PoiSearch: searchPOIAsyn() looks the keyword up with
// android.location.Geocoder.getFromLocationName on a worker thread and reports to the listener on
// the main looper (rCode 0 with the places, or 27 with a null result when the lookup failed).
package com.amap.api.services.poisearch;

import android.content.Context;
import android.location.Address;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

public class PoiSearch {
    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);
        void onPoiItemDetailSearched(PoiItemDetail detail, int rCode);
    }

    public static class Query {
        final String query;
        int pageSize = 20, pageNum;

        public Query(String query, String ctgr, String city) {
            this.query = query;
        }

        public void setPageSize(int size) { pageSize = size; }
        public void setPageNum(int num) { pageNum = num; }
    }

    private final Context context;
    private final Query query;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.context = context;
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener l) { listener = l; }

    public void searchPOIAsyn() {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            PoiResult result = null;
            int code = 0;
            try {
                // Addresses for pages 0..pageNum are asked for; this page is the last pageSize of them.
                int want = query.pageSize * (query.pageNum + 1);
                List<Address> found = new android.location.Geocoder(context).getFromLocationName(query.query, want);
                List<PoiItem> items = new ArrayList<PoiItem>();
                if (found != null) {
                    for (int i = query.pageSize * query.pageNum; i < found.size(); i++) {
                        Address a = found.get(i);
                        if (!a.hasLatitude() || !a.hasLongitude()) continue;
                        String line = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : null;
                        String title = a.getFeatureName() != null ? a.getFeatureName() : line;
                        items.add(new PoiItem(title, line, a.getLatitude(), a.getLongitude()));
                    }
                }
                result = new PoiResult(query, items);
            } catch (Exception e) {
                code = 27;
            }
            final PoiResult r = result;
            final int c = code;
            main.post(() -> { if (listener != null) listener.onPoiSearched(r, c); });
        }).start();
    }
}

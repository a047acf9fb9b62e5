/*
 * Builds a two-point KML with one interest point through XKml and uploads it as a finished ride
 * through Article_API. It then reads the KML url the server lists in the article's details.
 * TrackMapActivity, opened with that url and is_living "0", must draw one two-point polyline and
 * three markers, with the interest point first, and centre on the interest point.
 */
package com.zendano.bikeceo.tools;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.SupportMapFragment;
import com.zendano.AppTestCase;
import com.zendano.R;
import com.zendano.sdk.Article_API;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The track map of a KML downloaded from the server. */
public class TrackMapActivityTest extends AppTestCase {

	@Test
	public void downloadedTrackDrawnWithItsEndsAndInterestPoint() throws Exception {
		String uid = logIn("mapped");
		String kml = app.getAppDir() + "/data/kml/" + uniqueName("ride") + ".kml";
		XKml xkml = app.getXkml();
		xkml.CreateFile(kml, "track", "my track");
		xkml.AddTrack(kml, "116.400000,39.900000,0.0");
		xkml.AddTrack(kml, "116.410000,39.910000,0.0");
		// The interest point sits on the second track point, which is where the camera must end
		// up.
		xkml.AddInterestPoint(kml, "116.410000,39.910000,0.0", "山顶", "");
		Article_API api = new Article_API();
		String aid = new JSONObject(api.finishLiveOnkey(uid, "1400", "600", "20", "10", "40", "60", kml, "山路", -1)).getString("aid");
		String url = new JSONObject(api.getArticleDetails(Article_API.DIARY, aid)).getJSONArray("kml").getJSONObject(0).getString("url");

		Intent intent = new Intent(app, TrackMapActivity.class).putExtra("url", url).putExtra("is_living", "0");
		TrackMapActivity screen = Robolectric.buildActivity(TrackMapActivity.class, intent).setup().get();
		assertEquals("地图", ((TextView) screen.findViewById(R.id.tv_track_map_title)).getText().toString());
		AMap map = ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.trackMapView)).getMap();
		// The KML is fetched from the url after setup, so the test waits for the polyline to
		// appear.
		waitFor(() -> map.getPolylines().size() == 1);
		assertEquals(2, map.getPolylines().get(0).getPoints().size());
		assertEquals(3, map.getMapScreenMarkers().size()); // the interest point, start and end
		assertEquals("山顶", map.getMapScreenMarkers().get(0).getTitle());
		// The camera centres on 39.91, the latitude of the interest point and end point.
		assertEquals(39.91, map.getCameraPosition().target.latitude, 1e-9);
	}
}

/*
 * Shows the songs in MyService.list as a numbered list and, on a tap, hands the chosen position to
 * the player and closes. onCreate points the field list at that shared list object before update
 * builds the adapter, so the rows always read the service's list. A tap pauses any playing track,
 * stores the row as MyService.index, calls musicback and then playmusic, switches MusicActivity's
 * play button to the pause image and finishes.
 */
package com.zendano.bikeceo.tools;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zendano.R;
import com.zendano.bikeceo.BaseActivity;
import com.zendano.bikeceo.common.BikeCeoApp;
import com.zendano.service.MyService;

import java.util.ArrayList;
import java.util.Map;

public class MusiclistActivity extends BaseActivity{
	private Button returnBut;
	private ListView listview;
	private String musicName;
	private String musicer;
	private String musicPath;
	private ArrayList<String>listMusicStr;
	private ArrayList<String>listMusicEr = null;
	private ArrayList<String>listMusicPathStr;
	private ArrayList<Map<String,Object>>list = new ArrayList<Map<String,Object>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.musiclist);
		
		// Must come before update, because getCount and getView read list; the empty ArrayList
		// from the field initialiser is replaced by the service's list.
		list = MyService.list;
		
		returnBut = (Button) findViewById(R.id.musiclist_ReturnBut);
		listview = (ListView) findViewById(R.id.music_listView);
		update();
		
		returnBut.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(MyService.mediaPlayer.isPlaying()){
					MyService.mediaPlayer.pause();
				}
				// The row position is stored unchanged, so row n maps to entry n of
				// MyService.list.
				MyService.index = position;
				BikeCeoApp.service.musicback();
				try {
					BikeCeoApp.clockControl.playmusic();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				// The button image changes even when playmusic threw, because the catch only
				// prints the stack trace.
				MusicActivity.start_pauseBut.setBackgroundResource(R.drawable.pausechangebut);
				finish();
				
			}
		});
		
	}
	public void update(){
		Log.i("list", list.toString());
		
		MyBaseAdapter adapter = new MyBaseAdapter();
		listview.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		
	}
	
	class MyBaseAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call; convertView is not reused.
			RelativeLayout view = (RelativeLayout) getLayoutInflater().inflate(R.layout.adapter_musiclist, null);
			final TextView musicName = (TextView) view.findViewById(R.id.list_musicName);
			final TextView musicEr = (TextView) view.findViewById(R.id.list_musicEr);
			// Rows are numbered from 1: position 0 shows "1." followed by that map's "musicName"
			// value.
			musicName.setText(new StringBuilder().append(position+1).append(".").append
					(list.get(position).get("musicName")).toString());
			// Concatenating with "" turns a missing "musicer" entry into the text "null" instead
			// of a null argument.
			musicEr.setText(""+list.get(position).get("musicer"));
			return view;
		}
	}
}

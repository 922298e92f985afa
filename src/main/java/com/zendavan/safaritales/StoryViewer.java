/*
 * Shows one story as pages and holds the playback setting. onCreate reads story_id from the intent
 * and starts collectStoryFodder. That task POSTs to /fetch with the id, takes the first object of
 * the returned JSON array and fills four parallel arrays from its "pages". Its onPostExecute then
 * puts a StoryPageAdapter on storyPager. The options menu writes one of three mode strings under
 * key "setting" in PLAYING_PREF, which StoryPageAdapter reads on each page change. callNextItem
 * lets the adapter advance the pager when auto-play narration ends.
 */
package com.zendavan.safaritales;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class StoryViewer extends ActionBarActivity{
	ViewPager SPager;
	StoryPageAdapter adp;
	
	/**
	 * Parallel per-page arrays, written on the background thread and read on the UI thread after
	 * it. They stay null until a fetch succeeds.
	 */
	String[] text, image, audio, page;
	/**
	 * Preferences file shared with StoryPageAdapter, which reads the "setting" key from it.
	 */
	public static final String PLAYING_PREF = "playing_prefs";
	
	SharedPreferences PlaySettings;
	
	/**
	 * Package-private, so StoryPageAdapter can compare the stored setting against these three
	 * values.
	 */
	static final String Read_To_Me = "read_to_me";
	static final String Read_To_Myself = "read_to_myself";
	static final  String Auto_Play = "auto_play";
	String PlayType;
	
	@Override
	protected void onCreate(Bundle savedInstance){
		super.onCreate(savedInstance);
		PlaySettings = getSharedPreferences(PLAYING_PREF, MODE_PRIVATE);
		// Falls back to read_to_me when nothing has been chosen yet, the same default the adapter
		// uses.
		PlayType = PlaySettings.getString("setting", Read_To_Me);
		setContentView(R.layout.play_page);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM| ActionBar.DISPLAY_SHOW_TITLE| ActionBar.DISPLAY_SHOW_HOME);
		Bundle Extras = getIntent().getExtras();
		if(Extras != null){
			// getString returns null when the intent carries extras but no story_id.
			String id = Extras.getString("story_id");
			Log.d("Hey this is the id", id);
			collectStoryFodder CSF = new collectStoryFodder();
			CSF.execute(id);
		} else {
			Log.d("StoryViewerError", "The Id thingy isnt getting here");
		}
	}
	
	public void startProgress(){
		
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	public final void callNextItem(int position){
		// Moves one page past the page whose narration just ended, so position 1 goes to page 2.
		if (position < image.length) {
			SPager.setCurrentItem(position + 1);
		}
	}

	class collectStoryFodder extends AsyncTask<String, Void, Void>{

		@Override
		protected Void doInBackground(String... params) {

			HttpClient httpclient = new DefaultHttpClient();
			// The story id goes in the query string, and the form body is empty.
			HttpPost httppost = new HttpPost(BuildConfig.STORY_SERVER + "/fetch?key=YOUR_API_KEY&pass=YOUR_API_PASS&id="+params[0]);
			// The logged URL leaves out the key and pass.
			Log.d("STORYVIEWERASYNCURL", BuildConfig.STORY_SERVER + "/fetch?id="+params[0]);
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
				Log.d("StoryVIewer ASYNCY", "We are trying to start the thread " +params[0]);
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				// Execute HTTP Post Request
				HttpResponse response = httpclient.execute(httppost);
				JSONArray childArray = new JSONArray(EntityUtils.toString(response.getEntity()));
				// Only the first element of the response array is used, and an empty array throws
				// here and is caught below.
				JSONObject childObject = childArray.getJSONObject(0);
				JSONArray pArray = childObject.getJSONArray("pages");
				text = new String[pArray.length()];
				image = new String[pArray.length()];
				audio = new String[pArray.length()];
				// The arrays are allocated before the loop, so a page missing a field leaves later
				// entries null while text is non-null.
				page = new String[pArray.length()];
				for (int i = 0; i < pArray.length(); i++) {
					JSONObject objPage = pArray.getJSONObject(i);
					text[i] = objPage.getString("text");
					image[i] = objPage.getString("image");
					audio[i] = objPage.getString("audio");
					page[i] = objPage.getString("page");
				}
			} catch (Exception e) {
				Log.d("This error occured while getting story fodder", e.toString());
			} finally {
				httpclient.getConnectionManager().shutdown();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// text is null when the fetch failed before allocation, and then no pager adapter is
			// set.
			if (text == null) {
				return;
			}
			// Safe to look up here because onCreate has already set the layout.
			SPager = (ViewPager)findViewById(R.id.storyPager);
			adp = new StoryPageAdapter(StoryViewer.this, text, image, audio, page);
			SPager.setAdapter(adp);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.story_viewer_menu, menu);
		// Returning true makes the inflated menu show.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// commit writes synchronously. The choice takes effect when StoryPageAdapter next handles
		// a page change.
		PlaySettings = getSharedPreferences(PLAYING_PREF, MODE_PRIVATE);
		SharedPreferences.Editor editor = PlaySettings.edit();
		switch (item.getItemId()) {
		case R.id.read_to_me:
			editor.putString("setting",Read_To_Me);
			editor.commit();
			return true;
		case R.id.read_it_myself:
			editor.putString("setting",Read_To_Myself);
			editor.commit();
			return true;
		case R.id.auto_play:
			editor.putString("setting",Auto_Play);
			editor.commit();
			return true;
		default:
			// Item ids outside the three modes go to the default handling.
			return super.onOptionsItemSelected(item);
		}
	}
}

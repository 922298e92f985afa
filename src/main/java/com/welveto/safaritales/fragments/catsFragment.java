/*
 * Shows a list of category names fetched from the story server and reports taps on it to the
 * hosting activity. onCreate starts categoryFetcher, which POSTs to /categories, parses a JSON
 * array of objects and fills cats with each "category" value. Its onPostExecute then binds cats to
 * an ArrayAdapter, unless the fetch failed or the fragment is detached. onAttach requires the
 * activity to implement OnCategorySelectedListener, and each row click passes the row position to
 * it.
 */
package com.welveto.safaritales.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zendavan.safaritales.BuildConfig;
import com.zendavan.safaritales.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class catsFragment extends ListFragment{
	/**
	 * Set in onAttach from the host activity and called on every row click.
	 */
	OnCategorySelectedListener mCategoryCallback;
	/**
	 * Written by categoryFetcher on its background thread and read on the UI thread in
	 * onPostExecute. It stays null if the request throws before the array is allocated.
	 */
	String[] cats;
	
	/**
	 * The position passed is the row index, which follows the order of the server's JSON array.
	 */
	public interface OnCategorySelectedListener{
		public void onCategorySelected(int position);
			}
			
			@Override
			public void onAttach(Activity activity) {
				super.onAttach(activity);
				try {
					// The cast fails when the activity does not implement the interface, and the
					// exception is rethrown with the activity's name in its message.
					mCategoryCallback = (OnCategorySelectedListener) activity;
				} catch (ClassCastException e) {
					throw new ClassCastException(activity.toString() + "must implemeny OnCategorySelectedListener" );
				}
			}
			
			public void onCreate(Bundle savedInstanceState){
				super.onCreate(savedInstanceState);
				// A new task object is needed because an AsyncTask instance can be executed only
				// once.
				categoryFetcher cF = new categoryFetcher();
				cF.execute();
			}
			
			public void onStart(){
				super.onStart();
				// Single choice and the highlight colour apply only when a fragment with id
				// itemsFragment is in the same layout.
				if(getFragmentManager().findFragmentById(R.id.itemsFragment) != null){
					getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
					getListView().setBackgroundColor(Color.parseColor("#FFC500"));
				}
			}
			
			@Override
			public void onListItemClick(ListView l, View v, int position, long id) {
				mCategoryCallback.onCategorySelected(position);
				// The checked state is shown only when onStart has set single-choice mode.
				getListView().setItemChecked(position, true);
			}
			
			class categoryFetcher extends AsyncTask< Void, Void, Void>{
				String results;
				@Override
				protected Void doInBackground(Void... params) {
					HttpClient httpclient = new DefaultHttpClient();
					// The key and pass go in the query string, and the form body carries two fixed
					// fields.
					HttpPost httppost = new HttpPost(BuildConfig.STORY_SERVER + "/categories?key=YOUR_API_KEY&pass=YOUR_API_PASS");

					try {
					    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
					    nameValuePairs.add(new BasicNameValuePair("id", "12345"));
					    nameValuePairs.add(new BasicNameValuePair("stringdata", "AndDev is Cool!"));
					    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					    // Execute HTTP Post Request
					    HttpResponse response = httpclient.execute(httppost);

					   results = EntityUtils.toString(response.getEntity());
					   JSONArray parArray = new JSONArray(results);
					   // cats is allocated before the loop, so an entry without "category" throws
					   // partway and leaves cats non-null with null entries after the failing
					   // index.
					   cats = new String[parArray.length()];
					   for (int i = 0; i < parArray.length(); i++) {
						JSONObject childObject = parArray.getJSONObject(i);
						cats[i] = childObject.getString("category");
					}
					} catch (Exception e) {
						Log.d("SAFARITALES", e.toString());
					} finally {
						// Runs on both the success path and the failure path, so the client is
						// shut down after every fetch.
						httpclient.getConnectionManager().shutdown();
					}
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result){
					super.onPostExecute(result);
					// getActivity() is null when the fragment was detached while the request ran,
					// and then no adapter is set.
					if (cats == null || getActivity() == null) {
						return;
					}
					setListAdapter(new ArrayAdapter<String>(
							getActivity(),
							android.R.layout.simple_expandable_list_item_1,
							cats));
				}
			}
}

/*
 * Shows the items of one category as pages of a ViewPager and remembers which category is shown.
 * onStart takes the category position from the fragment arguments or, failing that, from the
 * position restored in onCreateView. It writes that position into a title TextView through
 * updateItemView and starts getItems. getItems maps the position to a category slug, POSTs it to
 * /items and fills cover, title and id arrays, which onPostExecute hands to ItemPagerAdapter.
 * onSaveInstanceState stores mCurrentPosition so a recreated fragment reloads the same category.
 */
package com.welveto.safaritales.fragments;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zendavan.safaritales.BuildConfig;
import com.zendavan.safaritales.ItemPagerAdapter;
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

public class itemsFragment extends Fragment{
	/**
	 * Used as the key both for the fragment arguments and for the saved-state bundle.
	 */
	public static final String ARG_POSITION = "position";
	ViewPager mPager;
	ItemPagerAdapter mItemPagerAdapter;
	/**
	 * Filled on getItems' background thread and passed to the adapter with the image and name
	 * arrays, where index i in all three is the same JSON item.
	 */
	public String[] ids;
	/**
	 * -1 means no category has been chosen, and onStart then loads nothing.
	 */
	int mCurrentPosition = -1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
	     // If activity recreated (such as from screen rotate), restore
	     // the previous selection set by onSaveInstanceState().
	     if (savedInstanceState != null) {
	         // Bundle.getInt returns 0 when the key is absent.
	         mCurrentPosition = savedInstanceState.getInt(ARG_POSITION);
	     }

	    return inflater.inflate(R.layout.fragment_item_view_pager, container, false);
	}

	public void onSaveInstanceState(Bundle outData){
		super.onSaveInstanceState(outData);
		outData.putInt(ARG_POSITION, mCurrentPosition);
	}
	
	@Override
	public void onCreate(Bundle savedInstance){
		super.onCreate(savedInstance);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onStart() {
		super.onStart();
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// The pager is looked up in the activity's view hierarchy, and getItems' onPostExecute
		// later sets its adapter.
		mPager = (ViewPager) getActivity().findViewById(R.id.itemPager);
		
		//during startup, check if arguments are passed to the fragment
		Bundle args = getArguments();
		// Arguments win over a restored position, so arguments holding 2 and a restored 4 load
		// category 2.
		if(args != null){
			updateItemView(args.getInt(ARG_POSITION));
			getItems gi = new getItems();
			gi.execute(args.getInt(ARG_POSITION));
		} else if(mCurrentPosition != -1){
			updateItemView(mCurrentPosition);
			getItems gi = new getItems();
			gi.execute(mCurrentPosition);
		}
		
	}
	
	public void updateItemView(int position){
		TextView storyName = (TextView) getActivity().findViewById(R.id.tvStoryName);
		// Shows the numeric position, so position 3 displays "3". The position is also recorded
		// here so onSaveInstanceState can save it.
		storyName.setText(position +"");
		mCurrentPosition = position;
	}
	
	class getItems extends AsyncTask<Integer, Void, Void>{
		/**
		 * Parallel arrays that stay null when the request or parsing throws before they are
		 * allocated.
		 */
		String[] iImages, iNames;
		@Override
		protected void onPostExecute(Void result) {
			if (getActivity() == null) {
				return;
			}
			// An empty JSON array gives zero-length arrays and a pager with no pages, not the
			// toast. The toast shows only when iImages was never allocated.
			if (iImages != null) {
				mItemPagerAdapter = new ItemPagerAdapter(getActivity(), iImages, iNames,ids);
				mPager.setAdapter(mItemPagerAdapter);
			} else {
				      Toast.makeText(getActivity(), "This Category is empty", Toast.LENGTH_LONG).show();
				    }
			}

		@Override
		protected Void doInBackground(Integer... params) {
			int cat = params[0];
			String catslug = null;
			// Positions 0 to 4 map to fixed slugs. Any other position leaves catslug null.
			switch (cat) {
			case 0:
				catslug = "poems";
				break;
			case 1:
				catslug = "songs";
				break;
			case 2:
				catslug = "stories";
				break;
			case 3:
				catslug = "tongue_twisters";
				break;
			case 4:
				catslug = "training";
				break;	
			default:
				break;
			}
			HttpClient httpclient = new DefaultHttpClient();
			HttpPost httppost = new HttpPost(BuildConfig.STORY_SERVER + "/items?key=YOUR_API_KEY&pass=YOUR_API_PASS");

			try {
			    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			    nameValuePairs.add(new BasicNameValuePair("category", catslug));
			    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			    // Execute HTTP Post Request
			    HttpResponse response = httpclient.execute(httppost);
			    // Expects a JSON array of objects, each with "cover", "title" and "id".
			    JSONArray itemsArray = new JSONArray(EntityUtils.toString(response.getEntity()));
			   iImages = new String[itemsArray.length()];
			   iNames = new String[itemsArray.length()];
			   // This replaces the fragment's ids field on every run.
			   ids = new String[itemsArray.length()];
			   for (int i = 0; i < itemsArray.length(); i++) {
				JSONObject itemObject = itemsArray.getJSONObject(i);
				iImages[i] = itemObject.getString("cover");
				iNames[i] = itemObject.getString("title");
				ids[i] = itemObject.getString("id");
			}
			    
			   
			} catch (Exception e) {
				Log.d("This exception was thrown ", e.toString());
			} finally {
				// Shuts the client down whether the request succeeded or threw.
				httpclient.getConnectionManager().shutdown();
			}
			return null;
		}
		
	}
}

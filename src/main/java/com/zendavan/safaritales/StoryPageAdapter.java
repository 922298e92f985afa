/*
 * Shows one story page per position, with its text and image, and plays the narration of whichever
 * page the ViewPager makes primary. setPrimaryItem resets the shared MediaPlayer and reads the
 * playback setting that StoryViewer stores under PLAYING_PREF. For read_to_me or auto_play it
 * starts async preparation of that page's audio URL, and onPrepared starts playback. Under
 * auto_play, onCompletion asks the hosting StoryViewer to move the pager on, which makes the next
 * page primary so its narration plays in turn.
 */
package com.zendavan.safaritales;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;

public class StoryPageAdapter extends PagerAdapter implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener{
	
	String[] pageText, imageLinks, audioLinks, pageNo;
	Context storyPageContext;
	LayoutInflater storyInflater;
	String itPref;
	/**
	 * Holds the current primary page and starts at -1, so the first setPrimaryItem call always
	 * proceeds.
	 */
	int Pos;
	
	MediaPlayer mediaPlayer;
	
	public StoryPageAdapter(Context ctx, String[] pt, String[] il, String[] al, String[] pno){
		pageText = pt;
		imageLinks = il;
		audioLinks = al;
		pageNo = pno;
		storyPageContext = ctx;
		Pos = -1;
		
		// One player per adapter, reused for every page through reset.
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnCompletionListener(this);
	}
	
	@Override
	public int getCount() {
		return pageText.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object ob) {
		return view == ob;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		storyInflater = (LayoutInflater) storyPageContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View StoryView = storyInflater.inflate(R.layout.play_page_item, container, false);
		
		TextView tvStory = (TextView) StoryView.findViewById(R.id.tvStoryPageText);
		ImageView ivStory = (ImageView) StoryView.findViewById(R.id.ivStoryPageImage);
		
		tvStory.setText(pageText[position]);
		
		Ion.with(ivStory)
		.placeholder(R.drawable.image_loading)
		.error(R.drawable.image_error)
		.load(imageLinks[position]);
		
		container.addView(StoryView);
		
		return StoryView;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		// the page on screen: its narration plays
		if (Pos == position) {
			return;
		}
		Pos = position;
		// reset stops the previous page's audio and returns the player to idle, so setDataSource
		// can be called again.
		mediaPlayer.reset();
		// fetch the player preference
		itPref = storyPageContext.getSharedPreferences(StoryViewer.PLAYING_PREF, Context.MODE_PRIVATE).getString("setting", StoryViewer.Read_To_Me);
		Log.d("THISISPREF", itPref);
		if (StoryViewer.Read_To_Me.equals(itPref)) {
			String url = audioLinks[Pos];
			try {
				mediaPlayer.setDataSource(url);
				mediaPlayer.prepareAsync();
				mediaPlayer.setOnPreparedListener(this);
			} catch (Exception e) {
				Log.d("ISSUE WITH PLAYER", e.toString());
			}
		} else if(StoryViewer.Read_To_Myself.equals(itPref)) {
			// Under read_to_myself the player stays reset and silent.
			Log.d("PLayer", "setting isnt for this");
		} else if (StoryViewer.Auto_Play.equals(itPref)){
			String url = audioLinks[Pos];
			try {
				mediaPlayer.setDataSource(url);
				mediaPlayer.prepareAsync();
				mediaPlayer.setOnPreparedListener(this);
			} catch (Exception e) {
				Log.d("ISSUE WITH PLAYER", e.toString());
			}
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
		// The player is shared, so removing any page view stops whatever narration is playing.
		if(mediaPlayer.isPlaying()){
			mediaPlayer.stop();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
			// Called once async preparation of the current page's URL finishes.
			mp.start();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Only auto_play acts on completion. It uses the setting read at the last page change and
		// the Pos of the page that just finished.
		if(StoryViewer.Read_To_Me.equals(itPref)){
			
		} else if(StoryViewer.Read_To_Myself.equals(itPref)){
			
		} else if(StoryViewer.Auto_Play.equals(itPref)){
			// advance the pager of the hosting viewer
			if (storyPageContext instanceof StoryViewer) {
				((StoryViewer) storyPageContext).callNextItem(Pos);
			}
		}
		
	}
	
	

}

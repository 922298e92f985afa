/*
 * Builds one ViewPager page per item from three parallel arrays of image URLs, titles and story
 * ids. getCount uses only the image array's length, so the other two arrays must be at least that
 * long. Each page shows its title and an image that Ion loads with placeholder and error
 * drawables. Tapping a page starts StoryViewer with that page's id as the "story_id" extra. Pages
 * are added to the container when created and removed when destroyed, and the page view itself is
 * the key object.
 */
package com.zendavan.safaritales;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;

public class ItemPagerAdapter extends PagerAdapter {
	Context mContext;
	LayoutInflater mInflater;
	String[] imageLinks = null;
	String[] itemNames = null;
	String[] id = null;
	/**
	 * Reassigned on every instantiateItem call, so this field and the next one hold only the views
	 * of the most recently built page.
	 */
	ImageView ivItemImage;
	TextView tvItemName;
	public ItemPagerAdapter(Context ctx, String[] iLinks, String[] iNames, String[] i){
		imageLinks = iLinks;
		itemNames = iNames;
		mContext = ctx;
		id = i;
	}
	
	@Override
	public float getPageWidth(int position) {
		// Positions 0 and 2 take 80% of the pager's width and all other positions take the full
		// width, so position 1 fills the pager.
		return (position==0||position==2) ? 0.8f : 1.0f;
	}
	
	@Override
	public int getCount() {
		return imageLinks.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the view itself as the key, so identity comparison is enough.
		return view == object;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View itView = mInflater.inflate(R.layout.view_pager_item, container, false);
		itView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent startStory = new Intent(mContext, StoryViewer.class);
				// position is captured as final, so each page's listener sends its own id.
				startStory.putExtra("story_id", id[position]);
				Log.d("story_id", id[position]);
				mContext.startActivity(startStory);
				
			}
		});
		
		tvItemName = (TextView) itView.findViewById(R.id.tvIName);
		ivItemImage = (ImageView) itView.findViewById(R.id.ivIImage);
		
		tvItemName.setText(itemNames[position]);
		
		Ion.with(ivItemImage)
		.placeholder(R.drawable.image_loading)
		.error(R.drawable.image_error)
		.load(imageLinks[position]);
		
		container.addView(itView);
		return itView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The object is the view returned by instantiateItem, so the cast holds.
		container.removeView((View) object);
	}

}

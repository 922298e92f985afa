/*
 * Hosts one fragment container that starts with catsFragment, and swaps in an itemsFragment
 * holding the chosen category position each time a category is selected. The swap goes on the back
 * stack, so Back returns to the category list.
 */
package com.zendavan.safaritales;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.welveto.safaritales.fragments.catsFragment;
import com.welveto.safaritales.fragments.itemsFragment;

public class MainActivity extends ActionBarActivity implements catsFragment.OnCategorySelectedListener{
	
	@Override
	protected void onCreate(Bundle savedInstance){
		super.onCreate(savedInstance);
		setContentView(R.layout.activity_main);
		// The container gets its first fragment only on a fresh start, because after recreation
		// the fragment manager restores the fragment that was there.
		if(savedInstance == null){
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new catsFragment()).commit();
		}
	}
	
	@Override
	public void onCategorySelected(int position){
		itemsFragment items = new itemsFragment();
		Bundle args = new Bundle();
		args.putInt(itemsFragment.ARG_POSITION, position);
		items.setArguments(args);
		getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, items).addToBackStack(null).commit();
	}
}

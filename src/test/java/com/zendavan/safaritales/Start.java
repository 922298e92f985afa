/*
 * Drives the app under Robolectric as a runnable walk-through, using StoryAppTest's helpers
 * against the story server process and printing what each screen shows. The steps run in a fixed
 * order: categories, then category, then item, then setting. Each step returns early when its
 * system property is absent. The final loop steps through the opened story's pages and reports
 * which page is on screen and which narration link the player holds.
 */
package com.zendavan.safaritales;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The app's start here (mvn test -Dtest=Start): Robolectric, its host, launches the launcher activity against the
 * story server's stand-in and prints what the screen shows. -Dcategory=N then taps category row N, -Ditem=K taps
 * that category's item K, and -Dsetting=read_to_me|read_it_myself|auto_play first picks that choice from the
 * story's menu and opens the item again.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		StoryAppTest.startStoryServer();
		// Every data source reports 1000 ms of narration with a 10 ms preparation delay, which the
		// 100 ms and 1000 ms idles below are timed against.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 10));
		MainActivity main = StoryAppTest.start().get();
		ListAdapter rows = StoryAppTest.list(main).getListAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			System.out.println("category row " + i + ": " + rows.getItem(i));
		}
		if (System.getProperty("category") == null) {
			return;
		}
		ViewPager items = StoryAppTest.choose(main, Integer.getInteger("category"));
		System.out.println("tvStoryName: " + ((TextView) main.findViewById(R.id.tvStoryName)).getText());
		// An empty category leaves the pager without an adapter and raises a toast, so the toast
		// text is printed instead of page titles.
		System.out.println(items.getAdapter() == null ? "toast: " + ShadowToast.getTextOfLatestToast()
				: "item pages: " + StoryAppTest.texts(items, R.id.tvIName));
		if (System.getProperty("item") == null) {
			return;
		}
		StoryViewer viewer = StoryAppTest.open(main, items, Integer.getInteger("item"));
		String setting = System.getProperty("setting");
		if (setting != null) {
			// The property's text is looked up as a resource id name, so it must match a menu item
			// id such as auto_play.
			shadowOf(viewer).clickMenuItem(viewer.getResources().getIdentifier(setting, "id", viewer.getPackageName()));
			System.out.println("menu: " + setting + " chosen, playing_prefs setting = "
					+ viewer.getSharedPreferences(StoryViewer.PLAYING_PREF, 0).getString("setting", null));
			// The story is opened again so the new viewer starts under the setting that was just
			// stored.
			viewer = StoryAppTest.open(main, items, Integer.getInteger("item"));
		}
		System.out.println("StoryViewer opened with story_id " + viewer.getIntent().getStringExtra("story_id"));
		for (int page = 0; page < viewer.adp.getCount(); page++) {
			// In auto play the pager is left to turn itself when narration ends. The 100 ms plus
			// 1000 ms idled per pass covers one narration, so one page turns per pass.
			if (!StoryViewer.Auto_Play.equals(setting)) {
				viewer.SPager.setCurrentItem(page);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			System.out.println("page on screen " + (viewer.SPager.getCurrentItem() + 1) + ": " + onScreen(viewer.SPager)
					+ " | narration playing: " + (viewer.adp.mediaPlayer.isPlaying() ? narration(viewer) : "none"));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		}
	}

	/**
	 * The shown page is the child whose left edge equals the current index times the pager width.
	 * For example, page 2 in a 320-pixel-wide pager sits at left 640. The method gives "?" when no
	 * child matches.
	 */
	static String onScreen(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (page.getLeft() == pager.getCurrentItem() * pager.getWidth()) {
				return ((TextView) page.findViewById(R.id.tvStoryPageText)).getText().toString();
			}
		}
		return "?";
	}

	/**
	 * Maps the player's data source back to the adapter's link text by comparing each link in
	 * DataSource form, or gives "?" when none matches.
	 */
	static String narration(StoryViewer viewer) {
		for (String audio : viewer.adp.audioLinks) {
			if (DataSource.toDataSource(audio).equals(StoryAppTest.playing(viewer))) {
				return audio;
			}
		}
		return "?";
	}
}

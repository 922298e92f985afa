/*
 * Exercises the real activities under Robolectric against a python story server process that is
 * started once for the class. Screens are compared with stubs/stories.json. The helpers chain:
 * start waits for the category list, choose taps a row and waits for pages or a toast, and open
 * taps a page and builds the viewer from the intent it sent. await polls the main looper.
 * holdFetches and finishFetches use AsyncTask's serial executor to let a test recreate an activity
 * while a fetch is still pending. All tests share the server process and the story.server system
 * property.
 */
package com.zendavan.safaritales;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** What the app does, each from its start, against the story server's stand-in (stubs/story_server.py). */
@RunWith(RobolectricTestRunner.class)
public class StoryAppTest {
	/**
	 * The unreachable-server test kills this shared process and starts a new one on the same port.
	 */
	static Process server;

	/** Starts the stand-in once and points the story.server setting at it. */
	@BeforeClass
	public static void startStoryServer() throws Exception {
		// When story.server is already set, no process is started and that address is used.
		if (System.getProperty("story.server") == null) {
			serve("0");
		}
	}

	/** Starts the stand-in on the port (0 takes a free one) and points the story.server setting at it. */
	static void serve(String port) throws Exception {
		server = new ProcessBuilder("python3", "stubs/story_server.py", port).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		String listening = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		System.setProperty("story.server", "http://localhost:" + listening.split(" ")[1]);
	}

	@Before
	public void narrationLastsOneSecond() {
		// Gives every data source 1000 ms of narration and a 10 ms preparation delay, which the
		// timed idles in the playback tests are counted against.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 10));
	}

	/**
	 * The file is read again on each call, and its array order is the category order that the row
	 * positions refer to.
	 */
	static JSONArray data() throws Exception {
		return new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/stories.json")), "UTF-8"));
	}

	/**
	 * Collects the key's string from each object in array order. getString throws when an object
	 * lacks the key.
	 */
	static List<String> values(JSONArray array, String key) throws Exception {
		List<String> values = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			values.add(array.getJSONObject(i).getString(key));
		}
		return values;
	}

	static void await(BooleanSupplier done) throws Exception {
		// Polls at most 1000 times, idling the main looper and sleeping 10 ms each time, so it
		// gives up after roughly ten seconds plus idle time.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Holds back the app's fetches (its AsyncTasks, which run one at a time) until the gate that it returns opens. */
	static CountDownLatch holdFetches() {
		CountDownLatch gate = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				gate.await();
			} catch (InterruptedException e) {
			}
		});
		return gate;
	}

	/** Waits until the fetches begun so far have ended and their results reached the screen. */
	static void finishFetches() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// This task runs only after every earlier task on the serial executor, so once it counts
		// down those fetches have run. The idle then delivers their results on the main looper.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		done.await();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The launcher activity, once its category list has arrived. */
	static ActivityController<MainActivity> start() throws Exception {
		// setup() takes the activity through create, start and resume. The wait covers the
		// category fetch.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		await(() -> list(main.get()).getListAdapter() != null);
		return main;
	}

	static ListFragment list(MainActivity main) {
		return (ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	/** Taps a category row; the items' pager once its items, or the toast, have arrived. */
	static ViewPager choose(MainActivity main, int position) throws Exception {
		// A null view with the row index as both position and id is enough to reach the list's
		// item click handling.
		list(main).getListView().performItemClick(null, position, position);
		// There are two waits, because the replaced fragment's pager appears first and its pages
		// or toast come only after the items fetch.
		await(() -> main.findViewById(R.id.itemPager) != null);
		ViewPager pager = (ViewPager) main.findViewById(R.id.itemPager);
		await(() -> pager.getChildCount() > 0 || ShadowToast.getLatestToast() != null);
		return pager;
	}

	/** The texts that the pager's pages show, in page order, as it is swiped through from its first page. */
	static List<String> texts(ViewPager pager, int textId) throws Exception {
		// The pager keeps the current page's neighbours as children, so the same text turns up
		// from several positions. The linked set drops repeats while keeping first-seen order.
		LinkedHashSet<String> texts = new LinkedHashSet<>();
		for (int page = 0; page < pager.getAdapter().getCount(); page++) {
			pager.setCurrentItem(page);
			shadowOf(Looper.getMainLooper()).idle();
			for (int i = 0; i < pager.getChildCount(); i++) {
				texts.add(((TextView) pager.getChildAt(i).findViewById(textId)).getText().toString());
			}
		}
		return new ArrayList<>(texts);
	}

	static StoryViewer open(int category, int item) throws Exception {
		MainActivity main = start().get();
		return open(main, choose(main, category), item);
	}

	/** Taps the item's page and starts what it asks for. */
	static StoryViewer open(MainActivity main, ViewPager items, int item) throws Exception {
		items.getChildAt(item).performClick();
		// Robolectric records the started intent instead of launching it, so the viewer is built
		// from that intent here.
		Intent started = shadowOf(main).getNextStartedActivity();
		StoryViewer viewer = Robolectric.buildActivity(StoryViewer.class, started).setup().get();
		await(() -> viewer.SPager != null && viewer.SPager.getChildCount() > 0);
		return viewer;
	}

	static DataSource narration(int category, int item, int page) throws Exception {
		String audio = items(category).getJSONObject(item).getJSONArray("pages").getJSONObject(page).getString("audio");
		// The expected source is the server address plus /files/ plus the page's audio name.
		return DataSource.toDataSource(System.getProperty("story.server") + "/files/" + audio);
	}

	static DataSource playing(StoryViewer viewer) {
		return shadowOf(viewer.adp.mediaPlayer).getDataSource();
	}

	static JSONArray items(int category) throws Exception {
		return data().getJSONObject(category).getJSONArray("items");
	}

	@Test
	public void startShowsTheCategoriesThatTheServerHolds() throws Exception {
		CountDownLatch fetches = holdFetches();
		// The activity is recreated while the category fetch is held, so the result arrives after
		// the rotation.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().recreate(); // turned while the list is on its way
		fetches.countDown();
		finishFetches();
		ListFragment list = list(main.get());
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getListAdapter().getCount(); i++) {
			rows.add((String) list.getListAdapter().getItem(i));
		}
		assertEquals(values(data(), "category"), rows);
	}

	@Test
	public void choosingACategoryShowsItsItemsAndKeepsItsPosition() throws Exception {
		ActivityController<MainActivity> main = start();
		assertEquals(values(items(0), "title"), texts(choose(main.get(), 0), R.id.tvIName));
		// The story name field reads "0" after choosing position 0, and it must survive the
		// recreate below.
		assertEquals("0", ((TextView) main.get().findViewById(R.id.tvStoryName)).getText().toString());

		main.recreate();
		await(() -> ((ViewGroup) main.get().findViewById(R.id.itemPager)).getChildCount() > 0);
		assertEquals("0", ((TextView) main.get().findViewById(R.id.tvStoryName)).getText().toString());

		// Back pops the itemsFragment transaction to return to the category list, and a second
		// category then loads.
		main.get().onBackPressed();
		await(() -> list(main.get()).getListAdapter() != null);
		assertEquals(values(items(2), "title"), texts(choose(main.get(), 2), R.id.tvIName));
	}

	@Test
	public void anEmptyCategorySaysSo() throws Exception {
		ActivityController<MainActivity> main = start();
		CountDownLatch fetches = holdFetches();
		// Row 4 is expected to be a category with no items in stories.json.
		list(main.get()).getListView().performItemClick(null, 4, 4);
		shadowOf(Looper.getMainLooper()).idle();
		main.recreate(); // turned while the items are on their way
		fetches.countDown();
		finishFetches();
		assertEquals("This Category is empty", ShadowToast.getTextOfLatestToast());
		assertNull(((ViewPager) main.get().findViewById(R.id.itemPager)).getAdapter());
	}

	@Test
	public void aServerThatCantBeReachedLeavesTheListAndTheStoryEmpty() throws Exception {
		// With the server gone, both the category fetch and the story fetch fail. The finally
		// block restarts the server on the old port, taken by removing everything up to the last
		// colon, so later tests reach the same address.
		server.destroy();
		server.waitFor();
		try {
			ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
			StoryViewer viewer = Robolectric.buildActivity(StoryViewer.class, new Intent().putExtra("story_id", "1")).setup().get();
			finishFetches();
			assertNull(list(main.get()).getListAdapter());
			assertNull(viewer.adp);
		} finally {
			serve(System.getProperty("story.server").replaceAll(".*:", ""));
		}
	}

	@Test
	public void tappingAnItemOpensItsStory() throws Exception {
		StoryViewer viewer = open(0, 1);
		assertEquals(items(0).getJSONObject(1).getString("id"), viewer.getIntent().getStringExtra("story_id"));
		assertEquals(values(items(0).getJSONObject(1).getJSONArray("pages"), "text"), texts(viewer.SPager, R.id.tvStoryPageText));
	}

	@Test
	public void theChosenWayToReadIsKeptAndFollowed() throws Exception {
		StoryViewer viewer = open(2, 0);
		Menu menu = new RoboMenu(viewer);
		viewer.onCreateOptionsMenu(menu);
		assertEquals("Read to me|Read it myself|Auto play", menu.getItem(0).getTitle() + "|" + menu.getItem(1).getTitle() + "|" + menu.getItem(2).getTitle());
		assertNotNull(playing(viewer));

		shadowOf(viewer).clickMenuItem(R.id.read_it_myself);
		// The stored value is read_to_myself and outlives the activity, so the next story opened
		// plays no narration.
		assertEquals("read_to_myself", viewer.getSharedPreferences("playing_prefs", 0).getString("setting", null));
		assertNull(playing(open(0, 0)));
	}

	@Test
	public void autoPlayTurnsToTheNextPageWhenItsNarrationEnds() throws Exception {
		// A setting chosen in one story governs a different story opened afterwards.
		shadowOf(open(1, 0)).clickMenuItem(R.id.auto_play);
		StoryViewer viewer = open(0, 0);
		for (int page = 0; page < 3; page++) {
			assertEquals(page, viewer.SPager.getCurrentItem());
			assertEquals(narration(0, 0, page), playing(viewer));
			// 1100 ms covers the 10 ms preparation plus 1000 ms of narration, so each pass should
			// end one page further on, leaving the pager at page 3 after three passes.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		}
		assertEquals(3, viewer.SPager.getCurrentItem());
	}

	@Test
	public void readToMePlaysThePageOnScreenThroughTheWholeStory() throws Exception {
		StoryViewer viewer = open(0, 0);
		// Story 0 of category 0 is expected to have at least four pages. The 100 ms idle lets the
		// player prepare each page's narration.
		for (int page = 0; page < 4; page++) {
			viewer.SPager.setCurrentItem(page);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			assertEquals(narration(0, 0, page), playing(viewer));
			assertTrue(viewer.adp.mediaPlayer.isPlaying());
		}
	}
}

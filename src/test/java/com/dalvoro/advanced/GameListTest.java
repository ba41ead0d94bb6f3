/*
 * Robolectric tests for the config and game-list JSON parsers and for the ROM grid adapter. Parsed
 * AppConfig and GameInfo objects go through a Parcel and back. The raw parcel bytes of the
 * original and the copy are then compared, so a field lost on either side shows. The adapter test
 * binds parsed games into a RecyclerView laid out at a fixed size, then drives clicks, the loading
 * row and paging.
 */
package com.dalvoro.advanced;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalvoro.advanced.gba.emulator.R;
import com.dalvoro.advanced.model.AppConfig;
import com.dalvoro.advanced.model.ConfigParser;
import com.dalvoro.advanced.model.GameInfo;
import com.dalvoro.advanced.model.GameListParser;
import com.dalvoro.advanced.view.AutoFitGridLayoutManager;
import com.dalvoro.advanced.view.RomListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameListTest {
	/**
	 * One promo entry in single-quoted JSON, which the parsers accept; the config embeds it twice,
	 * the second time with id 7 changed to 8.
	 */
	private static final String PROMO = "{'id':7,'title':'T','package':'p.q','desc':'D','image':'i.png','icon':'c.png'}";
	private static final String CONFIG = "{'ads':true,'emu':false,'update':true,'package':'a.b','url':'http://u',"
			+ "'version':'2.1','inads':false,'data':[" + PROMO + "," + PROMO.replace("7", "8") + "]}";
	private static final String GAMES = "{'game':[{'id':1,'name':'One','size':2048,'score':4,'down_url':'http://d/1','icon':''},"
			+ "{'id':2,'name':'Two','size':512,'score':3,'down_url':'http://d/2','icon':''}]}";

	/**
	 * Returns the parcel's bytes for one object, so an object and its round-tripped copy can be
	 * compared byte for byte.
	 */
	private static byte[] marshall(Parcelable p) {
		Parcel parcel = Parcel.obtain();
		p.writeToParcel(parcel, 0);
		byte[] bytes = parcel.marshall();
		parcel.recycle();
		return bytes;
	}

	private static <T> T copy(Parcelable p, Parcelable.Creator<T> creator) {
		Parcel parcel = Parcel.obtain();
		p.writeToParcel(parcel, 0);
		// Writing leaves the position at the end; without rewinding to 0 the creator would read
		// from the end instead of the written fields.
		parcel.setDataPosition(0);
		T t = creator.createFromParcel(parcel);
		parcel.recycle();
		return t;
	}

	@Test
	public void configParsingAndParcel() {
		AppConfig conf = ConfigParser.parseConfig(CONFIG);
		assertTrue(conf.isAds() && !conf.isEmu() && conf.isUpdate() && !conf.isInAds());
		assertEquals("a.b", conf.getPackageName());
		assertEquals("http://u", conf.getUrl());
		assertEquals(2, conf.getPromos().size());
		// Both promos, in order, and every field survive the parcel.
		AppConfig back = copy(conf, AppConfig.CREATOR);
		assertEquals(2, back.getPromos().size());
		// Equal bytes mean the copy writes every field back the same way, which a size check alone
		// would not catch.
		assertArrayEquals(marshall(conf), marshall(back));
		assertNull(copy(new AppConfig(), AppConfig.CREATOR).getPromos());
		// A promo without its icon spoils the whole config.
		assertNull(ConfigParser.parseConfig(CONFIG.replace(",'icon':'c.png'}", "}")));
	}

	@Test
	public void gameListParsingAndParcel() {
		ArrayList<GameInfo> games = GameListParser.parseGames(GAMES);
		assertEquals(2, games.size());
		GameInfo one = games.get(0);
		assertEquals("One", one.getName());
		assertEquals("1", one.getFileName());
		assertEquals(2048, one.getSize());
		assertEquals(4, one.getScore());
		assertEquals("http://d/1", one.getDownUrl());
		GameInfo back = copy(one, GameInfo.CREATOR);
		assertEquals("One", back.getName());
		assertArrayEquals(marshall(one), marshall(back));
		// A non-numeric size in the second entry makes the whole result null rather than a shorter
		// list, and so does a document whose array key is not 'game'.
		assertNull(GameListParser.parseGames(GAMES.replace("'size':512", "'size':'big'")));
		assertNull(GameListParser.parseGames("{'games':[]}"));
	}

	@Test
	public void adapterRowsClicksAndLoadingRow() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<String> calls = new ArrayList<String>();
		RomListAdapter adapter = new RomListAdapter(activity);
		adapter.setActionListener(new RomListAdapter.RomActionListener() {
			public void onDownloadRequested(int i, String name, String downUrl, String fName, String icon) {
				calls.add("download " + i + " " + name + " " + downUrl + " " + fName);
			}

			public void onPlayRequested(String path) {
				calls.add("play " + path);
			}
		});
		adapter.setLoadMoreListener(new RomListAdapter.LoadMoreListener() {
			public void onLoadMore() {
				calls.add("more");
			}
		});
		// An empty roms/1.zip under the install directory is enough for game 1 to count as
		// installed, so its row shows PLAY and a click plays this path.
		File zip = new File(App.getInstance().getInstallDir() + "roms/1.zip");
		zip.getParentFile().mkdirs();
		zip.createNewFile();

		RecyclerView recycler = new RecyclerView(activity);
		AutoFitGridLayoutManager grid = new AutoFitGridLayoutManager(activity, 300);
		recycler.setLayoutManager(grid);
		recycler.setAdapter(adapter);
		activity.setContentView(recycler);
		adapter.setItems(GameListParser.parseGames(GAMES));
		layout(recycler);
		// 1000 px wide over 300 px columns gives 3 spans, the remainder dropped, so the two games
		// fill part of one row.
		assertEquals(3, grid.getSpanCount());
		assertEquals(2, recycler.getChildCount());

		View one = recycler.findViewHolderForAdapterPosition(0).itemView;
		View two = recycler.findViewHolderForAdapterPosition(1).itemView;
		assertEquals("One", ((TextView) one.findViewById(R.id.tittleText)).getText().toString());
		// Sizes in the JSON are in KB: 2048 is shown as the formatted size of 2048 × 1024 bytes.
		assertEquals(App.getInstance().formatSize(2048 * 1024L), ((TextView) one.findViewById(R.id.sizeText)).getText().toString());
		assertEquals("PLAY", ((Button) one.findViewById(R.id.btnDownload)).getText().toString());
		assertEquals(App.getInstance().formatSize(512 * 1024L), ((Button) two.findViewById(R.id.btnDownload)).getText().toString());
		// Clicking the installed row asks to play its zip; the uninstalled row's button asks to
		// download with index 1, its name, its URL and file name 2.
		one.performClick();
		two.findViewById(R.id.btnDownload).performClick();
		assertEquals("play " + zip.getAbsolutePath(), calls.get(0));
		assertEquals("download 1 Two http://d/2 2", calls.get(1));

		// loadMore adds one loading row once; removeLoadingItem takes it away.
		adapter.loadMore();
		// This second call must add no row and fire no listener call, as the later counts of 3
		// items and 3 calls show.
		adapter.loadMore();
		// The listener call is checked only after the main looper has run its pending work.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, adapter.getItemCount());
		// The loading row sits after the two games, at position 2, with view type 0.
		assertEquals(0, adapter.getItemViewType(2));
		assertEquals("more", calls.get(2));
		assertEquals(3, calls.size());
		layout(recycler);
		assertEquals(3, recycler.getChildCount());
		adapter.removeLoadingItem();
		assertEquals(2, adapter.getItemCount());

		// A further page is inserted after the loaded rows.
		adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			public void onItemRangeInserted(int start, int count) {
				calls.add("inserted " + start + " " + count);
			}
		});
		// The recording observer shows appendItems announces an insert after the two loaded rows:
		// start 2, count 2.
		adapter.appendItems(GameListParser.parseGames(GAMES));
		assertEquals("inserted 2 2", calls.get(calls.size() - 1));
		// The PLAY row's holder, bound again to a game not yet installed, shows its status text.
		RecyclerView.ViewHolder holder = recycler.getChildViewHolder(one);
		// Reusing the installed row's holder shows that binding sets the status view itself rather
		// than keeping the old row's state.
		adapter.onBindViewHolder(holder, 1);
		assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.statusText).getVisibility());
	}

	/**
	 * Measures and lays out with exact 1000 × 1600 px specs; the grid's 3-span result depends on
	 * this width.
	 */
	private static void layout(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 1000, 1600);
	}
}

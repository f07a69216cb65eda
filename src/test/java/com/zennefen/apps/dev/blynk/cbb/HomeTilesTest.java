/*
 * Taps home tiles and banners and checks which fragment or activity comes up. Backend data or
 * company properties are changed before open() to steer the same tiles to other cases: a category
 * with sub-categories, a product that does not exist, a split page layout. After each tile, Back
 * must return to MobileHomeTileFragment2FillByOrder so the next tap starts from the tiles.
 */
package com.zennefen.apps.dev.blynk.cbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import backend.BackendServer;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The home tiles: a tap goes where the tile's data sends it, Back returns to the tiles; the banners open the post.
@RunWith(RobolectricTestRunner.class)
public class HomeTilesTest {

	@Test
	public void tilesOpenCategoriesProductsAndActions() throws Exception {
		// The product tiles are expected to open ProductFragmentDynamic with ProductThumbType 1
		// set before the app opens.
		TestBackend.company().addProperty("ProductThumbType", 1);
		Host host = new Host().open();
		String[][] tiles = { { "COFFEE, TEA or LATTE", "CategoryProductFragment" },
				{ "FRESH PASTRIES", "ProductFragmentDynamic" }, { "COFFEE CORNER", "ProductFragmentDynamic" },
				{ "LATTE OF THE MONTH", "ProductDetailVersionTwoFragment" } };
		for (String[] tile : tiles) {
			host.tap(tile[0]);
			assertEquals(tile[0], tile[1], host.shown().getClass().getSimpleName());
			host.back();
			assertTrue(host.shown() instanceof MobileHomeTileFragment2FillByOrder);
		}
	}

	@Test
	public void actionCategoryPageRowsAndAMissingProduct() throws Exception {
		// The backend is started here, not through launch(), so its Tiles and Categories can be
		// edited before open() loads them.
		TestBackend.start();
		JsonArray tiles = BackendServer.data().getAsJsonArray("Tiles");
		// the category action's tile points at a category with sub-categories: it lists them
		tiles.get(4).getAsJsonObject().addProperty("LinkCategoryId", "19354f78-3eb6-4760-9c80-a6b73c307190");
		tiles.get(4).getAsJsonObject().addProperty("Category", "19354f78-3eb6-4760-9c80-a6b73c307190");
		// Tile 2 now names a product id that the data does not hold.
		tiles.get(2).getAsJsonObject().addProperty("Product", "prod-gone");
		JsonObject coffee = BackendServer.data().getAsJsonArray("Categories").get(1).getAsJsonObject();
		// The Coffee category is given the action that is expected to open PromotionFragment.
		coffee.addProperty("Action", "Display Image+Text");
		Host host = new Host().open();

		// With its product gone, the tap is expected to open nothing and leave the home tiles
		// shown.
		host.tap("LATTE OF THE MONTH");
		assertTrue(host.shown() instanceof MobileHomeTileFragment2FillByOrder);
		host.tap("COFFEE CORNER");
		host.tap("Coffee");
		assertTrue(host.shown() instanceof PromotionFragment);
	}

	@Test
	public void splitPanelStyleOpensTheSplitPage() throws Exception {
		JsonObject company = TestBackend.company();
		// This company layout style is expected to send the product tile to
		// ProductSplitOneFragment instead of ProductFragmentDynamic.
		company.addProperty("Product Layout Style", "1 column (Split panel)");
		Host host = new Host().open();
		host.tap("FRESH PASTRIES");
		assertTrue(host.shown() instanceof ProductSplitOneFragment);
	}

	@Test
	public void bannersOpenTheirPosts() {
		Host host = Host.launch();
		banner(host, "Instagram");
		assertTrue(host.shown() instanceof MyWebViewFragment);
		host.back();
		banner(host, "Featured");
		// This banner starts another activity, which Host.start made current while settling.
		assertTrue(host.current instanceof ShowYoutubePageActivity);
		// The post's link travels as the "Youtube Link" extra of the starting intent.
		assertTrue(host.current.getIntent().getStringExtra("Youtube Link").startsWith("http://app.cafe-news.example/"));
	}

	/**
	 * Clicks the iv_banner next to the label, found through the label's parent, since the label
	 * itself is not the clickable image; settle then runs what the click started.
	 */
	private static void banner(Host host, String label) {
		View tile = host.find(label);
		((View) tile.getParent()).findViewById(R.id.iv_banner).performClick();
		host.settle();
	}
}

/*
 * Robolectric tests for browsing products. They cover opening categories level by level, the
 * product grid's texts, colours and sold-out mark, and the split panel whose thumbnails switch the
 * main product. Each test starts from the backend's catalogue and sometimes changes a category row
 * before or after opening a screen. This checks how the screens behave when the data changes or a
 * category disappears while the user browses.
 */
package com.zennefen.apps.dev.blynk.cbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The catalogue: category levels, the product grid and the split panel.
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

	@Test
	public void categoriesOpenTheNextLevelThenTheirProducts() {
		// Resets the backend first, so the row changed below is fresh for this test.
		TestBackend.start();
		// Pastries moves under Coffee, so Coffee has a level below it
		TestBackend.row("Categories", "cat-pastries").addProperty("ParentCategoryId", "cat-coffee");
		Host host = new Host().open();
		host.tap("COFFEE, TEA or LATTE");
		// The top-level category opened its child level, not a product list.
		assertTrue(host.texts().contains("Tea & Latte"));
		host.tap("Coffee");
		assertEquals(CategoryProductFragment.class, host.shown().getClass());
		host.tap("Pastries");
		assertEquals(ProductFragmentDynamic.class, host.shown().getClass());
		assertTrue(host.texts().contains("Butter Croissant"));
	}

	@Test
	public void gridShowsReadableNamesPricesAndTheSoldOutMark() {
		Host host = Host.launch();
		host.tap("FRESH PASTRIES");
		String screen = host.texts();
		// "2 items" counts the products shown in the category's grid.
		assertTrue(screen, screen.contains("2 items") && screen.contains("B$ 2.80") && screen.contains("B$ 3.20"));
		int bar = ((ColorDrawable) host.current.findViewById(R.id.top_layout_bar).getBackground()).getColor();
		int total = ((TextView) host.current.findViewById(R.id.total_product)).getCurrentTextColor();
		// Color.luminance runs from 0 to 1. A gap above 0.5 keeps the count text readable on the
		// bar.
		assertTrue(Math.abs(Color.luminance(total) - Color.luminance(bar)) > 0.5);
		View croissant = cell(host, "Butter Croissant");
		View muffin = cell(host, "Blueberry Muffin");
		// The sold-out mark is INVISIBLE, not GONE, on products that are in stock.
		assertEquals(View.INVISIBLE, croissant.findViewById(R.id.sold_out_image).getVisibility());
		assertEquals(View.VISIBLE, muffin.findViewById(R.id.sold_out_image).getVisibility());
		int background = ((ColorDrawable) muffin.getBackground()).getColor();
		// Neither price text may share the cell's background colour.
		assertNotEquals(background, ((TextView) muffin.findViewById(R.id.product_label_price)).getCurrentTextColor());
		assertNotEquals(background, ((TextView) muffin.findViewById(R.id.product_price)).getCurrentTextColor());

		host.tap("Butter Croissant");
		assertEquals(ProductDetailFragment.class, host.shown().getClass());
		assertTrue(host.texts().contains("Butter Croissant"));
	}

	@Test
	public void splitPanelThumbnailsSwitchTheMainPanel() {
		// The property name contains spaces and a parenthesis, exactly as the app reads it.
		TestBackend.company().addProperty("Product Layout Style", "1 column (Split panel)");
		Host host = new Host().open();
		host.tap("FRESH PASTRIES");
		assertTrue(host.texts().contains("Flaky, all-butter croissant."));
		ViewGroup thumbnails = (ViewGroup) host.current.findViewById(R.id.logo_container);
		// One thumbnail per product. The second, at index 1, is the muffin.
		assertEquals(2, thumbnails.getChildCount());
		// performClick bypasses Host, so settle lets the app finish the switch.
		thumbnails.getChildAt(1).performClick();
		host.settle();
		assertTrue(host.texts().contains("Blueberry Muffin\nSold out until tomorrow morning."));
	}

	@Test
	public void aCategoryGoneMeanwhileShowsNoProducts() {
		Host host = Host.launch();
		host.tap("COFFEE, TEA or LATTE");
		// Removed after the first tap, so the parent level still listed it but its products can't
		// be found.
		BackendServer.data().getAsJsonArray("Categories").remove(TestBackend.row("Categories", "cat-tea-latte"));
		host.tap("Tea & Latte");
		assertTrue(host.texts().contains("No Products Found"));
	}

	@Test
	public void splitPanelOfACategoryGoneMeanwhileStaysEmpty() {
		TestBackend.company().addProperty("Product Layout Style", "1 column (Split panel)");
		Host host = new Host().open();
		BackendServer.data().getAsJsonArray("Categories").remove(TestBackend.row("Categories", "cat-pastries"));
		host.tap("FRESH PASTRIES");
		assertEquals(ProductSplitOneFragment.class, host.shown().getClass());
		// The hidden progress bar shows that loading ended even though there were no products.
		assertEquals(View.GONE, host.current.findViewById(R.id.progressBar1).getVisibility());
	}

	// the grid cell that shows this product name
	private static View cell(Host host, String name) {
		// Climbs until the parent is the GridView, so the result is the grid cell itself.
		View view = host.find(name);
		while (!(view.getParent() instanceof GridView)) view = (View) view.getParent();
		return view;
	}
}

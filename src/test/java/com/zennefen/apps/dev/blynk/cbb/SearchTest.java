package com.zennefen.apps.dev.blynk.cbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import backend.BackendServer;

import com.zennefen.apps.dev.blynk.cbb.bean.Product;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The action-bar product search of both menu shells.
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	private static void search(Host host, String query) {
		host.click(R.id.search_icon);
		EditText box = (EditText) host.current.findViewById(R.id.search_text);
		box.setText(query);
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		host.settle();
	}

	@Test
	public void drawerShellListsMatchesAndOpensOne() {
		Host host = Host.launch();
		search(host, "latte");

		ListView results = (ListView) host.current.findViewById(R.id.list_layout);
		assertEquals(3, results.getAdapter().getCount());
		assertTrue(((Product) results.getAdapter().getItem(0)).name.toLowerCase().contains("latte"));
		results.performItemClick(null, 0, 0);
		host.settle();
		assertTrue(host.shown() instanceof ProductDetailFragment);
	}

	@Test
	public void tabShellSearchesAQueryWithASpace() throws Exception {
		TestBackend.company().addProperty("MenuType", 1);
		Host host = new Host().open();
		search(host, "green tea");

		ListView results = (ListView) host.current.findViewById(R.id.list_layout);
		assertEquals(1, results.getAdapter().getCount());
		assertEquals("Green Tea Latte", ((Product) results.getAdapter().getItem(0)).name);
	}

	@Test
	public void noMatchShowsNoProductsFound() {
		Host host = Host.launch();
		search(host, "zzz");

		assertTrue(host.texts().contains("No Products Found"));
	}

	@Test
	public void aFailedRequestClosesTheProgressAndShowsNoProductsFound() {
		Host host = Host.launch();
		BackendServer.stop();
		try {
			search(host, "latte");
		} finally {
			TestBackend.start();
		}

		assertNull(Host.dialog());
		assertTrue(host.texts().contains("No Products Found"));
	}
}

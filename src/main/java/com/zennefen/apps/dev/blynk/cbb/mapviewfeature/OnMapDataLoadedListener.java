/*
 * Callback that receives MapDataRetriever's response text, or "error?", on the UI thread.
 */
package com.zennefen.apps.dev.blynk.cbb.mapviewfeature;

interface OnMapDataLoadedListener {
	void update(String result);
}

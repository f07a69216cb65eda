package com.zennefen.apps.dev.blynk.cbb.util;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zennefen.apps.dev.blynk.cbb.bean.MapPosition;

import java.util.ArrayList;
import java.util.List;

/**
 * The outlet finder's map: one marker per MapPosition, the camera on the current location (on the
 * first marker when there is no location) at the given zoom.
 */
public class CustomMapFragment extends SupportMapFragment {

	private Location current;
	private List<MapPosition> positions = new ArrayList<MapPosition>();
	private float zoom;

	public static CustomMapFragment newInstance(Activity activity, Location current,
			List<MapPosition> positions, float zoom) {
		CustomMapFragment fragment = new CustomMapFragment();
		fragment.current = current;
		fragment.positions = positions;
		fragment.zoom = zoom;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		GoogleMap map = getMap();
		// The markers are placed when the map is shown, so pin images downloaded after
		// newInstance are used.
		for (MapPosition pos : positions) {
			MarkerOptions marker = new MarkerOptions().position(pos.position).title(pos.title);
			if (pos.imageResource != null)
				marker.icon(BitmapDescriptorFactory.fromBitmap(pos.imageResource));
			map.addMarker(marker);
		}
		LatLng centre = null;
		if (current != null)
			centre = new LatLng(current.getLatitude(), current.getLongitude());
		else if (!positions.isEmpty())
			centre = positions.get(0).position;
		if (centre != null)
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(centre, zoom));
		return view;
	}
}

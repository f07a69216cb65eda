package com.zennefen.apps.dev.blynk.cbb;

import backend.BackendServer;

import com.google.gson.JsonObject;

// Starts the backend stand-in (stubs/backend) once per JVM, for the tests and the AppLauncher.
class TestBackend {

	/** Starts the stand-in with its seed data, and hands over the company of BlankActivity.COMPANY_ID to change. */
	static JsonObject company() {
		start();
		return BackendServer.data().getAsJsonArray("Companies").get(0).getAsJsonObject();
	}

	static void start() {
		try {
			BackendServer.start();
		} catch (Exception e) {
			throw new IllegalStateException("backend stand-in did not start", e);
		}
	}
}

package com.zennefen.apps.dev.blynk.cbb;

import backend.BackendServer;

// Starts the backend stand-in (stubs/backend) once per JVM, for the tests and the AppLauncher.
class TestBackend {

	static void start() {
		try {
			BackendServer.start();
		} catch (Exception e) {
			throw new IllegalStateException("backend stand-in did not start", e);
		}
	}
}

package com.zennefen.apps.dev.blynk.cbb;

import backend.BackendServer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

// Starts the backend stand-in (stubs/backend) once per JVM, for the tests and the AppLauncher.
class TestBackend {

	/** Starts the stand-in with its seed data, and hands over the company of BlankActivity.COMPANY_ID to change. */
	static JsonObject company() {
		start();
		return BackendServer.data().getAsJsonArray("Companies").get(0).getAsJsonObject();
	}

	/** As company(), with the company and its rows moved to the server id `id`: the app, built with
	 * BlankActivity.COMPANY_ID, finds it by that id as its "App". */
	static JsonObject company(String id) {
		JsonObject company = company();
		String built = company.get("Id").getAsString();
		for (Map.Entry<String, JsonElement> table : BackendServer.data().entrySet()) {
			if (!table.getValue().isJsonArray()) continue;
			for (JsonElement row : table.getValue().getAsJsonArray()) {
				JsonElement owner = row.getAsJsonObject().get("CompanyId");
				if (owner != null && owner.isJsonPrimitive() && owner.getAsString().equals(built)) row.getAsJsonObject().addProperty("CompanyId", id);
			}
		}
		company.addProperty("App", built);
		company.addProperty("Id", id);
		return company;
	}

	/** The served row of a table with this Id, for a test to change. */
	static JsonObject row(String table, String id) {
		for (JsonElement e : BackendServer.data().getAsJsonArray(table)) {
			if (id.equals(e.getAsJsonObject().get("Id").getAsString())) return e.getAsJsonObject();
		}
		throw new IllegalArgumentException("no " + id + " in " + table);
	}

	static void start() {
		try {
			BackendServer.start();
		} catch (Exception e) {
			throw new IllegalStateException("backend stand-in did not start", e);
		}
	}
}

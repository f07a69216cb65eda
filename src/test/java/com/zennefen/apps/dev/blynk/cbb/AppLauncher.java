/*
 * Runs the app once through Host.launch and prints the screen it reached to standard output,
 * asserting nothing.
 */
package com.zennefen.apps.dev.blynk.cbb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The start command (README): mvn -B -q test -Dtest=AppLauncher launches the app against the backend stand-in
// and prints the screen it reached.
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void launch() {
		System.out.println(Host.launch().screen());
	}
}

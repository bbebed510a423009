/*
 * Manual entry point that launches the app once, printing the version XML URL and the served
 * folder first and the resource folder once the game view is up.
 */
package com.alterio.lovedance;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches LoveDanceActivity in Robolectric against the stand-in server, printing each
 * screen, until the game view is up. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Rule
	public final AppRun run = new AppRun(true);

	@Test
	public void start() throws Exception {
		System.out.println("server: " + run.url + "version.xml, serving " + run.serverDir);
		run.launch();
		run.waitFor(run::gameShown);
		System.out.println("game view up; resources in " + run.resDir);
	}
}

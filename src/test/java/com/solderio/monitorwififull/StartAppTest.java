/*
 * Launcher smoke test: it asks the package manager for this package's MAIN/LAUNCHER activities,
 * starts each under Robolectric, prints its window content, and checks that exactly two entries
 * open, each label matched to its activity class.
 */
package com.solderio.monitorwififull;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the launcher does: each MAIN/LAUNCHER entry of the manifest is opened with
 * Wi-Fi connected on 127.0.0.1, and what its screen shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

	@Test
	public void launcherOpensBothUnits() throws Exception {
		Phone.wifi(true, "127.0.0.1");
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.solderio.monitorwififull");
		List<ResolveInfo> entries = pm.queryIntentActivities(main, 0);
		List<String> opened = new ArrayList<>();
		for (ResolveInfo entry : entries) {
			// Copying main keeps the action and category, while the explicit class name makes
			// Robolectric start that exact entry.
			Intent intent = new Intent(main).setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
			// setup() runs create, start and resume, so the views exist before the decor view is
			// read.
			Activity screen = Robolectric.buildActivity(Class.forName(entry.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
			String label = entry.loadLabel(pm).toString();
			System.out.println("== " + label + " ==\n" + Phone.shows(screen.getWindow().getDecorView()));
			opened.add(label + ": " + screen.getClass().getSimpleName());
		}
		// The order of query results is not guaranteed, so sorting makes the check independent of
		// it.
		Collections.sort(opened);
		assertEquals(Arrays.asList("Baby's Unit: Transmitter_Setup", "Parent's Unit: Receiver_Setup"), opened);
	}
}

package com.elraria.lookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LookupTest
{
	/** Starts the activity of the manifest's launcher entry, as the phone's launcher does. */
	static Lookup launch() throws Exception
	{
		Intent launcher=RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.elraria.lookup");
		Class<? extends Activity> cls=Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		return (Lookup) Robolectric.buildActivity(cls, launcher).setup().get();
	}

	static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void mainScreenShowsTitlePromptAndButtons() throws Exception
	{
		Lookup lookup=launch();
		assertEquals(lookup.getString(R.string.app_title), text(lookup, R.id.txt_title));
		assertEquals(lookup.getString(R.string.scan_prompt), text(lookup, R.id.scan_type));
		assertEquals(lookup.getString(R.string.scan), text(lookup, R.id.scan_btn));
		assertEquals(lookup.getString(R.string.cancel), text(lookup, R.id.cancel_btn));
		assertTrue(lookup.findViewById(R.id.scan_btn).isEnabled());
		assertEquals(View.VISIBLE, lookup.findViewById(R.id.cancel_btn).getVisibility());
		assertEquals(View.GONE, lookup.findViewById(R.id.result_btn).getVisibility());
	}
}

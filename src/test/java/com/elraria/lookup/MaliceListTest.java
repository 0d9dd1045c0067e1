/*
 * Tests the list of infected apps that Lookup's results button opens. Before each test, two apps
 * whose classes.dex holds one of the two signatures are installed and scanned by Lookup, and the
 * intent Lookup starts is replayed into a MaliceList controller, so every test begins from the
 * same two-app list. The helpers read the ListView's children: child 0 is a header holding the
 * count, and each later child is a row with label, package, uninstall and share views.
 */
package com.elraria.lookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MaliceListTest
{
	@Rule
	public TemporaryFolder tmp=new TemporaryFolder();

	/**
	 * Kept so a test can drive the activity's lifecycle after setup, as the uninstall test does to
	 * make the list reload.
	 */
	private ActivityController<MaliceList> controller;
	private MaliceList list;

	/** Scans two infected apps from Lookup and opens the list that its results button starts. */
	@Before
	public void openResults() throws Exception
	{
		LookupTest.install("com.bad.one", "Bad One", LookupTest.apk(tmp.getRoot(), true, LookupTest.signature(LookupTest.PAOJIAO)), false);
		LookupTest.install("com.bad.two", "Bad Two", LookupTest.apk(tmp.getRoot(), true, LookupTest.signature(LookupTest.GEINIMI)), false);
		Lookup lookup=LookupTest.launch();
		lookup.findViewById(R.id.scan_btn).performClick();
		LookupTest.waitForScan(lookup);
		lookup.findViewById(R.id.result_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent=shadowOf(lookup).getNextStartedActivity();
		assertEquals(MaliceList.class.getName(), intent.getComponent().getClassName());
		// Building from Lookup's own intent hands MaliceList the same extras, including the found
		// package names, that a real press would.
		controller=Robolectric.buildActivity(MaliceList.class, intent).setup();
		list=controller.get();
		// Runs anything posted to the main looper during setup, so the list's children exist
		// before a test reads them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ListView listView()
	{
		return (ListView) list.findViewById(R.id.list_res);
	}

	/** The rows below the header, as "label / package". */
	private List<String> rows()
	{
		List<String> rows=new ArrayList<String>();
		// Starts at 1 to skip the header at child 0.
		for(int i=1;i<listView().getChildCount();i++)
			rows.add(text(listView().getChildAt(i), R.id.text_app)+" / "+text(listView().getChildAt(i), R.id.text_package));
		// Sorting makes the comparison independent of the order in which the list shows the apps.
		Collections.sort(rows);
		return rows;
	}

	private View row(String packageName)
	{
		for(int i=1;i<listView().getChildCount();i++)
			if(text(listView().getChildAt(i), R.id.text_package).equals(packageName))
				return listView().getChildAt(i);
		// Fails the test with the missing package name when no row matches.
		throw new AssertionError(packageName);
	}

	static String text(View row, int id)
	{
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private String header()
	{
		return ((TextView) listView().getChildAt(0)).getText().toString();
	}

	@Test
	public void listShowsCountAndOneRowPerFoundApp()
	{
		assertEquals(list.getString(R.string.scan_result_num, 2), header());
		assertEquals("[Bad One / com.bad.one, Bad Two / com.bad.two]", rows().toString());
	}

	@Test
	public void uninstallStartsDeleteAndDropsTheGoneApp()
	{
		row("com.bad.one").findViewById(R.id.btn_uninstall).performClick();
		Intent delete=shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:com.bad.one", delete.getDataString());

		shadowOf(list.getPackageManager()).deletePackage("com.bad.one");
		// The stop and restart cycle gives the activity a chance to drop apps that are no longer
		// installed, so the header falls from 2 to 1.
		controller.pause().stop().restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(list.getString(R.string.scan_result_num, 1), header());
		assertEquals("[Bad Two / com.bad.two]", rows().toString());
	}

	@Test
	public void shareOffersTheLabelInAChooser()
	{
		row("com.bad.two").findViewById(R.id.btn_share).performClick();
		Intent chooser=shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(list.getString(R.string.share), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		Intent send=chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(list.getString(R.string.share_str, "Bad Two"), send.getStringExtra(Intent.EXTRA_TEXT));
		// Only the chooser is started; the send intent travels inside it and is not started on its
		// own.
		assertNull(shadowOf(list).getNextStartedActivity());
	}
}

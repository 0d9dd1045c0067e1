/*
 * Tests Lookup's update check and download against a local HTTP server that serves the files of a
 * temporary folder. check() writes the reply to lookup_update, stores its URL under version_url,
 * picks the check-update menu item and waits until the waiting dialog closes. Replies are fields
 * a, b and c joined by ";;". A reply with a:=2 opens the update dialog while a:=1 does not, b
 * points at the APK and c is stored as the next version_url. The download tests mount storage, set
 * the installed app's and the archive's signatures, and expect either the installer intent or the
 * file's deletion.
 */
package com.elraria.lookup;

import static com.elraria.lookup.LookupTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;

import com.elraria.lookup.updater.PreferencesWrapper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest
{
	@Rule
	public TemporaryFolder tmp=new TemporaryFolder();

	private HttpServer server;
	private String base;
	private final byte[] apkBytes=new byte[20000];

	@Before
	public void startServer() throws Exception
	{
		// Port 0 lets the server take a free port, and base is built from the port it actually
		// got.
		server=UpdateServer.start(tmp.getRoot(), 0);
		base="http://127.0.0.1:"+server.getAddress().getPort()+"/";
		for(int i=0;i<apkBytes.length;i++)
			apkBytes[i]=(byte) (i*31);
		Files.write(new File(tmp.getRoot(), "lookup.apk").toPath(), apkBytes);
	}

	@After
	public void stopServer()
	{
		server.stop(0);
	}

	/** Serves reply as the version file, points version_url at it and picks "check update" in Lookup's menu. */
	private Lookup check(String reply) throws Exception
	{
		Files.write(new File(tmp.getRoot(), "lookup_update").toPath(), reply.getBytes());
		// Stored before launch so the check reads this URL.
		new PreferencesWrapper(RuntimeEnvironment.getApplication()).setStringValueAndCommit("version_url", base+"lookup_update");
		Lookup lookup=LookupTest.launch();
		// Item 1 is asserted to be the check-update entry before it is selected.
		MenuItem checkUpdate=shadowOf(lookup).getOptionsMenu().findItem(1);
		assertEquals(lookup.getString(R.string.check_update), checkUpdate.getTitle().toString());
		assertTrue(lookup.onOptionsItemSelected(checkUpdate));
		AlertDialog waiting=ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(waiting.isShowing());
		assertEquals(lookup.getString(R.string.waiting), shadowOf(waiting).getMessage().toString());
		// waitFor keeps the main looper running, so the check's result can reach the UI and close
		// the dialog.
		waitFor(() -> !waiting.isShowing());
		return lookup;
	}

	/** Answers OK in the update dialog that a newer version opens. */
	private Lookup acceptUpdate() throws Exception
	{
		// Version 2 opens the update dialog, while the version 1 reply in the test below does not.
		Lookup lookup=check("a:=2;;b:="+base+"lookup.apk;;c:=");
		AlertDialog update=ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(update.isShowing());
		assertEquals(lookup.getString(R.string.update_available), shadowOf(update).getMessage().toString());
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return lookup;
	}

	@Test
	public void sameVersionUnreadableReplyOrNoServerSayNoUpdate() throws Exception
	{
		String[] replies={"a:=1;;b:="+base+"lookup.apk;;c:=", "no version here"};
		for(String reply : replies)
		{
			// Clears earlier toasts so the toast read afterwards belongs to this check.
			ShadowToast.reset();
			Lookup lookup=check(reply);
			assertEquals(reply, lookup.getString(R.string.no_update), ShadowToast.getTextOfLatestToast());
		}
		// With the server gone the request fails, and even a newer version in the reply must end
		// in the no-update toast.
		server.stop(0);
		ShadowToast.reset();
		Lookup lookup=check("a:=2;;b:=;;c:=");
		assertEquals(lookup.getString(R.string.no_update), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void replyWithNextUrlStoresItAsVersionUrl() throws Exception
	{
		check("a:=1;;b:=;;c:="+base+"next_update");
		// The c field replaces version_url in the stored preferences.
		assertEquals(base+"next_update", new PreferencesWrapper(RuntimeEnvironment.getApplication()).getStringValue("version_url", null));
	}

	@Test
	public void newerVersionOpensTheUpdateDialogAndOkWithoutSdCardFetchesNothing() throws Exception
	{
		Lookup lookup=acceptUpdate();
		assertEquals(lookup.getString(R.string.no_sdcard_prompt), ShadowToast.getTextOfLatestToast());
		// Storage is never mounted in this test, so OK shows the no-SD-card toast and no file is
		// written.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "nduoalookup.apk").exists());
	}

	/** Mounts the SD card, leaves an older and larger file at the save path, records the app's signature and the archive's, and answers OK to a newer version. */
	private File download(String signature) throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File apk=new File(Environment.getExternalStorageDirectory(), "nduoalookup.apk");
		// Twice the download's size, so a file that is appended to or left in place cannot equal
		// apkBytes.
		Files.write(apk.toPath(), new byte[apkBytes.length*2]);
		PackageManager pm=RuntimeEnvironment.getApplication().getPackageManager();
		// The installed app's signature; download() either gives the archive the same signature or
		// a different one.
		shadowOf(pm).getInternalMutablePackageInfo("com.elraria.lookup").signatures=new Signature[] {new Signature("0a0b0c")};
		PackageInfo archive=new PackageInfo();
		archive.packageName="com.elraria.lookup";
		archive.signatures=new Signature[] {new Signature(signature)};
		// Binds the archive info to the save path, so the signature read from the downloaded file
		// is the one given here.
		shadowOf(pm).setPackageArchiveInfo(apk.getPath(), archive);
		Lookup lookup=acceptUpdate();
		assertEquals(lookup.getString(R.string.update_background), ShadowToast.getTextOfLatestToast());
		return apk;
	}

	@Test
	public void downloadOfOwnSignedApkReplacesAnOlderFileAndStartsTheInstaller() throws Exception
	{
		File apk=download("0a0b0c");
		// The installer is started from the application context, so that is where the test waits
		// for it.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()!=null);
		Intent install=shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("file://"+apk.getAbsolutePath(), install.getDataString());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// An exact match shows the older, larger file was replaced rather than extended.
		assertArrayEquals(apkBytes, Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void downloadWithAnotherSignatureIsDeleted() throws Exception
	{
		// The older file that stands there before makes its deletion mark the end of the download.
		File apk=download("0d0e0f");
		// Only the rejected download's deletion removes the pre-written file, so its absence marks
		// the end.
		waitFor(() -> !apk.exists());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}

package com.elraria.lookup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LookupTest
{
	// Lookup's two encoded signatures, copied as they stand; they are only decoded at run time.
	static final String PAOJIAO="MBAjBAvBAtBAvAAhBAuBAkBAyBAvBApBAkBAvAAtBAhBApBAuBAvAAUBABBAOBADBABBAjBA0BApBA2BApBA0BA5BA";
	static final String GEINIMI="jBAvBAtBAuAAnBAlBApBAuBApBAtBApBAuAAjBA1BAzBA0BAvBAtBAuAAHBAvBAvBAnBAsBAlBALBAlBA5BAiBAvBAhBAyBAkBA";

	@Rule
	public TemporaryFolder tmp=new TemporaryFolder();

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

	static byte[] signature(String encoded) throws Exception
	{
		return Base64Util.FromMyBase64String(encoded).getBytes();
	}

	static byte[] concat(byte[]... parts)
	{
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		for(byte[] part : parts)
			out.writeBytes(part);
		return out.toByteArray();
	}

	/** Writes an apk whose manifest asks for SEND_SMS (as UTF-16LE) or not; a null dex leaves out classes.dex. */
	static File apk(File dir, boolean sendSms, byte[] dex) throws Exception
	{
		File file=File.createTempFile("app", ".apk", dir);
		try(ZipOutputStream zip=new ZipOutputStream(new FileOutputStream(file)))
		{
			zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
			String permission=sendSms ? "android.permission.SEND_SMS" : "android.permission.INTERNET";
			zip.write(concat(new byte[300], permission.getBytes(StandardCharsets.UTF_16LE), new byte[40]));
			if(dex!=null)
			{
				zip.putNextEntry(new ZipEntry("classes.dex"));
				zip.write(dex);
			}
		}
		return file;
	}

	static void install(String packageName, String label, File apk, boolean system)
	{
		PackageInfo pi=new PackageInfo();
		pi.packageName=packageName;
		pi.applicationInfo=new ApplicationInfo();
		pi.applicationInfo.packageName=packageName;
		pi.applicationInfo.sourceDir=apk.getAbsolutePath();
		pi.applicationInfo.nonLocalizedLabel=label;
		pi.applicationInfo.flags=system ? ApplicationInfo.FLAG_SYSTEM : 0;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
	}

	/** Runs the main looper until condition holds, for ten seconds at most. */
	static void waitFor(BooleanSupplier condition) throws Exception
	{
		for(int i=0;i<1000 && !condition.getAsBoolean();i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Waits until the scan thread's end has been shown. */
	static void waitForScan(Lookup lookup) throws Exception
	{
		waitFor(() -> lookup.findViewById(R.id.scan_btn).isEnabled());
		assertEquals(lookup.getString(R.string.scan_done), text(lookup, R.id.scan_type));
	}

	/** Presses Scan, then gives what results() gives. */
	static String[] scan(Lookup lookup) throws Exception
	{
		lookup.findViewById(R.id.scan_btn).performClick();
		return results(lookup);
	}

	/** Waits for the end of the scan and gives the found package names that the results button hands on. */
	static String[] results(Lookup lookup) throws Exception
	{
		waitForScan(lookup);
		if(lookup.findViewById(R.id.result_btn).getVisibility()!=View.VISIBLE)
			return new String[0];
		lookup.findViewById(R.id.result_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(lookup).getNextStartedActivity().getStringArrayListExtra("dirs").toArray(new String[0]);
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

	@Test
	public void scanFindsBothFamilies() throws Exception
	{
		File clean=apk(tmp.getRoot(), true, new byte[5000]);
		install("com.clean.one", "Clean One", clean, false);
		install("com.bad.paojiao", "Bad One", apk(tmp.getRoot(), true, concat(new byte[100], signature(PAOJIAO))), false);
		install("com.clean.two", "Clean Two", clean, false);
		install("com.bad.geinimi", "Bad Two", apk(tmp.getRoot(), true, concat(signature(GEINIMI), new byte[100])), false);
		Lookup lookup=launch();

		View scanButton=lookup.findViewById(R.id.scan_btn);
		scanButton.performClick();
		assertFalse(scanButton.isEnabled());
		assertEquals(lookup.getString(R.string.scanning), text(lookup, R.id.scan_btn));
		// The line below Scan shows the first app's path once its message is handled.
		for(int i=0;i<3000 && text(lookup, R.id.scan_type).equals(lookup.getString(R.string.scan_prompt));i++)
		{
			if(shadowOf(Looper.getMainLooper()).isIdle())
				Thread.sleep(1);
			else
				shadowOf(Looper.getMainLooper()).runOneTask();
		}
		String line=text(lookup, R.id.scan_type);
		assertTrue(line.startsWith(lookup.getString(R.string.scanning)));
		assertTrue(new File(line.substring(lookup.getString(R.string.scanning).length())).isFile());

		waitForScan(lookup);
		assertTrue(scanButton.isEnabled());
		assertEquals(lookup.getString(R.string.scan), text(lookup, R.id.scan_btn));
		assertEquals(lookup.getString(R.string.scan_result_num, 2), text(lookup, R.id.scan_result));
		assertEquals(View.VISIBLE, lookup.findViewById(R.id.result_btn).getVisibility());
	}

	@Test
	public void scanFlagsNothingWithoutBothPermissionAndSignature() throws Exception
	{
		install("com.clean", "Clean", apk(tmp.getRoot(), true, new byte[5000]), false);
		install("com.system.bad", "System", apk(tmp.getRoot(), true, signature(PAOJIAO)), true);
		install("com.no.sms", "No SMS", apk(tmp.getRoot(), false, signature(GEINIMI)), false);
		install("com.no.dex", "No dex", apk(tmp.getRoot(), true, null), false);
		Lookup lookup=launch();

		assertEquals(0, scan(lookup).length);
		assertEquals(lookup.getString(R.string.scan_no_result), text(lookup, R.id.scan_result));
		assertEquals(View.GONE, lookup.findViewById(R.id.result_btn).getVisibility());
	}

	@Test
	public void cancelEndsTheScanEarlyAndASecondPressDuringAScanIsIgnored() throws Exception
	{
		File bad=apk(tmp.getRoot(), true, signature(GEINIMI));
		File clean=apk(tmp.getRoot(), true, new byte[64*1024]);
		install("com.aa.bad", "Bad First", bad, false);
		for(int i=0;i<300;i++)
			install(String.format("com.clean.app%03d", i), "Clean", clean, false);
		install("com.zz.bad", "Bad Last", bad, false);
		Lookup lookup=launch();

		lookup.findViewById(R.id.scan_btn).performClick();
		lookup.findViewById(R.id.cancel_btn).performClick();
		assertFalse(Arrays.asList(results(lookup)).contains("com.zz.bad"));

		// scan() presses Scan once more while this long scan runs: a second scan would count com.aa.bad twice.
		lookup.findViewById(R.id.scan_btn).performClick();
		assertEquals("[com.aa.bad, com.zz.bad]", Arrays.toString(scan(lookup)));
	}

	@Test
	public void searchFindsSignaturesAcrossBufferEdgesAndAfterPartialPrefixes() throws Exception
	{
		byte[] paojiao=signature(PAOJIAO);
		byte[] geinimi=signature(GEINIMI);
		// BufferedZipStream reads 4 KB at a time: this signature starts 10 bytes before the edge.
		install("com.edge", "Edge", apk(tmp.getRoot(), true, concat(new byte[4096-10], paojiao)), false);
		// A repeat of all but the last byte stands right before the signature.
		install("com.prefix", "Prefix", apk(tmp.getRoot(), true,
				concat(new byte[7], Arrays.copyOf(geinimi, geinimi.length-1), geinimi)), false);
		install("com.cut", "Cut", apk(tmp.getRoot(), true, Arrays.copyOf(paojiao, paojiao.length-1)), false);
		Lookup lookup=launch();

		String[] found=scan(lookup);
		Arrays.sort(found);
		assertEquals("[com.edge, com.prefix]", Arrays.toString(found));
	}

	@Test
	public void base64UtilDecodesGroupsOfThreeAndRejectsOthers() throws Exception
	{
		assertEquals("\u0001\u1000", Base64Util.FromMyBase64String("BAAAAB"));
		for(String bad : new String[] {"BA", "BA="})
		{
			try
			{
				Base64Util.FromMyBase64String(bad);
				fail(bad);
			} catch (Exception e)
			{
				assertEquals("not elraria base64 format", e.getMessage());
			}
		}
	}
}

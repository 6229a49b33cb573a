/*
 * Exercises the image loader that DalririoApplication configures against BackendServer, checking
 * which of the memory cache, disc cache or network serves each request by counting server
 * requests. The loader is a singleton whose caches outlive each test, so setUp empties both and
 * resets the server before any test runs. Listeners append to the shared events list, and
 * Host.runUntil spins the main looper until the expected entry appears. check() writes a cached
 * image list with a chosen version and rebuilds Constants, so the image checker compares it with
 * the server's list and decides whether to clear the caches.
 */
package com.dalririo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.ImageView;

import com.cyvivik.feedget.cachemanager.KTCacheManager;
import com.cyvivik.feedget.imageloader.KTDisplayImageOption;
import com.cyvivik.feedget.imageloader.KTImageLoader;
import com.cyvivik.feedget.imageloader.KTImageLoaderGetListener;
import com.cyvivik.feedget.imageloader.KTImageLoaderListener;
import com.cyvivik.feedget.imageloader.utils.KTStorageUtils;
import com.dalririo.business.Constants;
import com.dalririo.business.ImageInformation;
import com.dalririo.handler.ImageUpdateHandler;
import com.dalririo.stub.BackendServer;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** The image loader set up by DalririoApplication, and ImageChecker's cache rule. */
@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

	/**
	 * Ends in a slash, while the checker's stored links are compared without it, so the assertion
	 * on the stored URL takes off the last character.
	 */
	private static final String IMAGES = "http://api.positions.example/dalririo/images/mres/";
	private static final String URL = IMAGES + "imgpos_1.png";

	private final Application app = RuntimeEnvironment.getApplication();
	private final KTImageLoader loader = KTImageLoader.getInstance();
	/**
	 * The icon is shown as the stub until a bitmap arrives and stays if loading fails; both caches
	 * are on, so the two cache cases below can be told apart.
	 */
	private final KTDisplayImageOption options = new KTDisplayImageOption.Builder().showStubImage(R.drawable.icon)
			.cacheInMemory().cacheOnDisc().build();
	/**
	 * Synchronized because loader callbacks may append while the test thread reads or clears the
	 * list.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	@Before
	public void setUp() {
		// Resetting makes downloads() count only this test's requests, starting from zero.
		BackendServer.start().reset();
		loader.clearMemoryCache();
		// With both caches empty, the first display in each test has to go to the server.
		loader.clearDiscCache();
	}

	@Test
	public void imagesAreDownloadedOnceThenComeFromTheCaches() {
		ImageView view = new ImageView(app);
		loader.displayImage(URL, view, options, listener("view"));
		// The stub is already set when displayImage returns, before any download has finished.
		assertEquals(R.drawable.icon, shadowOf(view.getDrawable()).getCreatedFromResId());
		Host.runUntil(() -> events.contains("view complete"), 30000);
		// The served image is 64 pixels wide, so this width shows the downloaded bitmap replaced
		// the stub.
		assertEquals(64, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
		assertEquals(1, downloads(URL));

		// Memory cache: at once
		ImageView again = new ImageView(app);
		loader.displayImage(URL, again, options, listener("again"));
		// There is no runUntil before this check and no "again started" entry, so a memory hit
		// completes during displayImage and skips the started callback.
		assertEquals(Arrays.asList("view started", "view complete", "again complete"), events);
		assertEquals(64, ((BitmapDrawable) again.getDrawable()).getBitmap().getWidth());

		// Disc cache, reported through the get listener
		loader.clearMemoryCache();
		events.clear();
		KTImageLoaderGetListener get = getListener();
		// getImage returns null when the bitmap is not in memory; the result then comes only
		// through the get listener.
		assertNull(loader.getImage(URL, options, get));
		Host.runUntil(() -> events.contains("get complete " + URL + " 64"), 30000);
		// The count stays at 1 because the bitmap came back from the disc cache, not from the
		// server.
		assertEquals(1, downloads(URL));

		// Both caches cleared: downloaded again
		loader.clearMemoryCache();
		loader.clearDiscCache();
		events.clear();
		loader.getImage(URL, options, get);
		Host.runUntil(() -> events.contains("get complete " + URL + " 64"), 30000);
		// With both caches empty the image is fetched again, so the count rises from 1 to 2.
		assertEquals(2, downloads(URL));

		// A failed download keeps the stub and calls the failed callbacks
		String missing = IMAGES + "imgpos_2.png";
		// From here on the server answers 404 for any request that matches this file name.
		BackendServer.start().setStatus("imgpos_2.png", 404);
		ImageView failed = new ImageView(app);
		loader.displayImage(missing, failed, options, listener("failed"));
		loader.getImage(missing, options, get);
		// Both the display listener and the get listener must report the failure.
		Host.runUntil(() -> events.contains("failed failed") && events.contains("get failed " + missing), 30000);
		assertEquals(R.drawable.icon, shadowOf(failed.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void imageCheckerClearsTheCachesOnlyWhenACachedVersionDiffers() {
		ImageView view = new ImageView(app);
		loader.displayImage(URL, view, options, listener("first"));
		Host.runUntil(() -> events.contains("first complete"), 30000);

		// The server's lists give version 1 for their entries, so version 1 counts as unchanged.
		check(1); // same version as the server's
		loader.displayImage(URL, new ImageView(app), options, listener("same"));
		// Checked without waiting: an unchanged version leaves the memory cache filled, so the
		// display completes at once.
		assertTrue(events.contains("same complete"));
		assertEquals(1, downloads(URL));
		// After the check, the checker holds the server's 14 entries in place of the one-entry
		// list that check() stored.
		assertEquals(14, Constants.checker.currentImages.size());
		assertEquals(IMAGES.substring(0, IMAGES.length() - 1),
				Constants.checker.currentImages.get(Constants.checker.findImage("1")).getUrl());

		check(2); // newer than the server's
		loader.displayImage(URL, new ImageView(app), options, listener("newer"));
		// Version 2 differs, so the caches were cleared and the display must start a download
		// rather than complete at once.
		assertTrue(events.contains("newer started"));
		Host.runUntil(() -> events.contains("newer complete"), 30000);
		assertEquals(2, downloads(URL));

		check(0); // older than the server's
		loader.displayImage(URL, new ImageView(app), options, listener("older"));
		Host.runUntil(() -> events.contains("older complete"), 30000);
		// A lower version also counts as different, so the count goes from 2 to 3.
		assertEquals(3, downloads(URL));
	}

	@Test
	public void imageListVersionsAreReadWhole() throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		ImageUpdateHandler handler = new ImageUpdateHandler();
		reader.setContentHandler(handler);
		reader.parse(new InputSource(new StringReader(
				"<images><position><posID>1</posID><link>" + IMAGES + "</link><version>\n 12 \n</version></position></images>")));
		assertEquals(12, handler.getParsedData().get(0).getVersion());
	}

	@Test
	public void discCacheIsOnExternalStorageOnlyWhenItIsWritable() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertEquals(new File(Environment.getExternalStorageDirectory(), "cache/img"),
				KTStorageUtils.getCacheDirectory(app, "cache/img"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		// When external storage is mounted read-only, the cache directory falls back to the app's
		// own cache dir.
		assertEquals(app.getCacheDir(), KTStorageUtils.getCacheDirectory(app, "cache/img"));
	}

	/** Keeps an image list where position 1 has the given version, then creates the constants. */
	private void check(int version) {
		ImageInformation image = new ImageInformation();
		image.setName("1");
		image.setVersion(version);
		ArrayList<ImageInformation> list = new ArrayList<ImageInformation>(Collections.singletonList(image));
		// Stored under the key the checker reads, in the cache named by
		// DalririoApplication.KEY_CACHE.
		KTCacheManager.getCacheManager(DalririoApplication.KEY_CACHE, app).cacheObject(list, "KEY_IMGLIST");
		// Clearing first makes checkConstants build a new checker that reads the list just stored.
		new Constants().clearConstants();
		Constants.checkConstants(app);
	}

	private int downloads(String url) {
		return Collections.frequency(BackendServer.start().getRequests(), url.substring("http://".length()));
	}

	private KTImageLoaderListener listener(final String name) {
		return new KTImageLoaderListener() {
			public void onLoadingStarted() {
				events.add(name + " started");
			}

			public void onLoadingComplete() {
				events.add(name + " complete");
			}

			public void onLoadingFailed() {
				events.add(name + " failed");
			}
		};
	}

	private KTImageLoaderGetListener getListener() {
		return new KTImageLoaderGetListener() {
			public void onLoadingStarted(String url) {
				events.add("get started " + url);
			}

			public void onLoadingComplete(String url, Bitmap bmp) {
				events.add("get complete " + url + " " + bmp.getWidth());
			}

			public void onLoadingFailed(String url) {
				events.add("get failed " + url);
			}
		};
	}
}

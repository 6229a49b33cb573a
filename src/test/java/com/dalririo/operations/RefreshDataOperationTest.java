/*
 * Sends a vote and a view for position 3 to the stub server, then runs RefreshDataOperation
 * offline and online and reads the position's counts back through the provider. Offline, the
 * installed zero counts stay. Online, the server's counts replace them: for position 3 from what
 * was just sent, and for position 8 from the stub's own data.
 */
package com.dalririo.operations;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.dalririo.Host;
import com.dalririo.provider.DalririoProviderTest;
import com.dalririo.stub.BackendServer;
import com.dalririo.utils.UserPositionData;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The server's vote and view counts are written into the positions. */
@RunWith(RobolectricTestRunner.class)
public class RefreshDataOperationTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private void refresh() {
		final boolean[] done = { false };
		CacheOperationTest.run(new RefreshDataOperation(app, false) {
			@Override
			protected void onPostExecute(Object result) {
				done[0] = true;
			}
		}, done);
	}

	private List<String> counts(int posId) {
		// Concatenates average, vote count and view count into one string per row, for example
		// "4.0/1/1" for one vote of 4 and one view. A posId with no row gives an empty list.
		Cursor c = app.getContentResolver().query(Uri.parse("content://com.dalririo.provider/position"),
				new String[] { "AVGVOTE || '/' || NBVOTES || '/' || NBVIEWS AS counts" }, "POSID = ?", new String[] { "" + posId }, null);
		return DalririoProviderTest.column(c, "counts");
	}

	@Test
	public void refreshWritesTheServersCounts() {
		final BackendServer server = BackendServer.start();
		server.reset();
		DalririoProviderTest.install(app.getContentResolver());
		UserPositionData.addVoteToPosition(app, 3, 4);
		UserPositionData.addViewToPosition(app, 3);
		// Waits until the server holds both, because the refresh below reads them back from it.
		Host.runUntil(() -> server.getVotes().containsKey(3) && server.getViews().containsKey(3), 20000);

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// Dropping the active network makes the refresh find no connection, so it writes nothing
		// and the counts keep their installed values.
		shadowOf(cm).setActiveNetworkInfo(null);
		refresh();
		assertEquals(List.of("0.0/0/0"), counts(3));

		shadowOf(cm).setActiveNetworkInfo(online);
		refresh();
		assertEquals(List.of("4.0/1/1"), counts(3));
		assertEquals(List.of("3.75/16/210"), counts(8));
	}
}

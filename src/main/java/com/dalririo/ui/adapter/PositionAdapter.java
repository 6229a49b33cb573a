/*
 * Binds position rows from a cursor to list rows showing a rank, a name, a thumbnail and either a
 * vote summary or a view count. The mode passed to the constructor picks which statistic is shown.
 * newView inflates each row and caches its child views in a holder. bindView reads the name, tag
 * and statistics from the cursor, requests the thumbnail through the image loader, and takes the
 * rank from the cursor position. getItemId returns the POSID column instead of the position.
 */
package com.dalririo.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dalririo.R;
import com.dalririo.business.Constants;
import com.cyvivik.feedget.imageloader.KTDisplayImageOption;
import com.cyvivik.feedget.imageloader.KTImageLoader;

import java.text.DecimalFormat;
import java.util.Locale;

public class PositionAdapter extends CursorAdapter {
	
	private static final String		TAG							= "PositionAdapter";
	private static final boolean	DEBUG_MODE					= false;
	
	public static final int			MODE_VIEW					= 1;
	public static final int			MODE_NOTE					= 2;

	/**
	 * Fixed at construction. Any value other than MODE_VIEW or MODE_NOTE hides the rank view.
	 */
	private int mMode;
	
	private LayoutInflater			mInflater;
	
	private Context					mCtx;

	private KTImageLoader	imageLoader	= KTImageLoader.getInstance();

	/**
	 * Shows the app icon while a thumbnail loads and caches loaded images on disc and in memory.
	 */
	private KTDisplayImageOption	options;

	/**
	 * Groups digits in threes with the default locale's separator. For example, 1234567 becomes
	 * "1,234,567" in an English locale.
	 */
	private DecimalFormat nf = new DecimalFormat("#,###,###");
	
	private class ViewHolder {
		ImageView	mImage;

		TextView	mRank;

		TextView	mLabel;

		RatingBar	mRatingBar;
		
		TextView	mVote;
	}

	public PositionAdapter(Context context, Cursor c, int mode) {
		super(context, c, 0);
		mCtx = context;
		mMode = mode;
		
		options = new KTDisplayImageOption.Builder()
			.showStubImage(R.drawable.icon) .cacheOnDisc().cacheInMemory().build();
			
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final View convertView = mInflater.inflate(
				R.layout.position_row_stats, parent, false);

		ViewHolder holder = new ViewHolder();
		holder.mImage = (ImageView) convertView.findViewById(R.id.imgPos1);
		holder.mRank = (TextView) convertView.findViewById(R.id.txtPosition);
	
		holder.mLabel = (TextView) convertView.findViewById(R.id.lblPos1);
		holder.mRatingBar = (RatingBar) convertView.findViewById(R.id.rtOverAllVote);
		holder.mVote = (TextView) convertView.findViewById(R.id.lblVote);
		
		convertView.setTag(holder);
		
		return convertView;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		final ViewHolder holder = (ViewHolder) view.getTag();

		final String pos_name = cursor.getString(cursor.getColumnIndex("NAME"));
		final String pos_tag = cursor.getString(cursor
				.getColumnIndex("DEFNAME"));
		
		final int pos_nbPoll = cursor.getInt(cursor
				.getColumnIndex("NBVOTES"));
		
		final int pos_avgNote = cursor.getInt(cursor
				.getColumnIndex("AVGVOTE"));
		
		final int pos_nbView = cursor.getInt(cursor
				.getColumnIndex("NBVIEWS"));
		
		// Shows 1500 votes as "1,500 Vote(s)". In MODE_VIEW this text is replaced further down.
		holder.mVote.setText(nf.format(pos_nbPoll) + " Vote(s)");
		// The average is read as an int, so the rating is always a whole number of stars.
		holder.mRatingBar.setRating(pos_avgNote);
		
		
		final Locale l = Locale.getDefault();
		// Any default language containing "de" gets a smaller label size in scaled pixels. Other
		// languages keep the layout's size.
		if(l.getLanguage().contains("de")) {
			holder.mLabel.setTextSize(15);
		}
		
		holder.mLabel.setText(pos_name);

		// The lookup key drops "pos_" but the file name keeps the full tag, e.g. "pos_12" loads
		// <url>/imgminpos_12.png. With no checker or a -1 index no image is requested, and the row
		// shows none.
		holder.mImage.setImageDrawable(null);
		// Clearing the drawable first stops a recycled row from briefly showing another position's
		// thumbnail.
		holder.mImage.setTag(null);
		if (Constants.checker != null) {				
			final Integer ind = Constants.checker.findImage(pos_tag
					.replace("pos_", ""));
			if (ind != -1 && Constants.checker.currentImages != null) {
				final String url = new StringBuilder(String.valueOf(Constants.checker
						.currentImages.get(ind.intValue()).getUrl()))
						.append("/imgmin").append(pos_tag).append(".png")
						.toString();
				
				imageLoader.displayImage(url, holder.mImage, options);		
			}
		}
		
		if (mMode == MODE_NOTE) {
			// The rank follows the cursor's own order, so the third row shows "3" whatever its
			// POSID is.
			holder.mRank.setText(Integer.toString(cursor.getPosition() + 1));	
		} else if (mMode == MODE_VIEW) {
			holder.mRank.setText(Integer.toString(cursor.getPosition() + 1));	
			// View mode hides the rating and overwrites the vote text with the view count, for
			// example "42" followed by the localized view string.
			holder.mRatingBar.setVisibility(View.GONE);
			holder.mVote.setText(Integer.toString(pos_nbView) + " " + mCtx.getString(R.string.view));
		} else {
			// Only reached for an unrecognized mode, so that adapter never shows a rank.
			holder.mRank.setVisibility(View.GONE);
		}
	}
	
	@Override
	public long getItemId(int position) {
		final Cursor data = getCursor();
		if (data != null && data.moveToPosition(position)) {
			return data.getLong(data.getColumnIndex("POSID"));
		} else {
			// -1 when there is no cursor or the position is outside it.
			return -1;
		}
	}
}

/*
 * Binds category rows from a cursor to list rows that show a label, an optional count and a remote
 * image. newView inflates each row and keeps its child views in a holder stored as the view tag,
 * and bindView reads that holder back to fill it. The count comes from a second cursor set through
 * setCursorPositonCount, which is scanned again on every bind. Replacing that cursor invalidates
 * the data set, so the visible rows are bound again with the new counts.
 */
package com.dalririo.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalririo.R;
import com.dalririo.business.Constants;
import com.cyvivik.feedget.imageloader.KTDisplayImageOption;
import com.cyvivik.feedget.imageloader.KTImageLoader;

public class CategoryAdapter extends CursorAdapter {
		private static final String				TAG				= "CategoryAdapter";
		private static final boolean			DEBUG_MODE		= false;
		private KTImageLoader					imageLoader		= KTImageLoader.getInstance();
		private LayoutInflater					mInflater;
		/**
		 * Second cursor with CATEGORIES and nbPos columns. It stays null until
		 * setCursorPositonCount is called, and until then every row hides its count.
		 */
		private Cursor							mPositionCount;

		/**
		 * Shows the app icon while an image loads and keeps loaded images cached on disc and in
		 * memory.
		 */
		private KTDisplayImageOption			options			= new KTDisplayImageOption.Builder()
																		.showStubImage(R.drawable.icon)
																		.cacheOnDisc()
																		.cacheInMemory()
																		.build();

		/**
		 * Filled once in newView so that bindView, which runs for every recycled row, skips the
		 * findViewById lookups.
		 */
		private class ViewHolder {
			RelativeLayout	mContainer;

			ImageView		mImage;

			TextView		mNumber;

			TextView		mLabel;
		}

		/**
		 * Flags 0 turn off both auto-requery and content-observer registration, so new data
		 * reaches the adapter only through swapCursor or changeCursor.
		 */
		public CategoryAdapter(Context context, Cursor c) {
			super(context, c, 0);			
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public Cursor swapCursor(Cursor newCursor) {
			return super.swapCursor(newCursor);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// The parent supplies the layout params, and attachToRoot is false because the list
			// view attaches the row itself.
			final View convertView = mInflater
					.inflate(R.layout.category_row, parent, false);

			ViewHolder holder = new ViewHolder();
			holder.mContainer = (RelativeLayout) convertView
					.findViewById(R.id.cat01);
			holder.mImage = (ImageView) convertView
					.findViewById(R.id.imgCat1);
			holder.mNumber = (TextView) convertView
					.findViewById(R.id.txtPosNumber1);
			holder.mLabel = (TextView) convertView
					.findViewById(R.id.lblCat1);
			convertView.setTag(holder);
			
			return convertView;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The tag is the holder set in newView, because the adapter binds only views it
			// created there.
			final ViewHolder holder = (ViewHolder) view.getTag();

			final int idCat = cursor.getInt(cursor
					.getColumnIndex("_id"));
			final String label = cursor.getString(cursor
					.getColumnIndex("NAME"));
			final String tag = cursor.getString(cursor
					.getColumnIndex("DEFNAME"));

			// Set on every bind because a recycled row keeps whatever state its last bind left
			// behind.
			holder.mContainer.setVisibility(View.VISIBLE);
			holder.mLabel.setText(label);
			
	        // Linear scan of the count cursor for the first row whose CATEGORIES equals this row's
	        // _id. Without a matching row the number stays hidden.
	        holder.mNumber.setVisibility(View.GONE);
	        // moveToFirst fails on an empty cursor as well as a null one, so the else branch also
	        // covers a count cursor with no rows.
	        if (mPositionCount!=null && mPositionCount.moveToFirst()) {
				do {
					if (mPositionCount.getInt(mPositionCount.getColumnIndex("CATEGORIES")) == idCat)
					{
						final int nbPos = mPositionCount.getInt(mPositionCount.getColumnIndex("nbPos"));
						holder.mNumber.setVisibility(View.VISIBLE);
						holder.mNumber.setText(Integer.toString(nbPos));
						break;
						}
		        } while (mPositionCount.moveToNext()); 
	        } else {
	        	holder.mNumber.setVisibility(View.GONE);
	        }
			
			// The lookup key drops "cat_" but the file name keeps the full tag, e.g. "cat_3" looks
			// up "3" and loads <url>/imgcat_3.png. With no checker or a -1 index no image is
			// requested, and the row shows none.
			holder.mImage.setImageDrawable(null);
			// Clearing the drawable first stops a recycled row from showing the previous
			// category's image while the new one loads.
			holder.mImage.setTag(null);
			if (Constants.checker != null) {
				final Integer ind = Constants.checker.findImage(tag
						.replace("cat_", ""));
				if (ind != -1 && Constants.checker.currentImages != null) {
					// String.valueOf turns a null URL into "null", so the builder always gets a
					// string.
					final String url = new StringBuilder(String.valueOf(Constants.checker
							.currentImages.get(ind.intValue()).getUrl()))
							.append("/img").append(tag).append(".png")
							.toString();

					imageLoader.displayImage(url, holder.mImage, options);
				}
			}
		}

		@Override
		public long getItemId(int position) {
			final Cursor data = getCursor();
			if (data != null && data.moveToPosition(position)) {
				// The id comes from the CATEGORY column, not the row position. It is -1 when there
				// is no cursor or the position is out of range.
				return data.getLong(data
						.getColumnIndex("CATEGORY"));
			} else {
				return -1;
			}
		}

		/**
		 * notifyDataSetInvalidated makes the list rebind its rows, so the new counts appear
		 * without swapping the main cursor.
		 */
		public void setCursorPositonCount(Cursor data) {
			mPositionCount = data;
			notifyDataSetInvalidated();
		}
		
}

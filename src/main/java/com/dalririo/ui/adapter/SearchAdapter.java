/*
 * Supplies autocomplete suggestions of position names from the content provider. When the user
 * types, filtering calls runQueryOnBackgroundThread, which asks for rows whose localized NAME
 * contains the typed text. Each result row shows NAME in a one-line dropdown item. convertToString
 * returns the same NAME, which is the text placed in the field when a suggestion is picked.
 */
package com.dalririo.ui.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.TextView;

import com.dalririo.provider.DalririoContract;
import com.dalririo.utils.Utils;

public class SearchAdapter extends CursorAdapter implements Filterable {

	private static final String TAG = "SearchAdapter";
	
	private static final boolean DEBUG_MODE = false;
	
	private ContentResolver mContent;
	private LayoutInflater mInflater;

	/**
	 * Reused for each query and cleared with setLength(0) before it is filled.
	 */
	private StringBuilder sb = new StringBuilder();

	private class ViewHolder {
		TextView mText;
	}
	
	public SearchAdapter(Context context, Cursor c) {
		 super(context, c, 0);
		 mInflater = LayoutInflater.from(context);
		 mContent = context.getContentResolver();
	}
	
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        
        ViewHolder holder = (ViewHolder) view.getTag();

        final String name = cursor.getString(cursor.getColumnIndex("NAME"));
      
        holder.mText.setText(name);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

    	final View convertView = mInflater.inflate(android.R.layout.simple_dropdown_item_1line, null);

        ViewHolder holder = new ViewHolder();
        // text1 is the single TextView inside the platform's one-line dropdown layout.
        holder.mText = (TextView) convertView.findViewById(android.R.id.text1);
        
        convertView.setTag(holder);
        
        return convertView;
    }

    @Override
    public CharSequence convertToString(Cursor cursor) {
        // Returns the text that replaces the typed input once a suggestion is chosen.
        return cursor.getString(cursor.getColumnIndex("NAME"));
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {    	
    	// The resolved language picks which localized table URI is queried.
    	final String locale = Utils.getLocale();
    	sb.setLength(0);
    	sb.append("LOCALENAME").append(".").append("NAME").append(" LIKE ? ");
    	// Typing "tow" binds "%tow%", which matches names containing it anywhere. The text is
    	// passed as a bound argument, but any % or _ inside it still acts as a LIKE wildcard.
    	final String[] selectionArgs = { "%" + constraint.toString() + "%" };
    	
    	return mContent.query(DalririoContract.TBLPositionWithLocale.buildUri(locale), null, sb.toString(), selectionArgs,  null);
    }
    
}

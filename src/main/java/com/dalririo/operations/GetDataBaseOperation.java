package com.dalririo.operations;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dalririo.business.WebService;
import com.dalririo.business.custDBDataset;
import com.dalririo.provider.DalririoContract;
import com.dalririo.utils.Lists;
import com.dalririo.utils.NetworkConnectivity;
import com.dalririo.utils.Utils;
import com.cyvivik.feedget.operationqueue.KTOperation;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Keeps the installed database current. db_version is -1 with nothing installed, 0 after the
 * bundled asset, otherwise the downloaded database's timestamp.
 */
public class GetDataBaseOperation extends KTOperation {

	private static final boolean DEBUG_MODE = false;
	private static final String TAG = "GetDataBaseOperation";
	private static final String DATABASE_LOCAL_NAME_WS = "database.sqlite";
	
	private Context mCtx;
	
	public GetDataBaseOperation(Context ctx){
		this.mCtx = ctx;
	}
	
	@Override
	protected Object doInBackground() {
		
		//récupération de la version actuelle de la base de données
		//si elle existe pas, la variable est initialisé à -1
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this.mCtx);
		long mCurrentDbVersion = sharedPrefs.getLong("db_version", -1);
		
		if(NetworkConnectivity.isOnline(this.mCtx)){
			
			custDBDataset dbInfo = null;
			try {
				dbInfo = WebService.getUpDataBase();
			} catch (ParserConfigurationException e) {
			} catch (SAXException e) {
			} catch (IOException e) {
			}
			if (dbInfo != null) {
				// The server timestamp is the version; Long.valueOf throws NumberFormatException
				// if it is not a plain integer.
				Long distantDbVersion = Long.valueOf(dbInfo.getTimestamp()); 
				
				if(distantDbVersion <= mCurrentDbVersion)
					//Supérieur ou égal, ce qui correspondrait à une base identique ou inférieur
					return null;
				else{
					//Installation d'une nouvelle base de données
					if(installExternalDatabase(dbInfo)){
						SharedPreferences.Editor edit = sharedPrefs.edit();
						// Stored only after a successful install, so a failed download or install
						// is retried next run.
						edit.putLong("db_version", distantDbVersion).commit();
						return null;
					}
				}
			}
			
			// Reached when fetching or installing failed; with nothing installed the bundled
			// database goes in, and any later server timestamp above 0 replaces it.
			if(mCurrentDbVersion == -1){
				//Si on a aucun bd dans la source applicative et si on a aucune bd 
				//installée en externe, on installe l'interne
				//On va installer la bd via un content provider
				
				this.installLocalDatabase();
				
				//La valeur 0 est placé pour dire a l'invetaire qu'aucune BD n'est présente
				//Permettra de ne lancer qu'une fois le service
				sharedPrefs.edit().putLong("db_version", 0).commit();
				
			}
			
		}
		else{
			if(mCurrentDbVersion == -1){
				//Si on a aucun bd dans la source applicative et si on a aucune bd 
				//installée en externe, on installe l'interne
				//On va installer la bd via un content provider
				
				this.installLocalDatabase();
				
				//La valeur 0 est placé pour dire a l'invetaire qu'aucune BD n'est présente
				//Permettra de ne lancer qu'une fois le service
				sharedPrefs.edit().putLong("db_version", 0).commit();
				
			}
		}
		
		return null;
		
	}
	
	private boolean installExternalDatabase(custDBDataset dbInfo){
		
		File storageDir = null;
		
        if(Utils.isExternalMemoryAvailable()){
        	// getExternalFilesDir exists only from API level 8, so older versions build the
        	// app-specific path by hand.
        	if(Build.VERSION.SDK_INT < 8){
        		File root = Environment.getExternalStorageDirectory();
    			if (root != null) {
    				storageDir = new File(root.getAbsolutePath() + "/Android/data/com.dalririo/files");
    				storageDir.mkdirs();
    				
    			}
        	}else{
        		storageDir = this.mCtx.getExternalFilesDir(null);
        	}
        	Log.d(TAG, "ExternalMemoryAvailable");
        }
		
		// No external storage, or a null getExternalFilesDir, falls back to internal app storage.
		if(storageDir == null){
			storageDir = this.mCtx.getFilesDir();
			Log.d(TAG, "ExternalMemoryNotAvailable");
		}
		
		String pathStorage = storageDir.getAbsolutePath() + "/" + DATABASE_LOCAL_NAME_WS;
		
		// Only a successful download is handed to installNewDatabase.
		if(WebService.getExternalDatabase(pathStorage, dbInfo)){
			return installNewDatabase(pathStorage);
		}
		
		return false;
	}
	
	private void installLocalDatabase(){
		ContentResolver cR = this.mCtx.getContentResolver();
        ContentValues cv = new ContentValues();
        
    	// The bundled asset is named by path and handed to the provider through the
    	// database_update URI.
    	cv.put("path_database_asset", "db_files/dalririo.sqlite");


    	cR.update(Uri.parse("content://" + DalririoContract.CONTENT_AUTHORITY).buildUpon().appendPath("database_update").build(), cv, null, null);                                	
		
	}
	
	private boolean installNewDatabase(String pathNewDB){
		
		// User rows are read before the provider switches files and reinserted after, so
		// favorites, pops, views and votes carry over.
		ContentResolver cR = this.mCtx.getContentResolver();
        ContentValues cv;
        
        //Code permettant de récupérer la base de données courrante et de la réinsérer dans la base ...
        ArrayList<ContentProviderOperation> batch = null;
    	// Requete permettant de parcourir les resultats
    	Cursor dump = cR.query(DalririoContract.TBLUserData.CONTENT_URI, null, null, null, null);
    	// Do we have data ?
    	if (dump != null && dump.moveToFirst()){
    		//On récupère les colonnes
    		int colPositionId = dump.getColumnIndex("POSITION_ID");
    		int colUserFav = dump.getColumnIndex("USER_FAV");
    		int colUserPop = dump.getColumnIndex("USER_POP");
    		int colUserView = dump.getColumnIndex("USER_VIEW");
    		int colUserVote = dump.getColumnIndex("USER_VOTE");
    		
    		// Store the result in the database
    		batch = Lists.newArrayList();
    		ContentValues cvProvider = new ContentValues();
    		do{
    			cvProvider.clear();
    			cvProvider.put("POSITION_ID", dump.getString(colPositionId));
    			cvProvider.put("USER_FAV", dump.getString(colUserFav));
    			cvProvider.put("USER_POP", dump.getString(colUserPop));
    			cvProvider.put("USER_VIEW", dump.getString(colUserView));
    			cvProvider.put("USER_VOTE", dump.getString(colUserVote));

    			ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(DalririoContract.TBLUserData.CONTENT_URI);
    			builder.withValues(cvProvider);
    			batch.add(builder.build());
    		}while (dump.moveToNext());
    		dump.close();
    	}
    	else if (dump != null) dump.close();
		
    	cv = new ContentValues();
		cv.put("path_database_file", pathNewDB);

		// Must stay between reading the user rows and reinserting them.
		cR.update(Uri.parse("content://" + DalririoContract.CONTENT_AUTHORITY).buildUpon().appendPath("database_update").build(), cv, null, null);  
		
		// With no user rows nothing is restored and the install still counts as successful; only a
		// failed batch returns false.
		if (batch != null){
			try {
				cR.applyBatch(DalririoContract.CONTENT_AUTHORITY, batch);
			} catch (RemoteException e) {
				return false;
			} catch (OperationApplicationException e) {
				return false;
			}
		}
		return true;
	}

}

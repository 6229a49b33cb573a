package com.dalririo.ui.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.dalririo.DalririoApplication;
import com.dalririo.R;
import com.dalririo.push.DalririoNotificationManager;
import com.dalririo.utils.UserPositionData;

/**
 * Classe de l'activité gérant les préférences utilisateurs.
 * Les préférences des utilisateurs permettent de modifiers dynamiquement :
 * <ul type="square">
 * <li>La façon dont sont trié les positions dans la liste.
 * <li>La façon dont les positions sont affiché dans les listes (par leur nom ou par leur icone)
 * <li>L'utilisation des notifications.
 * <li>La possibilité d'utiliser le capteur.
 * </ul>
 */
public class ParameterActivity extends PreferenceActivity 
{
	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences);

		// Each key looked up here must be declared in R.xml.preferences. Otherwise findPreference
		// returns null and the next call on it throws.
		Preference customPref = findPreference("sortPref");

		// All four listeners share this shape, with their own key and file name; the notification
		// listener also updates the push registration.
		customPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
		{
			/**
			 * Affiche le toast de confirmation de prise en compte de la préférence.
			 * Enregistre la préférence dans les SharedPreferences
			 * 
			 * @param preference Préférence utilisée
			 * @param newValue Nouvelle valeur de la préférence
			 */
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				// Besides the preference's own storage, each listener writes into a separate
				// preference file named after its key. The write is committed synchronously before
				// the toast appears.
				SharedPreferences customSharedPreference = getSharedPreferences("sortPref", Context.MODE_PRIVATE);

				SharedPreferences.Editor editor = customSharedPreference.edit();
				editor.putString("sortPref", String.valueOf(newValue));
				editor.commit();
				
				Toast.makeText(getApplicationContext(), R.string.modifDone, Toast.LENGTH_LONG).show();

				// Returning true accepts the change, so the preference also stores newValue
				// itself.
				return true;
			}
		});


		Preference lookPref = findPreference("lookPref");

		lookPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
		{

			/**
			 * Affiche le toast de confirmation de prise en compte de la préférence.
			 * Enregistre la préférence dans les SharedPreferences
			 * 
			 * @param preference Préférence utilisée
			 * @param newValue Nouvelle valeur de la préférence 
			 */
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				SharedPreferences customSharedPreference = getSharedPreferences("lookPref", Context.MODE_PRIVATE);

				SharedPreferences.Editor editor = customSharedPreference.edit();
				editor.putString("lookPref", String.valueOf(newValue));
				editor.commit();

				Toast.makeText(getApplicationContext(), R.string.modifDone, Toast.LENGTH_LONG).show();

				return true;
			}
		});

		Preference notifPref = findPreference("notifState");
		
		notifPref.setDefaultValue(true);

		// Le clic permet d'autoriser l'application de l'utiliser les notifications
		notifPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				SharedPreferences customSharedPreference = getSharedPreferences("notifState", Context.MODE_PRIVATE);

				SharedPreferences.Editor editor = customSharedPreference.edit();
				editor.putString("notifState", String.valueOf(newValue));
				editor.commit();
				DalririoNotificationManager.mContext = getApplicationContext();
				DalririoNotificationManager.updateNotificationPreferences((Boolean) newValue);

				Toast.makeText(getApplicationContext(), R.string.modifDone, Toast.LENGTH_LONG).show();

				return true;
			}
		});


		Preference sensorState = findPreference("sensorState");
		
		sensorState.setDefaultValue(true);


		// Le clic permet d'autoriser l'application à utiliser le capteur
		sensorState.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() 
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) 
			{
				SharedPreferences customSharedPreference = getSharedPreferences("sensorState", Context.MODE_PRIVATE);

				SharedPreferences.Editor editor = customSharedPreference.edit();
				editor.putString("sensorState", String.valueOf(newValue));
				editor.commit();
				
				Toast.makeText(getApplicationContext(), R.string.modifDone, Toast.LENGTH_LONG).show();

				return true;
			}
		});
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onStart() 
	{
		super.onStart();
			
		((DalririoApplication)getApplication()).getMediaMetrieTracker().addActivityTrack();
	}
	

	@Override
	protected void onStop() 
	{
		super.onStop();
		// As in MyBedActivity, synchronize runs on every stop of this screen, before the tracker
		// entry added in onStart is removed.
		UserPositionData.synchronize(getApplicationContext());
		((DalririoApplication)getApplication()).getMediaMetrieTracker().deleteActivityTrack();
	}
}

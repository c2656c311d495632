/*
 * Shows information about the app and the logged-in user. It reads a serialized table of labels
 * from the "language" preferences and the login details from the "login_detail" preferences, and
 * adds the app version from the package manager. Each label falls back to a fixed Italian default
 * when the table lacks it.
 */
package com.obnolix.carpass.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obnolix.carpass.R;
import com.obnolix.carpass.util.ObjectSerializerHelper;

import java.util.Hashtable;

public class InfoFragment extends Fragment {

	/**
	 * Maps label keys to display text; it stays empty when no label set has been saved, so every
	 * default is used.
	 */
	private Hashtable<String, String> languageMessage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View top = inflater.inflate(R.layout.fragment_info, container, false);
		
		languageMessage = new Hashtable<String, String>();
		SharedPreferences sharedpreferences_language = this.getActivity().getSharedPreferences("language", Context.MODE_PRIVATE);
		String currentLanguagesSet = sharedpreferences_language.getString("currentLanguages", null);

		if(currentLanguagesSet != null && !currentLanguagesSet.trim().equals("")){
			// Restores the table that was saved as a string; a missing or blank string keeps the
			// empty table.
			languageMessage = (Hashtable<String,String>) ObjectSerializerHelper.stringToObject(currentLanguagesSet);
		}
		
		// Any exception here, such as a checked NameNotFoundException from getPackageInfo, stops
		// the remaining texts from being filled, but the view is still returned.
		try{
			
			//Msg 1 - Frutto del login
    		SharedPreferences sharedpreferences_login_detail = this.getActivity().getSharedPreferences("login_detail", Context.MODE_PRIVATE);
    		String username = sharedpreferences_login_detail.getString("username", null);
    		String nomeCliente = sharedpreferences_login_detail.getString("nomeCliente", null);
    		String idClientiFornitori = sharedpreferences_login_detail.getString("idClientiFornitori", null);
			String sidAzienda = sharedpreferences_login_detail.getString("sidAzienda", null);
			String descAzienda = sharedpreferences_login_detail.getString("descAzienda", null);
    		// Read before any text is set, so a failed lookup leaves every text view in its layout
    		// state.
    		String app_version = top.getContext().getPackageManager().getPackageInfo(top.getContext().getPackageName(), 0).versionName;
    		
    		TextView titolo = (TextView)top.findViewById(R.id.info_1);
    		if(languageMessage.get("proprieta_app") != null) titolo.setText(languageMessage.get("proprieta_app"));
    		
    		//Msg3
    		String nome_utente = languageMessage.get("nome_utente") != null ? languageMessage.get("nome_utente") : "Nome utente";
    		String username_utente = languageMessage.get("username") != null ? languageMessage.get("username") : "Username";
    		String id_cliente = languageMessage.get("id_cliente") != null ? languageMessage.get("id_cliente") : "Id Cliente";
    		String collegato_al_dealer = languageMessage.get("collegato_al_dealer") != null ? languageMessage.get("collegato_al_dealer") : "Collegato al dealer";
    	
    		TextView version = (TextView)top.findViewById(R.id.versione_app);
    		version.setText(getString(R.string.version)+" "+app_version);
    		
    		TextView utente = (TextView)top.findViewById(R.id.utente_app);
    		// Produces lines such as "Username: <value>"; a missing preference is null and appears
    		// as the text "null" through string concatenation.
    		utente.setText("\n"+nome_utente+": "+nomeCliente+"\n"+username_utente+": "+username+"\n"+id_cliente+": "+idClientiFornitori+"\n"+collegato_al_dealer+": "+descAzienda+" ("+sidAzienda+")");
    		
    		TextView dealer = (TextView)top.findViewById(R.id.dealer_app);
    		dealer.setText("");
    		
		} catch (Exception e){
		}
		
        return top;
	}
	

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

}

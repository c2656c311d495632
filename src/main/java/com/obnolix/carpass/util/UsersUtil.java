/*
 * Defines the menu entry keys and builds a user's ordered menu from a list of role names. Intro
 * comes first, then each role in its given order, then reports when the saved login details hold a
 * positive count, and finally account, info and logout. Role strings are added as given, whether
 * or not they match a key here. Duplicates keep their first position.
 */
package com.obnolix.carpass.util;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

public class UsersUtil {
	public static final String key_account = "account";
		public static final String key_dashboardv2 = "dashboardv2";
	public static final String key_logout = "logout";
	public static final String key_news = "news"; 
	public static final String key_videochat = "videochat";
	public static final String key_chat = "chat";
	public static final String key_chatdealers = "chatdealers";
	public static final String key_info = "info";
	public static final String key_reports_dynamic = "reportsdynamic";
	public static final String key_documents = "documents";
	public static final String key_documentilist = "documentilist";
	public static final String key_intro = "intro";
	public static final String key_fidelity = "fidelity";
	public static final String key_obdlog = "obdlog";
	public static final String key_obd = "obd";
	public static final String key_videocheck = "videochecklist";
	
	public static final String key_timbrature = "timbrature";
	public static final String key_planningteam = "planningteam";
	public static final String key_interventi = "interventi";
	public static final String key_usatolist = "usatolist";
	public static final String key_preventiviclienti = "preventiviclienti";
	public static final String key_presenze = "presenze";
	public static final String key_grafici = "grafici";
	public static final String key_position = "position";

	
	/**
	 * For example, the roles ["chat", "info"] with no reports give [intro, chat, info, account,
	 * logout]. Info appears only once because the earlier occurrence wins.
	 */
	public static ArrayList<String> getMenuByRoles(ArrayList<String> roles, Activity activity) {
		ArrayList<String> menu = new ArrayList<String>();
		
		addRole(menu, key_intro);
		
		for (int i=0; i<roles.size(); i++) {
			String role = roles.get(i);
			System.out.println("AGGIUNGO: "+role);
			addRole(menu, role);
		}

		// Reads the "reports" integer from the private "login_detail" preferences. A missing value
		// counts as 0, so no reports entry is added.
		if(activity.getSharedPreferences("login_detail", Context.MODE_PRIVATE).getInt("reports", 0)> 0)
			addRole(menu, key_reports_dynamic);
		
		addRole(menu, key_account);
		addRole(menu, key_info);
		addRole(menu, key_logout);
				
		return menu;
	}
	
	/**
	 * Adds the element only if it is not already present, so the first position of a repeated key
	 * is kept.
	 */
	private static void addRole(ArrayList<String> lista, String elemento) {
		if(!lista.contains(elemento))
			lista.add(elemento);
	}
}

/*
 * Saves lists of objects in the app's private SharedPreferences as one JSON array string per key
 * and reads them back item by item.
 */
package com.pelnelio.bluetooth_mesh.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.pelnelio.bluetooth_mesh.BluetoothMesh;
import com.pelnelio.bluetooth_mesh.NetworkInfo;

import java.util.ArrayList;

/**
 * Keeps lists of objects in the app's SharedPreferences, one JSON array per key.
 */
public class GsonWrapper {
	private static final String PREFERENCES = "bluetooth_mesh";

	private final SharedPreferences preferences;
	private final Gson gson = new Gson();

	public GsonWrapper(Context context) {
		// MODE_PRIVATE keeps the file readable by this app alone.
		preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * Every stored item read back as objectClass; an empty list when nothing is stored.
	 */
	public ArrayList<Object> getListObject(String key, Class<?> objectClass) {
		ArrayList<Object> objects = new ArrayList<Object>();
		// A missing key reads as "[]", giving an empty list. Each item is parsed on its own as
		// objectClass, since the list type says nothing about its elements.
		for (JsonElement item : JsonParser.parseString(preferences.getString(key, "[]")).getAsJsonArray())
			objects.add(gson.fromJson(item, objectClass));
		return objects;
	}

	public void remove(String key) {
		preferences.edit().remove(key).apply();
	}

	public void putListMeshData(String key, ArrayList<BluetoothMesh.MeshNetworkData> list) {
		putList(key, list);
	}

	public void putListSSData(String key, ArrayList<BluetoothMesh.SecureStorageData> list) {
		putList(key, list);
	}

	public void putListNetworkInfo(String key, ArrayList<NetworkInfo> list) {
		putList(key, list);
	}

	private void putList(String key, ArrayList<?> list) {
		// apply writes in the background; the new value can be read back at once all the same.
		preferences.edit().putString(key, gson.toJson(list)).apply();
	}
}

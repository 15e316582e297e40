/*
 * Wraps the app's SQLite database "keepsecret", which has two tables: ENC_KEY for stored keys and
 * their salts, and ENC_RECORD for encrypted-file records linked to a key. The helper, db and
 * context fields are public, and the caller fills them in. db must be assigned before any query
 * runs, as KeepSecretApplication.openDatabase does. Queries build plain lists or maps from
 * cursors, and deleteRecord reports failure by returning false instead of throwing.
 */
package com.lorvolia.keepsecret.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;

import com.lorvolia.keepsecret.keydata.EncKey;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class RecordDatabase {
	public static final class SecretDbHelper extends SQLiteOpenHelper {
		public SecretDbHelper(Context context) {
			// Schema version 1 with no upgrade steps; SQLiteOpenHelper calls onCreate only when
			// the database file does not exist yet.
			super(context, "keepsecret", null, 1);
		}

		@Override
		public final void onCreate(SQLiteDatabase db) {
			db
					.execSQL("create table ENC_KEY (_key_id integer primary key autoincrement, uid text unique, enc_key text not null, salt text not null)");
			// Each record pairs an original name with its generated name; mod_date defaults to the
			// insert time.
			db
					.execSQL("create table ENC_RECORD (_id integer primary key autoincrement, _key_id integer not null, org_name text not null, new_name text not null, mod_date datetime default current_timestamp, FOREIGN KEY(_key_id) REFERENCES ENC_KEY(_key_id))");
		}

		@Override
		public final void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
		}
	}

	public SecretDbHelper helper;
	public SQLiteDatabase db;
	public final Context context;

	public RecordDatabase(Context context) {
		this.context = context;
	}

	/**
	 * 删除记录
	 * 
	 * @param newName
	 *            加密名称
	 */
	public final boolean deleteRecord(String newName) {
		// Stays true whenever the statement runs, even if no row had that name.
		boolean deleted = true;
		SQLiteStatement statement = db
				.compileStatement("delete from ENC_RECORD where new_name=?");
		statement.bindString(1, newName);
		try {
			statement.execute();
		} catch (Exception exception) {
			deleted = false;
		} finally {
			statement.close();
		}
		return deleted;
	}

	/**
	 * Loads all keys from ENC_KEY, mapped by uid.
	 * 
	 * @return Map<String, EncKey>
	 */
	public final Map<String, EncKey> loadKeys() {
		// LinkedHashMap keeps the query's row order. uid is unique, but SQLite allows several null
		// uids, and those rows share the null map key, so only the last one is kept.
		Map<String, EncKey> keyMap = new LinkedHashMap<String, EncKey>();
		Cursor cursor = db.query("ENC_KEY", new String[] { "_key_id",
				"uid", "enc_key", "salt" }, null, null, null, null, null);

		// An empty table gives an empty map; moveToFirst is needed because the do-while reads a
		// row before advancing.
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				EncKey key = new EncKey(cursor.getLong(cursor
						.getColumnIndexOrThrow("_key_id")), cursor
						.getString(cursor.getColumnIndexOrThrow("uid")),
						cursor.getString(cursor
								.getColumnIndexOrThrow("enc_key")), cursor
								.getString(cursor.getColumnIndexOrThrow("salt")));
				keyMap.put(key.uid, key);
			} while (cursor.moveToNext());
		}

		cursor.close();
		return keyMap;
	}

	/**
	 * @param name
	 *            查询新新名称
	 * @return List
	 */
	public final List<String> findNewNames(String name) {
		SQLiteQueryBuilder querybuilder = new SQLiteQueryBuilder();
		querybuilder.setTables("ENC_RECORD");
		List<String> list = new ArrayList<String>();

		// The leading % matches any name ending in the given text, so "enc.a.jpg" also finds
		// "2enc.a.jpg". SQLite LIKE ignores ASCII case here.
		Cursor cursor = querybuilder.query(db, new String[] { "new_name" },
				"new_name like ?", new String[] { "%" + name }, null, null,
				"new_name ASC", null);

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				list.add(cursor.getString(cursor
						.getColumnIndexOrThrow("new_name")));
			} while (cursor.moveToNext());
		}

		cursor.close();
		return list;
	}

	/**
	 * Formats the first three values as a parenthesized, comma-separated
	 * tuple.
	 */
	public static String formatTuple(String columns[]) {
		// Example: {"a","b","c","d"} gives "(a,b,c)"; an array shorter than three throws
		// ArrayIndexOutOfBoundsException.
		StringBuffer stringbuffer = new StringBuffer();
		stringbuffer.append('(');
		for (int i = 0; i < 3; i++) {
			stringbuffer.append(columns[i]);
			if (i != 2) {
				stringbuffer.append(',');
			}
		}

		stringbuffer.append(')');
		return stringbuffer.toString();
	}
}

/*
 * Keeps ConfigEntity objects in a local SQLite table as serialized blobs. Each method opens the
 * database through DBOpenHelper and closes it before returning. The autoincrement row id replaces
 * the entity's own id when rows are read back, and that row id is what deleteConfig expects.
 */
package com.obtavel.diy.api;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obtavel.diy.model.ConfigEntity;

import java.util.ArrayList;

public class DatabaseCapture {
	private DBOpenHelper dbOpenHelper;

	public DatabaseCapture(Context context) {
		dbOpenHelper = new DBOpenHelper(context);
	}

	public void saveConfig(ConfigEntity config) {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		// The version column stores ConfigEntity.getSerialversionuid() beside the blob;
		// getConfigList does not read it.
		db.execSQL("insert into Config(config,version) values(?,?)",
				new Object[] { ConfigEntity.serialize(config),
						ConfigEntity.getSerialversionuid() });
		db.close();
	}

	public void deleteConfig(String id) {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		db.execSQL("delete from Config where id=?", new Object[] { id });
		db.close();
	}

	public ArrayList<ConfigEntity> getConfigList() {
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery(
				"select id,config from Config order by id desc", null);
		ArrayList<ConfigEntity> configList = new ArrayList<ConfigEntity>();
		while (cursor.moveToNext()) {
			ConfigEntity config = ConfigEntity.deserialize(cursor.getBlob(1));
			// Overwrites any id stored inside the blob with the local row id.
			config.setId(cursor.getString(0));
			configList.add(config);
		}
		cursor.close();
		db.close();
		return configList;
	}

	public int getConfigCount() {
		SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
		Cursor cursor = db.rawQuery("select count(*) from Config", null);
		try {
			// count(*) always yields one row; the finally block closes the cursor and database
			// after either return.
			if (cursor.moveToFirst()) {
				return cursor.getInt(0);
			}
			return 0;
		} finally {
			cursor.close();
			db.close();
		}
	}

	class DBOpenHelper extends SQLiteOpenHelper {
		private static final String DBNAME = "config.db";
		/**
		 * Raising VERSION runs onUpgrade, which drops the table and discards every saved config.
		 */
		private static final int VERSION = 1;

		public DBOpenHelper(Context context) {
			super(context, DBNAME, null, VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS Config (id integer primary key autoincrement, config blob, version integer)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS Config");
			onCreate(db);
		}
	}
}

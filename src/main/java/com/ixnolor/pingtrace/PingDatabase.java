/*
 * Keeps profiles and ping logs in SQLite as two tables of the same shape: a row key _id, a group
 * id, a type and a value, so a profile or a log session is the set of rows sharing one id. Profile
 * rows use the numeric TYPE codes, while log rows are read by text keys such as date, profile and
 * comment. open must run before any query, and because the helper is static, close shuts the
 * database for every instance. getProfileId and getLogProfileId map row _ids from list cursors to
 * group ids before a whole group is read or deleted.
 */
package com.ixnolor.pingtrace;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

class PingDatabase extends Activity {
	/**
	 * Shared by every instance: open creates it only when absent, and close clears it.
	 */
	private static DbHelper dbHelper;
	private SQLiteDatabase database;
	private final Context context;
	SharedPreferences mySharedPreferences;

	/**
	 * Codes for the type column of profile rows, one per field; getProfileTable also uses them as
	 * column aliases.
	 */
	public static final Integer TYPE_NAME = 1;
	public static final Integer TYPE_HOST = 2;
	public static final Integer TYPE_COUNT = 3;
	public static final Integer TYPE_SIZE = 4;
	public static final Integer TYPE_INTERVAL = 5;
	public static final Integer TYPE_TIMEOUT = 6;
	public static final Integer TYPE_FRAGMENTATION = 7;
	public static final Integer TYPE_ACTIVE = 8;
	public static final Integer TYPE_EXTRA_P = 9;
	public static final Integer TYPE_EXTRA_Q = 10;
	public static final Integer TYPE_EXTRA_R = 11;
	public static final Integer TYPE_END_SIZE = 12;
	public static final Integer TYPE_IPV6 = 13;
	public static final Integer TYPE_NUM_ONLY = 14;
	public static Integer numOnlyType = 14;
	public static Integer ttlType = 15;
	public static final Integer TYPE_TTL = 15;
	public static Integer nextType = 16;

	public PingDatabase(Context context) {
		this.context = context;
		mySharedPreferences = context.getSharedPreferences("default", MODE_PRIVATE);
	}

	/**
	 * Closing the shared helper also closes the database that other instances hold, so each must
	 * call open again.
	 */
	public void close() {
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}
	}

	// Quotes a value as an SQL string literal, escaping embedded quotes
	private static String sqlQuote(Object value) {
		// Example: it's becomes 'it''s'; a null value becomes the text 'null' through
		// String.valueOf.
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	public void deleteProfile(Long[] id) {

		// id[0] is a row _id. Mapping it to the profile id deletes every row of that profile, and
		// an unknown _id yields id=null, which matches nothing.
		String query = "DELETE FROM " + "profiles" + " WHERE " + "id" + "=" + getProfileId(id);
		database.execSQL(query);
	}

	public void clearLog() {
		database.execSQL("DELETE FROM " + "log");
	}

	public void deleteLogEntry(long id) {

		// Deletes the whole session the row belongs to, not just that row.
		String query = "DELETE FROM " + "log" + " WHERE " + "id" + "=" + getLogProfileId(id);
		database.execSQL(query);
	}

	public void clearActiveProfile() {
		String query = "UPDATE " + "profiles" + " SET value = '0' WHERE type=" + PingDatabase.TYPE_ACTIVE;
		database.execSQL(query);
	}

	public Cursor getAllLogs() {
		return (getLogs(null));

	}

	public Cursor getLogs(String filter) {
		// Yields one row per session: a takes each date row, and the inner joins drop sessions
		// that lack a profile, test_packets or action row. A filter such as ab adds f, which keeps
		// sessions whose comment or profile matches LIKE '%ab%'; DISTINCT folds a session that
		// matches both, and % or _ in the filter still act as wildcards. e is a left join, so a
		// missing comment gives null. Rows sort by the date text, descending.
		String query = "SELECT DISTINCT a._id, a.date, b.value as profile, c.value as test_packets, d.value as action, e.value as comment "
				+ "FROM " +
				"(SELECT DISTINCT _id, id," + "value date FROM " + "log" + " WHERE type='date') a " +
				"INNER JOIN " + "log" + " b ON a.id = b.id AND b.type = 'profile' " +
				" INNER JOIN " + "log" + " c ON a.id = c.id AND c.type = 'test_packets' " +
				" INNER JOIN " + "log" + " d ON a.id = d.id AND d.type = 'action' " +
				(filter != null && !filter.equals("") ?
						" INNER JOIN " + "log" + " f ON (a.id = f.id AND f.type = 'comment' AND f.value LIKE " + sqlQuote("%" + filter + "%") + ") " +
								"OR (a.id = f.id AND f.type = 'profile' AND f.value LIKE " + sqlQuote("%" + filter + "%") + ") "
						: "") +
				" OUTER LEFT JOIN " + "log" + " e ON a." + "id" + " = e." + "id" + " AND e." + "type" + " = '" + "comment" + "' "
				+ " ORDER BY 2 DESC";

		return database.rawQuery(query, null);
	}

	public Integer getLogProfileId(long l) {
		// Maps a log row _id to its session id, or returns null when no row has that _id.
		String query = "SELECT " + "id" + " as result FROM " + "log" + " WHERE _id=" + l;
		Cursor cursor = database.rawQuery(query, null);
		if (cursor != null && cursor.moveToFirst()) {
			Integer q = cursor.getInt(cursor.getColumnIndex(PingDatabase.RESULT));
			cursor.close();
			return q;
		}
		cursor.close();
		return null;
	}

	public Integer nextProfileId() {

		if (!database.isOpen()) {
			open();
		}
		// With ids 1, 2 and 5 present this gives 6; gaps are not reused.
		String query = "SELECT MAX(" + "id" + ")+1 as result FROM profiles";
		Cursor cursor = database.rawQuery(query, null);
		if (cursor != null && cursor.moveToFirst()) {
			Integer q = cursor.getInt(cursor.getColumnIndex(PingDatabase.RESULT));
			cursor.close();
			return q;
		} else return null;
	}

	public Integer nextLogId() {

		String query = "SELECT MAX(" + "id" + ")+1 as result FROM " + "log";
		Cursor cursor = database.rawQuery(query, null);
		if (cursor != null && cursor.moveToFirst()) {
			Integer q = cursor.getInt(cursor.getColumnIndex(PingDatabase.RESULT));
			cursor.close();
			return q;
		} else return null;

	}

	public Integer getProfileId(Long[] id) {
		// Only the first element is read.
		String query = "SELECT " + "id" + " as result FROM " + "profiles" + " WHERE _id=" + id[0];
		Cursor cursor = database.rawQuery(query, null);
		if (cursor != null && cursor.moveToFirst()) {
			Integer q = cursor.getInt(cursor.getColumnIndex(PingDatabase.RESULT));
			cursor.close();
			return q;
		}
		cursor.close();
		return null;
	}

	private static final String RESULT = "result";

	public Cursor getProfileTable() {
		// Pairs each profile's name row with its active row, so a profile lacking either is left
		// out. a._id is the name row's key, and rows sort by name.
		String query = "SELECT a._id, a.value as '" + PingDatabase.TYPE_NAME + "', b.value as '" + PingDatabase.TYPE_ACTIVE + "'" +
				" FROM " +
				"profiles a, profiles b " +
				" WHERE a.id=b.id AND a.type= " + "'" + PingDatabase.TYPE_NAME + "'" + " AND b.type=" + "'" + PingDatabase.TYPE_ACTIVE + "'" +
				" ORDER BY 2";
		return database.rawQuery(query, null);

	}

	public Cursor getLogsForId(long id) {
		// Any row _id of the session works, such as the date row _id from getLogs; rows come back
		// in insertion order.
		String query = "SELECT * FROM " + "log" +
				"   WHERE id=" + getLogProfileId(id) +
				" ORDER BY _id";
		return database.rawQuery(query, null);
	}

	/**
	 * active must not be null, since comparing it with 1 unboxes it. With 1 the active profile is
	 * returned and id is ignored. The cursor is returned on its first row, or null when no row
	 * matched.
	 */
	public Cursor getProfile(Integer active, Integer id) {
		String query;
		if (active == 1) {
			// With no active profile nothing matches, and null is returned.
			query = "SELECT * FROM profiles WHERE id= (SELECT id FROM profiles WHERE type= " + PingDatabase.TYPE_ACTIVE + " AND value ='1')";
		} else {
			query = "SELECT * FROM profiles WHERE id=" + id;
		}
		Cursor profile;
		profile = database.rawQuery(query, null);
		if (profile != null && profile.moveToFirst()) {
			return profile;
		}
		profile.close();
		return null;
	}


	public void open() {
		if (dbHelper == null) {
			// getWritableDatabase runs onCreate the first time the file is made, or onUpgrade when
			// dbVersion is above the stored version.
			dbHelper = new DbHelper(context, DbHelper.dbName, null, DbHelper.dbVersion);
		}
		database = dbHelper.getWritableDatabase();
	}

	public class DbHelper extends SQLiteOpenHelper {
		static final String dbName = "PingTrace.db";
		static final int dbVersion = 1;

		public DbHelper(Context context, String dbName, SQLiteDatabase.CursorFactory factory, int dbVersion) {
			super(context, dbName, factory, dbVersion);
		}

		// Upgrades the schema by one version; no migrations exist yet
		void migrate(SQLiteDatabase database, int oldVersion, int targetVersion) {
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// SQLite does not enforce the VARCHAR lengths.
			String query =
					"CREATE TABLE " + "log" + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,id  INTEGER,type  INTEGER,value  VARCHAR(1024));";

			db.execSQL(query);

			String query2 =
					"CREATE TABLE " + "profiles" + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,id  INTEGER,type  INTEGER,value  VARCHAR(255));";

			db.execSQL(query2);
		}

		@Override public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
			Log.w("C_L_A", "Обновление базы данных с версии " + oldVersion + " до версии " + newVersion);
			// Steps one version at a time: going from 1 to 3 calls migrate(1, 2), then migrate(2,
			// 3).
			for (int i = oldVersion; i < newVersion; ++i) {
				int targetVersion = i + 1;
				migrate(database, i, targetVersion);
			}
		}


	}

	/**
	 * Replaces a profile by deleting all its rows and then writing one row per field. When active
	 * is 1, every other profile is marked inactive first so only this one is active. Flags are
	 * stored as "1" or "0".
	 */
	public void saveProfile(Integer id, String name, String host, String count, String size, String interval, String timeout, int fragmentation, int active, String endSize, boolean ipv6, boolean numOnly, String ttl) {

		// Deleting first makes the save a full replace; otherwise a second save would add another
		// row per type for the same id.
		String query = "DELETE FROM profiles WHERE id = " + id;
		database.execSQL(query);
		// Runs after the delete, so only other profiles are cleared; the numeric 0 is stored as
		// text '0' in the VARCHAR column.
		if (active == 1) {
			String query2 = "UPDATE  profiles SET value = 0 WHERE type=" + PingDatabase.TYPE_ACTIVE;
			database.execSQL(query2);
		}

		// Twelve rows follow, one per field; string fields pass through sqlQuote.
		query = "INSERT INTO profiles (value, type, id) VALUES " +
				" (" + sqlQuote(name) + ", " + PingDatabase.TYPE_NAME + "," + id + ")";
		database.execSQL(query);

		query = "INSERT INTO profiles (value, type, id) VALUES " +
				" (" + sqlQuote(host) + ", " + PingDatabase.TYPE_HOST + "," + id + ")";
		database.execSQL(query);

		query = "INSERT INTO profiles (value, type, id) VALUES " +
				" (" + sqlQuote(count) + ", " + PingDatabase.TYPE_COUNT + "," + id + ")";
		database.execSQL(query);

		query = "INSERT INTO profiles (value, type, id) VALUES " +
				" (" + sqlQuote(size) + ", " + PingDatabase.TYPE_SIZE + "," + id + ")";
		database.execSQL(query);

		query = "INSERT INTO profiles (value, type, id) VALUES " +
				" (" + sqlQuote(interval) + ", " + PingDatabase.TYPE_INTERVAL + "," + id + ")";
		database.execSQL(query);

		query = "INSERT INTO profiles (value, type, id) VALUES " +
				" (" + sqlQuote(timeout) + ", " + PingDatabase.TYPE_TIMEOUT + "," + id + ")";
		database.execSQL(query);

		query = "INSERT INTO profiles (value, type, id) VALUES " +
				" ('" + fragmentation + "', " + PingDatabase.TYPE_FRAGMENTATION + "," + id + ")";
		database.execSQL(query);

		query = "INSERT INTO profiles (value, type, id) VALUES " +
				" ('" + active + "', " + PingDatabase.TYPE_ACTIVE + "," + id + ")";
		database.execSQL(query);

		query = "INSERT INTO profiles (value, type, id) VALUES " +
				" (" + sqlQuote(endSize) + ", " + PingDatabase.TYPE_END_SIZE + "," + id + ")";
		database.execSQL(query);

		query = "INSERT INTO profiles (value, type, id) VALUES " +
				" ('" + (ipv6 ? "1" : "0") + "', " + PingDatabase.TYPE_IPV6 + "," + id + ")";
		database.execSQL(query);

		query = "INSERT INTO profiles (value, type, id) VALUES " +
				" ('" + (numOnly ? "1" : "0") + "', " + PingDatabase.TYPE_NUM_ONLY + "," + id + ")";
		database.execSQL(query);

		query = "INSERT INTO profiles (value, type, id) VALUES " +
				" (" + sqlQuote(ttl) + ", " + PingDatabase.TYPE_TTL + "," + id + ")";
		database.execSQL(query);

	}

	public void insertLogs(MatrixCursor matrixCursor) {

		// A null or empty cursor writes nothing and draws no session id.
		if (matrixCursor != null && matrixCursor.moveToFirst()) {
			Integer i = 0;
			// All rows from this cursor join one new session under this id.
			Integer logNumber = nextLogId();
			String sQwery = "INSERT INTO " + "log" +
					" (id,type, value) VALUES ";
			do {
				if (i > 0) {
					sQwery = sQwery + ", ( " + logNumber + "," + sqlQuote(matrixCursor.getString(matrixCursor.getColumnIndex("type"))) + ", "
							+ sqlQuote(matrixCursor.getString(matrixCursor.getColumnIndex("value"))) + " )";
				} else {
					sQwery = sQwery + " ( " + logNumber + "," + sqlQuote(matrixCursor.getString(matrixCursor.getColumnIndex("type"))) + ", "
							+ sqlQuote(matrixCursor.getString(matrixCursor.getColumnIndex("value"))) + " )";
				}
				i++;
				// Flush in batches of 500 rows
				if (i == 500) {
					database.execSQL(sQwery);
					i = 0;
					sQwery = "INSERT INTO " + "log" +
							" (id,type, value) VALUES ";
				}
			}
			while (matrixCursor.moveToNext());
			// Writes the remainder: 1203 rows go out as 500, 500 and 203, while exactly 1000 rows
			// leave nothing here.
			if (i > 0) {
				database.execSQL(sQwery);
			}
		}
	}

	public void setActiveProfile(Integer id) {
		// Clearing must come first; in the reverse order the first update would reset the new flag
		// too. An id with no rows leaves no profile active.
		String query = "UPDATE " + "profiles" + " SET value = '0' WHERE type=" + PingDatabase.TYPE_ACTIVE;
		database.execSQL(query);
		query = "UPDATE  " + "profiles" + " SET value = '1' WHERE type=" + PingDatabase.TYPE_ACTIVE + " AND id=" + id;
		database.execSQL(query);
	}
}

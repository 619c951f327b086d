/*
 * Caches downloaded JSON answers per URL in one SQLite table with columns pkid, url, json, scope
 * and modified, kept open in db from the constructor until close. Callers read rows from
 * cursorSelect by column index and must close the cursors they get. update rewrites every row for
 * a URL or inserts one, always stamping modified with local time in "yyyy-MM-dd HH:mm:ss".
 * ContentViewActivity.force compares that stamp against its cache time.
 */
package de.solvetra.verkehrsrecht;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DatabaseManager extends SQLiteOpenHelper {

	private static final String DB_NAME = "response.db"; //$NON-NLS-1$
	/**
	 * Raising this makes onUpgrade drop the table, discarding every cached answer.
	 */
	private static final int DATABASE_VERSION = 2;
	private static final String TABLE_NAME = "response"; //$NON-NLS-1$
	private SQLiteDatabase db = null;
	
	public DatabaseManager(Context context) {
		super(context, DB_NAME, null, DATABASE_VERSION);
		try {
			// a screen opens the database on two threads at once; only the first open may create it
			synchronized (DatabaseManager.class) {
				db = getWritableDatabase();
			}
        } catch(SQLiteException sqle) {
        }
	}

	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_NAME + " (pkid integer primary key autoincrement, " + //$NON-NLS-1$ //$NON-NLS-2$
				" url text not null, json text not null, scope integer default 0, modified datetime default current_timestamp) "); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}

	/**
	 * Example: for an already cached url, json, scope and modified are replaced in all rows with
	 * that url; for a new url one row is inserted.
	 */
	public void update(final String url, final String json, final int scope) {
		
		Cursor cursorDb = cursorSelect(url);
		
		// if we have data alread collected try to update it
		if (cursorDb.moveToFirst() == true) {

			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = new Date();
	        
			ContentValues cvalues = new ContentValues();
			cvalues.put("json", json);
			cvalues.put("scope", scope);
			cvalues.put("modified", dateFormat.format(date));
			this.db.update(TABLE_NAME, cvalues, "url=?", new String[] { url });
			
		} else {
			
			// if we do not have the data for some reason, then insert it
			insert(url, json, scope);
		}
		
		if (cursorDb != null && cursorDb.isClosed() == false) {
			cursorDb.close();
		}
	}
	
	public void insert(String url, String json, int scope) {

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();
        // All timestamps use this fixed-width format, so the text comparison in clear orders them
        // by time.
        String modified = dateFormat.format(date);
        
		db.execSQL("INSERT INTO " + TABLE_NAME + //$NON-NLS-1$
				" ('url', 'json', 'scope', 'modified') VALUES " + //$NON-NLS-1$
		 		"(?, ?, ?, ?)", //$NON-NLS-1$
		 		new Object[] { url, json, String.valueOf(scope), modified });
	}
	
	/**
	 * Deletes rows stamped before the given epoch milliseconds, formatted in the same local-time
	 * pattern.
	 */
	public void clear(long modified) {
		String whereClause = "modified < ?";
		String[] whereArgs = { new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(modified)) };
		this.db.delete(TABLE_NAME, whereClause, whereArgs);
	}
	
	public void clearAll() {
		this.db.delete(TABLE_NAME, null, null);
	}
	
	/**
	 * Callers rely on this column order, with 2 as json, 3 as scope and 4 as modified; rows come
	 * in pkid order.
	 */
	public Cursor cursorSelect(String url) {
		return this.db.query(TABLE_NAME, 
				new String[] { "pkid", "url", "json", "scope", "modified" }, 
				"url = ?", 
				new String[] { url },
				null,
				null,
				"pkid");
	}
	
	/**
	 * Returns all rows ordered by scope rather than by insertion.
	 */
	public Cursor cursorSelectAll() {
		return this.db.query(TABLE_NAME, 
				new String[] { "pkid", "url", "json", "scope", "modified" }, 
				null, 
				null,
				null,
				null,
				"scope");
	}
	
	/**
	 * Closes only when the constructor obtained a database; super.close releases the helper's own
	 * reference.
	 */
	public synchronized void close() {
		if (this.db != null) {
			this.db.close();
			super.close();
		}
	}
}

/*
 * Wraps a local SQLite database with a contacts table and a calls table, created through the
 * nested SQLiteOpenHelper. A caller constructs the adapter, calls open() to obtain the writable
 * database held in db, uses the insert, delete and query methods, then calls close(). Every data
 * method uses db, so calling one before open() dereferences null. The column-name constants are
 * shared by the create statements, the ContentValues keys and the query projections, so renaming
 * one changes all three.
 */
package com.tornezo.tornezo;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.sql.SQLException;

public class DBAdapter {

	public static final String Contact_Id = "contact_id";
	public static final String Contact_Name = "contact_name";
	public static final String Contact_Phone = "contact_phone";
	
	public static final String Call_Date = "call_date";
	public static final String Call_Provider_Name = "call_provider_name";
	public static final String Call_Provider_Id = "call_provider_id";
	public static final String Call_Destination_Name = "call_destination_name";
	public static final String Call_Destination_Id = "call_destination_id";
	public static final String Call_Length = "call_length";
	public static final String Call_Rate = "call_rate";
	public static final String Call_Cost = "call_cost";
	public static final String Call_Contact_Name = "call_contact_name";
	public static final String Call_Contact_Id = "call_contact_id";
	public static final String Call_Number = "call_number";

	public static final String TAG = "DBAdapter";
	public static final String DATABASE_NAME = "torneZoDB";
	public static final String Database_Table = "contacts";
	public static final String Database_Table_Calls = "calls";
	/**
	 * Raising this number makes onUpgrade run on the next open, which drops and recreates both
	 * tables.
	 */
	public static final int DATABASE_VERSION = 2;
	/**
	 * The autoincrement id is separate from contact_id, which is not unique, so the same
	 * contact_id can be stored more than once.
	 */
	public static final String Database_Create_Contacts = "create table if not exists contacts(id integer primary key autoincrement, "
			+ "contact_id VARCHAR not null," + "contact_name VARCHAR not null,"
			+ "contact_phone VARCHAR not null);";
	
	/**
	 * Every call column is text, so length, rate and cost are stored as strings; a call inserted
	 * with a null call_date, call_provider_id or call_number breaks a not-null rule and the insert
	 * returns -1.
	 */
	public static final String Database_Create_Calls = "create table if not exists calls(id integer primary key autoincrement, "
			+ "call_date VARCHAR not null,"
			+ "call_provider_name VARCHAR,"
			+ "call_provider_id VARCHAR not null,"
			+ "call_destination_name VARCHAR,"
			+ "call_destination_id VARCHAR,"
			+ "call_length VARCHAR ,"
			+ "call_rate VARCHAR ,"
			+ "call_cost VARCHAR,"
			+ "call_contact_name VARCHAR ,"
			+ "call_contact_id VARCHAR ,"
        	+ "call_number VARCHAR not null);";

	private final Context context;

	private DatabaseHelper DBHelper;
	private SQLiteDatabase db;

	public DBAdapter(Context ctx) {
		this.context = ctx;
		DBHelper = new DatabaseHelper(context);
	}

	/**
	 * The helper creates or opens the database file on demand; onCreate runs only when the file is
	 * new, and "if not exists" lets onUpgrade rerun the same statements.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(Database_Create_Contacts);
			db.execSQL(Database_Create_Calls);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + " which will destory all old data");
			// Both tables are dropped before recreation, so every version bump discards all stored
			// contacts and calls.
			db.execSQL("DROP TABLE IF EXISTS " + Database_Table);
			db.execSQL("DROP TABLE IF EXISTS " + Database_Table_Calls);
			onCreate(db);
		}
	}

	public DBAdapter open() throws SQLException {
		// Must be called before any insert, delete or query; returning this lets a caller write
		// new DBAdapter(ctx).open().
		db = DBHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		// Closing through the helper leaves db pointing at a closed database, so open() must be
		// called again before further use.
		DBHelper.close();
	}

	// _________________________________________________________________CONTACTS
	// RECORDS_________________________________________________________________________________
	
	//insert a new record into the database
	public long insertContact(String contact_Id, String contact_Name, String contact_Phone) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(Contact_Id, contact_Id);
		initialValues.put(Contact_Name, contact_Name);
		initialValues.put(Contact_Phone, contact_Phone);
		// db.insert returns the new row id, or -1 when the insert fails.
		return db.insert(Database_Table, null, initialValues);
	}

	// delete a record by contact id from the database
	public boolean deleteContact(String rowId) {
		// Matches on the contact_id column, not the primary key, so every row with that contact_id
		// is removed; true means at least one row went. A null id becomes the text "null" through
		// String.valueOf.
		return db.delete(Database_Table, Contact_Id + "=?", new String[] { String.valueOf(rowId) }) > 0;
	}

	// retrieve all records
	public Cursor getAllContactsRecords() {
		return db.query(Database_Table, new String[] { Contact_Id, Contact_Name, Contact_Phone }, 
				null, null, null, null, null);
	}

	//retrieve specific record by id
	public Cursor getContactById(String contact_Id) throws SQLException {
		// The cursor is moved to its first row for the caller; with no match moveToFirst fails and
		// the cursor stays empty, so callers must check getCount() and close it.
		Cursor mCursor = 
				db.query(Database_Table, new String[] { Contact_Id, Contact_Name, Contact_Phone }, 
				Contact_Id + "=?", new String[] { String.valueOf(contact_Id) }, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		return mCursor;
	}
	
	//retrieve specific record by phone
	public Cursor getContactByPhone(String contact_Phone) throws SQLException {
		// The projection leaves out the phone column, and only the first of possibly several
		// matching rows is positioned.
		Cursor mCursor = 
				db.query(Database_Table, new String[] { Contact_Id, Contact_Name }, 
				Contact_Phone + "=?", new String[] { String.valueOf(contact_Phone) }, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}

		return mCursor;
	}
	
	// ________________________________________________________________CALLS
	// RECORDS_________________________________________________________________________________
	
	// insert a new record into the database
	public long insertCalls(String call_date, String call_provider_name, String call_provider_id, String call_number,
	String call_destination_name, String call_destination_id, String call_length, 
	String call_rate, String call_cost, String call_contact_name, String call_contact_id) {
		// The parameter order differs from the table's column order, with call_number fourth, so
		// callers must follow this signature rather than the schema.
		ContentValues initialValues = new ContentValues();
		initialValues.put(Call_Date, call_date);
		initialValues.put(Call_Provider_Name, call_provider_name);
		initialValues.put(Call_Provider_Id, call_provider_id);
		initialValues.put(Call_Number, call_number);
		initialValues.put(Call_Destination_Name, call_destination_name);
		initialValues.put(Call_Destination_Id, call_destination_id);
		initialValues.put(Call_Length, call_length);
		initialValues.put(Call_Rate, call_rate);
		initialValues.put(Call_Cost, call_cost);
		initialValues.put(Call_Contact_Name, call_contact_name);
		initialValues.put(Call_Contact_Id, call_contact_id);
		return db.insert(Database_Table_Calls, null, initialValues);
	}
	
	// retrieve all calls records
	public Cursor getAllCallsRecords() {
		// The id column is not selected and no order is given, so rows come back in whatever order
		// SQLite returns them.
		return db.query(Database_Table_Calls, 
				new String[] { Call_Date, Call_Provider_Name, Call_Provider_Id,
		        Call_Number, Call_Destination_Name, Call_Destination_Id, Call_Length,
		        Call_Rate, Call_Cost, Call_Contact_Name, Call_Contact_Id }, 
				null, null, null, null, null);
	}
}

// Stand-in for the device's contacts database (content://com.android.contacts): an in-memory SQLite
// ContentProvider serving only what the contacts module reads. Rows come in through insert().
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

public class ContactsProvider extends ContentProvider
{
	public static final String AUTHORITY = "com.android.contacts";

	private static final int CONTACTS = 1;
	private static final int CONTACT_PHOTO = 2;
	private static final int PHONES = 3;
	private static final int EMAILS = 4;
	private static final int PHONE_LOOKUP = 5;
	private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		matcher.addURI(AUTHORITY, "contacts", CONTACTS);
		matcher.addURI(AUTHORITY, "contacts/#/photo", CONTACT_PHOTO);
		matcher.addURI(AUTHORITY, "data/phones", PHONES);
		matcher.addURI(AUTHORITY, "data/emails", EMAILS);
		matcher.addURI(AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
	}

	private SQLiteDatabase db;

	@Override
	public boolean onCreate()
	{
		db = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db)
			{
				db.execSQL("CREATE TABLE contact_rows (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, photo_uri TEXT)");
				db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, kind TEXT, data1 TEXT, data15 BLOB, normalized TEXT)");
				db.execSQL("CREATE VIEW contacts AS SELECT _id, display_name, photo_uri, "
					+ "EXISTS (SELECT 1 FROM data WHERE data.contact_id = c._id AND kind = 'phone') AS has_phone_number FROM contact_rows c");
				db.execSQL("CREATE VIEW phones AS SELECT contact_id, data1 FROM data WHERE kind = 'phone'");
				db.execSQL("CREATE VIEW emails AS SELECT contact_id, data1 FROM data WHERE kind = 'email'");
				db.execSQL("CREATE VIEW photos AS SELECT contact_id, data15 FROM data WHERE kind = 'photo'");
				db.execSQL("CREATE VIEW phone_lookup AS SELECT c._id AS _id, c.display_name AS display_name, d.normalized AS normalized "
					+ "FROM contact_rows c JOIN data d ON d.contact_id = c._id AND d.kind = 'phone'");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
			{
			}
		}.getWritableDatabase();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		switch (matcher.match(uri)) {
			case CONTACTS:
				return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
			case PHONES:
				return db.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
			case EMAILS:
				return db.query("emails", projection, selection, selectionArgs, null, null, sortOrder);
			case CONTACT_PHOTO:
				return db.query("photos", projection, "contact_id = ?", new String[] { uri.getPathSegments().get(1) }, null, null, null);
			case PHONE_LOOKUP:
				return db.query("phone_lookup", projection, "normalized = ?",
					new String[] { PhoneNumberUtils.normalizeNumber(uri.getLastPathSegment()) }, null, null, null);
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		ContentValues row = new ContentValues(values);
		switch (matcher.match(uri)) {
			case CONTACTS:
				return ContentUris.withAppendedId(uri, db.insert("contact_rows", null, row));
			case PHONES:
				row.put("kind", "phone");
				row.put("normalized", PhoneNumberUtils.normalizeNumber(values.getAsString("data1")));
				break;
			case EMAILS:
				row.put("kind", "email");
				break;
			case CONTACT_PHOTO:
				row.put("kind", "photo");
				row.put("contact_id", uri.getPathSegments().get(1));
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return ContentUris.withAppendedId(uri, db.insert("data", null, row));
	}

	@Override
	public String getType(Uri uri)
	{
		// This stub gives null for every URI, unlike Android's contacts provider, which returns
		// the MIME type of the URI's rows.
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		// Changes nothing and reports 0 rows for every URI, unlike the platform provider, which
		// updates the matching rows.
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		// Deletes nothing and reports 0, unlike the platform provider, which removes the matching
		// rows.
		return 0;
	}
}

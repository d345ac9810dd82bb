/*
 * Writes one CouchUserDocument on a background thread, creating it in the given database when
 * constructed with create true and otherwise updating it in place. Only the first argument is
 * used; a CouchbaseLiteException yields null, and onPostExecute does nothing with the result.
 */
package com.ixvavik.mobile.android.mobileportal.databases;

import android.os.AsyncTask;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.ixvavik.mobile.android.mobileportal.objects.CouchUserDocument;

public class DbWrite extends AsyncTask<CouchUserDocument, Void, CouchUserDocument> {
	
	private boolean mCreate = false;
	private Database mDatabase;
	
	public DbWrite(Database db, boolean create) {
		mDatabase = db;
		mCreate = create;		
	}

	@Override
	protected CouchUserDocument doInBackground(CouchUserDocument... docs) {
		CouchUserDocument doc = docs[0];
		try {
			if (mCreate) {
				//create the new doc
				doc.create(mDatabase);
			} else {
				//update existing doc
				doc.update();
			}
		} catch (CouchbaseLiteException e) {
			e.printStackTrace();
			return null;
		}
		return doc;
	}
	
	@Override
    protected void onPostExecute(CouchUserDocument doc) {
	}

}

/*
 * Base for document classes that write themselves back to Couchbase Lite. Subclasses fill a map
 * with their fields in buildProperties, then use it in create to save a new document and in update
 * to save changes to the linked one.
 */
package com.ixvavik.mobile.android.mobileportal.objects;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;

import java.util.Map;

@SuppressWarnings("serial")
public abstract class CouchUserDocument extends CouchDbDocument {
	
	
	public CouchUserDocument(Document document)
	{
		super(document);
	}

	public CouchUserDocument() {
		super();
	}
	
	public abstract void update() throws CouchbaseLiteException;

	public abstract CouchUserDocument create(Database database) throws CouchbaseLiteException;
	
	protected abstract Map<String, Object> buildProperties(Map<String, Object> map);
	
}

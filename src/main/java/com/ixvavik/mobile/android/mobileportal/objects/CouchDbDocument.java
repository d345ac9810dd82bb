package com.ixvavik.mobile.android.mobileportal.objects;

import com.couchbase.lite.Document;

import java.io.Serializable;

/**
 * Base of every object that wraps a Couchbase Lite document.
 *
 * Holds the document the object was read from (or written to) and its id.
 *
 */
@SuppressWarnings("serial")
public class CouchDbDocument implements Serializable {

	private transient Document mDocument;
	private String mId;

	public CouchDbDocument() {
		// object not yet stored
	}

	/**
	 * Constructor wrapping a stored document.
	 *
	 * @param document Couchbase Lite document
	 */
	public CouchDbDocument(Document document) {
		setDocument(document);
	}

	/**
	 * Gets the Couchbase Lite document behind this object.
	 *
	 * @return Document, null when the object has not been stored
	 */
	public Document getDocument() {
		return mDocument;
	}

	/**
	 * Sets the Couchbase Lite document behind this object and takes its id.
	 *
	 * @param document Couchbase Lite document
	 */
	public void setDocument(Document document) {
		this.mDocument = document;
		this.mId = document == null ? null : document.getId();
	}

	/**
	 * Gets the id of the document ("_id").
	 *
	 * @return String document id, null when the object has not been stored
	 */
	public String getId() {
		return mId;
	}
}

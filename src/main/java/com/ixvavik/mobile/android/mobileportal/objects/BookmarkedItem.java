/*
 * Maps a bookmark to and from a Couchbase Lite document with five fields: node ID, item ID, type,
 * active flag and date. The Document constructor copies these out of the current revision. update
 * merges them back into the linked document, and create saves them in a new document and links it.
 * Both write paths go through buildProperties, so the key names in it must match those read in the
 * constructor.
 */
package com.ixvavik.mobile.android.mobileportal.objects;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.UnsavedRevision;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BookmarkedItem extends CouchUserDocument {
	
	private static final long serialVersionUID = 455786886669202650L;
	
	public static final String DOC_TYPE = "bookmarked_item";
	
	public static final String KEY_BOOKMARKS = "bookmarks";
	
	//Couchdb keys
	private static final String ERP_NODE_ID = "erp_node_ID";
	private static final String ITEM_ID = "item_id";
	private static final String TYPE = "type";
	private static final String ACTIVE = "active";
	private static final String DATE = "date";
		
	private String erp_node_ID;
	private String item_id;
	private String type;
	private Boolean active;
	private String date;
	
	public BookmarkedItem() {
		super();
	}
	
	@SuppressWarnings("unchecked")
	public BookmarkedItem(Document document) {
		super(document);
		
		// Keys missing from the revision leave fields null. Each cast assumes the stored value has
		// the type buildProperties wrote.
		Map<String, Object> properties = document.getCurrentRevision().getProperties();
		this.item_id = (String) properties.get(ITEM_ID);
		this.erp_node_ID = (String) properties.get(ERP_NODE_ID);
		this.active = (Boolean)properties.get(ACTIVE);
		this.date = (String)properties.get(DATE);
		this.type = (String)properties.get(TYPE);
		
	}
	
	public String getType(){
		return this.type;
	}
	
	public void setType(String type){
		this.type = type;
	}

	public String getItem_id() {
		return this.item_id;
	}
	
	public void setItem_id(String item_id) {
		this.item_id = item_id;
	}
		
	public String getErp_node_ID(){
		return this.erp_node_ID;
	}
	
	public void setErp_node_ID(String erp_node_ID){
		this.erp_node_ID = erp_node_ID;
	}
	
	/**
	 * A null flag, as on a new object or a document lacking the key, reads as false.
	 */
	public boolean getActive(){
		return this.active != null && this.active;
	}
	
	public void setActive(boolean active){
		this.active = active;
	}
	
	public String getDate(){
		return this.date;
	}
	
	public void setDate(String date){
		this.date = date;
	}
	
	public void update() throws CouchbaseLiteException {
		this.getDocument().update(new Document.DocumentUpdater() {
			
			@Override
			public boolean update(UnsavedRevision revision) {
				// Starting from the revision's existing user properties keeps keys this class does
				// not know and overwrites only its five; returning true makes Couchbase Lite save
				// the new revision.
				revision.setUserProperties(buildProperties(revision.getUserProperties()));
				return true;
			}
		});
	}
	
	public BookmarkedItem create(Database database) throws CouchbaseLiteException {
		Map<String, Object> map = new HashMap<String, Object>();
		
		map = buildProperties(map);
		
		Document doc = database.createDocument();
		// putProperties saves the first revision and throws on failure, so setDocument only links
		// a document that was saved.
		doc.putProperties(map);
		setDocument(doc);
		
		return this;
	}

	@Override
	protected Map<String, Object> buildProperties(Map<String, Object> map) {

		map.put(ERP_NODE_ID, this.erp_node_ID);
		map.put(ITEM_ID, this.item_id);
		map.put(TYPE, this.type);
		map.put(ACTIVE, this.active);
		map.put(DATE, this.date);
		
		return map;
	}

}

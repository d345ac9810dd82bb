package com.ixvavik.mobile.android.mobileportal.objects;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.UnsavedRevision;

import java.util.HashMap;
import java.util.Map;

/**
 * Object used to backup the last access of a resource (pdf or recording) to the CouchDB server.
 *
 *          "type" : "last_access"
 *          "parent_ID" : String (resource id)
 *          "parent_type" : "resource_pdf" | "resource_recording"
 *          "parent_erp_ID" : String
 *          "last_access_date" : String
 *          "video_playback_time" : double (seconds)
 *
 */
public class PortalItemResourceTimestamp extends CouchUserDocument {

	private static final long serialVersionUID = -3203755270718312716L;

	private static final String TYPE                = "type";
	private static final String PARENT_ID           = "parent_ID";
	private static final String PARENT_TYPE         = "parent_type";
	private static final String PARENT_ERP_ID       = "parent_erp_ID";
	private static final String LAST_ACCESS_DATE    = "last_access_date";
	private static final String VIDEO_PLAYBACK_TIME = "video_playback_time";

	private String type;
	private String parent_ID;
	private String parent_type;
	private String parent_erp_ID;
	private String last_access_date;
	private double video_playback_time;

	public PortalItemResourceTimestamp() {
		super();
	}

	/**
	 * Constructor to pull out the information from the CouchDB document map.
	 *
	 * @param document Document of type last_access
	 */
	public PortalItemResourceTimestamp(Document document) {
		super(document);

		Map<String, Object> prop = document.getCurrentRevision().getProperties();

		type = (String) prop.get(TYPE);
		parent_ID = (String) prop.get(PARENT_ID);
		parent_type = (String) prop.get(PARENT_TYPE);
		parent_erp_ID = (String) prop.get(PARENT_ERP_ID);
		last_access_date = (String) prop.get(LAST_ACCESS_DATE);
		Object playbackTime = prop.get(VIDEO_PLAYBACK_TIME);
		video_playback_time = playbackTime instanceof Number ? ((Number) playbackTime).doubleValue() : 0;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getParent_ID() {
		return parent_ID;
	}

	public void setParent_ID(String parent_ID) {
		this.parent_ID = parent_ID;
	}

	public void setParent_type(String parent_type) {
		this.parent_type = parent_type;
	}

	public void setParent_erp_ID(String parent_erp_ID) {
		this.parent_erp_ID = parent_erp_ID;
	}

	public String getLast_access_date() {
		return last_access_date;
	}

	public void setLast_access_date(String last_access_date) {
		this.last_access_date = last_access_date;
	}

	public double getVideo_playback_time() {
		return video_playback_time;
	}

	public void setVideo_playback_time(double video_playback_time) {
		this.video_playback_time = video_playback_time;
	}

	/**
	 * Does the update for persistence to CouchDb server.
	 *
	 * @throws CouchbaseLiteException
	 */
	@Override
	public void update() throws CouchbaseLiteException {
		getDocument().update(new Document.DocumentUpdater() {

			@Override
			public boolean update(UnsavedRevision revision) {
				revision.setUserProperties(buildProperties(revision.getUserProperties()));
				return true;
			}
		});
	}

	/**
	 * Creates an instance of this in the CouchDB server.
	 *
	 * @param database Db instance pointer
	 * @return         PortalItemResourceTimestamp instance
	 * @throws CouchbaseLiteException
	 */
	@Override
	public PortalItemResourceTimestamp create(Database database) throws CouchbaseLiteException {
		Map<String, Object> map = buildProperties(new HashMap<String, Object>());

		Document doc = database.createDocument();
		doc.putProperties(map);
		setDocument(doc);

		return this;
	}

	/**
	 * For Create and Update.
	 *
	 * @param map Map to write to CouchDB server as a JSON object
	 * @return    Map
	 */
	@Override
	protected Map<String, Object> buildProperties(Map<String, Object> map) {
		map.put(TYPE, type);
		map.put(PARENT_ID, parent_ID);
		map.put(PARENT_TYPE, parent_type);
		map.put(PARENT_ERP_ID, parent_erp_ID);
		map.put(LAST_ACCESS_DATE, last_access_date);
		map.put(VIDEO_PLAYBACK_TIME, video_playback_time);

		return map;
	}
}

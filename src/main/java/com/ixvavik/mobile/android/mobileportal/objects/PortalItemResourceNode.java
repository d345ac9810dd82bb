/*
 * Holds one resource item from the portal. It carries Jackson's ignore-unknown setting and a
 * no-argument constructor for Jackson, and a second constructor that reads a Couchbase Lite
 * document. That constructor copies each property under its snake_case key into a field. Strings
 * and lists are copied by cast, flags are true only for a stored Boolean true, and sizes and the
 * Brightcove id are taken from any stored number. Each pie-chart schema band map becomes one
 * PiechartSchema. Apart from two url setters, the fields are only read back through getters.
 */
package com.ixvavik.mobile.android.mobileportal.objects;

import com.couchbase.lite.Document;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Object used to pull resources (text, html, pdf, recording, piechart, progress bar, scorecard,
 * test configuration, bookmarks, helpdesks) stored on a CouchDB server to a device.
 *
 * Clauses:
 * Does NOT edit or push items back to the main server.
 *
 */
@JsonIgnoreProperties (ignoreUnknown = true)
public class PortalItemResourceNode extends PortalItemBaseNode {
	// Fixes the Java serialization version, so serialized instances stay readable only while this
	// value is unchanged.
	private static final long serialVersionUID = -1617377430335405147L;

	// These are the property keys in the stored document; each one matches the name of the field
	// it fills.
	private static final String RESOURCE_TYPE            = "resource_type";
	private static final String RESOURCE_URL             = "resource_url";
	private static final String RESOURCE_ACCESS_TYPE     = "resource_access_type";    /* direct, attached */
	private static final String RESOURCE_TEXT            = "resource_text";
	private static final String DOWNLOADABLE             = "downloadable";            /* boolean */
	private static final String SECURE                   = "secure";                  /* boolean, downloads are encrypted */
	private static final String HAS_SECURE_URL           = "has_secure_url";          /* boolean, play url is asked from the server */
	private static final String SECURE_URL               = "secure_url";
	private static final String VIDEO_WIDTH              = "video_width";
	private static final String VIDEO_HEIGHT             = "video_height";
	private static final String BRIGHTCOVE_ID            = "brightcove_id";
	private static final String BRIGHTCOVE_ACCT          = "brightcove_acct";
	private static final String BRIGHTCOVE_CLIENT_ID     = "brightcove_client_id";
	private static final String BRIGHTCOVE_CLIENT_SECRET = "brightcove_client_secret";
	private static final String BRIGHTCOVE_PLAYER_ID     = "brightcove_player_id";
	private static final String DATASET_KEYS             = "dataset_keys";
	private static final String SCHEMA                   = "schema";
	private static final String ROOT_DATASET_KEYS        = "root_dataset_keys";
	private static final String STATUS_LABELS            = "status_labels";
	private static final String TEST_TYPE                = "test_type";
	private static final String TEST_DESCRIPTION         = "test_description";
	private static final String QUESTION_IDS             = "question_IDs";
	private static final String HELP_FROM_OPTIONS        = "help_from_options";

	private String resource_type;
	private String resource_url;
	private String resource_access_type;
	private String resource_text;
	private boolean downloadable;
	private boolean secure;
	private boolean has_secure_url;
	private String secure_url;
	// Stays 0 when the document holds no number under video_width, as video_height does for its
	// key.
	private int video_width;
	private int video_height;
	// Boxed, so a missing Brightcove id stays null rather than becoming 0.
	private Long brightcove_id;
	private String brightcove_acct;
	private String brightcove_client_id;
	private String brightcove_client_secret;
	private String brightcove_player_id;
	private List<String> dataset_keys;
	// Null when the document has no schema list; otherwise it holds one entry per band, in stored
	// order.
	private List<PiechartSchema> schema;
	private List<String> root_dataset_keys;
	private List<String> status_labels;
	private String test_type;
	private String test_description;
	private List<String> question_IDs;
	private List<String> help_from_options;

	// Needed so Jackson can create the object; every field keeps its default of null, false or 0.
	public PortalItemResourceNode() {
		//public constructor for jackson
	}

	/**
	 * Constructor to pull out the information from the CouchDB document map.
	 *
	 * @param document Document node_document map
	 */
	@SuppressWarnings("unchecked")
	public PortalItemResourceNode(Document document) {
		super(document);

		Map<String, Object> prop = document.getProperties();

		// A value of another type under a string key, such as a number under resource_type, throws
		// ClassCastException here and aborts the whole constructor.
		resource_type = (String) prop.get(RESOURCE_TYPE);
		resource_url = (String) prop.get(RESOURCE_URL);
		resource_access_type = (String) prop.get(RESOURCE_ACCESS_TYPE);
		resource_text = (String) prop.get(RESOURCE_TEXT);
		// Only a stored Boolean true gives true. A missing key, null, or the string "true" all
		// give false.
		downloadable = Boolean.TRUE.equals(prop.get(DOWNLOADABLE));
		secure = Boolean.TRUE.equals(prop.get(SECURE));
		has_secure_url = Boolean.TRUE.equals(prop.get(HAS_SECURE_URL));
		secure_url = (String) prop.get(SECURE_URL);
		// Any Number is accepted, so 640 and 640.0 both give 640. A fractional 640.7 is truncated
		// to 640 by intValue, and a missing or non-numeric value gives 0.
		video_width = prop.get(VIDEO_WIDTH) instanceof Number ? ((Number) prop.get(VIDEO_WIDTH)).intValue() : 0;
		video_height = prop.get(VIDEO_HEIGHT) instanceof Number ? ((Number) prop.get(VIDEO_HEIGHT)).intValue() : 0;
		// longValue keeps large ids intact; for example 6140000000000 would overflow an int. A
		// missing or non-numeric value leaves the id null.
		brightcove_id = prop.get(BRIGHTCOVE_ID) instanceof Number ? ((Number) prop.get(BRIGHTCOVE_ID)).longValue() : null;
		brightcove_acct = (String) prop.get(BRIGHTCOVE_ACCT);
		brightcove_client_id = (String) prop.get(BRIGHTCOVE_CLIENT_ID);
		brightcove_client_secret = (String) prop.get(BRIGHTCOVE_CLIENT_SECRET);
		brightcove_player_id = (String) prop.get(BRIGHTCOVE_PLAYER_ID);
		// This cast is unchecked and the list is kept as given. A list holding non-strings fails
		// only later, when an element is used as a String.
		dataset_keys = (List<String>) prop.get(DATASET_KEYS);
		root_dataset_keys = (List<String>) prop.get(ROOT_DATASET_KEYS);
		status_labels = (List<String>) prop.get(STATUS_LABELS);
		test_type = (String) prop.get(TEST_TYPE);
		test_description = (String) prop.get(TEST_DESCRIPTION);
		question_IDs = (List<String>) prop.get(QUESTION_IDS);
		help_from_options = (List<String>) prop.get(HELP_FROM_OPTIONS);

		// Each band must be a map; any other element type throws ClassCastException in the loop
		// below.
		List<Map<String, Object>> bands = (List<Map<String, Object>>) prop.get(SCHEMA);
		if (bands != null) {
			// The list is created only when the document has a schema, so getSchema returns null,
			// not an empty list, when the schema is missing.
			schema = new ArrayList<PiechartSchema>();
			for (Map<String, Object> band : bands) {
				// Each band is copied into a new LinkedHashMap before wrapping, so the
				// PiechartSchema does not hold the band map from the document's properties. The
				// copy keeps the order in which that map iterates.
				schema.add(new PiechartSchema(new LinkedHashMap<String, Object>(band)));
			}
		}
	}

	public String getResource_type() {
		return resource_type;
	}

	public String getResource_url() {
		return resource_url;
	}

	// Changes only this object; nothing here writes the new url back to the document.
	public void setResource_url(String resource_url) {
		this.resource_url = resource_url;
	}

	public String getResource_access_type() {
		return resource_access_type;
	}

	public String getResource_text() {
		return resource_text;
	}

	public boolean isDownloadable() {
		return downloadable;
	}

	public boolean isSecure() {
		return secure;
	}

	/**
	 * Tells whether the playable url of this recording must first be asked from the server.
	 *
	 * @return boolean true = ask the server for the url
	 */
	public boolean hasSecureURL() {
		return has_secure_url;
	}

	public String getSecureUrl() {
		return secure_url;
	}

	// Sets the in-memory secure_url only, just like setResource_url.
	public void setSecureResourceURL(String secureUrl) {
		this.secure_url = secureUrl;
	}

	public int getVideoWidth() {
		return video_width;
	}

	public int getVideoHeight() {
		return video_height;
	}

	// Null when the document had no numeric brightcove_id.
	public Long getBrightcoveId() {
		return brightcove_id;
	}

	public String getBrightcoveAcct() {
		return brightcove_acct;
	}

	public String getBrightcoveClientId() {
		return brightcove_client_id;
	}

	public String getBrightcoveClientSecret() {
		return brightcove_client_secret;
	}

	public String getBrightcovePlayerId() {
		return brightcove_player_id;
	}

	// Returns the list held in the field, not a copy, so changes made through it affect this
	// object. It is null when the key was missing; the same holds for the other list getters.
	public List<String> getDataset_keys() {
		return dataset_keys;
	}

	// Null when the document held no schema; otherwise the PiechartSchema objects built in the
	// constructor.
	public List<PiechartSchema> getSchema() {
		return schema;
	}

	public List<String> getRoot_dataset_keys() {
		return root_dataset_keys;
	}

	public List<String> getStatus_labels() {
		return status_labels;
	}

	public String getTest_type() {
		return test_type;
	}

	public String getTest_description() {
		return test_description;
	}

	public List<String> getQuestion_IDs() {
		return question_IDs;
	}

	public List<String> getHelp_from_options() {
		return help_from_options;
	}
}

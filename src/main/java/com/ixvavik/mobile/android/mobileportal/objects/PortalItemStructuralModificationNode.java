package com.ixvavik.mobile.android.mobileportal.objects;

import com.couchbase.lite.Document;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Object pulled from the user database that changes the course structure for this user.
 *
 *          "type" : "structural_modification"
 *          "modification_action" : "overwrite"
 *          "overwrite_documents" : [ { "document_id" : String, "status" : [ "hidden" | "visible" ] }, ... ]
 *
 * Clauses:
 * Does NOT edit or push items back to the main server.
 *
 */
@SuppressWarnings("serial")
public class PortalItemStructuralModificationNode extends CouchDbDocument {

	private static final String MODIFICATION_ACTION = "modification_action";
	private static final String OVERWRITE_DOCUMENTS = "overwrite_documents";
	private static final String DOCUMENT_ID         = "document_id";
	private static final String STATUS              = "status";

	private String modification_action;
	private HashMap<String, OverwriteDocument> overwrite_documents = new HashMap<String, OverwriteDocument>();

	/**
	 * Constructor to pull out the information from the CouchDB document map.
	 *
	 * @param document Document of type structural_modification
	 */
	@SuppressWarnings("unchecked")
	public PortalItemStructuralModificationNode(Document document) {
		super(document);

		Map<String, Object> prop = document.getProperties();

		modification_action = (String) prop.get(MODIFICATION_ACTION);

		List<Map<String, Object>> overwrites = (List<Map<String, Object>>) prop.get(OVERWRITE_DOCUMENTS);
		if (overwrites != null) {
			for (Map<String, Object> overwrite : overwrites) {
				String id = (String) overwrite.get(DOCUMENT_ID);
				List<String> status = (List<String>) overwrite.get(STATUS);
				String[] statusArray = status == null ? new String[0] : status.toArray(new String[status.size()]);
				overwrite_documents.put(id, new OverwriteDocument(id, statusArray));
			}
		}
	}

	public String getModification_action() {
		return modification_action;
	}

	/**
	 * Gets the overwritten statuses keyed by the id of the document they apply to.
	 *
	 * @return HashMap, empty when the modification has none
	 */
	public HashMap<String, OverwriteDocument> getOverwrite_documents() {
		return overwrite_documents;
	}
}

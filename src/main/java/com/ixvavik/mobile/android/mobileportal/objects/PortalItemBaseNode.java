package com.ixvavik.mobile.android.mobileportal.objects;

import com.couchbase.lite.Document;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Object used to pull common fields from PortalItems.
 * 
 * Clauses:
 * Does NOT edit or push items back to the main server.
 *
 */
@JsonIgnoreProperties (ignoreUnknown = true)
public class PortalItemBaseNode extends CouchDbDocument implements Comparable<PortalItemBaseNode> {
	private static final long serialVersionUID = 7679722218023305941L;

	public static final String TYPE_NONE = "NONE";

	protected static final String KEY_ERP         = "erp";
	protected static final String ERP_ID          = "ID";

	private static final String TITLE              = "title";
	private static final String SORT_ORDER         = "sort_order";
	private static final String PARENT_IDS         = "parent_IDs";
	private static final String MENU_ITEM_TYPE     = "menu_item_type";
	private static final String MENU_TYPE          = "menu_type";
	private static final String SHORT_DESCRIPTION  = "short_description";
	private static final String STATUS             = "status";
	private static final String METADATA           = "metadata";          /* reference in erp later */
	private static final String WEIGHT             = "weight";
	private static final String TOTAL_QUESTIONS    = "total_questions";
	private static final String NODE_LABEL         = "node_label";
	private static final String NODE_CODE          = "node_code";

    private String mTitle;
	private Integer sort_order;
	private List<String> parent_IDs;
	private String menu_item_type;		// LinkText, GroupText, TreeNode
	private String menu_type;
	private String short_description;
	private List<String> status;
	private double weight;
	private Integer total_questions;
	private String node_label;
	private String node_code;

	private String mERPID;

	public List<String> getParent_IDs() {
		return parent_IDs;
	}

	public void setParent_IDs(List<String> parent_IDs) {
		this.parent_IDs = parent_IDs;
	}

	public PortalItemBaseNode() {
		//public constructor for jackson
	}

	/**
	 * Constructor to pull out the information from the CouchDB document map.
	 *
	 * @param document Document node_document map
	 */
	public PortalItemBaseNode(Document document) {
		super(document);

		Map<String, Object> prop = document.getProperties();

		mTitle = (String) prop.get(TITLE);
		sort_order = (Integer) prop.get(SORT_ORDER);

		parent_IDs = (List<String>) prop.get(PARENT_IDS);
		menu_item_type = (String) prop.get(MENU_ITEM_TYPE);
		menu_type = (String) prop.get(MENU_TYPE);
		short_description = (String) prop.get(SHORT_DESCRIPTION);
        setStatus((List<String>) prop.get(STATUS));
		LinkedHashMap<String, LinkedHashMap<String, Object>> metadata = new LinkedHashMap<>();
		if (prop.get(METADATA) != null)
			metadata.putAll((Map<? extends String, ? extends LinkedHashMap<String, Object>>) prop.get(METADATA));
        setMetadata(metadata);
        weight = parseWeight(prop.get(WEIGHT));
		total_questions = (prop.get(TOTAL_QUESTIONS) == null ? 0 : (int) prop.get(TOTAL_QUESTIONS));
		node_label = (String) prop.get(NODE_LABEL);
		node_code = (String) prop.get(NODE_CODE);
	}

	public void setMenu_item_type(String menu_item_type) {
		this.menu_item_type = menu_item_type;
	}

	public String getMenu_item_type() {
		return menu_item_type;
	}

    public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public int getSort_order() {
		return sort_order == null ? 0 : sort_order;
	}

	public void setSort_order(int sort_order) {
		this.sort_order = sort_order;
	}

	@Override
	public int compareTo(PortalItemBaseNode node) {
		return this.getSort_order() - node.getSort_order();
	}

	@Override
	public String toString() {
		return this.mTitle + " : " + getType() + " " + getDocument().getId();
	}

	public String getMenu_type() {
		return menu_type;
	}

	public void setMenu_type(String menu_type) {
		this.menu_type = menu_type;
	}

	/**
	 * Generates a list of all parents for this node (testing / debugging purposes only)
	 *
	 */
	public String debugParents() {
		String ans;
		if (parent_IDs != null) {
			int len = parent_IDs.size();
			StringBuffer buf = new StringBuffer("PARENT IDs: ");
			for (int i = 0; i < len; i++) {
				buf.append(parent_IDs.get(i));
				if (i < len - 1)
					buf.append(", ");
			}
			ans = buf.toString();
		} else {
			ans = "No parent IDS";
		}
		return ans;
	}

	/**
	 * Obtains origin status of this portal item base node.
	 *
	 * @return  boolean true = this node belong to a topic, false = no topic
	 */
	public boolean hasAValidParent() {
		return getParent_IDs() != null && getParent_IDs().size() > 0 && getParent_IDs().get(0) != null;
	}

	/**
	 * Obtains origin status of this portal item base node.
	 *
	 * @return  boolean true = this node does not belong to a topic, false = this node belongs to a topic
	 */
	public boolean hasANullParent() {
		return getParent_IDs() != null && getParent_IDs().size() > 0 && getParent_IDs().get(0) == null;
	}

	public String getErpID() {
		return mERPID;
	}

	@JsonIgnore
	public void setERPID(String erpID) {
		this.mERPID = erpID;
	}

	/**
	 * Extracts items from the metadata in a document.
	 *
     * @param metadata LinkedHashMap extracted from a document
	 */
	private void setMetadata(LinkedHashMap<String, LinkedHashMap<String, Object>> metadata) {
		if (metadata != null) {
			Map<String, Object> keyErp = metadata.get(KEY_ERP);

			if (keyErp != null && keyErp.containsKey(ERP_ID)) {
				this.mERPID = (String) keyErp.get(ERP_ID);
			}
		}
	}

	public String getShort_description() {
		return short_description;
	}

	public void setShort_description(String short_description) {
		this.short_description = short_description;
	}

	public List<String> getStatus() {
		return status;
	}

	public void setStatus(List<String> status) {
		this.status = status;
	}

	public double getWeight() {
		return weight;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}

	public int getTotal_questions() {
		return total_questions;
	}

	public void setTotal_questions(int total_questions) {
		this.total_questions = total_questions;
	}

	public String getNode_label() {
		return node_label;
	}

	public void setNode_label(String node_label) {
		this.node_label = node_label;
	}
	
	public String getNode_code() {
		return node_code;
	}

	public void setNode_code(String node_code) {
		this.node_code = node_code;
	}

	/**
	 * Converts the stored weight to a double; values that are neither Double nor Integer give 0.
	 *
	 * @param weight object casted to a double
	 */
	private double parseWeight (Object weight) {
		double value = 0;
		if (weight == null)
			value = 0;
		else if (weight instanceof Double)
			value = (double) weight;
		else if (weight instanceof Integer)
			value = (int) weight;

		return value;
	}

	@Override
	public boolean equals (Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PortalItemBaseNode other = (PortalItemBaseNode) obj;
		if (getId() == null) {
			if (other.getId() != null)
				return false;
		} else if (!getId().equals(other.getId()))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 0;
		result = result * prime + ((getId() == null) ? 0 : getId().hashCode());
		return result;
	}

    /**
     * Gets the type of item this is.
     *
     * @return String - type of item
     */
	public String getType() {
		return TYPE_NONE;
	}
}

/*
 * Holds an ordered display component read from a Couchbase Lite document. It adds two stored
 * properties to the base node: a list of test type keys and a component type string. The
 * constructor copies both from the current revision, and a missing key leaves its field null.
 */
package com.ixvavik.mobile.android.mobileportal.objects;

import com.couchbase.lite.Document;

import java.util.List;
import java.util.Map;

public class PortalItemOrderedDisplayComponent extends PortalItemBaseNode {


	/**
	 * Public values that callers can compare with getODC_type(); this class never checks ODC_type
	 * against them.
	 */
	public static final String ODC_TYPE_LIST_OF_TESTS = "list_of_tests";

    public static final String ODC_TYPE_TESTS  = "tests";

	private static final String TEST_TYPE_KEYS = "test_type_keys";
	private static final String ODC_TYPE = "ODC_type";
	
	private List<String> test_type_keys;
	private String ODC_type;

	public PortalItemOrderedDisplayComponent(Document viewResultDoc) {

		super(viewResultDoc);

		final Map<String, Object> map = viewResultDoc.getCurrentRevision()
				.getProperties();

		// Unchecked cast: the element types are not verified here.
		test_type_keys = (List<String>) map.get(TEST_TYPE_KEYS);
		ODC_type = (String) map.get(ODC_TYPE);

	}

    public List<String> getTest_type_keys() {
        return test_type_keys;
    }

    public void setTest_type_keys(List<String> test_type_keys) {
        this.test_type_keys = test_type_keys;
    }

    public String getODC_type() {
        return ODC_type;
    }

    public void setODC_type(String ODC_type) {
        this.ODC_type = ODC_type;
    }

	
}

/*
 * Defines Couchbase Lite map views for the portal content databases and the per-user databases,
 * and turns the rows those views return into the app's object types. Each create method registers
 * a map function under a view name together with a version string. The getter and load methods
 * register a view's map when the view reports no rows, and then run an unbounded query. The build,
 * get and count helpers walk a QueryEnumerator forward once, filtering rows by key, by emitted
 * value or by document fields, so an enumerator handed to several helpers must be reset between
 * uses, as the recursive counters do. The load methods store what they build in the application
 * model.
 */
package com.ixvavik.mobile.android.mobileportal.databases;

import android.text.TextUtils;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.View;
import com.google.android.gms.common.util.CollectionUtils;
import com.ixvavik.mobile.android.mobileportal.DebugHandler;
import com.ixvavik.mobile.android.mobileportal.IxvaVikApplication;
import com.ixvavik.mobile.android.mobileportal.fragments.quiz.FragmentTestDashboard;
import com.ixvavik.mobile.android.mobileportal.objects.BookmarkedItem;
import com.ixvavik.mobile.android.mobileportal.objects.HelpdeskTickets;
import com.ixvavik.mobile.android.mobileportal.objects.Misc;
import com.ixvavik.mobile.android.mobileportal.objects.NotificationItems;
import com.ixvavik.mobile.android.mobileportal.objects.OverwriteDocument;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemBaseNode;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemDefaultTestConfiguration;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemFillBlanksQuestion;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemMultipleChoiceQuestion;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemOrderedDisplayComponent;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemQuizData;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemResourceNode;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemResourceTimestamp;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemStructuralModificationNode;
import com.ixvavik.mobile.android.mobileportal.objects.Progress;
import com.ixvavik.mobile.android.mobileportal.objects.ResourceCounter;
import com.ixvavik.mobile.android.mobileportal.objects.ResourceDownload;
import com.ixvavik.mobile.android.mobileportal.objects.ResourceHolder;
import com.ixvavik.mobile.android.mobileportal.objects.Sitting;
import com.ixvavik.mobile.android.mobileportal.objects.SortableQuizHistoryItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds only static members, so no instance state is ever shared between callers.
 */
public class DBUtils
{
	/**
	 * Log tag for the timing messages that countQuizHistory writes through DebugHandler.
	 */
	private static final String TAG = DBUtils.class.getSimpleName();

	private static final String TAG_SPEEDTEST  = "DBUtils Speed Test";

	//Constants
	public static final String DOC_ODC_TYPE_LIST = "list_of_tests";

	/**
	 * ODC_type values matched by the two ordered display component views; each string is the same
	 * as the name of the view that selects it.
	 */
	public static final String DOC_ODC_TYPE_TESTS  = "tests";

	//Status constants
	private static final String STATUS_HIDDEN  = "hidden";

	/**
	 * Statuses are stored as lists, and the child views and isVisible compare only the first entry
	 * against these two values.
	 */
	private static final String STATUS_VISIBLE = "visible";

	//Views for Portal Items
	public static final String VIEW_NAME_MENUS   = "menuID_by_ERPID";

	/**
	 * database.getView returns the view stored under the given name, so each of these strings must
	 * be identical in the create method and in every query of that view.
	 */
	public static final String VIEW_NAME_NODES   = "nodeID_by_ERPID";

	public static final String VIEW_NAME_TEXT    = "textID_by_ERPNodeID";

	public static final String VIEW_NAME_PDF     = "pdfID_by_ERPID";

	public static final String VIEW_NAME_HTML    = "htmlID_by_ERPID";

	public static final String VIEW_NAME_PDF_CHILD    = "pdfChild";

	public static final String VIEW_NAME_RECORDINGS   = "recordingID_by_ParentNodeAndEquivalence";

	public static final String VIEW_NAME_ODC_TEST     = "tests";

	public static final String VIEW_NAME_ODC_LIST     = "list_of_tests";

	public static final String VIEW_NAME_QUESTIONS    = "questionID_by_ERPID";

	public static final String VIEW_NAME_QUESTION_NODE    = "question_node";

	public static final String VIEW_NAME_CHILD_STRUCTURAL_NODE    = "child_menu_structural_node";

	public static final String VIEW_NAME_CHILD_RESOURCE_NODE      = "child_resource_node";

	public static final String VIEW_NAME_CHILD_ODC_NODE           = "child_odc_node";

	public static final String VIEW_NAME_CHILD_TEST_CONFIG        = "child_test_config";

	public static final String VIEW_NAME_CHILD_QUESTION_NODE      = "child_question_node";
	
	public static final String VIEW_NAME_PIECHART      = "piechart";
	
	public static final String VIEW_NAME_PROGRESS      = "progress";
	
	public static final String VIEW_NAME_BOOKMARKS     = "bookmarksviews";
	
	public static final String VIEW_NAME_HELPDESKS     = "helpdeskviews";
	
	public static final String VIEW_NAME_SCORECARD     = "scorecard";
	
	public static final String VIEW_NAME_TEST_CONFIG     = "test_config";
	
	public static final String VIEW_NAME_DEFAULT_TEST_CONFIG     = "default_test_config";
	
	public static final String VIEW_NAME_CHILD_DTC_NODE     = "child_dtc_node";
	
	//Views for Additional Items
	public static final String VIEW_SITTING  = "sittingview";
	
	public static final String VIEW_MISC     = "miscview";
	
	public static final String VIEW_DOWNLOAD = "downloadview";
	
	public static final String VIEW_USER_BOOKMARKS     = "user_bookmarks";
	
	public static final String VIEW_USER_HELPDESKS     = "user_helpdesks";
	
	public static final String VIEW_USER_NOTIFICATIONS = "notificationviews";
	
	public static final String VIEW_USER_TIMESTAMP     = "resource_timestamps";
	
	public static final String VIEW_USER_PROGRESS      = "progressviews";
	
	public static final String VIEW_USER_QUIZ          = "tests_by_status";
	
	public static final String VIEW_USER_EXCLUSIONS    = "structural_modification";
	//Views for Additional Items END

	//Resource Types
	private static final String DOC_RESOURCE_TYPE_TEXT       = "plain_text";

	/**
	 * resource_type values; each per-type view selects one of them, and buildChildNodeResourceSet
	 * sorts child resources into holder lists by them.
	 */
	private static final String DOC_RESOURCE_TYPE_HTML       = "html";

	private static final String DOC_RESOURCE_TYPE_PDF        = "pdf";

	private static final String DOC_RESOURCE_TYPE_RECORDING  = "recording";
	
	private static final String DOC_RESOURCE_TYPE_PIECHART   = "piechart";
	
	private static final String DOC_RESOURCE_TYPE_PROGRESS   = "progress_bar";
	
	private static final String DOC_RESOURCE_TYPE_BOOKMARK   = "bookmarks";
	
	private static final String DOC_RESOURCE_TYPE_HELPDESK   = "helpdesks";
	
	private static final String DOC_RESOURCE_TYPE_SCORECARD   = "scorecard";
	
	private static final String DOC_RESOURCE_TYPE_TEST_CONFIG   = "test_configuration";

	//Question Types
	private static final String DOC_QUESTION_TYPE_MULTI_CHOICE    = "multiple_choice";
	
	/**
	 * The two question views emit only documents whose question_type is one of these two values.
	 */
	private static final String DOC_QUESTION_TYPE_FILL_IN_BLANK   = "fill_in_blank";

	//Test Statuses
	public static final String DOC_TEST_STATUS_DRAFT      = "draft";

	/**
	 * Read from index 0 of the user quiz view's value list; countQuizHistory tallies only these
	 * two statuses and ignores any other.
	 */
	public static final String DOC_TEST_STATUS_SUBMITTED  = "submitted";

	//Types
	private static final String DOC_TYPE_RESOURCE               = "resource";

	public static final String DOC_TYPE_LAST_ACCESS = "last_access";

	private static final String DOC_TYPE_MENU                   = "menu";

	private static final String DOC_TYPE_STRUCTURAL_NODE        = "structural_node";

	private static final String DOC_TYPE_ODC                    = "ordered_display_component";

	private static final String DOC_TYPE_QUESTION               = "question";

	private static final String DOC_TYPE_BOOKMARKED_ITEM        = "bookmarked_item";

	private static final String DOC_TYPE_PROGRESS               = "progress";

	private static final String DOC_TYPE_HELPDESK_ITEM          = "helpdesk_item";
	
	private static final String DOC_TYPE_DEFAULT_TC             = "default_test_configuration";
	
	/**
	 * Same string as VIEW_USER_EXCLUSIONS; the exclusion view selects documents of this type.
	 */
	private static final String DOC_TYPE_EXCLUSION              = "structural_modification";
	
	private static final String DOC_NOTIFICATION_TYPE_HELPDESKS = "helpdesks";

	//Shared fields
	private static final String DOC_ID = "_id";
	
	/**
	 * _id and _rev are Couchbase Lite's own document id and current revision properties.
	 */
	private static final String DOC_REV = "_rev";
	
	private static final String DOC_TYPE = "type";
	
	private static final String DOC_STATUS = "status";

	private static final String DOC_VISITED = "visited";

	private static final String DOC_SUMMARY = "summary";

	private static final String DOC_NOTIFICATION_TYPE = "notification_type";

	private static final String DOC_UPDATED_ON = "updated_on";

	/**
	 * parent_ID holds a single parent and is the key of the per-parent content views; parent_IDs
	 * holds a list and makes the child views emit one row per parent.
	 */
	private static final String DOC_PARENT_ID = "parent_ID";
	
	private static final String DOC_PARENT_IDs = "parent_IDs";

	private static final String DOC_ACTIVE = "active";

	/**
	 * These are values of parent_type, not of resource_type; the timestamp view selects documents
	 * whose parent_type is either one.
	 */
	private static final String DOC_PARENT_RESOURCE = "resource_recording";
	
	private static final String DOC_PARENT_PDF = "resource_pdf";
	
	//Test fields
	private static final String DOC_TEST_TYPE = "test_type";

	private static final String DOC_TEST_STATUS = "test_status";

	private static final String DOC_START_TIME = "start_time";

	private static final String DOC_END_TIME = "end_time";

	/**
	 * Compared with the id argument by buildQuizHistoryListMap, where buildQuizHistoryMap compares
	 * parent_ID instead.
	 */
	private static final String DOC_TEST_CONFIG_ID = "test_configurationID";

	private static final String DOC_RESOURCE_TYPE = "resource_type";

	private static final String DOC_QUESTIONS = "questions";

	private static final String DOC_PARENT_TYPE = "parent_type";

	private static final String DOC_STATUS_HIDDEN = "hidden";
	
	//Question Type
	private static final String DOC_QUESTION_TYPE = "question_type";
	
	//ODC type
	private static final String DOC_ODC_TYPE = "ODC_type";
	
	private static final String STRUCTURAL = "structural";

	private static final String USER = "user";

	//Erp
	private static final String DOC_METADATA = "metadata";

	private static final String DOC_METADATA_ERP = "erp";

	private static final String DOC_METADATA_ERP_ID = "ID";

	//Sitting
	private static final String DOC_DATABASE_NAME = "database_name";

	/**
	 * Every member is static, so an instance carries nothing.
	 */
	public DBUtils()
	{
		//Do nothing
	}

	/**
	 * Indexes timestamp documents by parent_ID with their revision as value, selecting them by
	 * parent_type rather than by type. buildTimestampMap later keys its map by this parent_ID.
	 */
	public static void createTimestampView(Database database)
	{
		View view = database.getView(VIEW_USER_TIMESTAMP);

		// The version string identifies this map logic to Couchbase Lite; it has to change
		// whenever the map body changes, or rows indexed by the older logic are kept.
		view.setMap(new Mapper() {

			@Override
			public void map(Map<String, Object> document, Emitter emitter)
			{
				// TextUtils.equals treats a missing field as null, and null never equals a
				// non-null constant, so a document without parent_type is skipped; the (String)
				// cast throws ClassCastException if the field holds a non-string.
				if(TextUtils.equals((String) document.get(DOC_PARENT_TYPE), DOC_PARENT_PDF) || TextUtils.equals((String) document.get(DOC_PARENT_TYPE), DOC_PARENT_RESOURCE))
				{
					emitter.emit(document.get(DOC_PARENT_ID), document.get(DOC_REV)); 
				}
			}
		}, "1.0");
	}

	/**
	 * Keys progress_bar resources by their parent_ID with the document id as value; the piechart,
	 * scorecard, bookmarks and helpdesk views below have the same shape for their own
	 * resource_type.
	 */
	public static void createProgressView(Database database)
	{
		View view = database.getView(VIEW_NAME_PROGRESS);

		view.setMap(new Mapper() {

			@Override
			public void map(Map<String, Object> document, Emitter emitter)
			{
				if(TextUtils.equals((String) document.get(DOC_TYPE), DOC_TYPE_RESOURCE) &&
						TextUtils.equals((String)document.get(DOC_RESOURCE_TYPE), DOC_RESOURCE_TYPE_PROGRESS))
				{
					emitter.emit(document.get(DOC_PARENT_ID), document.get(DOC_ID)); 
				}
			}
		}, "1.0");
	}

	public static void createPiechartView(Database database)
	{
		View view = database.getView(VIEW_NAME_PIECHART);

		view.setMap(new Mapper() {

			@Override
			public void map(Map<String, Object> document, Emitter emitter)
			{
				if(TextUtils.equals((String) document.get(DOC_TYPE), DOC_TYPE_RESOURCE) &&
						TextUtils.equals((String)document.get(DOC_RESOURCE_TYPE), DOC_RESOURCE_TYPE_PIECHART))
				{
					emitter.emit(document.get(DOC_PARENT_ID), document.get(DOC_ID)); 
				}
			}
		}, "1.0");
	}
	
	public static void createScorecardView(Database database)
	{
		View view = database.getView(VIEW_NAME_SCORECARD);

		view.setMap(new Mapper() {

			@Override
			public void map(Map<String, Object> document, Emitter emitter)
			{
				if(TextUtils.equals((String) document.get(DOC_TYPE), DOC_TYPE_RESOURCE) &&
						TextUtils.equals((String)document.get(DOC_RESOURCE_TYPE), DOC_RESOURCE_TYPE_SCORECARD))
				{
					emitter.emit(document.get(DOC_PARENT_ID), document.get(DOC_ID)); 
				}
			}
		}, "1.0");
	}

	/**
	 * Unlike its neighbours, keys test_configuration resources by their own _id with a null value,
	 * so a keyed query finds that one configuration; createTestConfigChildView indexes the same
	 * documents by parent.
	 */
	public static void createTestConfigView(Database database)
	{
		View view = database.getView(VIEW_NAME_TEST_CONFIG);

		view.setMap(new Mapper() {

			@Override
			public void map(Map<String, Object> document, Emitter emitter)
			{
				if(TextUtils.equals((String) document.get(DOC_TYPE), DOC_TYPE_RESOURCE) &&
						TextUtils.equals((String)document.get(DOC_RESOURCE_TYPE), DOC_RESOURCE_TYPE_TEST_CONFIG))
				{
					emitter.emit(document.get(DOC_ID), null); 
				}
			}
		}, "1.0");
	}

	public static void createBookmarksView(Database database)
	{
		View view = database.getView(VIEW_NAME_BOOKMARKS);

		view.setMap(new Mapper() {

			@Override
			public void map(Map<String, Object> document, Emitter emitter)
			{
				if(TextUtils.equals((String) document.get(DOC_TYPE), DOC_TYPE_RESOURCE) &&
						TextUtils.equals((String)document.get(DOC_RESOURCE_TYPE), DOC_RESOURCE_TYPE_BOOKMARK))
				{
					emitter.emit(document.get(DOC_PARENT_ID), document.get(DOC_ID)); 
				}
			}
		}, "1.0");
	}

	public static void createHelpdeskView(Database database)
	{
		View view = database.getView(VIEW_NAME_HELPDESKS);

		view.setMap(new Mapper() {

			@Override
			public void map(Map<String, Object> document, Emitter emitter)
			{
				if(TextUtils.equals((String) document.get(DOC_TYPE), DOC_TYPE_RESOURCE) &&
						TextUtils.equals((String)document.get(DOC_RESOURCE_TYPE), DOC_RESOURCE_TYPE_HELPDESK))
				{
					emitter.emit(document.get(DOC_PARENT_ID), document.get(DOC_ID)); 
				}
			}
		}, "1.0");
	}

	/**
	 * Emits each pdf resource once for every entry of parent_IDs, so one PDF under two parents
	 * gives two rows with the same value. The first status entry must be exactly "visible",
	 * whereas the structural and resource child views accept any first entry except "hidden".
	 */
	public static void createPDFChildView(Database database)
	{
		View view = database.getView(VIEW_NAME_PDF_CHILD);

		view.setMap(new Mapper() {

			@Override
			public void map(Map<String, Object> document, Emitter emitter)
			{
				List<String> parents      = (List<String>)document.get(DOC_PARENT_IDs);

				// Only the presence of status is tested here; the field must hold a list of
				// strings for the cast further down.
				if(CollectionUtils.isEmpty(parents) || document.get(DOC_STATUS) == null)
				{
					return;
				}

				if(TextUtils.equals((String) document.get(DOC_TYPE), DOC_TYPE_RESOURCE) &&
						TextUtils.equals((String)document.get(DOC_RESOURCE_TYPE), DOC_RESOURCE_TYPE_PDF))
				{
					List<String> statusBucket = (List<String>)document.get(DOC_STATUS);

					// For status ["visible", ...] the PDF is emitted; for ["hidden"] or an empty
					// list nothing is.
					if(!CollectionUtils.isEmpty(statusBucket) && statusBucket.get(0).equals(STATUS_VISIBLE))
					{
						for(String key :parents)
						{
							emitter.emit(key, document.get(DOC_ID));
						}
					}
				}
			}
		}, "1.0");
	}

	/**
	 * Emits default_test_configuration documents once per parent in parent_IDs, with the document
	 * id as value, for buildChildNodeDefaultTestConfigList to filter by key.
	 */
	public static void createDefaultTestConfigChildView(Database database)
	{
		View view = database.getView(VIEW_NAME_CHILD_DTC_NODE);

		view.setMap(new Mapper() {

			@Override
			public void map(Map<String, Object> document, Emitter emitter)
			{
				List<String> keys = (List<String>)document.get(DOC_PARENT_IDs);

				if(CollectionUtils.isEmpty(keys))
				{
					return;
				}

				if(TextUtils.equals((String) document.get(DOC_TYPE), DOC_TYPE_DEFAULT_TC))
				{
					for(String value :keys)
					{
						emitter.emit(value, document.get(DOC_ID)); 
					}
				}
			}
		}, "1.0");
	}

	/**
	 * Keys default_test_configuration documents by _id with no value; buildDefTcSet and
	 * buildDefaultConfigList build one object per row of such a result.
	 */
	public static void createDefaultTestConfigView(Database database)
	{
		View view = database.getView(VIEW_NAME_DEFAULT_TEST_CONFIG);

		view.setMap(new Mapper() {

			@Override
			public void map(Map<String, Object> document, Emitter emitter)
			{
				if(TextUtils.equals((String) document.get(DOC_TYPE), DOC_TYPE_DEFAULT_TC))
				{
					emitter.emit(document.get(DOC_ID), null);
				}
			}
		}, "1.0");
	}

	/**
	 * Same selection as createTestConfigView, but keyed by each entry of parent_IDs, so a
	 * configuration shared by two parents appears under both.
	 */
	public static void createTestConfigChildView(Database database)
	{
		View view = database.getView(VIEW_NAME_CHILD_TEST_CONFIG);

		view.setMap(new Mapper() {

			@Override
			public void map(Map<String, Object> document, Emitter emitter)
			{
				List<String> keys = (List<String>)document.get(DOC_PARENT_IDs);

				if(CollectionUtils.isEmpty(keys))
				{
					return;
				}

				if(TextUtils.equals((String) document.get(DOC_TYPE), DOC_TYPE_RESOURCE) &&
						TextUtils.equals((String)document.get(DOC_RESOURCE_TYPE), DOC_RESOURCE_TYPE_TEST_CONFIG))
				{
					for(String value :keys)
					{
						emitter.emit(value, document.get(DOC_ID)); 
					}
				}
			}
		}, "1.0");
	}

	/**
	 * Selects by notification_type rather than type, so only helpdesk notifications are indexed,
	 * keyed by _id with the revision as value.
	 */
	public static void createNotificationView(Database database)
	{
		View view = database.getView(VIEW_USER_NOTIFICATIONS);

		view.setMap(new Mapper() {

			@Override
			public void map(Map<String, Object> document, Emitter emitter)
			{
				if(TextUtils.equals((String) document.get(DOC_NOTIFICATION_TYPE), DOC_NOTIFICATION_TYPE_HELPDESKS))
				{
					emitter.emit(document.get(DOC_ID), document.get(DOC_REV)); 
				}
			}
		}, "1.0");
	}

	/**
	 * Indexes bookmarked_item documents by _id; the revision value goes unused by
	 * buildBookmarkList, which reads each row's document.
	 */
	public static void createUserBookmarkView(Database database)
	{
		View view = database.getView(VIEW_USER_BOOKMARKS);

		view.setMap(new Mapper() {

			@Override
			public void map(Map<String, Object> document, Emitter emitter)
			{
				if(!TextUtils.equals((String) document.get(DOC_TYPE), DOC_TYPE_BOOKMARKED_ITEM))
				{
					return;
				}

				emitter.emit(document.get(DOC_ID), document.get(DOC_REV));
			}
		}, "1.0");
	}

	/**
	 * Indexes any document with a non-null bruce field, whatever its type; getMisc returns only
	 * the first such row. This map is at version "2" and needs a new version whenever the test
	 * changes.
	 */
	public static void createMiscView(Database database)
	{
		database.getView(VIEW_MISC).setMap(new Mapper() {

			@Override
			public void map(Map<String, Object> document, Emitter emitter) 
			{
				if(document.get("bruce") != null)
				{
					emitter.emit(document.get(DOC_ID), null);
				}
			}
		}, "2");
	}

	/**
	 * Emits every document in the database, keyed by _id with database_name as value;
	 * buildSittingList later keeps only one user's sittings.
	 */
	public static void createSittingView(Database database)
	{
		database.getView(VIEW_SITTING).setMap(new Mapper() {

			@Override
			public void map(Map<String, Object> document, Emitter emitter) 
			{
				emitter.emit(document.get(DOC_ID), document.get(DOC_DATABASE_NAME));
			}
		}, "1.0");
	}

	/**
	 * Emits every document, keyed by title, with a three-element value list holding status,
	 * progress and cancel in that order; a missing field still takes its slot as null.
	 */
	public static void createDownloadView(Database database)
	{
		database.getView(VIEW_DOWNLOAD).setMap(new Mapper() {

			@Override
			public void map(Map<String, Object> document, Emitter emitter) 
			{
				List<Object> values = new ArrayList<>();
				values.add(document.get(DOC_STATUS));
				values.add(document.get("progress"));
				values.add(document.get("cancel"));

				emitter.emit(document.get("title"), values);
			}
		}, "1.0");
	}

	/**
	 * Selects documents that have a test_type and keys them by parent_ID. The value list is
	 * [test_status, questions], and the history and count methods read the status at index 0, so
	 * that order must be kept.
	 */
	public static void createUserQuizView(Database database)
	{
		database.getView(VIEW_USER_QUIZ).setMap(new Mapper() {

			@Override
			public void map(Map<String, Object> document, Emitter emitter) 
			{
				if(document.get(DOC_TEST_TYPE) == null)
				{
					return;
				}
				
				List<Object> values = new ArrayList<>();
				values.add(document.get(DOC_TEST_STATUS));
				values.add(document.get(DOC_QUESTIONS));

				emitter.emit(document.get(DOC_PARENT_ID), values);
			}
		}, "2");
	}
	
	/**
	 * Keys progress documents by parent_ID, falling back to a lowercase parent_id field when
	 * parent_ID is absent, so documents written with either spelling land under their parent;
	 * getProgress matches on this key.
	 */
	public static void createUserProgressView(Database database)
	{
		View view = database.getView(VIEW_USER_PROGRESS);

		view.setMap(new Mapper() {

			@Override
			public void map(Map<String, Object> document, Emitter emitter)
			{
				if(TextUtils.equals((String) document.get(DOC_TYPE), DOC_TYPE_PROGRESS)) 
				{
					emitter.emit(document.get(DOC_PARENT_ID) != null ? document.get(DOC_PARENT_ID) : document.get("parent_id"), document.get(DOC_REV));
				}
			}
		}, "3");
	}

	/**
	 * Keys structural_modification documents by parent_ID with the revision as value;
	 * getExclusionEnumerator registers equivalent logic under the same name and version before
	 * each query.
	 */
	public static void createModificationView(Database database)
	{
		View view = database.getView(VIEW_USER_EXCLUSIONS);

		if(view == null)
		{
			return;
		}

		view.setMap(new Mapper() {

			@Override
			public void map(Map<String, Object> document, Emitter emitter)
			{
				if(!TextUtils.equals((String) document.get(DOC_TYPE), DOC_TYPE_EXCLUSION)) 
				{
					return;
				}

				emitter.emit(document.get(DOC_PARENT_ID), document.get(DOC_REV));
			}
		}, "2");
	}

	/**
	 * Indexes helpdesk_item documents by _id, with the revision as value, for buildHelpdeskList.
	 */
	public static void createUserHelpdeskView(Database database)
	{
		View view = database.getView(VIEW_USER_HELPDESKS);

		view.setMap(new Mapper() {

			@Override
			public void map(Map<String, Object> document, Emitter emitter)
			{
				if(!TextUtils.equals((String) document.get(DOC_TYPE), DOC_TYPE_HELPDESK_ITEM))
				{
					return;
				}

				emitter.emit(document.get(DOC_ID), document.get(DOC_REV));
			}
		}, "1.0");
	}

	/**
	 * Keys plain_text resources by their single parent_ID with the document id as value; the PDF,
	 * recording and HTML views use the same two guards for their own resource_type.
	 */
	public static void createTextView(Database database)
	{
		View view = database.getView(VIEW_NAME_TEXT);

		view.setMap(new Mapper() {

			@Override
			public void map(Map<String, Object> document, Emitter emitter)
			{
				if(!TextUtils.equals((String) document.get(DOC_TYPE), DOC_TYPE_RESOURCE)) 
				{
					return;
				}

				if(!TextUtils.equals((String) document.get(DOC_RESOURCE_TYPE), DOC_RESOURCE_TYPE_TEXT))
				{
					return;
				}

				String key = (String) document.get(DOC_PARENT_ID);

				emitter.emit(key, document.get("_id")); 
			}
		}, "2");
	}

	/**
	 * Selects ordered display components whose ODC_type is list_of_tests and keys them by
	 * parent_ID; createODCTestView does the same for ODC_type tests.
	 */
	public static void createODCListView(Database database)
	{
		View view = database.getView(VIEW_NAME_ODC_LIST);

		view.setMap(new Mapper() {

			@Override
			public void map(Map<String, Object> document, Emitter emitter)
			{
				if(!TextUtils.equals((String) document.get(DOC_TYPE), DOC_TYPE_ODC)) 
				{
					return;
				}

				if(!TextUtils.equals((String) document.get(DOC_ODC_TYPE), DOC_ODC_TYPE_LIST))
				{
					return;
				}

				String key = (String) document.get(DOC_PARENT_ID);

				emitter.emit(key, document.get("_id")); 
			}
		}, "1.0");
	}

	public static void createODCTestView(Database database)
	{
		View view = database.getView(VIEW_NAME_ODC_TEST);

		view.setMap(new Mapper() {

			@Override
			public void map(Map<String, Object> document, Emitter emitter)
			{
				if(!TextUtils.equals((String) document.get(DOC_TYPE), DOC_TYPE_ODC)) 
				{
					return;
				}

				if(!TextUtils.equals((String) document.get(DOC_ODC_TYPE), DOC_ODC_TYPE_TESTS))
				{
					return;
				}

				String key = (String) document.get(DOC_PARENT_ID);

				emitter.emit(key, document.get("_id")); 
			}
		}, "1.0");
	}

	public static void createPDFView(Database database)
	{
		View view = database.getView(DBUtils.VIEW_NAME_PDF);

		view.setMap(new Mapper() {

			@Override
			public void map(Map<String, Object> document, Emitter emitter)
			{
				if(!TextUtils.equals((String) document.get(DOC_TYPE), DOC_TYPE_RESOURCE)) 
				{
					return;
				}

				if(!TextUtils.equals((String) document.get(DOC_RESOURCE_TYPE), DOC_RESOURCE_TYPE_PDF))
				{
					return;
				}

				String key = (String) document.get(DOC_PARENT_ID);

				emitter.emit(key, document.get("_id")); 
			}
		}, "2");
	}

	public static void createRecordingView(Database database)
	{
		View view = database.getView(DBUtils.VIEW_NAME_RECORDINGS);

		view.setMap(new Mapper() {

			@Override
			public void map(Map<String, Object> document, Emitter emitter)
			{
				if(!TextUtils.equals((String) document.get(DOC_TYPE), DOC_TYPE_RESOURCE)) 
				{
					return;
				}

				if(!TextUtils.equals((String) document.get(DOC_RESOURCE_TYPE), DOC_RESOURCE_TYPE_RECORDING))
				{
					return;
				}

				String key = (String) document.get(DOC_PARENT_ID);

				emitter.emit(key, document.get("_id")); 
			}
		}, "2");
	}

	public static void createHTMLView(Database database)
	{
		View view = database.getView(VIEW_NAME_HTML);

		view.setMap(new Mapper() {

			@Override
			public void map(Map<String, Object> document, Emitter emitter)
			{
				if(!TextUtils.equals((String) document.get(DOC_TYPE), DOC_TYPE_RESOURCE)) 
				{
					return;
				}

				if(!TextUtils.equals((String) document.get(DOC_RESOURCE_TYPE), DOC_RESOURCE_TYPE_HTML))
				{
					return;
				}

				String key = (String) document.get(DOC_PARENT_ID);

				emitter.emit(key, document.get("_id")); 
			}
		}, "2");
	}

	/**
	 * Keys menu documents by _id with their revision as value; createNodeView does the same for
	 * structural_node documents.
	 */
	public static void createMenuView(Database database)
	{
		database.getView(VIEW_NAME_MENUS).setMap(new Mapper() {

			@Override
			public void map(Map<String, Object> document, Emitter emitter) 
			{
				if(!TextUtils.equals((String) document.get(DOC_TYPE), DOC_TYPE_MENU)) 
				{
					return;
				}

				emitter.emit(document.get("_id"), document.get("_rev"));
			}
		}, "2");
	}

	public static void createNodeView(Database database)
	{
		database.getView(VIEW_NAME_NODES).setMap(new Mapper() {

			@Override
			public void map(Map<String, Object> document, Emitter emitter) 
			{
				if(!TextUtils.equals((String) document.get(DOC_TYPE), DOC_TYPE_STRUCTURAL_NODE)) 
				{
					return;
				}

				emitter.emit(document.get("_id"), document.get("_rev"));
			}
		}, "2");
	}

	/**
	 * Emits menus and structural nodes once per entry of parent_IDs, valued by _id, so
	 * buildChildMenuNodeList can find a node's children by key. A node with no status, an empty
	 * status or parent list, or "hidden" as its first status is not indexed; any other first
	 * status, such as "pending", is.
	 */
	public static void createMenuNodeChildView(Database database)
	{
		View view = database.getView(VIEW_NAME_CHILD_STRUCTURAL_NODE);

		view.setMap(new Mapper() {

			@Override
			public void map(Map<String, Object> document, Emitter emitter) 
			{
				List<String> parents = (List<String>)document.get(DOC_PARENT_IDs);
				
				if(document.get(DOC_STATUS) == null || (!TextUtils.equals((String) document.get(DOC_TYPE), DOC_TYPE_MENU) &&
						!TextUtils.equals((String) document.get(DOC_TYPE), DOC_TYPE_STRUCTURAL_NODE)))
				{
					return;
				}
				
				List<String> statusBucket = (List<String>)document.get(DOC_STATUS); 

				if(CollectionUtils.isEmpty(parents) || CollectionUtils.isEmpty(statusBucket) || TextUtils.equals(statusBucket.get(0), STATUS_HIDDEN))
				{
					return;
				}
				
				for(String parent : parents)
				{
					emitter.emit(parent, document.get("_id"));
				}
			}
		}, "1.0");	
	}

	/**
	 * Emits each multiple_choice or fill_in_blank question once per parent with a null value. Rows
	 * carry only the parent key, so getChildCount counts them, while getChildQuestions and
	 * buildHurdleQuestionList read each question from its document. Both branches emit the same
	 * rows.
	 */
	public static void createQuestionChildView(Database database)
	{
		View view = database.getView(VIEW_NAME_CHILD_QUESTION_NODE);

		view.setMap(new Mapper() {

			@Override
			public void map(Map<String, Object> document, Emitter emitter) 
			{
				List<String> parents = (List<String>)document.get(DOC_PARENT_IDs);

				if(CollectionUtils.isEmpty(parents))
				{
					return;
				}

				if(TextUtils.equals((String) document.get(DOC_TYPE), DOC_TYPE_QUESTION) &&
						TextUtils.equals((String) document.get(DOC_QUESTION_TYPE), DOC_QUESTION_TYPE_MULTI_CHOICE))
				{
					for(String key :parents)
					{
						emitter.emit(key, null);
					}
				}
				else if(TextUtils.equals((String) document.get(DOC_TYPE), DOC_TYPE_QUESTION) &&
						TextUtils.equals((String) document.get(DOC_QUESTION_TYPE), DOC_QUESTION_TYPE_FILL_IN_BLANK))
				{
					for(String key :parents)
					{
						emitter.emit(key, null);
					}
				}
			}
		}, "1.0");
	}

	/**
	 * Keys each multiple_choice or fill_in_blank question by _id, giving one row per question
	 * however many parents it has; loadQuestionData builds the whole question map from this view.
	 */
	public static void createQuestionView(Database database)
	{
		View view = database.getView(VIEW_NAME_QUESTION_NODE);

		view.setMap(new Mapper() {

			@Override
			public void map(Map<String, Object> document, Emitter emitter) 
			{
				if(TextUtils.equals((String) document.get(DOC_TYPE), DOC_TYPE_QUESTION) &&
						TextUtils.equals((String) document.get(DOC_QUESTION_TYPE), DOC_QUESTION_TYPE_MULTI_CHOICE))
				{
					emitter.emit(document.get("_id"), null);
				}
				else if(TextUtils.equals((String) document.get(DOC_TYPE), DOC_TYPE_QUESTION) &&
						TextUtils.equals((String) document.get(DOC_QUESTION_TYPE), DOC_QUESTION_TYPE_FILL_IN_BLANK))
				{
					emitter.emit(document.get("_id"), null);
				}
			}
		}, "2");
	}

	/**
	 * Emits ordered display components once per parent with their ODC_type as value, skipping
	 * those without one, so buildChildNodeOdcList can filter by type from the row value before
	 * reading any document.
	 */
	public static void createOdcChildView(Database database)
	{
		View view = database.getView(VIEW_NAME_CHILD_ODC_NODE);

		view.setMap(new Mapper() {

			@Override
			public void map(Map<String, Object> document, Emitter emitter) 
			{
				List<String> parents = (List<String>)document.get(DOC_PARENT_IDs);

				if(CollectionUtils.isEmpty(parents))
				{
					return;
				}

				if(TextUtils.equals((String) document.get(DOC_TYPE), DOC_TYPE_ODC))
				{
					if(document.get(DOC_ODC_TYPE) == null)
					{
						return;
					}
					
					for(String key :parents)
					{
						emitter.emit(key, document.get(DOC_ODC_TYPE));
					}
				}
			}
		}, "1.0");
	}

	/**
	 * Emits resources of every resource_type once per parent, valued by _id, when their status
	 * list is non-empty and its first entry is not "hidden"; buildChildNodeResourceSet sorts the
	 * rows by type afterwards.
	 */
	public static void createResourceChildView(Database database)
	{
		View view = database.getView(VIEW_NAME_CHILD_RESOURCE_NODE);

		view.setMap(new Mapper() {

			@Override
			public void map(Map<String, Object> document, Emitter emitter) 
			{
				if(document.get(DOC_STATUS) == null)
				{
					return;
				}

				List<String> parents = (List<String>)document.get(DOC_PARENT_IDs);

				if(TextUtils.equals((String) document.get(DOC_TYPE), DOC_TYPE_RESOURCE))
				{
					List<String> statusBucket = (List<String>)document.get(DOC_STATUS);

					if(CollectionUtils.isEmpty(parents) || CollectionUtils.isEmpty(statusBucket)|| TextUtils.equals(statusBucket.get(0), STATUS_HIDDEN))
					{
						return;
					}

					for(String parent : parents)
					{
						emitter.emit(parent, document.get("_id"));
					}
				}
			}
		}, "1.0");
	}

	/**
	 * Collects downloads whose sitting equals the sitting's readable name, skipping deleted
	 * documents (no current revision). For each match it opens the sitting's own database by name
	 * and attaches the resource the download points to. A missing or deleted resource leaves the
	 * download in the list without one, and CouchbaseLiteException from that lookup propagates to
	 * the caller.
	 */
	public static ArrayList<ResourceDownload> buildDownloadList(QueryEnumerator queryEnumerator, Sitting sitting) throws IOException, CouchbaseLiteException
	{
		ArrayList<ResourceDownload> downloads = new ArrayList<>();

		while(queryEnumerator.hasNext())
		{
			QueryRow row = queryEnumerator.next();
			Document document = row.getDocument();

			if (document.getCurrentRevision() == null)
			{
				continue;
			}

			ResourceDownload download = new ResourceDownload(document);

			if(TextUtils.equals(download.getSitting(), sitting.getReadableName()))
			{
				Document resource = IxvaVikApplication.getDatabase(sitting.getDatabaseName()).getDocument(download.getResourceID());

				if(resource != null && resource.getCurrentRevision() != null)
				{
					download.setResource(new PortalItemResourceNode(resource));
				}
				
				downloads.add(download);
			}
		}

		return downloads;
	}

	/**
	 * Returns every download whose document is not deleted, with no sitting or type filter.
	 */
	public static ArrayList<ResourceDownload> buildDownloadList(QueryEnumerator queryEnumerator) throws IOException
	{
		ArrayList<ResourceDownload> downloads = new ArrayList<>();

		while(queryEnumerator.hasNext())
		{
			QueryRow row = queryEnumerator.next();

			if (row.getDocument().getCurrentRevision() == null)
			{
				continue;
			}

			downloads.add(new ResourceDownload(row.getDocument()));
		}

		return downloads;
	}

	/**
	 * Keeps downloads that match both the file type and the sitting's readable name; there is no
	 * check for deleted documents here.
	 */
	public static ArrayList<ResourceDownload> buildDownloadList(QueryEnumerator queryEnumerator, String type, Sitting sitting) throws IOException
	{
		ArrayList<ResourceDownload> downloads = new ArrayList<>();

		while(queryEnumerator.hasNext())
		{
			QueryRow row = queryEnumerator.next();

			ResourceDownload download = new ResourceDownload(row.getDocument());

			if(TextUtils.equals(download.getFileType(), type) && TextUtils.equals(download.getSitting(), sitting.getReadableName()))
			{
				downloads.add(download);
			}
		}

		return downloads;
	}

	/**
	 * type selects the filter: 4 for PDF files, 3 for recordings, 0 for any file type, and any
	 * other value adds nothing. Each download is compared with every resource, so it is added once
	 * per matching resource: with resources [R1, R2] and a PDF download of R2 in this sitting,
	 * type 4 adds it once and type 3 not at all.
	 */
	public static ArrayList<ResourceDownload> buildDownloadList(QueryEnumerator queryEnumerator, Sitting sitting, List<PortalItemResourceNode> resources, int type) throws IOException 
	{
		ArrayList<ResourceDownload> downloads = new ArrayList<>();

		while(queryEnumerator.hasNext())
		{
			QueryRow row = queryEnumerator.next();

			ResourceDownload download = new ResourceDownload(row.getDocument());

			for(PortalItemResourceNode resource : resources)
			{
				switch(type)
				{
				//PDF downloads only
				case 4:
				{
					if(TextUtils.equals(download.getResourceID(), resource.getId()) && TextUtils.equals(download.getFileType(), DOC_RESOURCE_TYPE_PDF) && TextUtils.equals(download.getSitting(), sitting.getReadableName()))
					{
						downloads.add(download);
					}

					break;
				}
				//Recording downloads only
				case 3:
				{
					if(TextUtils.equals(download.getResourceID(), resource.getId()) && TextUtils.equals(download.getFileType(), DOC_RESOURCE_TYPE_RECORDING) && TextUtils.equals(download.getSitting(), sitting.getReadableName()))
					{
						downloads.add(download);
					}

					break;
				}
				//Downloads of any file type
				case 0:
				{
					if(TextUtils.equals(download.getResourceID(), resource.getId()) && TextUtils.equals(download.getSitting(), sitting.getReadableName()))
					{
						downloads.add(download);
					}

					break;
				}
				}
			}
		}

		return downloads;
	}

	/**
	 * Maps resource ID to download over all rows; when two rows share a resource ID the later one
	 * replaces the earlier, and deleted documents are not filtered out.
	 */
	public static HashMap<String, ResourceDownload> buildActiveDownloadMap(QueryEnumerator queryEnumerator) throws IOException
	{
		HashMap<String, ResourceDownload> downloads = new HashMap<>();

		while(queryEnumerator.hasNext())
		{
			QueryRow row = queryEnumerator.next();

			ResourceDownload download = new ResourceDownload(row.getDocument());
			downloads.put(download.getResourceID(), download);
		}

		return downloads;
	}

	/**
	 * Returns the first download whose title equals id, or null. It leaves the enumerator
	 * positioned after the match without resetting it, so a caller reusing the enumerator must
	 * call reset first.
	 */
	public static ResourceDownload getDownload(QueryEnumerator queryEnumerator, String id) throws IOException
	{
		while(queryEnumerator.hasNext())
		{
			QueryRow row = queryEnumerator.next();

			ResourceDownload download = new ResourceDownload(row.getDocument());

			if(TextUtils.equals(download.getTitle(), id))
			{
				return download;
			}
		}

		return null;
	}
	
	/**
	 * Same scan as getDownload, but compares the resource ID instead of the title.
	 */
	public static ResourceDownload getDownloadFromId(QueryEnumerator queryEnumerator, String id) throws IOException
	{
		while(queryEnumerator.hasNext())
		{
			QueryRow row = queryEnumerator.next();

			ResourceDownload download = new ResourceDownload(row.getDocument());

			if(TextUtils.equals(download.getResourceID(), id))
			{
				return download;
			}
		}

		return null;
	}

	/**
	 * Keeps the nodes that isVisible accepts after applying the first modification's overwrite,
	 * which may change a returned node's status in place.
	 */
	public static List<PortalItemBaseNode> buildMenuList(QueryEnumerator queryEnumerator, List<PortalItemStructuralModificationNode> modifications) throws IOException
	{
		List<PortalItemBaseNode>nodes = new ArrayList<>();

		while(queryEnumerator.hasNext())
		{
			QueryRow row = queryEnumerator.next();

			PortalItemBaseNode node = new PortalItemBaseNode(row.getDocument());

			if(isVisible(node, modifications))
			{
				nodes.add(node);
			}
		}

		return nodes;
	}

	/**
	 * Skips rows whose document is missing or deleted, and keeps the rest in row order, which is
	 * key order.
	 */
	public static List<PortalItemResourceNode> buildResourceList(QueryEnumerator queryEnumerator) throws IOException
	{
		List<PortalItemResourceNode>nodes = new ArrayList<>();

		while(queryEnumerator.hasNext())
		{
			QueryRow row = queryEnumerator.next();

			if(row.getDocument() == null)
			{
				continue;
			}
			
			if (row.getDocument().getCurrentRevision() == null)
			{
				continue;
			}

			nodes.add(new PortalItemResourceNode(row.getDocument()));
		}

		return nodes;
	}

	/**
	 * Same filtering as buildResourceList, but duplicates collapse by PortalItemResourceNode's
	 * equals and hashCode, and iteration order no longer follows the rows.
	 */
	public static Set<PortalItemResourceNode> buildResourceSet(QueryEnumerator queryEnumerator) throws IOException
	{
		Set<PortalItemResourceNode>nodes = new HashSet<>();

		while(queryEnumerator.hasNext())
		{
			QueryRow row = queryEnumerator.next();

			if(row.getDocument() == null)
			{
				continue;
			}

			if (row.getDocument().getCurrentRevision() == null)
			{
				continue;
			}

			nodes.add(new PortalItemResourceNode(row.getDocument()));
		}

		return nodes;
	}

	/**
	 * Builds one configuration per row with no deletion check; duplicates collapse by
	 * PortalItemDefaultTestConfiguration's equality.
	 */
	public static Set<PortalItemDefaultTestConfiguration> buildDefTcSet(QueryEnumerator queryEnumerator) throws IOException
	{
		Set<PortalItemDefaultTestConfiguration>configs = new HashSet<>();

		while(queryEnumerator.hasNext())
		{
			QueryRow row = queryEnumerator.next();
			configs.add(new PortalItemDefaultTestConfiguration(row.getDocument()));
		}

		return configs;
	}

	/**
	 * Scans the whole enumerator for rows keyed by one parent id, skipping missing or deleted
	 * documents, and does not reset the enumerator afterwards.
	 */
	public static List<PortalItemResourceNode> buildChildNodeResourceList(QueryEnumerator queryEnumerator, String key) throws IOException
	{
		List<PortalItemResourceNode> nodes = new ArrayList<>();

		while(queryEnumerator.hasNext())
		{
			QueryRow row = queryEnumerator.next();

			if(!TextUtils.equals((String)row.getKey(), key))
			{
				continue;
			}

			if(row.getDocument() == null)
			{
				continue;
			}

			if (row.getDocument().getCurrentRevision() == null)
			{
				continue;
			}

			nodes.add(new PortalItemResourceNode(row.getDocument()));
		}

		return nodes;
	}

	/**
	 * Same scan as buildChildNodeResourceList, but sorts each resource into the ResourceHolder
	 * list for its resource_type: plain_text to texts, recording to videos, test_configuration to
	 * testconfigurations and so on. Types without a case, such as bookmarks and helpdesks, go into
	 * no list. The counting methods read only the pdfs and videos sizes.
	 */
	public static ResourceHolder buildChildNodeResourceSet(QueryEnumerator queryEnumerator, String key) throws IOException
	{
		List<PortalItemResourceNode> nodes = new ArrayList<>();
		ResourceHolder holder = new ResourceHolder();

		while(queryEnumerator.hasNext())
		{
			QueryRow row = queryEnumerator.next();

			if(!TextUtils.equals((String)row.getKey(), key))
			{
				continue;
			}

			if(row.getDocument() == null)
			{
				continue;
			}

			if (row.getDocument().getCurrentRevision() == null)
			{
				continue;
			}

			PortalItemResourceNode node = new PortalItemResourceNode(row.getDocument());
			nodes.add(node);
			
			switch(node.getResource_type())
			{
			case DOC_RESOURCE_TYPE_TEXT:
			{
				holder.texts.add(node);
				break;
			}
			case DOC_RESOURCE_TYPE_HTML:
			{
				holder.htmls.add(node);
				break;
			}
			case DOC_RESOURCE_TYPE_PDF:
			{
				holder.pdfs.add(node);
				break;
			}
			case DOC_RESOURCE_TYPE_PIECHART:
			{
				holder.piecharts.add(node);
				break;
			}
			case DOC_RESOURCE_TYPE_PROGRESS:
			{
				holder.progressbars.add(node);
				break;
			}
			case DOC_RESOURCE_TYPE_RECORDING:
			{
				holder.videos.add(node);
				break;
			}
			case DOC_RESOURCE_TYPE_SCORECARD:
			{
				holder.scorecards.add(node);
				break;
			}
			case DOC_RESOURCE_TYPE_TEST_CONFIG:
			{
				holder.testconfigurations.add(node);
				break;
			}
			}
		}

		return holder;
	}


	/**
	 * Keeps rows keyed by the given parent id, building one configuration per row with no deletion
	 * check.
	 */
	public static List<PortalItemDefaultTestConfiguration> buildChildNodeDefaultTestConfigList(QueryEnumerator queryEnumerator, String key) throws IOException
	{
		List<PortalItemDefaultTestConfiguration> nodes = new ArrayList<>();

		while(queryEnumerator.hasNext())
		{
			QueryRow row = queryEnumerator.next();

			if(!TextUtils.equals((String)row.getKey(), key))
			{
				continue;
			}

			PortalItemDefaultTestConfiguration node = new PortalItemDefaultTestConfiguration(row.getDocument());
			nodes.add(node);
		}

		return nodes;
	}
	
	/**
	 * Needs rows whose value is the ODC_type, as the child ODC view emits them, and keeps those
	 * keyed by the parent id whose value equals type, such as DOC_ODC_TYPE_TESTS or
	 * DOC_ODC_TYPE_LIST.
	 */
	public static List<PortalItemOrderedDisplayComponent> buildChildNodeOdcList(QueryEnumerator queryEnumerator, String key, String type) throws IOException
	{
		List<PortalItemOrderedDisplayComponent> nodes = new ArrayList<>();

		while(queryEnumerator.hasNext())
		{
			QueryRow row = queryEnumerator.next();

			if(!TextUtils.equals((String)row.getKey(), key))
			{
				continue;
			}

			if(!TextUtils.equals((String)row.getValue(), type))
			{
				continue;
			}
			
			nodes.add(new PortalItemOrderedDisplayComponent(row.getDocument()));
		}

		return nodes;
	}
	
	/**
	 * Counts rows whose key equals key without reading any documents; over the child question view
	 * this is the number of questions under one parent.
	 */
	public static int getChildCount(QueryEnumerator queryEnumerator, String key) throws IOException
	{
		int count = 0;
		
		while(queryEnumerator.hasNext())
		{
			QueryRow row = queryEnumerator.next();

			if(!TextUtils.equals((String)row.getKey(), key))
			{
				continue;
			}
			
			count++;
		}

		return count;
	}

	/**
	 * Loads each question keyed by key from its document, choosing the class by question_type;
	 * questions of any other type are left out.
	 */
	public static List<Object> getChildQuestions(QueryEnumerator queryEnumerator, String key) throws IOException
	{
		List<Object> nodes = new ArrayList<>();
		
		while(queryEnumerator.hasNext())
		{
			QueryRow row = queryEnumerator.next();

			if(!TextUtils.equals((String)row.getKey(), key))
			{
				continue;
			}
			
			if (TextUtils.equals((String)row.getDocument().getProperty(DOC_QUESTION_TYPE), DOC_QUESTION_TYPE_MULTI_CHOICE))
			{
				nodes.add(new PortalItemMultipleChoiceQuestion(row.getDocument()));
			}
			else if (TextUtils.equals((String)row.getDocument().getProperty(DOC_QUESTION_TYPE), DOC_QUESTION_TYPE_FILL_IN_BLANK))
			{
				nodes.add(new PortalItemFillBlanksQuestion(row.getDocument()));
			}
		}
		
		return nodes;
	}

	/**
	 * Counts each row once for every entry of keys it equals. With keys [A, B] and rows keyed A,
	 * A, B the result is 3; a question under both A and B has two rows and so adds two.
	 */
	public static int getMultipleChildQuestionCount(QueryEnumerator queryEnumerator, List<String> keys) throws IOException
	{
		int count = 0;

		while(queryEnumerator.hasNext()) 
		{									
			QueryRow row = queryEnumerator.next();

			for(String key : keys)
			{
				if(TextUtils.equals((String)row.getKey(), key))
				{	
					count++;
				}
			}
		}

		return count;
	}

	/**
	 * Resets exclusions and rebuilds the modification list from it on every call, then keeps rows
	 * keyed by the parent id whose node isVisible accepts. queryEnumerator is not reset here, so
	 * callers reset it before each call, as the count methods do.
	 */
	public static List<PortalItemBaseNode> buildChildMenuNodeList(QueryEnumerator queryEnumerator, QueryEnumerator exclusions, String key) throws IOException
	{
		exclusions.reset();
		
		List<PortalItemBaseNode> nodes = new ArrayList<>();

		List<PortalItemStructuralModificationNode> modifications = DBUtils.buildExclusionList(exclusions);

		while(queryEnumerator.hasNext())
		{
			QueryRow row = queryEnumerator.next();

			if(!TextUtils.equals((String)row.getKey(), key))
			{
				continue;
			}

			PortalItemBaseNode node = new PortalItemBaseNode(row.getDocument());

			if(isVisible(node, modifications))
			{
				nodes.add(node);
			}
		}

		return nodes;
	}

	/**
	 * Returns every node keyed by key with no visibility or modification check, unlike
	 * buildChildMenuNodeList.
	 */
	public static List<PortalItemBaseNode> buildOrphanMenuList(QueryEnumerator queryEnumerator, String key) throws IOException
	{
		List<PortalItemBaseNode> nodes = new ArrayList<>();

		while(queryEnumerator.hasNext())
		{
			QueryRow row = queryEnumerator.next();

			if(TextUtils.equals((String)row.getKey(), key))
			{
				PortalItemBaseNode node = new PortalItemBaseNode(row.getDocument());
				nodes.add(node);
			}
		}

		return nodes;
	}

	/**
	 * Turns each row into a question by its document's question_type; a row of any other type adds
	 * nothing.
	 */
	public static List<Object> buildQuestionList(QueryEnumerator queryEnumerator) throws IOException
	{
		List<Object> nodes = new ArrayList<>();

		while (queryEnumerator.hasNext())
		{
			QueryRow row = queryEnumerator.next();

			if (TextUtils.equals((String)row.getDocument().getProperty(DOC_QUESTION_TYPE), DOC_QUESTION_TYPE_MULTI_CHOICE))
			{
				nodes.add(new PortalItemMultipleChoiceQuestion(row.getDocument()));
			}
			else if (TextUtils.equals((String)row.getDocument().getProperty(DOC_QUESTION_TYPE), DOC_QUESTION_TYPE_FILL_IN_BLANK))
			{
				nodes.add(new PortalItemFillBlanksQuestion(row.getDocument()));
			}
		}

		return nodes;
	}

	/**
	 * Keeps rows whose key is one of hurdles, building a fill-in-the-blank question for
	 * fill_in_blank and a multiple-choice question for anything else. Because the child question
	 * view emits one row per parent, a question under two hurdle parents is built twice.
	 */
	public static List<Object> buildHurdleQuestionList(QueryEnumerator queryEnumerator, TreeSet<String> hurdles) throws IOException
	{
		List<Object> nodes = new ArrayList<>();

		while (queryEnumerator.hasNext())
		{
			QueryRow row = queryEnumerator.next();

			for(String hurdle : hurdles)
			{
				if(TextUtils.equals((String)row.getKey(), hurdle))
				{
					if (TextUtils.equals((String)row.getDocument().getProperty(DOC_QUESTION_TYPE), DOC_QUESTION_TYPE_FILL_IN_BLANK))
					{
						nodes.add(new PortalItemFillBlanksQuestion(row.getDocument()));
					}
					else
					{
						nodes.add(new PortalItemMultipleChoiceQuestion(row.getDocument()));
					}
				}
			}
		}

		return nodes;
	}

	/**
	 * Builds a multiple-choice question from every row without looking at question_type, and
	 * returns the questions as a list in row order.
	 */
	public static List<PortalItemMultipleChoiceQuestion> buildQuestionMap(QueryEnumerator queryEnumerator) throws IOException
	{
		List<PortalItemMultipleChoiceQuestion> questions = new ArrayList<>();

		while(queryEnumerator.hasNext())
		{
			QueryRow row = queryEnumerator.next();
			PortalItemMultipleChoiceQuestion question = new PortalItemMultipleChoiceQuestion(row.getDocument());
			questions.add(question);
		}

		return questions;
	}

	public static List<PortalItemResourceTimestamp> buildTimestampList(QueryEnumerator queryEnumerator) throws IOException
	{
		List<PortalItemResourceTimestamp> timestamps = new ArrayList<>();

		while(queryEnumerator.hasNext())
		{
			QueryRow row = queryEnumerator.next();
			timestamps.add(new PortalItemResourceTimestamp(row.getDocument()));
		}

		return timestamps;
	}

	/**
	 * Keys each timestamp by the row key, which in the timestamp view is parent_ID; a later row
	 * for the same parent replaces the earlier one.
	 */
	public static ConcurrentHashMap<String, PortalItemResourceTimestamp> buildTimestampMap(QueryEnumerator queryEnumerator) throws IOException
	{
		ConcurrentHashMap<String, PortalItemResourceTimestamp> timestamps = new ConcurrentHashMap<>();

		while(queryEnumerator.hasNext())
		{
			QueryRow row = queryEnumerator.next();
			PortalItemResourceTimestamp timestamp = new PortalItemResourceTimestamp(row.getDocument());
			timestamps.put((String)row.getKey(), timestamp);
		}

		return timestamps;
	}

	/**
	 * Returns the first row keyed by id as a timestamp, consuming the enumerator up to that row;
	 * returns null when nothing matches.
	 */
	public static PortalItemResourceTimestamp getTimestamp(QueryEnumerator queryEnumerator, String id)
	{
		while(queryEnumerator.hasNext())
		{
			QueryRow row = queryEnumerator.next();

			if(TextUtils.equals((String)row.getKey(), id))
			{
				return new PortalItemResourceTimestamp(row.getDocument());
			}
		}

		return null;
	}

	/**
	 * Each of these list builders makes one object per row from the row's document, with no key or
	 * deletion filter.
	 */
	public static List<BookmarkedItem> buildBookmarkList(QueryEnumerator queryEnumerator) throws IOException
	{
		List<BookmarkedItem>nodes = new ArrayList<BookmarkedItem>();

		while(queryEnumerator.hasNext())
		{
			QueryRow row = queryEnumerator.next();

			BookmarkedItem node = new BookmarkedItem(row.getDocument());
			nodes.add(node);
		}

		return nodes;
	}

	public static List<HelpdeskTickets> buildHelpdeskList(QueryEnumerator queryEnumerator) throws IOException
	{
		List<HelpdeskTickets> nodes = new ArrayList<>();

		while(queryEnumerator.hasNext())
		{
			QueryRow row = queryEnumerator.next();

			HelpdeskTickets node = new HelpdeskTickets(row.getDocument());
			nodes.add(node);
		}

		return nodes;
	}

	public static List<NotificationItems> buildNotificationList(QueryEnumerator queryEnumerator) throws IOException
	{
		List<NotificationItems>nodes = new ArrayList<NotificationItems>();

		while(queryEnumerator.hasNext())
		{
			QueryRow row = queryEnumerator.next();

			NotificationItems node = new NotificationItems(row.getDocument());
			nodes.add(node);
		}

		return nodes;
	}

	public static List<PortalItemQuizData> buildQuizList(QueryEnumerator queryEnumerator) throws IOException
	{
		List<PortalItemQuizData>nodes = new ArrayList<PortalItemQuizData>();

		while(queryEnumerator.hasNext())
		{
			QueryRow row = queryEnumerator.next();

			PortalItemQuizData node = new PortalItemQuizData(row.getDocument());
			nodes.add(node);
		}

		return nodes;
	}

	/**
	 * Builds an object for every row but returns only the first, or null when there are no rows;
	 * rows of the misc view arrive in _id order.
	 */
	public static Misc getMisc(QueryEnumerator queryEnumerator) throws IOException
	{
		ArrayList<Misc>nodes = new ArrayList<Misc>();

		while(queryEnumerator.hasNext())
		{
			QueryRow row = queryEnumerator.next();
			nodes.add(new Misc(row.getDocument()));
		}

		if(nodes.size() > 0)
		{
			return nodes.get(0);
		}

		return null;
	}

	/**
	 * Keys quizzes by their own id, so rows that share an id keep the last one.
	 */
	public static ConcurrentHashMap<String, PortalItemQuizData> buildQuizMap(QueryEnumerator queryEnumerator) throws IOException
	{
		ConcurrentHashMap<String, PortalItemQuizData>nodes = new ConcurrentHashMap<String, PortalItemQuizData>();

		while(queryEnumerator.hasNext())
		{
			QueryRow row = queryEnumerator.next();

			PortalItemQuizData node = new PortalItemQuizData(row.getDocument());
			nodes.put(node.getId(), node);
		}

		return nodes;
	}

	/**
	 * Expects rows of the user quiz view, whose value list starts with test_status. Keeps quizzes
	 * with that status, the given test_type and a parent_ID equal to id, recording each one's _id
	 * and start_time; rows with a null or empty value list are skipped. The result is a list in
	 * row order.
	 */
	public static List<SortableQuizHistoryItem> buildQuizHistoryMap(QueryEnumerator queryEnumerator, String status, String type, String id) throws IOException
	{
		List<SortableQuizHistoryItem> nodes = new ArrayList<SortableQuizHistoryItem>();

		while(queryEnumerator.hasNext())
		{
			QueryRow row = queryEnumerator.next();
			Map<String, Object> document = row.getDocument().getProperties();
			List<Object> values = (List<Object>)row.getValue();

			if(!CollectionUtils.isEmpty(values) && TextUtils.equals((String)values.get(0), status)&&
					TextUtils.equals((String) document.get(DOC_TEST_TYPE), type) &&
					TextUtils.equals((String) document.get(DOC_PARENT_ID), id))
			{
				nodes.add(new SortableQuizHistoryItem ((String) document.get(DOC_ID), (String) document.get(DOC_START_TIME)));
			}
		}

		return nodes;
	}

	/**
	 * Same filter as buildQuizHistoryMap, except that id is compared with test_configurationID
	 * instead of parent_ID.
	 */
	public static List<SortableQuizHistoryItem> buildQuizHistoryListMap(QueryEnumerator queryEnumerator, String status, String type, String id) throws IOException
	{
		List<SortableQuizHistoryItem> nodes = new ArrayList<SortableQuizHistoryItem>();

		while(queryEnumerator.hasNext())
		{
			QueryRow row = queryEnumerator.next();
			Map<String, Object> document = row.getDocument().getProperties();
			List<Object> values = (List<Object>)row.getValue();

			if(!CollectionUtils.isEmpty(values) && TextUtils.equals((String)values.get(0), status)&&
					TextUtils.equals((String) document.get(DOC_TEST_TYPE), type) &&
					TextUtils.equals((String) document.get(DOC_TEST_CONFIG_ID), id))
			{
				nodes.add(new SortableQuizHistoryItem ((String) document.get(DOC_ID), (String) document.get(DOC_START_TIME)));
			}
		}

		return nodes;
	}

	/**
	 * Builds one modification node per row; isVisible reads only the first element, so row order
	 * decides which modification applies there.
	 */
	public static List<PortalItemStructuralModificationNode> buildExclusionList(QueryEnumerator queryEnumerator) throws IOException
	{
		List<PortalItemStructuralModificationNode> nodes = new ArrayList<PortalItemStructuralModificationNode>();

		while(queryEnumerator.hasNext())
		{
			QueryRow row = queryEnumerator.next();
			nodes.add(new PortalItemStructuralModificationNode(row.getDocument()));
		}

		return nodes;
	}

	public static List<PortalItemDefaultTestConfiguration> buildDefaultConfigList(QueryEnumerator queryEnumerator) throws IOException
	{
		List<PortalItemDefaultTestConfiguration> nodes = new ArrayList<>();

		while(queryEnumerator.hasNext())
		{
			QueryRow row = queryEnumerator.next();
			nodes.add(new PortalItemDefaultTestConfiguration(row.getDocument()));
		}

		return nodes;
	}

	public static List<PortalItemOrderedDisplayComponent> buildOdcList(QueryEnumerator queryEnumerator) throws IOException
	{
		List<PortalItemOrderedDisplayComponent> nodes = new ArrayList<>();

		while(queryEnumerator.hasNext())
		{
			QueryRow row = queryEnumerator.next();
			nodes.add(new PortalItemOrderedDisplayComponent(row.getDocument()));
		}

		return nodes;
	}

	/**
	 * Keys progress objects by Progress.getParent_id; rows for the same parent overwrite one
	 * another, and the last row wins.
	 */
	public static Map<String, Progress> buildProgressMap(QueryEnumerator queryEnumerator) throws IOException
	{
		Map<String, Progress> nodes = new HashMap<>();

		while(queryEnumerator.hasNext())
		{
			QueryRow row = queryEnumerator.next();
			Progress progress = new Progress(row.getDocument());
			nodes.put(progress.getParent_id(), progress);
		}

		return nodes;
	}

	/**
	 * Matches on the row key, which the user progress view takes from parent_ID or parent_id, and
	 * returns the first match or null.
	 */
	public static Progress getProgress(QueryEnumerator queryEnumerator, String id)
	{
		while(queryEnumerator.hasNext())
		{
			QueryRow row = queryEnumerator.next();

			if(TextUtils.equals((String)row.getKey(), id))
			{
				return new Progress(row.getDocument());
			}
		}

		return null;
	}

	/**
	 * Keeps sittings whose username equals id, then sorts them by Sitting's natural order and
	 * reverses the list, so it ends in descending compareTo order.
	 */
	public static ArrayList<Sitting> buildSittingList(QueryEnumerator queryEnumerator, String id) throws IOException
	{
		ArrayList<Sitting> sittings = new ArrayList<>();

		while(queryEnumerator.hasNext())
		{
			QueryRow row = queryEnumerator.next();

			Sitting sitting = new Sitting(row.getDocument());

			if(TextUtils.equals(sitting.getUsername(), id))
			{
				sittings.add(sitting);
			}
		}

		Collections.sort(sittings);
		Collections.reverse(sittings);

		return sittings;
	}

	//Returns all the rows for query
	private static List<QueryRow> getRowsFromQueryEnumerator(QueryEnumerator queryEnumerator)
	{
		// The enumerator is consumed by this loop; reading the rows again needs a reset.
		List<QueryRow> rows = new ArrayList<>();

		while(queryEnumerator.hasNext())
		{
			QueryRow row = queryEnumerator.next();
			rows.add(row);
		}

		return rows;
	}

	//Applies any overwrite from the first modification to the node's status, then checks that the node is visible
	private static boolean isVisible(PortalItemBaseNode node, List<PortalItemStructuralModificationNode> modifications)
	{
		boolean visible = true;
		// Only modifications.get(0) is consulted, whereas isExcluded walks every modification.
		PortalItemStructuralModificationNode modification = CollectionUtils.isEmpty(modifications) ? null : modifications.get(0);

		if(modification != null)
		{
			HashMap<String, OverwriteDocument> overwrites = modification.getOverwrite_documents();

			// The override applies only when the action is "overwrite" and the node's id is among
			// the overwrite documents; it replaces the node's status in place, so the caller's
			// node keeps the new status.
			if(overwrites.containsKey(node.getId())&& TextUtils.equals(modification.getModification_action(), "overwrite"))
			{
				node.setStatus(Arrays.asList(overwrites.get(node.getId()).getStatus()));
			}
		}

		// Status ["visible", ...] passes; a missing or empty status, or a first entry such as
		// "hidden", makes the node invisible.
		if(CollectionUtils.isEmpty(node.getStatus()))
		{
			visible = false;
		}
		else if(!TextUtils.equals(node.getStatus().get(0),STATUS_VISIBLE))
		{
			visible = false;
		}

		return visible;
	}

	/**
	 * Reads the document from the named database. A missing or deleted document gives null, a
	 * resource document becomes a PortalItemResourceNode, and any other type a PortalItemBaseNode.
	 * A CouchbaseLiteException is printed and also returned as null, indistinguishable from a
	 * missing document.
	 */
	public static PortalItemBaseNode fetchNodeFromDb(String id, String dbname)
	{
		try
		{
			Document someDoc = IxvaVikApplication.getDatabase(dbname).getDocument(id);

			if(someDoc == null || someDoc.getCurrentRevision() == null)
			{
				return null;
			}

			return TextUtils.equals((String) someDoc.getProperty(DOC_TYPE), DOC_TYPE_RESOURCE) ? new PortalItemResourceNode(someDoc) : new PortalItemBaseNode(someDoc);
		} 
		catch (CouchbaseLiteException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Like fetchNodeFromDb, but it always builds a resource node, whatever the document's type.
	 */
	public static PortalItemResourceNode fetchResourceFromDb(String id, String database)
	{
		try
		{
			final Document someDoc = IxvaVikApplication.getDatabase(database).getDocument(id);

			if(someDoc != null && someDoc.getCurrentRevision() != null)
			{
				return new PortalItemResourceNode(someDoc);
			}

		} 
		catch (CouchbaseLiteException e)
		{
			e.printStackTrace();
		}

		return null;
	}

	//Loads user quiz data
	public static void loadQuizData(Database database) throws CouchbaseLiteException, IOException
	{
		// Skips the query while the model already holds a non-empty quiz map.
		if(IxvaVikApplication.getModel().getQuizData() != null && IxvaVikApplication.getModel().getQuizData().size() != 0)
		{
			return;
		}

		View view = database.getView(DBUtils.VIEW_USER_QUIZ);

		// When the view reports no rows, its map is registered and the view fetched again, so the
		// query runs against a view with a map; the other load and getter methods repeat this
		// step.
		if(view.getTotalRows() <= 0)
		{
			DBUtils.createUserQuizView(database);
			view = database.getView(DBUtils.VIEW_USER_QUIZ);
		}

		Query query = view.createQuery();
		QueryEnumerator queryEnumerator = query.run();
		// Replaces the model's quiz map with one keyed by quiz id.
		ConcurrentHashMap<String, PortalItemQuizData> nodes = DBUtils.buildQuizMap(queryEnumerator);
		IxvaVikApplication.getModel().setQuizData(nodes);
	}
	
	/**
	 * Builds two maps from the question view and stores them in the model: parent ID to the ids of
	 * its questions, and question id to question object. With Q1 under [A, B] and Q2 under [A],
	 * the first is {A: [Q1, Q2], B: [Q1]} and the second {Q1, Q2}; within a parent the ids follow
	 * row order, which is _id order.
	 */
	public static void loadQuestionData(Database database) throws CouchbaseLiteException, IOException 
	{
		// The query is skipped only when both model maps are already non-empty; if either is
		// empty, both are rebuilt.
		if(IxvaVikApplication.getModel().getQuestions() != null && IxvaVikApplication.getModel().getQuestions().size() != 0 &&
				IxvaVikApplication.getModel().getQuestionIdToQuestionDataMap() != null && IxvaVikApplication.getModel().getQuestionIdToQuestionDataMap().size() != 0)
		{
			return;
		}
		
		View view = database.getView(DBUtils.VIEW_NAME_QUESTION_NODE);

		if(view.getTotalRows() <= 0)
		{
			DBUtils.createQuestionView(database);
				
			view = database.getView(DBUtils.VIEW_NAME_QUESTION_NODE);
		}
		
		Query query = view.createQuery();
		QueryEnumerator queryEnumerator = query.run();
		List<Object> questionList = DBUtils.buildQuestionList(queryEnumerator);
		ConcurrentHashMap<String, ArrayList<String>> questions = new ConcurrentHashMap<String, ArrayList<String>>();
		ConcurrentHashMap<String, Object> questionsDataMap = new ConcurrentHashMap<String,Object>();
		
		if(questionList != null)
		{
			for(Object object : questionList)
			{
				if(object instanceof PortalItemMultipleChoiceQuestion)
				{
					PortalItemMultipleChoiceQuestion question = (PortalItemMultipleChoiceQuestion)object;
					questionsDataMap.put(question.getId(), object);
					
					for(String parentID : question.getParent_IDs())
					{
						if(!questions.containsKey(parentID))
						{
							ArrayList<String> list = new ArrayList<>();
							list.add(question.getId());
							questions.put(parentID, list);
						}
						else
						{
							questions.get(parentID).add(question.getId());
						}
					}
				}
				else if(object instanceof PortalItemFillBlanksQuestion)
				{
					PortalItemFillBlanksQuestion question = (PortalItemFillBlanksQuestion)object;
					questionsDataMap.put(question.getId(), object);
					
					for(String parentID : question.getParent_IDs())
					{
						if(!questions.containsKey(parentID))
						{
							ArrayList<String> list = new ArrayList<>();
							list.add(question.getId());
							questions.put(parentID, list);
						}
						else
						{
							questions.get(parentID).add(question.getId());
						}
					}
				}
			}
		}
		
		IxvaVikApplication.getModel().setQuestions(questions);
		IxvaVikApplication.getModel().setQuestionsDataMap(questionsDataMap);
	}

	/**
	 * Loads only the questions under the hurdle parent ids, plus the compulsory questions fetched
	 * by id, and replaces the model's question maps with them even when those maps are already
	 * filled. Each loaded question is filed under all of its own parent IDs, not only the hurdle
	 * ones.
	 */
	public static void loadHurdleQuestionData(Database database, List<String> compulsorys, List<String> hurdles) throws CouchbaseLiteException, IOException
	{
		View view = database.getView(DBUtils.VIEW_NAME_CHILD_QUESTION_NODE);

		if(view.getTotalRows() <= 0)
		{
			DBUtils.createQuestionChildView(database);

			view = database.getView(DBUtils.VIEW_NAME_CHILD_QUESTION_NODE);
		}

		Query query = view.createQuery();
		QueryEnumerator queryEnumerator = query.run();
		// Building the TreeSet drops duplicate hurdle ids before matching.
		List<Object> questionList = DBUtils.buildHurdleQuestionList(queryEnumerator, new TreeSet<>(hurdles));
		
		for(String id : compulsorys)
		{
			// Compulsory questions are read by id rather than through the view; one that is not
			// fill_in_blank becomes a multiple-choice question.
			Document document = database.getDocument(id);
			
			if (TextUtils.equals((String)document.getProperty(DOC_QUESTION_TYPE), DOC_QUESTION_TYPE_FILL_IN_BLANK))
			{
				questionList.add(new PortalItemFillBlanksQuestion(document));
			}
			else
			{
				questionList.add(new PortalItemMultipleChoiceQuestion(document));
			}
		}
		
		
		ConcurrentHashMap<String, ArrayList<String>> questions = new ConcurrentHashMap<String, ArrayList<String>>();
		ConcurrentHashMap<String, Object> questionsDataMap = new ConcurrentHashMap<String,Object>();
		
		if(questionList != null)
		{
			for(Object object : questionList)
			{
				if(object instanceof PortalItemMultipleChoiceQuestion)
				{
					PortalItemMultipleChoiceQuestion question = (PortalItemMultipleChoiceQuestion)object;
					questionsDataMap.put(question.getId(), object);
					
					for(String parentID : question.getParent_IDs())
					{
						if(!questions.containsKey(parentID))
						{
							ArrayList<String> list = new ArrayList<>();
							list.add(question.getId());
							questions.put(parentID, list);
						}
						else
						{
							questions.get(parentID).add(question.getId());
						}
					}
				}
				else if(object instanceof PortalItemFillBlanksQuestion)
				{
					PortalItemFillBlanksQuestion question = (PortalItemFillBlanksQuestion)object;
					questionsDataMap.put(question.getId(), object);
					
					for(String parentID : question.getParent_IDs())
					{
						if(!questions.containsKey(parentID))
						{
							ArrayList<String> list = new ArrayList<>();
							list.add(question.getId());
							questions.put(parentID, list);
						}
						else
						{
							questions.get(parentID).add(question.getId());
						}
					}
				}
			}
		}
		
		IxvaVikApplication.getModel().setQuestions(questions);
		IxvaVikApplication.getModel().setQuestionsDataMap(questionsDataMap);
	}
	
	/**
	 * Counts submitted and draft quizzes of one test_type over every row of the user quiz view,
	 * whatever their parent; rows with any other status count toward neither total. The
	 * DebugHandler lines bracket query creation and the query run for timing.
	 */
	public static FragmentTestDashboard.TestData countQuizHistory(Database database, String type, String id) throws IOException, CouchbaseLiteException
	{
		DebugHandler.log(TAG, "Start " + type + " create query");
		View view = database.getView(DBUtils.VIEW_USER_QUIZ);

		if(view.getTotalRows() <= 0)
		{
			DBUtils.createUserQuizView(database);
			view = database.getView(DBUtils.VIEW_USER_QUIZ);
		}

		Query query = view.createQuery();
		DebugHandler.log(TAG, "End " + type + " create query");
		DebugHandler.log(TAG, "Start " + type + " run query");
		QueryEnumerator queryEnumerator = query.run();
		DebugHandler.log(TAG, "End " + type + " run query");
		int submitted = 0;
		int draft = 0;

		while(queryEnumerator.hasNext())
		{
			QueryRow row = queryEnumerator.next();
			Map<String, Object> document = row.getDocument().getProperties();
			List<Object> values = (List<Object>)row.getValue();

			if(!CollectionUtils.isEmpty(values) && TextUtils.equals((String) document.get(DOC_TEST_TYPE), type))
			{
				if(TextUtils.equals((String)values.get(0), DOC_TEST_STATUS_SUBMITTED))
				{
					submitted++;
				}
				else if(TextUtils.equals((String)values.get(0), DOC_TEST_STATUS_DRAFT))
				{
					draft++;
				}
			}
		}

		DebugHandler.log(TAG, "End " + type + " quiz count");

		return new FragmentTestDashboard.TestData(submitted, draft);
	}

	/**
	 * Same tally, limited to rows keyed by key, the quizzes' parent_ID. rows is reset first, so
	 * one enumerator can be passed for many keys in turn: three matching rows under key P with
	 * statuses submitted, draft and submitted give 2 submitted and 1 draft.
	 */
	public static FragmentTestDashboard.TestData countQuizHistory(QueryEnumerator rows, String testType,  String key) throws IOException, CouchbaseLiteException
	{
		rows.reset();
		int submitted = 0;
		int draft = 0;

		while(rows.hasNext())
		{
			QueryRow row = rows.next();
			Map<String, Object> document = row.getDocument().getProperties();
			List<Object> values = (List<Object>)row.getValue();

			if(!CollectionUtils.isEmpty(values) && TextUtils.equals((String) document.get(DOC_TEST_TYPE), testType) && 
					TextUtils.equals((String)row.getKey(), key))
			{
				if(TextUtils.equals((String)values.get(0), DOC_TEST_STATUS_SUBMITTED))
				{
					submitted++;
				}
				else if(TextUtils.equals((String)values.get(0), DOC_TEST_STATUS_DRAFT))
				{
					draft++;
				}
			}
		}

		return new FragmentTestDashboard.TestData(submitted, draft);
	}

	/**
	 * Chooses the count in this order: with no node, the rows keyed nodeID; with explicit
	 * question_IDs, their number; with more than one parent, the rows keyed by any of the node's
	 * parents; otherwise the rows keyed nodeID. A node with question_IDs [q1, q2, q3] gives 3
	 * whatever the view holds.
	 */
	public static int countQuestions(Database database, String nodeID, PortalItemResourceNode node) throws CouchbaseLiteException, IOException
	{
		View view = database.getView(DBUtils.VIEW_NAME_CHILD_QUESTION_NODE);

		if(view.getTotalRows() <= 0)
		{
			DBUtils.createQuestionChildView(database);
			view = database.getView(DBUtils.VIEW_NAME_CHILD_QUESTION_NODE);
		}

		Query query = view.createQuery();
		QueryEnumerator queryEnumerator = query.run();

		if(node == null)
		{
			return DBUtils.getChildCount(queryEnumerator, nodeID);
		}
		else if(node.getQuestion_IDs() != null)
		{
			return node.getQuestion_IDs().size();
		}
		else if (node.getParent_IDs().size() > 1)
		{
			// This branch counts the questions under the node's parents, not under nodeID, and a
			// question shared by two of those parents counts twice.
			return DBUtils.getMultipleChildQuestionCount(queryEnumerator, node.getParent_IDs());
		}
		else
		{
			return DBUtils.getChildCount(queryEnumerator, nodeID);
		}
	}

	/**
	 * Walks the visible structure depth-first from id, adding each level's questions to
	 * counter.questionSet and its pdf and video counts to the totals, then recursing into every
	 * visible child. The four enumerators are shared by the whole walk, so each call resets them
	 * before reading. Returns the counter it was given.
	 */
	public static ResourceCounter countQuestionsAndResources(QueryEnumerator menu, QueryEnumerator questions, QueryEnumerator resources, QueryEnumerator exclusions, String id, ResourceCounter counter) throws IOException 
	{
		menu.reset();
		questions.reset();
		resources.reset();
		exclusions.reset();

		List<PortalItemBaseNode> nodes = DBUtils.buildChildMenuNodeList(menu, exclusions, id);
		questions.reset();
		counter.questionSet.addAll(DBUtils.getChildQuestions(questions, id));
		ResourceHolder resourceHolder = DBUtils.buildChildNodeResourceSet(resources, id);
		counter.pdfs += resourceHolder.pdfs.size();
		counter.videos += resourceHolder.videos.size();

		// nodes is a separate list built before recursing, so the resets made by the recursive
		// calls don't disturb this loop.
		for(PortalItemBaseNode node : nodes)
		{
			DBUtils.countQuestionsAndResources(menu, questions, resources, exclusions, node.getId(), counter);
		}

		return counter;
	}
	
	/**
	 * Counts pdfs and videos below id but not those attached to id itself, because it only
	 * recurses into each visible child through countResources, which includes the child's own.
	 * With id holding 2 PDFs and one child holding 1 PDF, the counter grows by 1.
	 */
	public static ResourceCounter countChildResources(QueryEnumerator menu, QueryEnumerator resources, QueryEnumerator exclusions, String id, ResourceCounter resourceCounter) throws IOException
	{
		menu.reset();
		resources.reset();
		exclusions.reset();

		List<PortalItemBaseNode> nodes = DBUtils.buildChildMenuNodeList(menu, exclusions, id);
		
		for(PortalItemBaseNode node : nodes)
		{
			DBUtils.countResources(menu, resources, exclusions, node.getId(), resourceCounter);
		}
		
		return resourceCounter;
	}

	/**
	 * Works like countQuestionsAndResources without the questions: it adds id's own pdf and video
	 * counts, then recurses into each visible child.
	 */
	public static ResourceCounter countResources(QueryEnumerator menu, QueryEnumerator resources, QueryEnumerator exclusions, String id, ResourceCounter resourceCounter) throws IOException 
	{
		menu.reset();
		resources.reset();
		exclusions.reset();

		List<PortalItemBaseNode> nodes = DBUtils.buildChildMenuNodeList(menu, exclusions, id);
		ResourceHolder resourceHolder = DBUtils.buildChildNodeResourceSet(resources, id);
		resourceCounter.pdfs += resourceHolder.pdfs.size();
		resourceCounter.videos += resourceHolder.videos.size();

		for(PortalItemBaseNode node : nodes)
		{
			DBUtils.countResources(menu, resources, exclusions, node.getId(), resourceCounter);
		}

		return resourceCounter;
	}

	/**
	 * The query has no key range, so it returns every row of the child structural node view, and
	 * callers filter by key as buildChildMenuNodeList does.
	 */
	public static QueryEnumerator getMenuEnumerator(Database database) throws CouchbaseLiteException
	{
		View view = database.getView(VIEW_NAME_CHILD_STRUCTURAL_NODE);

		if(view.getTotalRows() <= 0)
		{
			DBUtils.createMenuNodeChildView(database);
			view = database.getView(DBUtils.VIEW_NAME_CHILD_STRUCTURAL_NODE);
		}

		Query query = view.createQuery();

		return query.run();
	}

	/**
	 * Returns every row of the child resource view, registering its map first when the view
	 * reports no rows.
	 */
	public static QueryEnumerator getResourceEnumerator(Database database) throws CouchbaseLiteException
	{
		View view = database.getView(VIEW_NAME_CHILD_RESOURCE_NODE);

		if(view.getTotalRows() <= 0)
		{
			DBUtils.createResourceChildView(database);
			view = database.getView(DBUtils.VIEW_NAME_CHILD_RESOURCE_NODE);
		}

		Query query = view.createQuery();

		return query.run();
	}

	/**
	 * Returns every row of the child question view, keyed by parent, for getChildCount,
	 * getChildQuestions and similar key filters.
	 */
	public static QueryEnumerator getQuestionEnumerator(Database database) throws CouchbaseLiteException
	{
		View view = database.getView(VIEW_NAME_CHILD_QUESTION_NODE);

		if(view.getTotalRows() <= 0)
		{
			DBUtils.createQuestionChildView(database);
			view = database.getView(DBUtils.VIEW_NAME_CHILD_QUESTION_NODE);
		}

		Query query = view.createQuery();

		return query.run();
	}

	//Runs the user database's progress view, the local counterpart of the server's user_data_progress/resource_progress
	public static QueryEnumerator getUserProgressEnumerator(Database database) throws CouchbaseLiteException
	{
		View view = database.getView(VIEW_USER_PROGRESS);

		if(view.getTotalRows() <= 0)
		{
			DBUtils.createUserProgressView(database);
			view = database.getView(DBUtils.VIEW_USER_PROGRESS);
		}

		return view.createQuery().run();
	}

	//Runs the user database's test view, the local counterpart of the server's quiz_data/resource_quizzes
	public static QueryEnumerator getUserQuizEnumerator(Database database) throws CouchbaseLiteException
	{
		View view = database.getView(VIEW_USER_QUIZ);

		if(view.getTotalRows() <= 0)
		{
			DBUtils.createUserQuizView(database);
			view = database.getView(DBUtils.VIEW_USER_QUIZ);
		}

		return view.createQuery().run();
	}

	/**
	 * Registers the structural_modification map on every call, with the same logic and version as
	 * createModificationView, then returns all rows keyed by parent_ID.
	 */
	public static QueryEnumerator getExclusionEnumerator(Database database) throws CouchbaseLiteException
	{
		View view = database.getView(VIEW_USER_EXCLUSIONS);

		view.setMap(new Mapper() {

			@Override
			public void map(Map<String, Object> document, Emitter emitter) 
			{
				if(TextUtils.equals(DOC_TYPE_EXCLUSION, (String)document.get(DOC_TYPE)))
				{
					emitter.emit(document.get(DOC_PARENT_ID), document.get(DOC_REV));
				}
			}
		}, "2");

		Query query = view.createQuery();

		return query.run();
	}

	/**
	 * Reads exclusions from its current position without resetting it, and returns true as soon as
	 * an overwrite modification gives id a status list that contains "hidden" in any position.
	 * Unlike isVisible, every modification and every status entry is checked; other actions are
	 * ignored, and an exhausted enumerator gives false.
	 */
	public static boolean isExcluded(QueryEnumerator exclusions, String id) throws CouchbaseLiteException
	{
		while(exclusions.hasNext())
		{
			QueryRow row = exclusions.next();
			PortalItemStructuralModificationNode exclusion = new PortalItemStructuralModificationNode(row.getDocument());

			if(TextUtils.equals(exclusion.getModification_action(), "overwrite"))
			{
				OverwriteDocument overwrite = exclusion.getOverwrite_documents().get(id);

				if(overwrite == null)
				{
					continue;
				}

				for(String status : overwrite.getStatus())
				{
					if(status.equals(STATUS_HIDDEN))
					{
						return true;
					}
				}
			}
		}

		return false;
	}
}

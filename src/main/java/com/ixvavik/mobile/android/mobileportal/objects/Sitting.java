package com.ixvavik.mobile.android.mobileportal.objects;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.UnsavedRevision;
import com.ixvavik.mobile.android.mobileportal.DebugHandler;
import com.ixvavik.mobile.android.mobileportal.IxvaVikApplication;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that models a Sitting
 * 
 */
public class Sitting extends CouchUserDocument implements Comparable<Sitting> {

    private static final String KEY_COUCH_ID = "_id";

    private static final String KEY_READABLE_NAME = "readable_name";

    private static final String KEY_START_MENU_ID = "start_menu_id";

    private static final String KEY_BRAND_ID = "brand_id";

    private static final String KEY_THEME = "theme";

    private static final String KEY_USER_DATA_DATABASE_NAME = "userData_database_name";

    private static final String KEY_MAX_QUESTIONS = "max_test_questions";

    private static final String KEY_MIN_REQ_SEQ_NO = "min_required_sequence_number";

    private static final String KEY_SESSION_DURATION = "max_session_duration";

    private static final String KEY_DATABASE_NAME = "database_name";

    private static final String KEY_ID = "ID";

    public static final String KEY_PERSON_ID = "personu_id";

    public static final String KEY_USERNAME = "username";

    public static final String KEY_AUTHORISED_SITTINGS = "authorised_sittings";

    private static final String KEY_STATUS = "status";

    private static final String KEY_MAX_VIDEO_NODE_DOWNLOADS = "max_allowed_nodes_for_video_downloads";

    private static final String KEY_MAX_VIDEO_DOWNLOADS = "max_allowed_video_downloads";

    private static final String KEY_SESSION_EXPIRY = "session_expiry";

    private static final String KEY_LIST_POSITION = "list_position";

    /**
     * status for reverify
     */
    public static final int STATUS_REVERIFY = 3;

    /**
     * status for no load
     */
    public static final int STATUS_NOT_LOADED = 0;

    /**
     * status for loading
     */
    public static final int STATUS_LOADING = 1;

    /**
     * status for loaded
     */
    public static final int STATUS_LOADED = 2;

    /**
     * status for expired
     */
    public static final int STATUS_EXPIRED = 4;

    /**
     * status for queued
     */
    public static final int STATUS_QUEUED = 5;

    private String mID;

    private String mDatabaseName;

    private String mReadableName;

    private String mStartMenuID;

    private String mBrandID;

    private String mTheme;

    private String mUserData_database_name;

    private String mMaxTestQuestions;

    private String mMaxSessionDuration;

    private String _id;

    private String mUsername;

    private int mStatus;

    private Integer mMaxAllowedNodesForVideoDownloads;

    private Integer mMaxAllowedVideoDownloads;

    private String mSessionExpiry;

    private boolean mLoading;

    private boolean mReadyToLoadFromDb;

    private boolean mReadyToLoadContent;

    private Integer mMinRequiredSequenceNo = 10;

    private double mPercentageLoaded = 0;

    private boolean mCancelDownload;

    private int mListPosition;

    /**
     * constructor from a stored couch document
     *
     * @param couchDoc the document to read the properties from
     */
    public Sitting(Document couchDoc) {

        super(couchDoc);
        Map<String, Object> props = couchDoc.getCurrentRevision()
                .getProperties();
        _id = (String) props.get(KEY_COUCH_ID);
        mID = (String) props.get(KEY_ID);
        mDatabaseName = (String) props.get(KEY_DATABASE_NAME);
        mReadableName = (String) props.get(KEY_READABLE_NAME);
        mStartMenuID = (String) props.get(KEY_START_MENU_ID);
        mBrandID = (String) props.get(KEY_BRAND_ID);
        mTheme = (String) props.get(KEY_THEME);
        mUserData_database_name = (String) props.get(KEY_USER_DATA_DATABASE_NAME);
        mMaxTestQuestions = (String) props.get(KEY_MAX_QUESTIONS);
        mMaxSessionDuration = (String) props.get(KEY_SESSION_DURATION);
        mMinRequiredSequenceNo = (Integer) props.get(KEY_MIN_REQ_SEQ_NO);
        mUsername = (String) props.get(KEY_USERNAME);
        mStatus = props.get(KEY_STATUS) == null ? STATUS_NOT_LOADED
                : (Integer) props.get(KEY_STATUS);

        mSessionExpiry = (String) props.get(KEY_SESSION_EXPIRY);

        mMaxAllowedNodesForVideoDownloads = props.get(KEY_MAX_VIDEO_NODE_DOWNLOADS) == null ? 0
                : (Integer) props.get(KEY_MAX_VIDEO_NODE_DOWNLOADS);
        if (props.get(KEY_MAX_VIDEO_DOWNLOADS) != null) {
            if (props.get(KEY_MAX_VIDEO_DOWNLOADS) instanceof String) {
                try {
                    mMaxAllowedVideoDownloads = Integer.valueOf((String) props.get(KEY_MAX_VIDEO_DOWNLOADS));
                } catch (NumberFormatException e) {
                    mMaxAllowedVideoDownloads = null;
                }
            } else if (props.get(KEY_MAX_VIDEO_DOWNLOADS) instanceof Integer) {
                mMaxAllowedVideoDownloads = (Integer) props.get(KEY_MAX_VIDEO_DOWNLOADS);
            }
        } else {
            mMaxAllowedVideoDownloads = 0;
        }
        mListPosition = props.get(KEY_LIST_POSITION) != null ? (Integer) props.get(KEY_LIST_POSITION) : 0;
    }

    public Sitting(String id, String databaseName, String readableName, String startMenuId, String brandId, String theme, String userData_dbName, String maxTestQuestions, String maxSessionDuration, String username, String sessionExpiry, Integer maxAllowedVideoDownloads, Integer maxAllowedNodes) {
        mID = id;
        mDatabaseName = databaseName;
        mReadableName = readableName;
        mStartMenuID = startMenuId;
        mBrandID = brandId;
        mTheme = theme;
        mUserData_database_name = userData_dbName;
        mMaxTestQuestions = maxTestQuestions;
        mMaxSessionDuration = maxSessionDuration;
        mUsername = username;
        mSessionExpiry = sessionExpiry;
        mMaxAllowedVideoDownloads = maxAllowedVideoDownloads;
        mMaxAllowedNodesForVideoDownloads = maxAllowedNodes;
    }

    /**
     * getter for sitting id
     *
     * @return the sitting id
     */
    public String getID() {
        return mID;
    }

    /**
     * getter for brand id
     *
     * @return brandID
     */
    public String getBrandID() {
        return mBrandID;
    }

    /**
     * getter for database name
     *
     * @return database name
     */
    public String getDatabaseName() {
        return mDatabaseName;
    }

    /**
     * getter for displayable sitting name
     *
     * @return the readable name
     */
    public String getReadableName() {
        return mReadableName;
    }

    /**
     * getter for start menu id
     *
     * @return the start menu id
     */
    public String getStartMenuID() {
        return mStartMenuID;
    }

    /**
     * getter for theme
     *
     * @return theme
     */
    public String getTheme() {
        return mTheme;
    }

    public void setStartMenuID(String startMenuID) {
        this.mStartMenuID = startMenuID;
    }

    public String getUserData_database_name() {
        return mUserData_database_name;
    }

    public void setUserData_database_name(String mUserData_database_name) {
        this.mUserData_database_name = mUserData_database_name;
    }

    /**
     * getter for max test questions
     *
     * @return the max test questions
     */
    public String getMaxTestQuestions() {
        return mMaxTestQuestions;
    }

    /**
     * getter for the min required sequence number
     *
     * @return the min required sequence number
     */
    public Integer getMinRequiredSequenceNo() {
        return mMinRequiredSequenceNo;
    }

    /**
     * setter for the min required sequence no
     *
     * @param mMinRequiredSequenceNo
     */
    public void setMinRequiredSequenceNo(Integer mMinRequiredSequenceNo) {
        this.mMinRequiredSequenceNo = mMinRequiredSequenceNo;
    }

    /**
     * getter for the username
     *
     * @return the username
     */
    public String getUsername() {
        return mUsername;
    }

    @Override
    public String toString() {
        return mReadableName;
    }

    /**
     * Creates an instance of this object from specified JSON
     *
     * @return Sitting object instance
     */
    public static Sitting createFromJSON(JSONObject obj) {
        String maxSessionDuration = null;
        try {
            maxSessionDuration = obj.getString(KEY_SESSION_DURATION);
        } catch (JSONException e) {
            // ignore
        }
        Integer maxAllowedVideoDownloads = null;
        try {
            maxAllowedVideoDownloads = obj.getInt(KEY_MAX_VIDEO_DOWNLOADS);
        } catch (JSONException e) {
            // ignore
        }
        Integer maxAllowedNodes = null;
        try {
            maxAllowedNodes = obj.getInt(KEY_MAX_VIDEO_NODE_DOWNLOADS);
        } catch (JSONException e) {
            // ignore
        }
        String sessionExpiry = null;
        try {
            sessionExpiry = obj.getString(KEY_SESSION_EXPIRY);
        } catch (JSONException e1) {
            // ignore
        }
        String startMenuId = null;
        try {
            startMenuId = obj.getString(KEY_START_MENU_ID);
        } catch (JSONException e1) {
            // ignore
        }
        try {
            String id = obj.getString(KEY_ID);
            String databaseName = obj.getString(KEY_DATABASE_NAME);
            String readableName = obj.getString(KEY_READABLE_NAME);
            String brandId = obj.getString(KEY_BRAND_ID);
            String theme = obj.getString(KEY_THEME);
            String userData_dbName = obj.getString(KEY_USER_DATA_DATABASE_NAME);
            String maxTestQuestions = obj.getString(KEY_MAX_QUESTIONS);
            Sitting sitting = new Sitting(
                    id,
                    databaseName,
                    readableName,
                    startMenuId,
                    brandId,
                    theme,
                    userData_dbName,
                    maxTestQuestions,
                    maxSessionDuration,
                    IxvaVikApplication.getModel().getUsername(),
                    sessionExpiry,
                    maxAllowedVideoDownloads,
                    maxAllowedNodes);
            try {
                Integer minReqSeqNo = obj.getInt(KEY_MIN_REQ_SEQ_NO);
                sitting.setMinRequiredSequenceNo(minReqSeqNo);
            } catch (JSONException jse) {
                sitting.setMinRequiredSequenceNo(10);
            }

            return sitting;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * getter for session duration
     *
     * @return the session duration
     */
    public String getMaxSessionDuration() {
        return mMaxSessionDuration;
    }

    @Override
    public void update() throws CouchbaseLiteException {

        getDocument().update(new Document.DocumentUpdater() {

            @Override
            public boolean update(UnsavedRevision newRevision) {

                Map<String, Object> props = buildProperties(newRevision.getUserProperties());
                newRevision.setUserProperties(props);
                return true; // means update was successful
            }

        });

    }

    @Override
    public Sitting create(Database usersDb) throws CouchbaseLiteException {
        Map<String, Object> props = buildProperties(new HashMap<String, Object>());
        Document doc = usersDb.createDocument();
        doc.putProperties(props);
        setDocument(doc);
        _id = doc.getId();
        return this;
    }

    @Override
    protected Map<String, Object> buildProperties(Map<String, Object> props) {
        props.put(KEY_ID, mID);
        props.put(KEY_DATABASE_NAME, mDatabaseName);
        props.put(KEY_READABLE_NAME, mReadableName);
        props.put(KEY_START_MENU_ID, mStartMenuID);
        props.put(KEY_BRAND_ID, mBrandID);
        props.put(KEY_THEME, mTheme);
        props.put(KEY_USER_DATA_DATABASE_NAME, mUserData_database_name);
        props.put(KEY_MAX_QUESTIONS, mMaxTestQuestions);
        props.put(KEY_SESSION_DURATION, mMaxSessionDuration);
        props.put(KEY_MIN_REQ_SEQ_NO, mMinRequiredSequenceNo);
        props.put(KEY_USERNAME, mUsername);
        props.put(KEY_STATUS, mStatus);
        props.put(KEY_MAX_VIDEO_DOWNLOADS, mMaxAllowedVideoDownloads);
        props.put(KEY_MAX_VIDEO_NODE_DOWNLOADS, mMaxAllowedNodesForVideoDownloads);
        props.put(KEY_SESSION_EXPIRY, mSessionExpiry);
        props.put(KEY_LIST_POSITION, mListPosition);
        return props;
    }

    /**
     * getter for the couch id of the document object
     *
     * @return couch doc id
     */
    public String get_id() {
        return _id;
    }

    /**
     * setter for couch object id
     *
     * @param id
     */
    public void set_id(String id) {
        _id = id;
    }

    /**
     * helper method to copy details of one sitting into another
     *
     * @param sitting - the sitting used to copy from
     */
    public void copySitting(Sitting sitting) {
        mID = sitting.getID();
        mDatabaseName = sitting.getDatabaseName();
        mReadableName = sitting.getReadableName();
        mStartMenuID = sitting.getStartMenuID();
        mBrandID = sitting.getBrandID();
        mTheme = sitting.getTheme();
        mUserData_database_name = sitting.getUserData_database_name();
        mMaxTestQuestions = sitting.getMaxTestQuestions();
        mMaxSessionDuration = sitting.getMaxSessionDuration();
        mMinRequiredSequenceNo = sitting.getMinRequiredSequenceNo();
        mUsername = sitting.getUsername();
        mStatus = sitting.getStatus();
        mMaxAllowedVideoDownloads = sitting.getMaxAllowedVideoDownloads();
        mMaxAllowedNodesForVideoDownloads = sitting.getMaxAllowedNodesForVideoDownloads();
        mSessionExpiry = sitting.getSessionExpiry();
    }

    /**
     * helper method to find out if sitting is ready to be loaded from the db
     *
     * @return - true if ready
     */
    public boolean isReadyToLoadFromDb() {
        return mReadyToLoadFromDb;
    }

    /**
     * setter for ready to load flag
     *
     * @param readyToLoad - true if ready
     */
    public void setReadyToLoadFromDb(boolean readyToLoad) {
        mReadyToLoadFromDb = readyToLoad;
    }

    /**
     * helper method for loading status
     *
     * @return true if loading
     */
    public boolean isLoading() {
        return mLoading;
    }

    /**
     * set the loading status.
     *
     * @param loading - the loading status to be set
     */
    public void setLoading(boolean loading) {
        mLoading = loading;
    }

    @Override
    public int compareTo(Sitting sitting) {
        int index = mID.compareTo(sitting.getID());

        if (index != 0) return index;

        return mReadableName.compareTo(sitting.getReadableName());
    }

    /**
     * indicates if the sitting is ready to load content
     *
     * @return true if ready to load content
     */
    public boolean isReadyToLoadContent() {
        return mReadyToLoadContent;
    }

    /**
     * setter for ready to load content flag
     *
     * @param readyToLoadContent
     */
    public void setReadyToLoadContent(boolean readyToLoadContent) {
        this.mReadyToLoadContent = readyToLoadContent;
    }

    /**
     * getter for status
     *
     * @return the sitting status
     */
    public int getStatus() {
        return mStatus;
    }

    /**
     * setter for sitting status
     *
     * @param status
     */
    public void setStatus(int status) {
        this.mStatus = status;
    }

    /**
     * getter for the percentage loaded for this sitting
     *
     * @return percentage
     */
    public double getPercentageLoaded() {
        return mPercentageLoaded;
    }

    /**
     * setter method for percentage loaded for the sitting
     *
     * @param mPercentageLoaded
     */
    public void setPercentageLoaded(double mPercentageLoaded) {
        this.mPercentageLoaded = mPercentageLoaded;
    }

    /**
     * getter for the session expiry date for this sitting
     *
     * @return return the session expiry date
     */
    public String getSessionExpiry() {
        return mSessionExpiry;
    }

    /**
     * setter for session expiry date
     *
     * @param sessionExpiry
     */
    public void setSessionExpiry(String sessionExpiry) {
        this.mSessionExpiry = sessionExpiry;
    }

    /**
     * getter for the max allowed nodes for video downloads
     *
     * @return the max allowed nodes
     */
    public Integer getMaxAllowedNodesForVideoDownloads() {
        return mMaxAllowedNodesForVideoDownloads;
    }

    /**
     * setter for the max allowed nodes for video downloads
     *
     * @param maxAllowedVideoNodeDownloads
     */
    public void setMaxAllowedNodesForVideoDownloads(int maxAllowedVideoNodeDownloads) {
        this.mMaxAllowedNodesForVideoDownloads = maxAllowedVideoNodeDownloads;
    }

    /**
     * getter for the max allowed video downloads
     *
     * @return the max allowed video downloads
     */
    public Integer getMaxAllowedVideoDownloads() {
        return mMaxAllowedVideoDownloads;
    }

    /**
     * setter for the max allowed video downloads
     *
     * @param maxAllowedVideoDownloads
     */
    public void setMaxAllowedVideoDownloads(int maxAllowedVideoDownloads) {
        this.mMaxAllowedVideoDownloads = maxAllowedVideoDownloads;
    }

    public boolean isCancelDownload() {
        return mCancelDownload;
    }

    public void setCancelDownload(boolean mCancelDownload) {
        this.mCancelDownload = mCancelDownload;
    }

    public int getListPosition() {
        return mListPosition;
    }

    public void setListPosition(int listPosition) {
        this.mListPosition = listPosition;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Sitting sitting = (Sitting) o;

        if (mID != null ? !mID.equals(sitting.mID) : sitting.mID != null) return false;
        if (mDatabaseName != null ? !mDatabaseName.equals(sitting.mDatabaseName) : sitting.mDatabaseName != null)
            return false;
        return !(mReadableName != null ? !mReadableName.equals(sitting.mReadableName) : sitting.mReadableName != null);

    }

    @Override
    public int hashCode() {
        int result = mID != null ? mID.hashCode() : 0;
        result = 31 * result + (mDatabaseName != null ? mDatabaseName.hashCode() : 0);
        result = 31 * result + (mReadableName != null ? mReadableName.hashCode() : 0);
        return result;
    }

    public String getPercentLoadedToDisplay() {
        DebugHandler.log(this, "percentage loaded: **" + getPercentageLoaded() + "**");
        DecimalFormat df = new DecimalFormat("##");
        String percentLoaded = df.format(getPercentageLoaded()) + "%";
        DebugHandler.log(this, "percentage string: **" + percentLoaded + "**");
        return percentLoaded;
    }
}

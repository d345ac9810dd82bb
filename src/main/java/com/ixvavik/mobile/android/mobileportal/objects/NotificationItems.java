package com.ixvavik.mobile.android.mobileportal.objects;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.UnsavedRevision;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Object used for Notifications stored on a CouchDB server.
 *
 */
public class NotificationItems extends CouchUserDocument {
    public static final String DOC_TYPE                     = "notification";
    private static final String MESSAGE                    = "message";
    private static final String DATE                       = "date";
    private static final String TYPE                       = "type";
    private static final String NOTIFICATION_TYPE          = "notification_type";
    private static final String TITLE                      = "title";
    private static final String VISITED                    = "visited";
    private static final String RELATED_DOC_IDS            = "related_docIDs";
    private static final String BADGE_DOC_IDS              = "badge_on_docIDs";

    public static final String KEY_NOTIFICATION             = "notification";

    private String message;
    private String date;
    private String type;
    private String notification_type;
    private String title;
    private Boolean visited;
    private List<String> related_docIDs;
    private List<String> badge_on_docIDs;

    /**
     * Constructor
     *
     */
    public NotificationItems(){}

    /**
     * Constructor to pull a notification from a document.
     *
     * @param document  Document to pull object from
     */
    public NotificationItems (Document document){
        super(document);

        Map<String, Object> prop = document.getCurrentRevision().getProperties();

        type = (String) prop.get(TYPE);
        notification_type = (String) prop.get(NOTIFICATION_TYPE);
        title = (String) prop.get(TITLE);
        message = (String) prop.get(MESSAGE);
        date = (String) prop.get(DATE);
        visited = (Boolean) prop.get(VISITED);
        related_docIDs = (List<String>) prop.get(RELATED_DOC_IDS);
        badge_on_docIDs = (List<String>) prop.get(BADGE_DOC_IDS);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getNotification_type() {
        return notification_type;
    }

    public void setNotification_type(String notification_type) {
        this.notification_type = notification_type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public Boolean getVisited() {
        return visited;
    }

    public void setVisited(Boolean visited) {
        this.visited = visited;
    }

    public List<String> getRelated_docIDs() {
        return related_docIDs;
    }

    public void setRelated_docIDs(List<String> related_docIDs) {
        this.related_docIDs = related_docIDs;
    }

    public List<String> getBadge_on_docIDs() {
        return badge_on_docIDs;
    }

    public void setBadge_on_docIDs(List<String> badge_on_docIDs) {
        this.badge_on_docIDs = badge_on_docIDs;
    }

    /**
     * Does the update for persistence to CouchDb server.
     *
     * @throws CouchbaseLiteException
     */
    @Override
    public void update() throws CouchbaseLiteException {
        /*
            the document field must be set for the update to work. If an object is pulled from a rev, the document property of the object will
            automatically be set for it; however, if a new object is created from a new doc and then saved to CouchDb, that object's document
            property will need to be set manually before it can be saved
         */
        getDocument().update(new Document.DocumentUpdater() {
            @Override
            public boolean update(UnsavedRevision input) {
                Map<String, Object> prop = input.getUserProperties();
                prop = buildProperties(prop);
                input.setUserProperties(prop);

                return true;
            }
        });
    }

    /**
     * Creates an instance of this in the CouchDB server.
     *
     * @param db    Db instance pointer
     * @return      NotificationItems instance
     * @throws CouchbaseLiteException
     */
    @Override
    public NotificationItems create(Database db) throws CouchbaseLiteException {
        Map<String, Object> prop = new HashMap<>();
        prop = buildProperties(prop);

        Document document = db.createDocument();
        document.putProperties(prop);
        setDocument(document);

        return this;
    }

    /**
     * For Create and Update.
     *
     * @param prop  Map to write to CouchDB server as a JSON object
     * @return      Map
     */
    @Override
    protected Map<String, Object> buildProperties(Map<String, Object> prop) {
        prop.put(MESSAGE, message);
        prop.put(DATE, date);
        prop.put(TYPE, type);
        prop.put(NOTIFICATION_TYPE, notification_type);
        prop.put(TITLE, title);
        prop.put(VISITED, visited);
        prop.put(RELATED_DOC_IDS, related_docIDs);
        prop.put(BADGE_DOC_IDS, badge_on_docIDs);

        return prop;
    }
}

package com.ixvavik.mobile.android.mobileportal.objects;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.UnsavedRevision;

import java.util.HashMap;
import java.util.Map;

/**
 * Object used to backup miscellaneous item to the CouchDB server.
 *
 *          "bruce" : String
 *
 */
public class Misc extends CouchUserDocument{
    private static final String BRUCE = "bruce";
    public String bruce;

    public Misc (String userID, String bruce) {
        this.bruce = userID.concat(bruce);
    }

    public Misc (String bruce) {
        this.bruce = bruce;
    }

    public void updateValue (String userID, String bruce) {
        this.bruce = userID.concat(bruce);
    }

    public Misc (Document document) {
        super(document);

        Map<String, Object> prop = document.getCurrentRevision().getProperties();
        bruce = (String) prop.get(BRUCE);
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
     * @return      Misc instance
     * @throws CouchbaseLiteException
     */
    @Override
    public Misc create(Database db) throws CouchbaseLiteException {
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
        prop.put(BRUCE, bruce);

        return prop;
    }

    /**
     * Returns the value cut down to 32, 24 or 16 characters when it is longer than that.
     *
     * @return      String
     */
    public String getBruce() {
        int length = bruce.length();

        if (length > 32) {
            return bruce.substring(0, 32);
        }
        if (length > 24) {
            return bruce.substring(0, 24);
        }
        if (length > 16) {
            return bruce.substring(0, 16);
        }
        return bruce;
    }

    public void setBruce(String bruce) {
        this.bruce = bruce;
    }
}

/*
 * Mirrors one download record stored as a Couchbase Lite document, holding the resource's details
 * and its download state in plain fields. A record is either built from values and written once
 * with create, or read back from an existing document by the second constructor. After that,
 * setters change only the fields until update copies them into a new revision. buildProperties is
 * the single place that maps fields to document keys, and both create and update go through it.
 * The timestamp and resource objects live only in memory, since buildProperties never writes them.
 */
package com.ixvavik.mobile.android.mobileportal.objects;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.UnsavedRevision;
import com.crashlytics.android.Crashlytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Resource Download Couch document
 * This document has fields, which is Resource details and Download status details.
 */
public class ResourceDownload extends CouchUserDocument{

    private String resourceID;
    private String title;
    private Double progress;
    private String fileName;
    private String fileDescription;

    /**
     * Boxed, so a document without an iconID key loads iconID as null, while a missing fileSize is
     * replaced by 0 when loading.
     */
    private Integer fileSize;
    private Integer iconID;

    /**
     * Compared against values such as STATUS_CANCELLED and STATUS_ENCRYPTING; as a primitive it
     * reads as 0 when a loaded document has no status key.
     */
    private int status;

    // Cancelled status
    public static final int STATUS_CANCELLED = 17;

    // Encrypting status
    public static final int STATUS_ENCRYPTING = 999999;

    private String ifRange;
    private Long time;
    private String fileType;
    private boolean cancel;
    private String sitting;

    private String tempFileName;

    private String timestampID;

    /**
     * Not part of the stored document: set only through the setters and gone once the record is
     * loaded again from the database.
     */
    private PortalItemResourceTimestamp timestamp;
    private PortalItemResourceNode resource;

    // Document attribute
    private static final String RESOURCEID = "resourceID";
    /**
     * Key names as written to the document; the public ones are visible to other code that reads
     * those properties directly.
     */
    public static final String TITLE = "title";
    public static final String PROGRESS = "progress";
    private static final String FILENAME = "fileName";
    private static final String FILEDESCRIPTION = "fileDescription";
    private static final String FILESIZE = "fileSize";
    private static final String ICONID = "iconID";
    public static final String STATUS = "status";
    /**
     * Stored under a capitalised key that differs from the field name, so code reading the raw
     * document must use this constant's value.
     */
    private static final String IFRANGE = "IfRange";
    private static final String TIME = "time";
    private static final String FILETYPE = "fileType";
    public static final String CANCEL = "cancel";
    public static final String SITTING = "sitting";
    private static final String TEMP_FILENAME = "tempFileName";
    private static final String TIMESTAMP_ID = "tiemstampID";

    // Constructor
    public ResourceDownload(String resourceID, String title, String fileName, String tempFileName, int fileSize
            , String fileDescription, int iconID, int status, String fileType, String sitting){
        // Progress, ifRange, time and timestampID stay null and cancel stays false here, so create
        // writes them that way; no document is attached until create is called.
        this.resourceID = resourceID;
        this.title = title;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.fileDescription = fileDescription;
        this.iconID = iconID;
        this.status = status;
        this.fileType = fileType;
        this.sitting = sitting;
        this.tempFileName = tempFileName;
    }

    // Load from document
    public ResourceDownload(Document document){
        // Passes the document to the parent, then reads the current revision: a missing progress,
        // fileSize, status or cancel becomes 0.0, 0, 0 or false, while any other missing key
        // leaves its field null.
        super(document);

        Map<String, Object> properties = document.getCurrentRevision().getProperties();

        this.resourceID = (String) properties.get(RESOURCEID);
        this.title = (String) properties.get(TITLE);
        if (properties.get(PROGRESS) == null) {
            this.progress = 0.0;
        }
        else{
            // Records the raw stored progress value as a crash-reporting key before the cast, so a
            // crash report raised by that cast carries the value that was found.
            Crashlytics.setString("MPA-745 ResourceDownload progress value", String.valueOf(properties.get(PROGRESS)));
            this.progress = (Double) properties.get(PROGRESS);
        }
        this.fileName = (String) properties.get(FILENAME);
        this.fileSize = properties.get(FILESIZE) == null ? 0 : (Integer) properties.get(FILESIZE) ;
        this.fileDescription = (String) properties.get(FILEDESCRIPTION);
        this.iconID = (Integer) properties.get(ICONID);
        this.status = properties.get(STATUS) == null ? 0 : (Integer) properties.get(STATUS);
        this.ifRange = (String) properties.get(IFRANGE);
        this.time = (Long) properties.get(TIME);
        this.fileType = (String) properties.get(FILETYPE);
        this.cancel = properties.get(CANCEL) == null ? false : (Boolean) properties.get(CANCEL);
        this.sitting = (String) properties.get(SITTING);
        this.tempFileName = (String) properties.get(TEMP_FILENAME);
        this.timestampID = (String) properties.get(TIMESTAMP_ID);
    }

    public String getFileDescription() {
        return fileDescription;
    }

    public void setFileDescription(String fileDescription) {
        this.fileDescription = fileDescription;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Integer getFileSize() {
        return fileSize;
    }

    public void setFileSize(Integer fileSize) {
        this.fileSize = fileSize;
    }

    public Integer getIconID() {
        return iconID;
    }

    public void setIconID(Integer iconID) {
        this.iconID = iconID;
    }

    public Double getProgress() {
        return progress;
    }

    public void setProgress(Double progress) {
        this.progress = progress;
    }

    public String getResourceID() {
        return resourceID;
    }

    public void setResourceID(String resourceID) {
        this.resourceID = resourceID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getIfRange() {
        return ifRange;
    }

    public void setIfRange(String ifRange) {
        this.ifRange = ifRange;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getSitting() {
        return sitting;
    }

    public void setSitting(String sitting) {
        this.sitting = sitting;
    }

    public String getTempFileName() {
        return tempFileName;
    }

    public String getTimestampID() {
        return timestampID;
    }

    public void setTimestampID(String timestampID) {
        this.timestampID = timestampID;
    }

    public PortalItemResourceTimestamp getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(PortalItemResourceTimestamp timestamp) {
        this.timestamp = timestamp;
    }

    public PortalItemResourceNode getResource() {
        return resource;
    }

    public void setResource(PortalItemResourceNode resource) {
        this.resource = resource;
    }

    @Override
    public void update() throws CouchbaseLiteException {
        // Applies buildProperties on top of the revision's existing user properties, so keys this
        // class does not know are kept and its own keys are overwritten. Returning true saves the
        // revision. A document must already be bound, through create or the loading constructor.
        getDocument().update(new Document.DocumentUpdater() {
            @Override
            public boolean update(UnsavedRevision revision) {
                revision.setUserProperties(buildProperties(revision.getUserProperties()));
                return true;
            }
        });

    }

    @Override
    public ResourceDownload create(Database db) throws CouchbaseLiteException {
        // Starts from an empty map, so the new document holds exactly the keys that
        // buildProperties writes.
        Map<String, Object> properties = new HashMap<String, Object>();
        buildProperties(properties);

        // createDocument assigns a new document ID. setDocument runs only after putProperties
        // succeeds, so a failed save leaves the object's document reference as it was. Returning
        // this lets the call be chained.
        Document document = db.createDocument();
        document.putProperties(properties);
        setDocument(document);

        return this;
    }

    @Override
    protected Map<String, Object> buildProperties(Map<String, Object> properties) {
        // Each key is put even when its field is null, so update replaces any earlier value for
        // that key with null.
        properties.put(RESOURCEID, resourceID);
        properties.put(TITLE, title);
        properties.put(PROGRESS, progress);
        properties.put(FILENAME, fileName);
        properties.put(FILEDESCRIPTION, fileDescription);
        properties.put(FILESIZE, fileSize);
        properties.put(ICONID, iconID);
        properties.put(STATUS, status);
        properties.put(IFRANGE, ifRange);
        properties.put(TIME, time);
        properties.put(FILETYPE, fileType);
        properties.put(CANCEL, cancel);
        properties.put(SITTING, sitting);
        properties.put(TEMP_FILENAME, tempFileName);
        properties.put(TIMESTAMP_ID, timestampID);

        return properties;
    }

    @Override
    public String toString(){
        // Shows the stored document's user properties rather than these fields, so field changes
        // not yet saved with update do not appear.
        return getDocument() == null ? "Document null" : getDocument().getUserProperties().toString();
    }
}

/*
 * Maps a helpdesk ticket and its comment thread to a Couchbase Lite document. The Document
 * constructor reads the scalar fields from the current revision and rebuilds the comments from a
 * list of maps. buildProperties does the reverse, and update and create use it to merge into the
 * linked document or save a new one. String getters replace a missing value with an empty string,
 * the ticket number reads as 0 when missing, and flags read as false when null.
 */
package com.ixvavik.mobile.android.mobileportal.objects;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.UnsavedRevision;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HelpdeskTickets extends CouchUserDocument {
	
	/**
	 * Values meant for the status field; nothing in this class restricts status to them.
	 */
	public static final String STATUS_OPEN = "Open";
	public static final String STATUS_INPROGRESS = "InProgress";
	public static final String STATUS_CLOSED = "Closed";

	public final static String KEY_HELPDESK = "helpdesk";
	
	private final static String HELP_FROM = "help_from";
	private final static String QUERY = "query";
	private final static String TYPE = "type";
	private final static String SUMMARY = "summary";
	private final static String CONTACT_NO = "contact_no";
	private final static String STATUS = "status";
	private final static String DATE_CREATED = "date_created";
	private final static String COMMENTS = "comments";
	private final static String NEW_MESSAGE = "new_message";
	private final static String TICKET_NO = "ticket_no";
	
	private String help_from;
	private String type;
	private String query;
	private String summary;
	private String contact_no;
	private String status;
	private String date_created;
	private List<HelpdeskTicketComments> comments;
	private Boolean new_message;
	private Integer ticket_no;
		
	public HelpdeskTickets() {
		super();
	}
	
	@SuppressWarnings("unchecked")
	public HelpdeskTickets(Document document) {
		super(document);
		
		Map<String, Object> properties = document.getCurrentRevision().getProperties();
		this.help_from = (String) properties.get(HELP_FROM);
		this.type = (String) properties.get(TYPE);
		this.query = (String) properties.get(QUERY);
		this.summary = (String) properties.get(SUMMARY);
		this.contact_no = (String) properties.get(CONTACT_NO);
		this.status = (String) properties.get(STATUS);
		this.date_created = (String) properties.get(DATE_CREATED);
		// The cast requires the stored ticket number to be an Integer or absent.
		this.ticket_no = (Integer) properties.get(TICKET_NO);
		this.comments = new ArrayList<HelpdeskTicketComments>();

		// Comments are stored as a list of maps, one per comment. A missing list leaves comments
		// empty rather than null.
		List<Map<String, Object>> commentMaps = (List<Map<String, Object>>) properties.get(COMMENTS);
		if(commentMaps != null) {
			for(Map<String, Object> commentMap : commentMaps)  {
				comments.add(new HelpdeskTicketComments(commentMap));
			}
		}
		
		this.new_message = (Boolean) properties.get(NEW_MESSAGE);
	}
	
	public String getHelp_from() {
		// The empty string is written into the field itself, so a later buildProperties saves ""
		// instead of null for this key.
		if(help_from == null) help_from = "";
		return this.help_from;
	}
	
	public void setHelp_from(String help_from) {
		this.help_from = help_from;
	}
	
	public String getType(){
		if(type == null) type = "";
		return this.type;
	}
	
	public void setType(String type){
		this.type = type;
	}
	
	public String getQuery(){
		if(query == null) query = "";
		return this.query;
	}
	
	public void setQuery(String query){
		this.query=query;
	}
	
	public String getSummary(){
		if(summary == null) summary = "";
		return this.summary;
	}
	
	public void setSummary(String summary){
		this.summary=summary;
	}
	
	public String getContact_no(){
		if(contact_no == null) contact_no = "";
		return this.contact_no;
	}
	
	public void setContact_no(String contact_no){
		this.contact_no=contact_no;
	}
	
	public String getStatus(){
		if(status == null) status = "";
		return this.status;
	}
	
	public void setStatus(String status){
		this.status=status;
	}
	
	public String getDate_created(){
		if(date_created == null) date_created = "";
		return this.date_created;
	}
	
	public void setDate_created(String date_created){
		this.date_created=date_created;
	}	
		
	/**
	 * Same pattern: a missing number becomes 0 and is kept, so it is saved as 0 afterwards.
	 */
	public Integer getTicket_no(){
		if(ticket_no == null) ticket_no = 0;
		return this.ticket_no;
	}
	
	public void setTicket_no(Integer ticket_no){
		this.ticket_no=ticket_no;
	}	
	
	public boolean getNew_message(){
		// A null flag, as on a new ticket, reads as false.
		return this.new_message != null && this.new_message;
	}
	
	public void setNew_message(boolean new_message){
		this.new_message=new_message;
	}
	
	public List<HelpdeskTicketComments> getComments() {
		return this.comments;
	}
	
	public void setComments(List<HelpdeskTicketComments> comments) {
		this.comments = comments;
	}
	
	public void update() throws CouchbaseLiteException {
		this.getDocument().update(new Document.DocumentUpdater() {
			
			@Override
			public boolean update(UnsavedRevision revision) {
				// Merging into the revision's current user properties keeps keys this class does
				// not set; the comments key is replaced whole on each update.
				revision.setUserProperties(buildProperties(revision.getUserProperties()));
				return true;
			}
		});		
	}
	
	public HelpdeskTickets create(Database database) throws CouchbaseLiteException {
		Map<String, Object> map = new HashMap<String, Object>();		
		map = buildProperties(map);
		
		Document doc = database.createDocument();
		// putProperties saves the first revision and throws on failure, so setDocument only runs
		// once the save succeeded.
		doc.putProperties(map);
		setDocument(doc);
		
		return this;
	}
	
	@Override
	protected Map<String, Object> buildProperties(Map<String, Object> map) {
		map.put(HELP_FROM, this.help_from);
		map.put(QUERY, this.query);
		map.put(TYPE, this.type);
		map.put(SUMMARY, this.summary);
		map.put(CONTACT_NO, this.contact_no);
		map.put(STATUS, this.status);
		map.put(DATE_CREATED, this.date_created);
		map.put(NEW_MESSAGE, this.new_message);
		map.put(TICKET_NO, this.ticket_no);
		
		// A comments list is always written, empty when comments is null, so a document read back
		// never lacks the key. Each entry is the map from getProperties.
		List<Map<String, Object>> commentMaps = new ArrayList<Map<String, Object>>();
		if(this.comments != null) {
			for(HelpdeskTicketComments comment : comments ) {
				commentMaps.add(comment.getProperties());
			}
		}
		map.put(COMMENTS, commentMaps);
		
		return map;		
	}
	
	/**
	 * One comment on a ticket, read from and written back to a map with the keys name, new,
	 * message and date.
	 */
	public static class HelpdeskTicketComments {
		
		private static final long serialVersionUID = 4228041323897025611L;
		
		private final static String NAME = "name";
		private final static String ISNEW = "new";
		private final static String MESSAGE = "message";
		private final static String DATE = "date";
		
		public HelpdeskTicketComments(Map<String, Object> map) {
			this.name = (String) map.get(NAME);
			// Missing keys leave fields null. getName, getMessage and getDate then return empty
			// strings, and getNew returns false.
			this.isNew = (Boolean) map.get(ISNEW);
			this.message = (String) map.get(MESSAGE);
			this.date = (String) map.get(DATE);
		}
		
		private String name;
		private Boolean isNew;
		private String message;
		private String date;

		public String getName(){
			if(name == null) name = ""; 
			return this.name;
		}
		
		public void setName(String name){
			this.name=name;
		}
		
		public boolean getNew(){
			return this.isNew != null && this.isNew;
		}
		
		public void setNew(boolean isNew){
			this.isNew=isNew;
		}
		
		public String getMessage(){
			if(message == null) message = "";
			return this.message;
		}
		
		public void setMessage(String message){
			this.message=message;
		}
		
		public String getDate(){
			if(date == null) date = "";
			return this.date;
		}
		
		public void setDate(String date){
			this.date=date;
		}
		
		/**
		 * Builds a fresh map on each call from the raw fields, so nulls are written as null unless
		 * a getter has already replaced them.
		 */
		public Map<String, Object> getProperties() {
			Map<String, Object> map = new HashMap<String, Object>();
			
			map.put(NAME, this.name);
			map.put(MESSAGE, message);
			map.put(ISNEW, this.isNew);
			map.put(DATE, this.date);
			
			return map;
		}
		
		
		
	}
	
}

/*
 * Shows one notification, picked by the id passed in the launching intent, and turns its related
 * document ids into a tappable list of places to go. onCreate finds the notification in the app
 * model and fills in title, message and date. It then looks up each related id in the model's menu
 * nodes, helpdesk tickets, structural nodes, recordings and class notes, in that order. Two
 * parallel lists are built in step, display titles and matched ids, so one row position indexes
 * both. A tap picks the target screen from the row's title prefix and opens it; course targets
 * then drive the model's current course content activity.
 */
package com.ixvavik.mobile.android.mobileportal.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvavik.mobile.android.mobileportal.R;
import com.ixvavik.mobile.android.mobileportal.IxvaVikApplication;
import com.ixvavik.mobile.android.mobileportal.Utils;
import com.ixvavik.mobile.android.mobileportal.databases.DBUtils;
import com.ixvavik.mobile.android.mobileportal.fragments.FragmentMasterList;
import com.ixvavik.mobile.android.mobileportal.fragments.FragmentMasterListResources;
import com.ixvavik.mobile.android.mobileportal.objects.HelpdeskTickets;
import com.ixvavik.mobile.android.mobileportal.objects.NotificationItems;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemBaseNode;
import com.ixvavik.mobile.android.mobileportal.objects.PortalItemResourceNode;

import java.util.ArrayList;
import java.util.List;

public class NotificationDetailsActivity extends IxvaVikActivity {

	private FragmentMasterList mFragmentMasterList;
	private TextView tvTitle;
	private TextView tvMessage;
	private TextView tvDate;
	private ListView listviewRelatedDocIds;
	private ArrayAdapter<String> adapterRelatedDocIds;
	/**
	 * Starts as an empty list and is replaced by the notification's related ids when those are not
	 * null.
	 */
	private List<String> lsRelatedDocIds;
	/**
	 * Display titles, one per related id that matched a known item; stays null when the
	 * notification has no related ids, which also skips the list setup further down.
	 */
	private List<String> lsRelatedDocIdTitles;
	/**
	 * Matched ids in the same order as lsRelatedDocIdTitles, so a tapped row's position picks its
	 * id here.
	 */
	private List<String> lsSelectedDocIds;
	/**
	 * Id of the notification to show, read from the NOTIFICATIONID extra.
	 */
	private String docId;
	private FragmentMasterListResources mDetailFragment;

	
	
	 @Override  
     protected void onCreate(Bundle savedInstanceState) {  
          super.onCreate(savedInstanceState);
          
          //Setting content view.
	      setContentView(R.layout.activity_notification_details);

	  	  // Must match the extra name that NotificationsActivity puts in its intent.
	  	  docId = getIntent().getStringExtra("NOTIFICATIONID");
	  	  List<NotificationItems> lsNotifications = IxvaVikApplication.getModel().getNotifications();
          NotificationItems currNotification = null;
	  	  // Linear scan with no break: if several notifications share the id, the last match is
	  	  // kept.
	  	  for (int i=0; i<lsNotifications.size(); i++)
	  	  {
	  		 NotificationItems currItem = lsNotifications.get(i);
	  		 if (currItem.getId().equals(docId)) {
	  			currNotification = currItem;
	  		 }
	  	   
	  	  }
	  	
          
    	  tvTitle = (TextView) findViewById(R.id.textViewNotificationsTitle);
    	  tvMessage = (TextView) findViewById(R.id.textViewNotificationsMessage);
   	      tvDate = (TextView) findViewById(R.id.textViewNotificationsDate);
   	      
   	      // From here on the code expects a notification with docId to have been found in the
   	      // model.
   	      tvTitle.setText(currNotification.getTitle());
    	  tvMessage.setText(currNotification.getMessage());

    	  getSupportActionBar().setTitle("Notification Details");
    	  
    	  
    	  //Set date.
    	  String formattedDate = Utils.getNiceDateString(currNotification.getDate());
    	  // The date text comes from Utils.getNiceDateString, the same formatter the notifications
    	  // list uses for its rows.
    	  tvDate.setText(formattedDate);
    	  
    	  //Fill Related DocIds list.
    	  lsRelatedDocIds = new ArrayList<String>();
    	  // When there are no related ids, the titles list is never created and the related list
    	  // view gets no adapter or click listener.
    	  if (currNotification.getRelated_docIDs()!= null) {
	    	  lsRelatedDocIds = currNotification.getRelated_docIDs();
	    	  
	    	  //Lets retrieve the docIDs and find out what they can navigate to.
	    	  
	    	  //Get all tickets
	    	  List<HelpdeskTickets> lsTickets = IxvaVikApplication.getModel().getHelpdeskTickets();
	    	  
	    	  // All lookup collections come from the shared application model, so matches reflect
	    	  // its contents at the moment this screen is created.
	    	  List<PortalItemBaseNode> lsMenuNodes = IxvaVikApplication.getModel().getMenuNodes();
	    	  List<PortalItemBaseNode> lsStructuralNodes = IxvaVikApplication.getModel().getStructuralNodes();
	    	  List<PortalItemResourceNode> lsClassNotes = IxvaVikApplication.getModel().getClassNotesNodes();
	    	  List<PortalItemResourceNode> lsRecordings = IxvaVikApplication.getModel().getRecordingNodes();
	    	  
	    	  lsRelatedDocIdTitles = new ArrayList<String>();
	    	  lsSelectedDocIds = new ArrayList<String>();
	    	 
	    	  // Each related id is matched against the collections in a fixed order and the first
	    	  // match wins. An id found nowhere adds no row, so titles and ids always grow
	    	  // together and stay the same length.
	    	  for (String relatedDocID : lsRelatedDocIds)
	    	  {
	    		 //Find out what this docId points to..
	    		  boolean isFound = false;
	    		  // Example: an id present both as a menu node and as a helpdesk ticket is listed
	    		  // only once, as a Menu row.
	    		  for (PortalItemBaseNode currNode : lsMenuNodes) {
	                    
	                      String id = currNode.getId();        
	    		      if (id.equals(relatedDocID)) {
	   		            	//Found it!
	   		            	isFound = true;
	   		            	// The prefix written here is what the click handler tests with
	   		            	// startsWith, so each label and its handler check must change
	   		            	// together.
	   		            	lsRelatedDocIdTitles.add("Navigate to: Menu (" + currNode.getTitle() + ")");
	   		            	lsSelectedDocIds.add(currNode.getId());
	   		            	break;
	   		           }
	     			}
	    		  
	    		  if (!isFound) {
	    			  //Maybe belongs to tickets?
	    			  for (HelpdeskTickets currTicket : lsTickets) {
	    		             String ticketId = currTicket.getId();        
	    			         if (ticketId.equals(relatedDocID)) {
		   		            	//Found it!
		   		            	isFound = true;
		   		            	lsRelatedDocIdTitles.add("Navigate to: Helpdesk (" + currTicket.getSummary() + ")");
		   		            	lsSelectedDocIds.add(currTicket.getId());
		   		            	break;
		   		              }
	    			  }
	    		  }
	    		  	  
	    		  //Maybe belongs to Structural Node?
	    		  if (!isFound) 
	    			  for (PortalItemBaseNode currNode : lsStructuralNodes) {
		                  
	                      String id = currNode.getId();        
	    			      if (id.equals(relatedDocID)) {
		   		            	//Found it!
		   		            	isFound = true;
		   		            	lsRelatedDocIdTitles.add("Navigate to: Section (" + currNode.getTitle() + ")");
		   		            	lsSelectedDocIds.add(currNode.getId());
		   		            	
		   		            	break;
		   		           }
	    			  }
	    		  
	    		  // Recordings are searched before class notes, so an id found in both becomes a
	    		  // Recording row.
	    		  if (!isFound) 
	    			  for (PortalItemResourceNode currNode : lsRecordings) {
		                  
	                      String id = currNode.getId();        
	    			      if (id.equals(relatedDocID)) {
		   		            	//Found it!
		   		            	isFound = true;
		   		            	lsRelatedDocIdTitles.add("Navigate to: Recording (" + currNode.getTitle() + ")");
		   		            	lsSelectedDocIds.add(currNode.getId());
		   		            	
		   		            	break;
		   		           }
	    			  }
	    		  
	    		  if (!isFound)
	    			  for (PortalItemResourceNode currNode : lsClassNotes) {
		                  
	                      String id = currNode.getId();        
	    			      if (id.equals(relatedDocID)) {
		   		            	//Found it!
		   		            	isFound = true;
		   		            	lsRelatedDocIdTitles.add("Navigate to: PDF (" + currNode.getTitle() + ")");
		   		            	lsSelectedDocIds.add(currNode.getId());
		   		            	
		   		            	break;
		   		           }
	    			  }
	    	  }
	      } 
    	      
	  		  
	    	  //Let's render it.
	    	  if (lsRelatedDocIdTitles != null)
	    	  {
	    		  listviewRelatedDocIds = (ListView) findViewById(R.id.listViewNotificationsRelatedDocs);
	    		  // The adapter wraps the titles list and binds each string to the stock text1
	    		  // view, which the click handler reads back.
	    		  adapterRelatedDocIds =
	   		                new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, lsRelatedDocIdTitles);
	    		  
	    		  listviewRelatedDocIds.setAdapter(adapterRelatedDocIds);

	    	      //Add an onclick listener
	    	     listviewRelatedDocIds.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				  @Override
				  public void onItemClick(AdapterView<?> parent,
						View view, int position, long id) {
					
					if (view!= null) {
	   	    	      //Retrieve the text of the selected entry.
	   	    	      String currSelection = ((TextView) view.findViewById(android.R.id.text1)).getText().toString();
	   	    	      
	   	    	      if (currSelection.startsWith("Navigate to: Helpdesk ("))
	   	    	      {
	   	    	    	 Intent helpdeskActivityIntent = new Intent(NotificationDetailsActivity.this, HelpdeskActivity.class);
	   	    	    	 // position is valid for lsSelectedDocIds because both lists were filled
	   	    	    	 // in the same order in onCreate.
	   	    	    	 helpdeskActivityIntent.putExtra("DOCID", lsSelectedDocIds.get(position));
	   	    	    	 startActivity(helpdeskActivityIntent); 
	   	    	      }
	   	    	      
	   	    	      if (currSelection.startsWith("Navigate to: Menu ("))
	   	    	      {
	   	    	    	  	 Intent courseContentIntent = new Intent(NotificationDetailsActivity.this, CourseContentActivity.class);
	   	    	             // bring the course screen already under this one to the front, so the calls below reach it
	   	    	             courseContentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	   	    	             startActivity(courseContentIntent); 
	   	    	    		 // Menu rows use the matched id itself as both the structural node and
	   	    	    		 // the current node of the course screen.
	   	    	    		 IxvaVikApplication.getModel().getmCurrCourseContentActivity().setStructuralNodeId(lsSelectedDocIds.get(position));
	   	    	    		 IxvaVikApplication.getModel().getmCurrCourseContentActivity().setCurrentNode(lsSelectedDocIds.get(position), false);
	   	    	      }
	   	    	      
	   	    	      if (currSelection.startsWith("Navigate to: Section ("))
	   	    	      {
 	    	    	  	 Intent courseContentIntent = new Intent(NotificationDetailsActivity.this, CourseContentActivity.class);
 	    	             // bring the course screen already under this one to the front, so the calls below reach it
 	    	             courseContentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
 	    	             startActivity(courseContentIntent); 
 	    	    		 // Section rows are handled exactly like menu rows.
 	    	    		 IxvaVikApplication.getModel().getmCurrCourseContentActivity().setStructuralNodeId(lsSelectedDocIds.get(position));
 	    	    		 IxvaVikApplication.getModel().getmCurrCourseContentActivity().setCurrentNode(lsSelectedDocIds.get(position), false);
	   	    	      }
	   	    	      
	   	    	      if (currSelection.startsWith("Navigate to: Recording ("))
	   	    	      {
	    			         Intent courseContentIntent = new Intent(NotificationDetailsActivity.this, CourseContentActivity.class);
	    		             // bring the course screen already under this one to the front, so the calls below reach it
	    		             courseContentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    		             startActivity(courseContentIntent); 
	   	    	    	     //1. Retrieve the node from the DB, we need to find the parent
	    				     PortalItemResourceNode fetchedNode = DBUtils.fetchResourceFromDb(lsSelectedDocIds.get(position), IxvaVikApplication.getModel().getSelectedSitting().getDatabaseName());
	    		    
	    		             //Parent id
	    			         List<String> parentIds = fetchedNode.getParent_IDs();
	    			         String parentId = "";
	    			         if (parentIds!= null)
	    			           parentId = parentIds.get(0);
	    			         
	    				         
	    				     IxvaVikApplication.getModel().getmCurrCourseContentActivity().setStructuralNodeId(parentId);
	    				     IxvaVikApplication.getModel().getmCurrCourseContentActivity().setCurrentNode(parentId, false);
	   	    	             IxvaVikApplication.getModel().getmCurrCourseContentActivity().playVideo(fetchedNode);
	   	    	      }
	   	    	      
	   	    	      
	   	    	      if (currSelection.startsWith("Navigate to: PDF ("))
	   	    	      {
	    			          // Class notes rows run the same steps as recording rows: fetch the
	    			          // node from the sitting's database, open its first parent, then pass
	    			          // the node to playVideo.
	    			          Intent courseContentIntent = new Intent(NotificationDetailsActivity.this, CourseContentActivity.class);
	    		              // bring the course screen already under this one to the front, so the calls below reach it
	    		              courseContentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    		              startActivity(courseContentIntent); 
	   	    	    	      //1. Retrieve the node from the DB, we need to find the parent
	    				      PortalItemResourceNode fetchedNode = DBUtils.fetchResourceFromDb(lsSelectedDocIds.get(position), IxvaVikApplication.getModel().getSelectedSitting().getDatabaseName());
	    		    
	    		              //Parent id
	    			          List<String> parentIds = fetchedNode.getParent_IDs();
	    			          String parentId = "";
	    			          if (parentIds!= null)
	    			           parentId = parentIds.get(0);
	    			         
	    				         
	    				      IxvaVikApplication.getModel().getmCurrCourseContentActivity().setStructuralNodeId(parentId);
	    				      IxvaVikApplication.getModel().getmCurrCourseContentActivity().setCurrentNode(parentId, false);
	   	    	              IxvaVikApplication.getModel().getmCurrCourseContentActivity().playVideo(fetchedNode);
	   	    	      }
				  }
					
				}
	    		  
	    		  
	    	  });     
	    	  } 
	  	   
      }





       }

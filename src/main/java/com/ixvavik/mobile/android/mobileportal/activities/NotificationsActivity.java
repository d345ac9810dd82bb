/*
 * Lists the app model's notifications, lets the user narrow them by type or by unread state with
 * two spinners, and opens the details screen for a tapped row. onCreate copies the model's
 * notifications into lsNotifications, which the row adapter wraps. Every filter, sort or reload
 * works by clearing and refilling that one list, then calling notifyDataSetChanged. A row click
 * passes the notification id to NotificationDetailsActivity under the NOTIFICATIONID extra. While
 * the screen is resumed, a data change receiver refills the list from the model when notifications
 * change.
 */
package com.ixvavik.mobile.android.mobileportal.activities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixvavik.mobile.android.mobileportal.R;
import com.ixvavik.mobile.android.mobileportal.IxvaVikApplication;
import com.ixvavik.mobile.android.mobileportal.Utils;
import com.ixvavik.mobile.android.mobileportal.databases.DataChangeReceiver;
import com.ixvavik.mobile.android.mobileportal.objects.NotificationItems;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class NotificationsActivity extends IxvaVikActivity {

	/**
	 * Backing list shared with adapterNotifications; it is changed in place and never reassigned
	 * after onCreate, since the adapter keeps this same reference.
	 */
	private List<NotificationItems> lsNotifications;
	private ListView listviewNotifications;
	private ArrayAdapter<NotificationItems> adapterNotifications;
	Spinner spinnerNotificationsFilter;
	Spinner spinnerNotificationsStatusFilter;
	
	@Override  
    protected void onCreate(Bundle savedInstanceState) {  
         super.onCreate(savedInstanceState);
         
         setContentView(R.layout.activity_notifications);
         
         spinnerNotificationsFilter = (Spinner) findViewById(R.id.spinnerNotificationsFilter);
    	 // The spinner labels double as filter values. Any label other than All is compared,
    	 // ignoring case, with each notification's type, so Helpdesks and Messages must match the
    	 // type strings apart from case.
    	 String[] notificationsFilterValues = {"All", "Helpdesks", "Messages"};
			
	     ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					NotificationsActivity.this, android.R.layout.simple_list_item_1,
					android.R.id.text1, notificationsFilterValues);
				
		 spinnerNotificationsFilter.setAdapter(adapter); // Set the custom adapter to the spinner.
			
		 
	     spinnerNotificationsStatusFilter = (Spinner) findViewById(R.id.spinnerNotificationsStatusFilter);
	      
	      // New keeps only notifications whose visited flag is not true.
	      String[] notificationsStatusFilterValues = {"All","New"};
			
	      ArrayAdapter<String> statusFilterAdapter = new ArrayAdapter<String>(
					NotificationsActivity.this, android.R.layout.simple_list_item_1,
					android.R.id.text1, notificationsStatusFilterValues);
				
	      spinnerNotificationsStatusFilter.setAdapter(statusFilterAdapter); // Set the custom adapter to the spinner.
    	 
         
    	 lsNotifications = new ArrayList<NotificationItems>();
	     lsNotifications.addAll(IxvaVikApplication.getModel().getNotifications());
	     listviewNotifications = (ListView) findViewById(R.id.listviewNotifications);
	     
	     getSupportActionBar().setTitle("Notifications");

		
		 if (lsNotifications != null) {

		     // Each spinner's listener starts again from the full model list, so a choice in one
		     // spinner replaces whatever the other had applied. The listeners also use
		     // adapterNotifications, which is only assigned further down in onCreate.
		     spinnerNotificationsFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						
						@Override
						public void onItemSelected(AdapterView<?> parent, View view,
								int position, long id) {
							
							
							String currFilter = "";
							if (view != null) {
		                        currFilter = ((TextView) view.findViewById(android.R.id.text1)).getText().toString();
		                    }
							
							List<NotificationItems> filteredNotifications = new ArrayList<NotificationItems>();

							// Starts from a full copy and removes the non-matching items, which
							// keeps the model's order. Example: with Messages chosen, a
							// notification of type messages stays and one of type helpdesks is
							// dropped.
							filteredNotifications.addAll(IxvaVikApplication.getModel().getNotifications());
							if (!(currFilter.equals("All"))) {
		
								for (NotificationItems currNotification : IxvaVikApplication.getModel().getNotifications())
								{
	                                String notificationType = currNotification.getNotification_type();
									if (!(notificationType.equalsIgnoreCase(currFilter))) {
										filteredNotifications.remove(currNotification);
	                                }
								}
	
								lsNotifications.clear();
								lsNotifications.addAll(filteredNotifications);
								adapterNotifications.notifyDataSetChanged();
							}
							else
							{
								//Render all notifications.
								lsNotifications.clear();
								lsNotifications.addAll(IxvaVikApplication.getModel().getNotifications());
								adapterNotifications.notifyDataSetChanged();
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> parent) {
						}
						
		     });
		     
		     
		     spinnerNotificationsStatusFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						
						
						String currFilter = "";
						if (view != null) {
	                        currFilter = ((TextView) view.findViewById(android.R.id.text1)).getText().toString();
	                    }
						
						List<NotificationItems> filteredNotifications = new ArrayList<NotificationItems>();
	
						filteredNotifications.addAll(IxvaVikApplication.getModel().getNotifications());
						if (!(currFilter.equals("All"))) {
	
							for (NotificationItems currNotification : IxvaVikApplication.getModel().getNotifications())
							{
								 // getVisited() is compared with equals(true), so a notification
								 // whose flag is false stays in the New view.
								 if (currNotification.getVisited().equals(true)) 
										filteredNotifications.remove(currNotification);
                            
							}
							
							lsNotifications.clear();
							lsNotifications.addAll(filteredNotifications);
							
							//Render non-visited notifications.
							adapterNotifications.notifyDataSetChanged();
						}
						else
						{
							//Render all notifications.
							lsNotifications.clear();
							lsNotifications.addAll(IxvaVikApplication.getModel().getNotifications());
							adapterNotifications.notifyDataSetChanged();
						}
					}
	
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
					
	     });
		 		     

		 
		 // Rows are built by hand from layout_notifications, reusing convertView when the list
		 // recycles a row.
		 adapterNotifications =
	                new ArrayAdapter<NotificationItems>(this, R.layout.layout_notifications,  lsNotifications) {

	                    @Override
	                    public View getView(int position, View convertView, ViewGroup parent) {
	                        if (convertView == null) {
	                            convertView = getLayoutInflater().inflate(R.layout.layout_notifications, parent, false);
	                        }


	                        // Reads from lsNotifications, the adapter's own list, so position
	                        // lines up with the rows the adapter reports.
	                        NotificationItems currNotification = lsNotifications.get(position);
	                        TextView tvNotificationId = (TextView) convertView.findViewById(R.id.textViewNotificationsId);
	                        // The id is written into the row so the click handler can read it back
	                        // from the view.
	                        tvNotificationId.setText(currNotification.getId());

	                        
	                        TextView tvNotificationTitle = (TextView) convertView.findViewById(R.id.textViewNotificationsTitle);
		                    tvNotificationTitle.setText(currNotification.getTitle());
	                        
		                    tvNotificationTitle.setTypeface(null, Typeface.BOLD);

		                    tvNotificationTitle.setSingleLine();
		                    tvNotificationTitle.setEllipsize(TextUtils.TruncateAt.END);
		                    
		                    
		                    TextView tvNotificationDate = (TextView) convertView.findViewById(R.id.textViewNotificationsDate);
		                    tvNotificationDate.setTextColor(Color.GRAY);
	                        String formattedDate = Utils.getNiceDateString(currNotification.getDate());
		                    tvNotificationDate.setText(formattedDate);
		                    
		                    TextView tvNotificationMessage = (TextView) convertView.findViewById(R.id.textViewNotificationsMessage);
		                    
		                    tvNotificationMessage.setText(currNotification.getMessage());

		                    tvNotificationTitle.setMaxLines(2);
		                    tvNotificationTitle.setEllipsize(TextUtils.TruncateAt.END);
		                   
		                    
		                    

	                        return convertView;

	                    }
		};
		
		
		listviewNotifications.setAdapter(adapterNotifications);
        // Sort keys are made by formatting each date with getNiceDateString and parsing the text
        // back with this pattern, so the helper's output and this pattern must agree.
        final SimpleDateFormat postedDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        // Sorting after setAdapter works because the adapter reads this same list, and the
        // notifyDataSetChanged below redraws the rows in sorted order. Filter changes and receiver
        // reloads refill from the model and do not apply this sort again.
        Collections.sort(lsNotifications, new Comparator<NotificationItems>() {
            @Override
            public int compare(NotificationItems lhs, NotificationItems rhs) {
            	
                Date date1 = Utils.convertToDate(Utils.getNiceDateString(lhs.getDate()), postedDateFormat);
                Date date2 = Utils.convertToDate(Utils.getNiceDateString(rhs.getDate()), postedDateFormat);
                return Utils.compareTwoDates(date1, date2);
            }
        });
        
		adapterNotifications.notifyDataSetChanged();
		
	    //Add an onclick listener
	     listviewNotifications.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			  @Override
			  public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
				
				if (view!= null) {
   	    	      //Retrieve the id of the selected notification.
	   	    	  String currSelection = ((TextView) view.findViewById(R.id.textViewNotificationsId)).getText().toString();
   	    	      
	   	    	//Construct intent and start new activity here.
   	    	     Intent notificationDetailsIntent = new Intent(NotificationsActivity.this, NotificationDetailsActivity.class);
                 notificationDetailsIntent.putExtra("NOTIFICATIONID", currSelection);
                 startActivity(notificationDetailsIntent); 
			  }
				
			}
     });   
	 }
	 

	 
	  
    
    
	}

	/**
	 * Upon Pause, unregister the receiver.
	 */
	@Override
	public void onPause() {
		// Pairs with the registration in onResume, so the receiver only listens while the screen
		// is between resume and pause.
		unregisterReceiver(mDataChangeReceiver);
		super.onPause();
	}

	/**
	 * Upon Resume, register the receiver.
	 */
	@Override
	public void onResume() {
		
		//Register receiver for onResume.
		IntentFilter intentFilter = new IntentFilter(
                "DATA_CHANGE_NOTIFICATION ");
		// The action string, including its trailing space, must match the broadcast's action
		// exactly. RECEIVER_NOT_EXPORTED stops other apps from delivering broadcasts to this
		// receiver.
		ContextCompat.registerReceiver(this, mDataChangeReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
		
		
		super.onResume();
	}	 
	
	/**
	 * Created as a field initializer with the activity instance, before onCreate, so onResume can
	 * register it on the very first resume.
	 */
	private DataChangeReceiver mDataChangeReceiver = new DataChangeReceiver() {


        @Override
        public void onReceive(Context context, Intent intent) {
            //Get the entity which was changed.
            String changeQueryName = intent
                    .getStringExtra("DATA_CHANGE_QUERY_NAME");
            // Other query names are ignored. The refill shows the whole model list in model order,
            // whatever the spinners currently show.
            if (changeQueryName.equals("notification"))
            {
               
                   //Fetch notifications from model.
                   lsNotifications.clear();
                   lsNotifications.addAll(IxvaVikApplication.getModel().getNotifications());
           		   if (adapterNotifications != null) {
                    adapterNotifications.notifyDataSetChanged();
           		   }
             
            }
        }
    };
}

/*
 * Shows one helpdesk ticket, chosen by the "DOCID" intent extra, with its details and a list of
 * its comments, and keeps that list current while the screen is alive. onCreate looks the ticket
 * up in the application model, fills the header views, builds an adapter over the ticket's own
 * comment list and sorts that list by date. While the screen is alive it is the model's helpdesk
 * listener, so helpdeskDataChangedRemotely refills the shared comment list when an update for the
 * same id arrives. onDestroy hands the listener slot back to whichever listener held it before.
 */
package com.ixvavik.mobile.android.mobileportal.activities;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvavik.mobile.android.mobileportal.R;
import com.ixvavik.mobile.android.mobileportal.IxvaVikApplication;
import com.ixvavik.mobile.android.mobileportal.Utils;
import com.ixvavik.mobile.android.mobileportal.databases.HelpdeskDataChangedListener;
import com.ixvavik.mobile.android.mobileportal.objects.HelpdeskTickets;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class HelpdeskActivity extends Activity implements HelpdeskDataChangedListener{

    private List<HelpdeskTickets.HelpdeskTicketComments> lsHelpdeskTicketComments;
    private ArrayAdapter<HelpdeskTickets.HelpdeskTicketComments> adapterComments;

    private ListView listviewComments;

    private TextView tvTicketNo;
    private TextView tvSummary;
    private TextView tvQuery;
    private TextView tvDate;
    private TextView tvStatus;
    private TextView tvMessage;
    private TextView tvComments;

    /**
     * Id of the ticket on screen, taken from the "DOCID" extra and matched against incoming remote
     * updates.
     */
    private String docId;
    // listener registered before this screen took the model's helpdesk callbacks; put back on destroy
    private HelpdeskDataChangedListener mPreviousHelpdeskListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_helpdesk);

        docId = getIntent().getStringExtra("DOCID");

        HelpdeskTickets ticket = null;

        List<HelpdeskTickets> lsTickets = IxvaVikApplication.getModel().getHelpdeskTickets();
        // Scans every ticket without stopping early, so if several share the id the last one wins;
        // a null docId makes every equals call false and leads to finish() below.
        for(int i=0;i<lsTickets.size();i++){
            HelpdeskTickets helpdeskTickets = lsTickets.get(i);
            if(helpdeskTickets.getId().equals(docId)){
                ticket = helpdeskTickets;
            }
        }
        // no ticket with this id (none given, or no longer in the model): nothing to show
        if (ticket == null) {
            finish();
            return;
        }

        // Registration happens only after a ticket was found, so an early finish leaves the model
        // untouched, and onDestroy's identity check then finds another listener and restores
        // nothing.
        mPreviousHelpdeskListener = IxvaVikApplication.getModel().getHelpdeskDataChangedListener();
        IxvaVikApplication.getModel().setHelpdeskDataChangedListener(this);

        tvTicketNo = (TextView) findViewById(R.id.textViewTicketNo);
        tvSummary = (TextView) findViewById(R.id.textViewSummary);
        tvQuery = (TextView) findViewById(R.id.textViewQuery);
        tvDate = (TextView) findViewById(R.id.textViewDate);
        tvStatus = (TextView) findViewById(R.id.textViewStatus);
        tvMessage = (TextView) findViewById(R.id.textViewMessage);
        tvComments = (TextView) findViewById(R.id.textViewComments);

        tvTicketNo.setText(ticket.getTicket_no().toString());
        tvSummary.setText(ticket.getSummary().trim());
        tvQuery.setText(ticket.getQuery().trim());
        tvDate.setText(Utils.getNiceDateString(ticket.getDate_created()).trim());
        tvStatus.setText(ticket.getStatus().trim());

        // A ticket number of 0 additionally shows the alert message; any other number leaves
        // tvMessage as the layout defines it.
        if(ticket.getTicket_no()==0){
            tvMessage.setVisibility(View.VISIBLE);
            tvMessage.setText(getString(R.string.alert_message));
        }

        // The adapter and the remote-update handler both work on this same list object, so sorting
        // or refilling it in place is what changes the rows shown.
        lsHelpdeskTicketComments = ticket.getComments();

        listviewComments = (ListView) findViewById(R.id.listViewComments);

        if(lsHelpdeskTicketComments!=null){

            tvComments.setVisibility(View.VISIBLE);

            // Rows are built by hand from layout_helpdesk_comments, reusing convertView when the
            // list view offers one.
            adapterComments = new ArrayAdapter<HelpdeskTickets.HelpdeskTicketComments>(HelpdeskActivity.this, R.layout.layout_helpdesk_comments, lsHelpdeskTicketComments){

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    LayoutInflater inflater = getLayoutInflater();

                    View row = convertView;
                    if(row == null) {
                        row = inflater.inflate(R.layout.layout_helpdesk_comments, parent, false);
                    }

                    HelpdeskTickets.HelpdeskTicketComments helpdeskTicketComment = lsHelpdeskTicketComments.get(position);

                    ImageView imageViewIndicator = (ImageView)row.findViewById(R.id.imageViewImage);
                    // The green indicator is shown for comments flagged new.
                    if(helpdeskTicketComment.getNew()){
                        imageViewIndicator.setVisibility(View.VISIBLE);
                        imageViewIndicator.setImageResource(R.drawable.green_circle);
                    }

                    TextView textViewName = (TextView)row.findViewById(R.id.textViewName);
                    textViewName.setText(helpdeskTicketComment.getName());
                    textViewName.setTypeface(null, Typeface.BOLD);

                    TextView tv = (TextView) row.findViewById(R.id.textViewDate);
                    tv.setTextColor(Color.GRAY);
                    tv.setText(Utils.getNiceDateString(helpdeskTicketComment.getDate()));

                    TextView textViewMessage = (TextView)row.findViewById(R.id.textViewMessage);
                    textViewMessage.setText(helpdeskTicketComment.getMessage());

                    return row;
                }
            };

            listviewComments.setAdapter(adapterComments);

            // Shared by the comparator and the log loop: each comment date is rendered with
            // getNiceDateString and parsed back with this pattern, so the two formats must agree.
            final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

            // Order comments by their date
            Collections.sort(lsHelpdeskTicketComments, new Comparator<HelpdeskTickets.HelpdeskTicketComments>() {
                @Override
                public int compare(HelpdeskTickets.HelpdeskTicketComments lhs, HelpdeskTickets.HelpdeskTicketComments rhs) {
                    // Compares parsed dates rather than display strings, because as text
                    // 01/02/2020 (1 February) would sort before 02/01/2020 (2 January).
                    return Utils.compareTwoDates(Utils.convertToDate(Utils.getNiceDateString(lhs.getDate()), sdf), Utils.convertToDate(Utils.getNiceDateString(rhs.getDate()), sdf));
                }
            });

            // The sort ran after setAdapter, so the adapter is told that its list changed order.
            adapterComments.notifyDataSetChanged();

            for (HelpdeskTickets.HelpdeskTicketComments comment: lsHelpdeskTicketComments){
                Log.d("list",comment.getDate()+" "+Utils.getNiceDateString(comment.getDate())+" "+ Utils.convertToDate(Utils.getNiceDateString(comment.getDate()), sdf));
            }

        }

    }

    @Override
    public void helpdeskDataChangedLocally() {

    }

    @Override
    public void helpdeskDataChangedRemotely(HelpdeskTickets docHelpdeskTickets) {
        // TextUtils.equals accepts a null on either side; updates for other tickets are ignored.
        if(TextUtils.equals(docId, docHelpdeskTickets.getId())){
            // Replaces the contents in place rather than assigning a new list, which keeps the
            // adapter bound to the same object; the new comments keep the order the update
            // supplies, since the date sort is not run again here.
            lsHelpdeskTicketComments.clear();
            lsHelpdeskTicketComments.addAll(docHelpdeskTickets.getComments());
            listviewComments.invalidate();
            adapterComments.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        // Restores the old listener only if this activity still holds the slot, so a listener
        // registered later by another screen is not overwritten.
        if (IxvaVikApplication.getModel().getHelpdeskDataChangedListener() == this) {
            IxvaVikApplication.getModel().setHelpdeskDataChangedListener(mPreviousHelpdeskListener);
        }
        super.onDestroy();
    }
}

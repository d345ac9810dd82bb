/*
 * Collects a new helpdesk query from a form and hands it to the application model as a local
 * helpdesk change. onCreate wires the summary, query and contact fields and fills the help-from
 * spinner from the model's options, and an optional "QuestionID" extra pre-fills and locks the
 * summary. On submit, the click handler copies the form into the one HelpdeskTickets object
 * created in onCreate. It stamps that object as an open helpdesk_item with the current time, then
 * closes the screen with a success or failure toast.
 */
package com.ixvavik.mobile.android.mobileportal.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.ixvavik.mobile.android.mobileportal.R;
import com.ixvavik.mobile.android.mobileportal.IxvaVikApplication;
import com.ixvavik.mobile.android.mobileportal.Utils;
import com.ixvavik.mobile.android.mobileportal.objects.HelpdeskTickets;

import java.util.ArrayList;
import java.util.List;

public class HelpdeskTicketSubmitQueryActivity extends Activity {

    String summary,query,contactNumber,optionSelected,questionId;
    EditText etSummary,etQuery,etContactNumber;
    Spinner spinnerHelpFromOptions;
    Button submitQuery;
    HelpdeskTickets node;

    boolean alreadyInDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_helpdesk_submitquery);

        etSummary = (EditText) findViewById(R.id.editTextSummary);
        etQuery = (EditText) findViewById(R.id.editTextQuery);
        etContactNumber = (EditText) findViewById(R.id.editTextContactNumber);
        submitQuery = (Button) findViewById(R.id.buttonSubmitQuery);
        node = new HelpdeskTickets();

        questionId = getIntent().getStringExtra("QuestionID");

        // With a question id the summary becomes "QuestionID: " plus the id, for example
        // "QuestionID: 42", and cannot be edited.
        if(questionId!=null){
            questionId = "QuestionID: "+questionId;
            etSummary.setText(questionId);
            etSummary.setEnabled(false);
        }

        List<String> options = IxvaVikApplication.getModel().getHelp_from_options();
        // A missing option list from the model becomes an empty one, so the adapter below always
        // gets a list.
        if (options == null) options = new ArrayList<String>();

        spinnerHelpFromOptions = (Spinner) findViewById(R.id.spinnerHelpFromOptions);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,android.R.id.text1,options);
        spinnerHelpFromOptions.setAdapter(adapter);
        // Prefers the second option: with three options min(1, 2) picks index 1, with one option
        // min(1, 0) picks index 0, and an empty list gives -1.
        spinnerHelpFromOptions.setSelection(Math.min(1, options.size() - 1));

        submitQuery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                summary = etSummary.getText().toString();
                query = etQuery.getText().toString();
                contactNumber = etContactNumber.getText().toString();

                optionSelected = (String) spinnerHelpFromOptions.getSelectedItem();

                // The same node object is filled on every click, so each field is overwritten with
                // the form's current values.
                node.setSummary(summary);
                node.setQuery(query);
                node.setContact_no(contactNumber);
                node.setHelp_from(optionSelected);
                node.setType("helpdesk_item");
                node.setDate_created(Utils.getNowAsString());
                node.setStatus(getString(R.string.status_open));

                // Any exception from the model counts as failure: the user is told, and the screen
                // closes without the success message.
                try {
                    IxvaVikApplication.getModel().notifyHelpdeskDataChangedLocally(node,false);
                } catch (Exception e){
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),"Unable to submit your query",Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }

                Toast.makeText(getApplicationContext(),"Your query is successfully submitted",Toast.LENGTH_SHORT).show();
                finish();

            }
        });


    }

}

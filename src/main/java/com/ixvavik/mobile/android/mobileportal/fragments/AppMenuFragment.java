/*
 * Shows the app menu: a header with the user and course name, a three-entry list, a fingerprint
 * security switch, and rows for changing course and logging out. onCreate resolves the username
 * and course name from the shared model or from preferences and builds the list once, since the
 * instance is retained. onCreateView binds the views. onActivityCreated requires the host activity
 * to implement OnFragmentInteractionListener, then wires the click listeners and fills the header.
 * List clicks go to that activity by position, while onClick handles the two rows, either
 * reopening portal selection or clearing the stored login state and returning to LoginAct.
 */
package com.ixvavik.mobile.android.mobileportal.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.ixvavik.mobile.android.mobileportal.R;
import com.ixvavik.mobile.android.mobileportal.IxvaVikApplication;
import com.ixvavik.mobile.android.mobileportal.Utils;
import com.ixvavik.mobile.android.mobileportal.databases.SittingDownloadService;
import com.ixvavik.mobile.android.mobileportal.login.LoginAct;
import com.ixvavik.mobile.android.mobileportal.objects.AppListItem;
import com.ixvavik.mobile.android.mobileportal.persistence.PreferenceUtils;
import com.ixvavik.mobile.android.mobileportal.portalselection.PortalSelectionAct;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link com.ixvavik.mobile.android.mobileportal.fragments.AppMenuFragment.OnFragmentInteractionListener}
 * interface.
 */
public class AppMenuFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Preference key that logout resets to false; nothing else in this class reads it.
	 */
	public static String KEY_APP_ONCE = "KEY_APP_ONCE";
	/**
	 * Preference key for the security switch. onCreateView reads it with a default of false, the
	 * switch listener writes each change, and logout resets it to false.
	 */
	public static String KEY_SECURITY = "KEY_SECURITY";
	/**
	 * Preference key holding the last known course name, so the header can still show it when the
	 * model has no selected sitting.
	 */
	private static final String PREF_KEY_DB_NAME = "db_name";
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;

    private TextView mUsernameTv;
    private String mUsername;
    private TextView mCourseNameTv;
    private String mCourseName;

    private OnFragmentInteractionListener mListener;

    /**
     * The fragment's ListView/GridView.
     */
    private AbsListView mListView;

    /**
     * The Adapter which will be used to populate the ListView/GridView with
     * Views.
     */
    private ListAdapter mAdapter;

    private List<AppListItem> mAppMenuList;

    private AlertDialog mErrorDialog;
    private RelativeLayout mChangeCourseLayout;
    private RelativeLayout mLogoutLayout;
    private SwitchCompat mSecuritySwitch;
    private RelativeLayout mSecurityLayout;

    public static AppMenuFragment newInstance(String param1, String param2) {
        AppMenuFragment fragment = new AppMenuFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public AppMenuFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        // The username falls back in order: first the model, then index 0 of the credentials
        // loaded from the "c" preference. If neither exists, mUsername stays null.
        if(IxvaVikApplication.getModel().getUsername() == null) {
        	if(PreferenceUtils.hasKey(getActivity(), "c")) {
        		String[] credentials = Utils.loadCredentialsFromPreferences(getActivity());
        		if(credentials != null) {
        			mUsername = credentials[0];
        		}
        	}
        }
        else {
        	mUsername = IxvaVikApplication.getModel().getUsername();
        }

        // When a sitting is selected, its readable name is also saved under db_name. With none
        // selected, the last saved name is shown, or an empty string if none was ever saved.
        if(IxvaVikApplication.getModel().getSelectedSitting() == null) {
        	mCourseName = PreferenceUtils.loadString(getActivity(), PREF_KEY_DB_NAME, "");
        }
        else {
        	mCourseName = IxvaVikApplication.getModel().getSelectedSitting().getReadableName();
        	PreferenceUtils.saveString(getActivity(), PREF_KEY_DB_NAME, mCourseName);
        }

        // This order fixes the positions sent to the listener: 0 is appmenu_dm, 1 is
        // app_info_item, 2 is need_help_pm.
        mAppMenuList = new ArrayList<AppListItem>();
        mAppMenuList.add(new AppListItem(getString(R.string.appmenu_dm)));
        mAppMenuList.add(new AppListItem(getString(R.string.app_info_item)));
        mAppMenuList.add(new AppListItem(getString(R.string.need_help_pm)));

        // This is to make sure all of the listeners do not get set to null when
        // this view is destroyed.
        setRetainInstance(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_appitem, container, false);

        // Set the adapter
        mListView = (AbsListView) view.findViewById(android.R.id.list);
        mAdapter = new AppMenuAdapter(getActivity(), R.layout.item_app_menu, mAppMenuList);
        ((AdapterView<ListAdapter>) mListView).setAdapter(mAdapter);

        mChangeCourseLayout = ((RelativeLayout) view.findViewById(R.id.change_course_layout));
    	mLogoutLayout = ((RelativeLayout) view.findViewById(R.id.logout_layout));

    	// security
    	mSecurityLayout = ((RelativeLayout) view.findViewById(R.id.change_course_layout_finger));
        mSecuritySwitch = (SwitchCompat) view.findViewById(R.id.security_switch);
        // The switch starts from the stored value, so it reflects choices made before the fragment
        // was recreated.
        mSecuritySwitch.setChecked(PreferenceUtils.loadBoolean(getActivity(), KEY_SECURITY, false));
        mSecuritySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				PreferenceUtils.saveBoolean(getActivity(), KEY_SECURITY, isChecked);
			}
        });

        // The security row is offered only when the device both supports fingerprints and has a
        // lock screen set. Hiding the row leaves the stored preference unchanged.
        if (Utils.isFingerPrintSupported(getActivity())
                && Utils.isDeviceLockEnabled(getActivity()))
            mSecurityLayout.setVisibility(View.VISIBLE);
        else
            mSecurityLayout.setVisibility(View.GONE);
        // end security



    	mUsernameTv = ((TextView) view.findViewById(R.id.username));
    	mCourseNameTv = ((TextView) view.findViewById(R.id.course_name));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // The host activity must implement OnFragmentInteractionListener; a failed cast is
            // rethrown with a message naming the activity.
            mListener = (OnFragmentInteractionListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement OnFragmentInteractionListener");
        }
        // Listeners and header text are set here, once onCreateView has created the views and
        // mListener is known.
        mListView.setOnItemClickListener(this);

        mChangeCourseLayout.setOnClickListener(this);
        mLogoutLayout.setOnClickListener(this);

        mUsernameTv.setText(mUsername);
        mCourseNameTv.setText(mCourseName);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that onItemClick stops forwarding clicks once the activity is gone.
        mListener = null;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (null != mListener) {
            // Notify the active callbacks interface (the activity, if the
            // fragment is attached to one) that an item has been selected.
            mListener.onFragmentInteraction(position);
        }
    }

    /**
     * The default content for this Fragment has a TextView that is shown when
     * the list is empty. If you would like to change the text, call this method
     * to supply the text it should use.
     */
    public void setEmptyText(CharSequence emptyText) {
        // The text is applied only when the empty view is a TextView; any other kind of view, or
        // none, is left unchanged.
        View emptyView = mListView.getEmptyView();

        if (emptyView instanceof TextView) {
            ((TextView) emptyView).setText(emptyText);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated to
     * the activity and potentially other fragments contained in that activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the clicked list position, which maps to the menu entries in the order onCreate
         * adds them.
         */
        public void onFragmentInteraction(int appMenuObjPosition);
    }


	@Override
	public void onClick(View v) {
		// Only the change-course and logout rows register this listener, so every other id is
		// handled as logout.
		if(v.getId() == R.id.change_course_layout) {
			// Closes this activity and opens portal selection. FLAG_ACTIVITY_CLEAR_TOP brings an
			// existing PortalSelectionAct forward and closes the activities above it, rather than
			// stacking a new copy.
			getActivity().finish();
			Intent intent = new Intent(getActivity(), PortalSelectionAct.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			getActivity().startActivity(intent);
		}
        else {

            // Stop the downloading of databases.
			Activity ownActivity = getActivity();
        	// Stopping SittingDownloadService first ends database downloads before the login state
        	// is cleared.
        	if(ownActivity != null) {
        		ownActivity.stopService(new Intent(ownActivity, SittingDownloadService.class));
        	}

        	// Logout resets both flags and deletes the "c" credentials, so the next session starts
        	// with security off and no stored login.
        	PreferenceUtils.saveBoolean(getActivity(), KEY_SECURITY, false);
            PreferenceUtils.saveBoolean(getActivity(), KEY_APP_ONCE, false);

			PreferenceUtils.remove(getActivity(), "c");
        	// Both model flags are set before LoginAct is started, so they are already in place
        	// when it runs.
        	IxvaVikApplication.getModel().setReturnToLogin(true);
        	IxvaVikApplication.getModel().setClearCredentials(true);
        	Intent intent = new Intent(getActivity(), LoginAct.class);
        	intent.putExtra("return", true);
        	// With CLEAR_TOP and NEW_TASK, the activities above an existing LoginAct in its task
        	// are cleared, and finish() then closes this screen.
        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
        	startActivity(intent);
        	getActivity().finish();
		}
	}

	/**
     * A helper method to show an error.  Does not squelch progress dialog
     *
     * @param messageResource resource of the message
     * @param titleResource   resource of the title.
     */
    protected void showError(int messageResource, int titleResource) {
        //		Dismisses any existing dialogs.
        if (mErrorDialog != null && mErrorDialog.isShowing()) {
            // Any error dialog already showing is closed first, so at most one is on screen and
            // mErrorDialog refers to the latest.
            mErrorDialog.dismiss();
        }//end if
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The OK button has no listener, so pressing it only closes the dialog.
        builder.setMessage(messageResource)
                .setTitle(titleResource)
                .setIcon(R.drawable.icon_warning_triangle)
                .setPositiveButton(android.R.string.ok, null);
        mErrorDialog = builder.create();
        mErrorDialog.show();
    }

}

package com.ixvavik.mobile.android.mobileportal.login;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.ixvavik.mobile.android.mobileportal.BiometricFingerClass;
import com.ixvavik.mobile.android.mobileportal.Constants;
import com.ixvavik.mobile.android.mobileportal.DebugHandler;
import com.ixvavik.mobile.android.mobileportal.R;
import com.ixvavik.mobile.android.mobileportal.SecurityUtils;
import com.ixvavik.mobile.android.mobileportal.IxvaVikApplication;
import com.ixvavik.mobile.android.mobileportal.SimpleCrypto;
import com.ixvavik.mobile.android.mobileportal.Utils;
import com.ixvavik.mobile.android.mobileportal.activities.BaseActivity;
import com.ixvavik.mobile.android.mobileportal.activities.ForgottenPasswordActivity;
import com.ixvavik.mobile.android.mobileportal.activities.NeedHelpActivity;
import com.ixvavik.mobile.android.mobileportal.fragments.AppMenuFragment;
import com.ixvavik.mobile.android.mobileportal.persistence.PreferenceUtils;
import com.ixvavik.mobile.android.mobileportal.portalselection.PortalSelectionAct;

import fr.maxcom.libmedia.Licensing;

import io.fabric.sdk.android.Fabric;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executor;

import javax.inject.Inject;

public class LoginAct extends BaseActivity implements LoginView, View.OnClickListener, CompoundButton.OnCheckedChangeListener, TextWatcher, PopupMenu.OnMenuItemClickListener, BiometricFingerClass.BiometricCallbacks {


    /**
     * Constant for RETURN to main page
     */
    public static final String KEY_RETURN = "return";

    /**
     * Constant for KEY SAVED DB URL where database URL is stored
     */
    private static final String KEY_SAVED_DB_URL = "KEY_MODIFIED_DB_URL";

    public static final String KEY_SESSION_TIMEOUT = "session_timeout";

    /**
     * 3 menu items for MENU
     */
    private static final int MENU_FORGOTTEN_PASSWORD = 1;
    private static final int MENU_NEED_HELP = 2;
    private static final int MENU_CLOSE = 3;

    /**
     * Request code for permission
     */
    private static final int PERMISSION_REQUEST_CODE = 1;

    /**
     * Dev switch
     */
    private Switch mDevSwitch;

    /**
     * database layout, showing host, port and schema
     */
    private LinearLayout mDevLayout;

    /**
     * Popup Menu
     */
    private PopupMenu mPopupMenu;

    /**
     * Login textViews and button
     */
    private TextView mPermissionTv, mHelpText;
    private AutoCompleteTextView mDebugURL;
    private EditText mUsername, mPassword;
    private Button mSignInButton, mShowHideButton;
    private CheckBox mDebugURLSchema;
    Dialog dialog;
    /* Presenter instance to implement Model View Presenter framework */
    @Inject
    LoginPresenter presenter;
    /**
     * Dialog instance to be shown
     */
    private AlertDialog mErrorDialog;
    /**
     * Progress bar instance to show progress on the login screen
     */
    private ProgressBar mProgressBar;
    /* Whether the user is returning to this activity */
    private boolean isReturningToActivity;

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * LifeCycle method to setup views
     *
     * @param savedInstanceState Bundle instance
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_login);
        Fabric.with(getApplicationContext(), new Crashlytics());

        /* Check if user is returning back to main activity */
        Bundle extras = getIntent().getExtras();
        isReturningToActivity = extras != null && extras.containsKey(KEY_RETURN);

        /* Get permission information */
        mPermissionTv = findViewById(R.id.permission_text);

        /* Inflate the username and password edit text views */
        mUsername = this.findViewById(R.id.username);
        mPassword = this.findViewById(R.id.password);
        mUsername.addTextChangedListener(this);
        mPassword.addTextChangedListener(this);
        mSignInButton = this.findViewById(R.id.login_button);
        mDevLayout = findViewById(R.id.layout_debug_options);
        mSignInButton.setOnClickListener(this);

        /* Inflate the layout containing host and port debug url */
        mDebugURL = this.findViewById(R.id.debug_url);
        mDevSwitch = findViewById(R.id.login_dev_switch);
        mDevSwitch.setVisibility(View.GONE);
        mDebugURLSchema = this.findViewById(R.id.check_box_use_https);
        mProgressBar = findViewById(R.id.login_progress_bar);
        mProgressBar.setIndeterminate(true);

        /* Hide the progress bar as default */
        mProgressBar.setVisibility(View.INVISIBLE);

        /* Info provide by user */
        mShowHideButton = findViewById(R.id.login_show_hide);
        mShowHideButton.setOnClickListener(this);
        mHelpText = this.findViewById(R.id.login_help);

        /* Allow for media library */
        Licensing.allow(getApplicationContext());

        /* Create popup menu */
        createPopupMenu();

        /* Disable the login button by default */
        updateLoginButton();

        /* set database url on View */
        setupDatabaseURL();

        /* Set the schema and URL to point to couch DB */
        saveSchemaAndUrl();

        /* Always start the download service to clean up any unfinished downloads */
        presenter.cleanUpDownloads();

        /* Check for permission */
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            mPermissionTv.setVisibility(View.VISIBLE);
        }

        checkForFingerPrint();
    }

    /**
     * Method to create popup menu
     */
    private void createPopupMenu() {
        /* Get the help text box with access to the popup window */
        mPopupMenu = new PopupMenu(this, mHelpText);
        mPopupMenu.getMenu().add(Menu.NONE, MENU_FORGOTTEN_PASSWORD, Menu.NONE, R.string.forget_pass_pm);
        mPopupMenu.getMenu().add(Menu.NONE, MENU_NEED_HELP, 1, R.string.issues_pm);
        mPopupMenu.setOnMenuItemClickListener(this);
        mHelpText.setOnClickListener(this);
    }

    /**
     * Set up Debug URL to database
     */
    private void setupDatabaseURL() {
        /* Store default DB URL to default location */
        IxvaVikApplication.getModel().setDatabaseURL(getString(R.string.database_location));

        String savedDatabaseURL = PreferenceUtils.loadString(
                this,
                KEY_SAVED_DB_URL,
                IxvaVikApplication.getModel().getDatabaseURL());

        /* Default URL */
        String defaultURL = getString(R.string.database_location);
        mDebugURL.setText(defaultURL);
    }

    @Override
    protected List<Object> getModules() {
        return Arrays.<Object>asList(new LoginModule(this));
    }

    @Override
    public void showServerError() {
        showError(R.string.login_error_msg_server,
                R.string.login_error_title_server);
    }

    @Override
    public void showWrongCredential() {
        showError(R.string.login_error_msg_wrong_credentials,
                R.string.login_error_title_wrong_credentials);
    }

    @Override
    public void showMissingData() {
        showError(R.string.login_error_msg_enter_credentials,
                R.string.login_error_title_enter_credentials);
    }

    @Override
    public void showNoConnection() {
        showError(R.string.login_error_msg_no_connection,
                R.string.login_error_title_server);
    }

    @Override
    public void showNoSitting() {
        showError(R.string.login_error_msg_no_sitting, R.string.login_error_title_no_sitting);
    }

    @Override
    public void showNoSittingOffline() {
        showError(R.string.login_error_msg_no_sitting_offline, R.string.login_error_title_no_sitting_offline);
    }

    /**
     * Provide implementation how the screen navigates upon successful
     * login. In this case it navigates to portal selection screen
     */
    @Override
    public void navigateToPortalSelection() {
        /* Save credential for later login */
        saveCredentials();

        Intent intent = new Intent(this, PortalSelectionAct.class);
        /* Ensure parent activity is removed from back stack */
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.startActivity(intent);
    }

    @Override
    public void showNoLiveAccess() {
        showError(R.string.login_error_msg_no_live_access, R.string.login_error_title_no_live_access);
    }

    @Override
    public void showProgress() {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress() {
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Method to force a crash to test Crashlytics.
     *
     * @param view pass the view in
     */
    public void forceCrash(View view) {
        throw new RuntimeException("This is a crash");
    }

    /**
     * Menu Click handler
     *
     * @param view - View showing which button was clicked
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login_button:
                /* This is the main login button */
                Utils.hideKeyboard(this, mSignInButton);
                if (checkPermission()) {
                    login();
                } else {
                    requestPermission();

                }
                break;
            case R.id.login_show_hide:
                /* Show or hide password button */
                if (mPassword.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
                    mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    mShowHideButton.setText(R.string.password_show);
                } else {
                    mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    mShowHideButton.setText(R.string.password_hide);
                }
                mPassword.setSelection(mPassword.length()); // Don't lose the end of the string
                break;
            case R.id.login_help:
                /* Help menu with menu items */
                mPopupMenu.show();
                break;
        }
    }

    private void login() {
        if (!Utils.isValidEmailId(mUsername.getText().toString())) {
            String url = mDebugURL.getText().toString();
            String authenticationURL = getAuthenticationURL(mUsername.getText().toString());
            /* Save modified database URL */
            PreferenceUtils.saveString(this, KEY_SAVED_DB_URL, url);

            /* Save user name and password */
            if (Utils.isOnline(this)) {
                IxvaVikApplication.getModel().setUsername(mUsername.getText().toString());
                IxvaVikApplication.getModel().setPassword(mPassword.getText().toString());
                PreferenceUtils.saveLong(this, KEY_SESSION_TIMEOUT, Calendar.getInstance().getTimeInMillis());
            }
            presenter.validateCredentials(mUsername.getText().toString(), mPassword.getText().toString(), authenticationURL);
        } else {
            showWrongCredDialog(this);
        }
    }

    private void tryToAutoLogin() {
        /* A user returning here (the "return" extra) logs in again only by choice */
        if (PreferenceUtils.hasKey(this, Constants.SHARED_PREFERENCES_KEY_CREDENTIALS) && !isReturningToActivity) {
            loadCredentials();
            login();
        }
    }

    /**
     * Checkbox click listener method
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            DebugHandler.mNonFinalLogEnabled = true;
            // Show dropdown menu to display current db location
            // and provide autocomplete options
            mDevLayout.setVisibility(View.VISIBLE);
            // Create adapter with database options
            if (mDebugURL.getAdapter() == null) {
                ArrayAdapter<String> dbOptionsAdapter =
                        new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new String[]{
                                "docdb.dev1.example",
                                "docdb.dev2.example",
                                "docdb01.example",
                                "10.0.6.201:5984"
                        });
                mDebugURL.setAdapter(dbOptionsAdapter);
            }
        } else {
            DebugHandler.mNonFinalLogEnabled = false;
            mDevLayout.setVisibility(View.GONE);
        }
    }

    private String getAuthenticationURL(String username) {
        String db = IxvaVikApplication.getModel().getDatabaseURL();

        /* Connection schema prefix */
        String debugDbURLProtocol = getString(R.string.couch_db_user_details_schema);

        String debugDbURLPostfix = getString(R.string.couch_db_user_details_path);

        /* Store the URL to the model */
        /* Saved data includes connection string prefix, e.g. "http://" */
        IxvaVikApplication.getModel().setEktorpUrl(debugDbURLProtocol.concat(db));

        /* Store the schema to the model */
        IxvaVikApplication.getModel().setSchema(debugDbURLProtocol);

        /* Return calculated string */
        return debugDbURLProtocol.concat(db).concat(debugDbURLPostfix).concat(username);
    }

    private void saveSchemaAndUrl() {
        String db = IxvaVikApplication.getModel().getDatabaseURL();

        String debugDbURLProtocol = getString(R.string.couch_db_user_details_schema);

        IxvaVikApplication.getModel().setEktorpUrl(debugDbURLProtocol.concat(db));
        IxvaVikApplication.getModel().setSchema(debugDbURLProtocol);
    }

    @Override
    public void afterTextChanged(Editable editable) {
        updateLoginButton();
    }

    protected void showError(int body, int title) {

        if (mErrorDialog != null && mErrorDialog.isShowing()) {
            mErrorDialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(body)
                .setTitle(title)
                .setIcon(R.drawable.icon_warning_triangle)
                .setPositiveButton(android.R.string.ok, null);
        mErrorDialog = builder.create();
        mErrorDialog.show();
    }

    private void loadCredentials() {
        String[] credentials = Utils.loadCredentialsFromPreferences(this);

        /* Ensure data is not null */
        if (credentials != null) {

            /* Retrieve credentials from array */
            String username = credentials[0];
            String password = credentials[1];

            mUsername.setText(username);
            mPassword.setText(password);

            IxvaVikApplication.getModel().setUsername(username);
            IxvaVikApplication.getModel().setPassword(password);

        }

        /* Set the schema and URL to point to couch DB */
        IxvaVikApplication.getModel().setSchema(getString(R.string.couch_db_user_details_schema));

    }

    private void updateLoginButton() {
        boolean passed = (mUsername.getText().length() > 0) && (mPassword.getText().length() > 0);
        mSignInButton.setEnabled(passed);
    }

    private void saveCredentials() {
        final String username = IxvaVikApplication.getModel().getUsername();
        final String password = IxvaVikApplication.getModel().getPassword();

        final StringBuffer credentials = new StringBuffer(username);
        credentials.append(Constants.DELIMITER);
        credentials.append(password);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                String encrypted = SecurityUtils.getInstance().encryptEncodeString(credentials.toString());
                PreferenceUtils.saveString(this, Constants.SHARED_PREFERENCES_KEY_CREDENTIALS, encrypted);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                String encrypted = SimpleCrypto.encrypt(this, credentials.toString());
                PreferenceUtils.saveString(this, Constants.SHARED_PREFERENCES_KEY_CREDENTIALS, encrypted);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * LifeCycle method called when user comes back to activity.
     */
    @Override
    public void onResume() {

        /* Check whether the user has just returned to the activity */
        isReturningToActivity = IxvaVikApplication.getModel().isReturnToLogin();

        /* If the login credentials exist and we're not returning back to
         * the activity after logging off, load them, else if requested
         * clear the username and password and remove saved credentials.
         */
        if (PreferenceUtils.hasKey(this, Constants.SHARED_PREFERENCES_KEY_CREDENTIALS)
                && !isReturningToActivity) {
            /* Credentials exist, load them */
            loadCredentials();
        } else if (IxvaVikApplication.getModel().isClearCredentials()) {
            mUsername.setText("");
            mPassword.setText("");
            PreferenceUtils.remove(LoginAct.this, Constants.SHARED_PREFERENCES_KEY_CREDENTIALS);
        }

        /* Get permission information */
        if (!checkPermission() &&
                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            mPermissionTv.setVisibility(View.VISIBLE);
        } else {
            mPermissionTv.setVisibility(View.INVISIBLE);
        }

        IxvaVikApplication.getModel().setReturnToLogin(false);
        /* Resume normal function */
        super.onResume();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case MENU_FORGOTTEN_PASSWORD:
                startActivity(new Intent(LoginAct.this, ForgottenPasswordActivity.class));
                break;
            case MENU_NEED_HELP:
                startActivity(new Intent(LoginAct.this, NeedHelpActivity.class));
                break;
            case MENU_CLOSE:
                mPopupMenu.dismiss();
                break;
        }
        return false;
    }

    /* This method will check for permission */
    private boolean checkPermission() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        int result = ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (result == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        return false;
    }

    /* Requests for permission */
    private void requestPermission() {

        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            /* User has denied permission, login automatically without
             * write permission
             */
            login();
        } else {

            /* Permission has not been granted, request it from user */
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
        }
    }

    /* On Request permission result */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:

                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    /* Permission granted hence hide permission text view */
                    mPermissionTv.setVisibility(View.INVISIBLE);
                } else {
                    /* Permission denied. Display permission rational text view */
                    mPermissionTv.setVisibility(View.VISIBLE);
                }
                login();
                break;
        }
    }

    public void checkForFingerPrint() {
        if (PreferenceUtils.loadBoolean(this, AppMenuFragment.KEY_SECURITY, false)) {
            //  finger print is enabled in settings
            if (Utils.isDeviceLockEnabled(this)) {
                // Device lock is enabled
                if (BiometricFingerClass.isFingerPrintSupported(this)) {
                    // check if finger print input is valid
                    Executor executor = ContextCompat.getMainExecutor(this);
                    BiometricFingerClass biometricFingerClass = new BiometricFingerClass(this, executor, this);
                    biometricFingerClass.authenticate();
                } else {
                    // finger print device is not supported
                    // attempt login with credentials
                    tryToAutoLogin();
                }
            } else {
                // device security is not listed
                // attempt login with credentials
                tryToAutoLogin();
            }
        } else {
            // finger print is disabled in setting
            // Attempt login with credentials
            tryToAutoLogin();
        }
    }


    private void showWrongCredDialog(Context context) {
        dialog = new Dialog(context);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.layout_dialog);
        TextView textView = dialog.findViewById(R.id.msg_txt_view);
        setTextViewHTML(textView, getString(R.string.login_error_email_login));
        dialog.show();
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Button okBtn = dialog.findViewById(R.id.ok_btn_view);

        okBtn.setOnClickListener(v -> dialog.dismiss());

    }

    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        strBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(@NonNull View view) {
                startActivity(new Intent(LoginAct.this, ForgottenPasswordActivity.class));
                dialog.dismiss();
            }
        }, start, end, flags);
        strBuilder.removeSpan(span);
    }

    protected void setTextViewHTML(TextView text, String html) {
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for (URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        text.setText(strBuilder);
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }


    @Override
    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
        Toast.makeText(this, errString, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
        tryToAutoLogin();
    }

    @Override
    public void onAuthenticationFailed() {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

}

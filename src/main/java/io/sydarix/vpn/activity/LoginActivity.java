/*
 * The login screen. onCreate either sends a stored session straight on to DrawerActivity or builds
 * the email and password form. A click on the login button runs login, which checks both fields
 * and enqueues an auth request on NetworkUtil's service. Retrofit then calls onResponse or
 * onFailure. A reply with data stores the token and password in the shared Session and opens the
 * drawer, while any other outcome writes a message into mMessageText. openDrawer finishes this
 * activity, so the form is gone once the drawer is up.
 */
package io.sydarix.vpn.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import io.sydarix.vpn.R;
import io.sydarix.vpn.net.Network;
import io.sydarix.vpn.net.NetworkUtil;
import io.sydarix.vpn.net.request.AuthRequest;
import io.sydarix.vpn.net.response.AuthResponse;
import io.sydarix.vpn.net.response.BaseResponse;
import io.sydarix.vpn.net.response.ErrorResponse;
import io.sydarix.vpn.util.Session;
import io.sydarix.vpn.util.UrlHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

/**
 * Launcher screen. A stored session goes straight on to the drawer; otherwise the user logs in
 * with email and password.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private static final Logger LOG = LoggerFactory.getLogger(LoginActivity.class.getSimpleName());

    private EditText mEmailEdit;
    private EditText mPasswordEdit;
    private TextView mMessageText;

    /**
     * The message, which may be null, is shown under the form.
     */
    public static void start(Context context, String message) {
        final Intent i = new Intent(context, LoginActivity.class);
        // onCreate reads this same key into mMessageText, and TextView shows a null text as empty,
        // so passing null leaves the message area blank.
        i.putExtra(VPNActivity.EXTRA_MESSAGE, message);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is checked before setContentView, so a stored session never inflates the form and
        // the view fields stay null for this instance, which openDrawer then finishes.
        if (Session.getShared().isLoggedIn()) {
            openDrawer();
            return;
        }

        setContentView(R.layout.activity_login);

        mEmailEdit = (EditText) findViewById(R.id.login_email_et);
        mPasswordEdit = (EditText) findViewById(R.id.login_password_et);
        mMessageText = (TextView) findViewById(R.id.login_message_tv);
        mMessageText.setText(getIntent().getStringExtra(VPNActivity.EXTRA_MESSAGE));

        final Button loginButton = (Button) findViewById(R.id.login_button);
        loginButton.setOnClickListener(this);
        findViewById(R.id.login_forgot_tv).setOnClickListener(this);
    }

    @Override public void onClick(View v) {
        if (v.getId() == R.id.login_button) {
            login();
        }
        else if (v.getId() == R.id.login_forgot_tv) {
            UrlHelper.openForgottenPassword(this);
        }
    }

    private void login() {
        final String email = mEmailEdit.getText().toString();
        final String password = mPasswordEdit.getText().toString();

        // Nothing is sent unless both fields are filled in.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            mMessageText.setText(R.string.login_fields_required);
            return;
        }

        // The email goes as its own argument and the password inside AuthRequest. enqueue returns
        // at once, so the button click never waits on the network, and the callbacks below run
        // later on the main thread.
        NetworkUtil.getService().login(email, new AuthRequest(password)).enqueue(new Callback<BaseResponse<AuthResponse>>() {
            @Override
            public void onResponse(Response<BaseResponse<AuthResponse>> response, Retrofit retrofit) {
                // All three checks are needed because a 2xx reply with no body or no data would
                // otherwise fail when the token is read.
                if (response.isSuccess() && response.body() != null && response.body().getData() != null) {
                    // The reply carries only the token. Username and user id stay null until
                    // cacheAccountInfo fills them from the account data.
                    Session.getShared().login(null, email, null, password, response.body().getData().token);
                    openDrawer();
                }
                else {
                    // Falls back to the HTTP reason phrase when the body does not parse as
                    // ErrorResponse.
                    final ErrorResponse error = Network.parseError(response);
                    String message = response.message();
                    // ErrorResponse can parse without meta, so both null checks keep the reason
                    // phrase in that case, for example a 500 whose body has no meta object.
                    if (error != null && error.meta != null) {
                        message = error.meta.statusMessage;
                    }
                    mMessageText.setText(message);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // Only calls that got no HTTP reply reach here. The throwable goes to the log and
                // the user sees a fixed string resource.
                LOG.warn("login failed: " + t);
                mMessageText.setText(R.string.login_network_error);
            }
        });
    }

    private void openDrawer() {
        startActivity(new Intent(this, DrawerActivity.class));
        // finish takes the login screen off the back stack, so Back from the drawer does not
        // return to the form.
        finish();
    }
}

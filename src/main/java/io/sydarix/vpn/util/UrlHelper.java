/*
 * Opens brand web pages in an external viewer, with addresses built from the brand_domain string
 * resource. The upgrade and account pages first show an indeterminate progress dialog and ask the
 * server for a sign-on token through obtainToken. When the TokenListener callback fires, the
 * dialog is dismissed and either the signed-in URL or the bare subdomain is opened. The help and
 * forgotten-password pages open directly, without a token.
 */
package io.sydarix.vpn.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.afollestad.materialdialogs.MaterialDialog;

import io.sydarix.vpn.R;
import io.sydarix.vpn.net.NetworkUtil;
import io.sydarix.vpn.net.response.AccountSSOResponse;
import io.sydarix.vpn.net.response.BaseResponse;

import org.apache.commons.lang3.StringUtils;

import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

public class UrlHelper {

    public static void openForgottenPassword(final Activity context) {
        openUrl(String.format("http://login.%s/forgotten-password", context.getString(R.string.brand_domain)), context);
    }

    public static void openUpgrade(final Activity context) {
        final MaterialDialog show = getDialog(context);
        obtainToken(new TokenListener() {
            @Override
            public void gotToken(String token, String query) {
                show.dismiss();
                if (token != null) {
                    openUrl(String.format("https://secure.%s/%s%s",
                            context.getString(R.string.brand_domain),
                            query, token), context);
                } else {
                    openUrl(String.format("http://secure.%s", context.getString(R.string.brand_domain)), context);
                }
            }
        });
    }

    public static void openAccount(final Activity context) {
        final MaterialDialog show = getDialog(context);
        obtainToken(new TokenListener() {
            @Override
            public void gotToken(String token, String query) {
                show.dismiss();
                if (token != null) {
                    openUrl(String.format("https://my.%s/%s%s",
                            context.getString(R.string.brand_domain),
                            query, token), context);
                } else {
                    openUrl(String.format("http://my.%s", context.getString(R.string.brand_domain)), context);
                }
            }
        });
    }

    public static void openHelp(final Activity context) {
        openUrl(String.format("http://support.%s", context.getString(R.string.brand_domain)), context);
    }

    /**
     * Exceptions from starting the activity, such as when no app can handle the URL, are
     * discarded, so the caller sees nothing happen.
     */
    private static void openUrl(String url, Activity context) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            context.startActivity(i);
        } catch (Exception ignored) { }
    }

    private static void obtainToken(final TokenListener listener) {
        // When no one is logged in, the listener runs at once on the calling thread, so the dialog
        // is dismissed right after it is shown and no request is sent.
        if (!Session.getShared().isLoggedIn()) {
            listener.gotToken(null, null);
            return;
        }
        NetworkUtil.getService().accountSSO().enqueue(new Callback<BaseResponse<AccountSSOResponse>>() {
            @Override
            public void onResponse(Response<BaseResponse<AccountSSOResponse>> response, Retrofit retrofit) {
                // Each call ends in exactly one gotToken. A failed request, a response without a
                // body or data, or an empty token all lead to gotToken(null, null).
                if (response.isSuccess() && response.body() != null && response.body().getData() != null) {
                    String token = response.body().getData().token;
                    String query = response.body().getData().urlQuery;
                    // If the server sends no query, "?loginToken=" is used, so the token is still
                    // appended as a query parameter.
                    if (TextUtils.isEmpty(query)) query = "?loginToken=";
                    if (!TextUtils.isEmpty(token)) {
                        listener.gotToken(token, query);
                        return;
                    }
                }
                listener.gotToken(null, null);
            }

            @Override
            public void onFailure(Throwable t) {
                listener.gotToken(null, null);
            }
        });
    }

    private static MaterialDialog getDialog(Activity context) {
        MaterialDialog show = new MaterialDialog.Builder(context)
                .title(StringUtils.capitalize(context.getString(R.string.connecting_caps)))
                .content(R.string.please_wait)
                .progress(true, 0)
                .show();
        return show;
    }

    private interface TokenListener {
        void gotToken(String token, String query);
    }
}

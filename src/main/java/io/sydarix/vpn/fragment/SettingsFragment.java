/*
 * Backs the settings screen: account details, plan name and expiry, the app version, and entries
 * for rating the app, support, the web account page, emailing logs and logging out. Displayed
 * account values live in the fragment's shared preferences. onCreatePreferences writes the cached
 * plan, user name and email there, and a background account request may overwrite the plan fields
 * later. The change listener refreshes any StringValuePreference whose key is written, so rows
 * update after later writes. Log sharing copies the log files to external cache storage and hands
 * them to an email chooser.
 */
package io.sydarix.vpn.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ShareCompat;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.text.format.DateFormat;

import com.google.common.io.Files;

import io.sydarix.vpn.R;
import io.sydarix.vpn.VPNApplication;
import io.sydarix.vpn.net.NetworkUtil;
import io.sydarix.vpn.net.response.AccountResponse;
import io.sydarix.vpn.net.response.BaseResponse;
import io.sydarix.vpn.net.response.PlanResponse;
import io.sydarix.vpn.util.Session;
import io.sydarix.vpn.util.StringValuePreference;
import io.sydarix.vpn.util.UrlHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.brightinventions.slf4android.FileLogHandlerConfiguration;

import retrofit.Response;
import retrofit.Retrofit;

public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final Logger LOG = LoggerFactory.getLogger(SettingsFragment.class.getSimpleName());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister call in onDestroy, so writes made while the fragment exists,
        // such as those from the account response, reach onSharedPreferenceChanged.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Stores the plan name and, when the plan has an expiry, that expiry as a medium date in the
     * current locale; a plan without an expiry leaves any stored expiry in place. With no plan,
     * each value already stored becomes the not-available string, and keys that were absent stay
     * absent.
     */
    private void updatePlan(PlanResponse plan) {
        if (plan != null) {
            getPreferenceManager().getSharedPreferences().edit()
                    .putString(getString(R.string.pref_plan_name), plan.name)
                    .commit();

            if (plan.expiry != null) {
                String expiry = DateFormat.getMediumDateFormat(VPNApplication.getContext())
                        .format(plan.expiry);
                getPreferenceManager().getSharedPreferences().edit()
                        .putString(getString(R.string.pref_plan_expiry), expiry)
                        .commit();
            }
        } else {
            if (getPreferenceManager().getSharedPreferences().getString(getString(R.string.pref_plan_name), null) != null) {
                getPreferenceManager().getSharedPreferences().edit()
                        .putString(getString(R.string.pref_plan_name), getString(R.string.na))
                        .commit();
            }
            if (getPreferenceManager().getSharedPreferences().getString(getString(R.string.pref_plan_expiry), null) != null) {
                getPreferenceManager().getSharedPreferences().edit()
                        .putString(getString(R.string.pref_plan_expiry), getString(R.string.na))
                        .commit();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The account request runs asynchronously and may finish after the cached plan below is
        // written, replacing it. On failure, an unsuccessful response or once the screen is gone,
        // the cached values stay.
        NetworkUtil.getService().account().enqueue(new retrofit.Callback<BaseResponse<AccountResponse>>() {
            @Override
            public void onResponse(Response<BaseResponse<AccountResponse>> response, Retrofit retrofit) {
                // isAdded ensures the fragment is still attached, because getString and the
                // preference manager used by updatePlan need it.
                if (response.isSuccess() && isAdded()) {
                    PlanResponse plan = response.body().data.plan;
                    updatePlan(plan);
                }
            }

            @Override
            public void onFailure(Throwable t) {
            }
        });

        // The session's cached plan is written synchronously, so the screen has values before the
        // network reply arrives.
        updatePlan(Session.getShared().retrievePlanInfo());
        getPreferenceManager().getSharedPreferences().edit()
                .putString(getString(R.string.pref_username), Session.getShared().getUserName())
                .commit();
        getPreferenceManager().getSharedPreferences().edit()
                .putString(getString(R.string.pref_email), Session.getShared().getEmail())
                .commit();
        // findPreference returns these entries only after this inflation, so every lookup below
        // must follow it.
        addPreferencesFromResource(R.xml.preferences);

        Preference version = findPreference(getString(R.string.pref_version));
        version.setSummary(VPNApplication.getInstance().getVersionString());

        Preference rateApp = findPreference(getString(R.string.pref_rate));
        rateApp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Context c = VPNApplication.getContext();
                // Builds the store link from a string-resource prefix plus this package name. If
                // nothing can handle it, startActivity throws ActivityNotFoundException, and the
                // fallback prefix is used with the same package name.
                Uri uri = Uri.parse(c.getString(R.string.rate_app_uri_prefix) + c.getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // These flags open the store in its own document task and keep it out of the
                // activity history.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                try {
                    startActivity(goToMarket);
                }
                catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(c.getString(R.string.rate_app_fallback_prefix) + c.getPackageName())));
                }
                return true;
            }
        });

        Preference contactSupport = findPreference(getString(R.string.pref_support));
        contactSupport.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Activity c = getActivity();
                UrlHelper.openHelp(c);
                return true;
            }
        });


        Preference viewAccount = findPreference(getString(R.string.pref_account_view));
        viewAccount.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Activity c = getActivity();
                UrlHelper.openAccount(c);
                return true;
            }
        });

        Preference openLog = findPreference(getString(R.string.pref_logs));
        openLog.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                FileLogHandlerConfiguration log = VPNApplication.getInstance().getFileLog();
                String current = log.getCurrentFileName();
                // Logs are found through the current log file's directory. With no current file or
                // no parent directory the tap does nothing, though it still reports the click as
                // handled.
                if (current != null) {
                    File f = new File(current);
                    File parentPath = f.getParentFile();
                    if (parentPath != null) {
                        List<File> logFiles = new ArrayList<>();
                        // Every file ending in .log in that directory is collected, not just the
                        // current one.
                        for (File log_file : parentPath.listFiles()) {
                            if (log_file.getName().endsWith(".log")) {
                                logFiles.add(log_file);
                            }
                        }
                        LOG.debug("{}", logFiles);

                        if (logFiles.size() > 0) {
                            Activity c = getActivity();
                            // The subject adds the session's email and user id to the subject
                            // resource, identifying the account that sent the logs.
                            ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(c)
                                    .setType(c.getString(R.string.email_mime_type))
                                    .addEmailTo(c.getString(R.string.support_email))
                                    .setSubject(c.getString(R.string.log_email_subject) +
                                            Session.getShared().getEmail() + " : " + Session.getShared().getUserId())
                                    .setChooserTitle(R.string.choose_email);
                            File externalDir = c.getExternalCacheDir();

                            // Copy the logs to public storage so the mail app can attach them
                            for (File logFile : logFiles) {
                                // Each copy keeps its file name in the external cache directory. A
                                // failed copy leaves that file out of the attachments, and the
                                // chooser still opens even if every copy failed.
                                File publicFile = new File(externalDir, logFile.getName());
                                try {
                                    Files.copy(logFile, publicFile);
                                    LOG.debug(publicFile.getAbsolutePath());
                                    builder = builder.addStream(Uri.fromFile(publicFile));
                                } catch (IOException e) {
                                }
                            }
                            builder.startChooser();
                        }
                    }
                }
                return true;
            }
        });

        Preference logout = findPreference(getString(R.string.pref_logout));
        logout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Session handles the logout itself; the preference only reports the click as
                // handled.
                Session.getShared().logout(true, 0, null);
                return true;
            }
        });
    }

    private static Intent createEmailIntent(String title, String email, String subject) {
        Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", email, null));
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        LOG.debug("{}", i);
        return Intent.createChooser(i, title);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only StringValuePreference rows are refreshed; keys with no matching preference, or with
        // another preference type, are ignored.
        Preference preference = findPreference(key);
        if (preference instanceof StringValuePreference)
            ((StringValuePreference) preference).refresh();
    }
}

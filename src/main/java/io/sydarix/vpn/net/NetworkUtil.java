/*
 * Wires Network to the app. getService reads the base URL from resources and uses the shared
 * Session plus a body-level error logging interceptor. lookupIPForHost resolves a hostname on an
 * AsyncTask and hands the address back through a callback. Each getService call builds a new
 * client.
 */
package io.sydarix.vpn.net;

import android.os.AsyncTask;

import com.squareup.okhttp.Interceptor;

import io.sydarix.vpn.R;
import io.sydarix.vpn.VPNApplication;
import io.sydarix.vpn.util.Session;
import io.sydarix.vpn.util.StyleUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkUtil {
    private static final Logger LOG = LoggerFactory.getLogger(NetworkUtil.class.getSimpleName());

    public interface LookupResponse {
        void gotIPAddress(String ip);
    }

    public static void lookupIPForHost(String hostname, LookupResponse response)
    {
        IPLookupTask task = new IPLookupTask(response);

        // Resolution runs in doInBackground off the main thread, and the callback fires from
        // onPostExecute on the main thread.
        task.execute(hostname);
    }  
	
	public static ApiService getService() {
		return Network.getService(VPNApplication.getContext().getString(R.string.api_url), Session.getShared(),
				interceptors());
	}
    
    private static class IPLookupTask extends AsyncTask<String, Void, String>
    {
        private LookupResponse mLookupResponse;

        public IPLookupTask(LookupResponse lookupResponse) {
            mLookupResponse = lookupResponse;
        }
        
        protected String doInBackground(String... params) {

            if (params.length > 0) {
                
                // Calls the private single-argument overload, not the public method that takes a
                // callback.
                return lookupIPForHost(params[0]);
            }
            
            return null;
        }
        
        protected void onPostExecute(String address) {
            super.onPostExecute(address);

            if (mLookupResponse != null) {
                // address is null when the host cannot be resolved or no hostname was passed.
                mLookupResponse.gotIPAddress(address);
            }
        }
    }
    
    
    private static String lookupIPForHost(String hostname) {
        String address = null;
        try {
            // An IP literal is returned as is without a DNS query; UnknownHostException leaves
            // address null.
            InetAddress inetAddress = InetAddress.getByName(hostname);
            address = inetAddress.getHostAddress();
            
        } catch (UnknownHostException exc) {
            
        }
        
        return address;
    }

    public static List<Interceptor> interceptors() {
        HttpErrorLoggingInterceptor errorLoggingInterceptor = new HttpErrorLoggingInterceptor(new HttpErrorLoggingInterceptor.Logger() {
            @Override
            public void log(String request) {
                LOG.warn(StyleUtil.logSafeString(request));
            }
        });

        errorLoggingInterceptor.setLevel(HttpErrorLoggingInterceptor.Level.BODY);

        return Collections.singletonList((Interceptor) errorLoggingInterceptor);
    }
}

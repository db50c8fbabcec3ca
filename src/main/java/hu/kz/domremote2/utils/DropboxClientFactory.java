package hu.kz.domremote2.utils;

import android.content.Context;

import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;

import javax.net.ssl.HttpsURLConnection;

public class DropboxClientFactory {

    private static DbxClientV2 sDbxClient;

    public static void init(String accessToken, String host) {
        if (sDbxClient == null) {
            DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("domRemote").build();
            if (host.equals(DbxHost.DEFAULT.getApi())) {
                sDbxClient = new DbxClientV2(requestConfig, accessToken);
            } else {
                // Another host ("name", or "[address]:port" as the SDK brackets a host holding ':')
                // serves both the API and the content calls; its certificate is checked against the
                // platform's trust instead of the Dropbox roots the SDK pins.
                requestConfig = requestConfig.copy().withHttpRequestor(new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE) {
                    @Override
                    protected void configureConnection(HttpsURLConnection connection) {
                        connection.setSSLSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
                    }
                }).build();
                sDbxClient = new DbxClientV2(requestConfig, accessToken, new DbxHost(host, host, DbxHost.DEFAULT.getWeb(), DbxHost.DEFAULT.getNotify()));
            }
        }
    }

    public static DbxClientV2 getClient(Context context) {
        if (sDbxClient == null) {

            // Read the access token from storage
            SettingsProvider settingsProvider = SettingsProvider.getInstance(context);
            String accessToken = settingsProvider.getData("dbx_access_token", null);
            if (accessToken == null) {
                // not in settings, check auth
                accessToken = Auth.getOAuth2Token();
                if (accessToken != null) {
                    // Store in settings
                    settingsProvider.storeData("dbx_access_token", accessToken);
                }
            }
            if (accessToken == null) return null;
            // The API host comes from the profile setting "dbx_host", Dropbox's own by default.
            init(accessToken, settingsProvider.getData("dbx_host", DbxHost.DEFAULT.getApi()));
        }

        return sDbxClient;
    }
}

package hu.kz.domremote2.utils;

import android.content.Context;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;

public class DropboxClientFactory {

    private static DbxClientV2 sDbxClient;

    public static void init(String accessToken) {
        if (sDbxClient == null) {
            DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("domRemote").build();
            sDbxClient = new DbxClientV2(requestConfig, accessToken);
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
            init(accessToken);
        }

        return sDbxClient;
    }
}

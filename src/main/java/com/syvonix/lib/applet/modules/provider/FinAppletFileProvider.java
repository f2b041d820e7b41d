/*
 * Builds a content URI for a file through this FileProvider, using the package name plus
 * .finapplet.provider as the authority. FileProvider.getUriForFile throws IllegalArgumentException
 * when the file lies outside its configured roots. In that case the config comes from FinAppEnv in
 * the app service process or from FinAppClient in the main process.
 */
package com.syvonix.lib.applet.modules.provider;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.main.FinAppEnv;
import com.syvonix.lib.applet.utils.ProcessUtils;

import java.io.File;

public class FinAppletFileProvider extends FileProvider {
    public static Uri getFileUri(Context context, @NonNull File file) {
        try {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".finapplet.provider", file);
        } catch (IllegalArgumentException e) {
            FinAppConfig finAppConfig = null;
            if (ProcessUtils.isAppServiceProcess(context)) {
                finAppConfig = FinAppEnv.INSTANCE.getFinAppConfig();
            } else if (ProcessUtils.isMainProcess(context)) {
                finAppConfig = FinAppClient.INSTANCE.getFinAppConfig();
            }
            // Only a config with a non-empty product identification sends the file to
            // FinCustomFileProvider. Otherwise, including in any other process where the config
            // stays null, the original exception is rethrown.
            if (finAppConfig != null && !TextUtils.isEmpty(finAppConfig.getProductIdentification())) {
                return FinCustomFileProvider.Companion.getFileUri(context, file);
            } else {
                throw e;
            }
        }
    }
}

/*
 * Keeps the installed app at the version code that AppContext.Letturista expects by fetching and
 * installing an APK. update() first reuses an APK already saved in the app's external "update"
 * folder if it passes checkLocalFile(): same package, the expected version code, and the same
 * signing certificates as the installed app. Otherwise it derives the download URL from the update
 * server address and downloads into that same file on the thread pool. The completion callback
 * then re-runs the check. A file that passes leads to installUpdate(), whose dialog hands the file
 * to the system package installer.
 */
package it.fenletec.gea5.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import it.fenletec.gea5.R;
import it.fenletec.gea5.common.AppContext;
import it.fenletec.gea5.common.FileDownloaderAsyncTask;
import it.fenletec.gea5.common.ServerAddress;
import it.fenletec.gea5.common.UIHelper;

import java.io.File;
import java.util.Arrays;

public class UpdateHelper {

    private Context context;
    /**
     * The single APK location shared by the check, the download target and the install intent.
     */
    private File file;

    public UpdateHelper(Context context) {
        this.context = context;
        this.file = new File(context.getExternalFilesDir("update"), "update.apk");
    }

    /**
     * Returns false for a missing file, an archive the package manager cannot parse, a version
     * code other than the expected one, a different package name or different signatures. Requires
     * AppContext.Letturista to be non-null, which update() checks before the first call.
     */
    private boolean checkLocalFile() {
        if (!file.exists()) {
            return false;
        }
        PackageManager packageManager = context.getPackageManager();
        PackageInfo info = packageManager.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
        if (info == null || info.versionCode != AppContext.Letturista.app_version_code) {
            return false;
        }
        String packageName = context.getPackageName();
        if (!packageName.equals(info.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            return hasSameSignatures(installed.signatures, info.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Compares signer sets regardless of order. Both arrays are cloned so the caller's arrays are
     * not reordered, sorted by their character form, then compared element by element. A null or
     * empty side returns false, so an unsigned archive never matches.
     */
    private static boolean hasSameSignatures(Signature[] installed, Signature[] archive) {
        if (installed == null || archive == null || installed.length == 0 || archive.length == 0) {
            return false;
        }
        Signature[] a = installed.clone();
        Signature[] b = archive.clone();
        Arrays.sort(a, (x, y) -> x.toCharsString().compareTo(y.toCharsString()));
        Arrays.sort(b, (x, y) -> x.toCharsString().compareTo(y.toCharsString()));
        return Arrays.equals(a, b);
    }

    private void installUpdate() {
        new AlertDialog.Builder(context)
                .setTitle(R.string.alert_update_title)
                .setMessage(R.string.alert_update_message_download)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // From Android N a file URI passed to another app throws, so the file is
                    // shared through a FileProvider content URI with a read grant. The authority
                    // must match a declared provider.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        intent.setDataAndType(
                                FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".fileprovider", file),
                                "application/vnd.android.package-archive");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                    }
                    context.startActivity(intent);
                })
                .show();
    }

    public void update() {

        // No update is attempted without a Letturista or when its expected version code is 334 or
        // lower.
        if (AppContext.Letturista == null || AppContext.Letturista.app_version_code <= 334) {
            return;
        }

        if (checkLocalFile()) {
            installUpdate();
            return;
        }

        String manuals = ServerAddress.Update.getServerAddress();
        if (manuals == null) {
            return;
        }

        // The configured address may point at update.json. Dropping those 11 characters leaves its
        // folder, and the version code plus .apk is appended: a base ending in update.json with
        // version code 350 ends in 350.apk instead.
        if (manuals.endsWith("update.json")) {
            manuals = manuals.substring(0, manuals.length() - 11);
        }
        manuals += String.valueOf(AppContext.Letturista.app_version_code) + ".apk";

        FileDownloaderAsyncTask asyncTask = new FileDownloaderAsyncTask(context, manuals, file,
                unused -> {
                    // If the file fails checkLocalFile(), including when no file exists, a warning
                    // is shown instead of the installer.
                    if (checkLocalFile()) {
                        installUpdate();
                    }
                    else {
                        UIHelper.showWarningAlert(context, context.getString(R.string.wrn_failed_update_application));
                    }
                }
        );
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}

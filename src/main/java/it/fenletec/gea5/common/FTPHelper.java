/*
 * Uploads data over FTP in binary, passive-mode sessions to two servers: the main server and a
 * crash-report server. Crash reports are written from a string. Reading photos are sent on a
 * background thread into a per-reading folder tree that is created on demand. For each reading,
 * sendLettureFoto builds a path with prepareFolderPath and moves there through enterFolder and
 * tryChangeDirectoryWorking. It then stores each photo whose local file exists and marks it as
 * sent. A cached current path lets consecutive readings that share a folder skip navigation.
 */
package it.fenletec.gea5.common;

import android.content.Context;
import android.util.Log;

import it.fenletec.gea5.db.entities.Lettura;
import it.fenletec.gea5.db.entities.LetturaExtra;
import it.fenletec.gea5.db.entities.LetturaFoto;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class FTPHelper {

    private static FTPClient initFTPClient(String server, String user, String password) throws IOException {
        FTPClient client = new FTPClient();
        client.setConnectTimeout(AppConsts.FtpSettings.FtpTimeout);
        // The server string may carry a directory after the host. For "host/upload" the host
        // "host" is resolved and connected, and the client then changes to "/upload". Only the
        // first segment after the host is used, so "host/a/b" enters "/a".
        String[] servers = server.split("/");
        client.connect(InetAddress.getByName(servers[0]));
        client.login(user, password);
        client.setFileType(FTP.BINARY_FILE_TYPE);
        client.enterLocalPassiveMode();
        // Skipped when no segment follows the host. "host/" splits to just ["host"], and "host//x"
        // gives an empty second segment.
        if(servers.length>1&&servers[1] != null && servers[1].length() > 0) {
            client.changeWorkingDirectory("/" + servers[1]);
        }
        return client;
    }

    public static FTPClient getFTPClient() throws IOException {
        String server = ServerAddress.Ftp.getServerAddress();
        String user = ServerAddress.Ftp.getUser();
        String password = ServerAddress.Ftp.getPassword();
        FTPClient client = initFTPClient(server, user, password);
        return client;
    }

    public static FTPClient getFTPCrashReportClient() throws IOException {
        String server = ServerAddress.CrashReport.getServerAddress();
        String user = ServerAddress.CrashReport.getUser();
        String password = ServerAddress.CrashReport.getPassword();
        FTPClient client = initFTPClient(server, user, password);
        return client;
    }

    /**
     * Writes fileName into the crash server's working directory, with the contents encoded as
     * UTF-8. The stream is closed in the inner finally, and disconnect runs in the outer finally
     * even when storeFile or logout throws.
     */
    public static void sendCrashReport(String fileName, String fileContents) throws IOException {
        FTPClient client = getFTPCrashReportClient();
        try {
        InputStream stream = new ByteArrayInputStream(fileContents.getBytes("UTF-8"));
        try {
            client.storeFile(fileName, stream);
        } finally {
            stream.close();
        }
        client.logout();
        } finally {
        client.disconnect();
        }
    }

    /**
     * A null list, or a reading whose Fotos is null, adds nothing, so null or empty input returns
     * 0.
     */
    public static int getCountLettureFoto(List<Lettura> letture) {
        int count = 0;
        if (letture != null) {
            for (Lettura lettura : letture) {
                if (lettura.Fotos != null) {
                    count += lettura.Fotos.size();
                }
            }
        }
        return count;
    }

    /**
     * Counts photos the same way as getCountLettureFoto, but for the extra-reading type.
     */
    public static int getCountLettureExtraFoto(List<LetturaExtra> letture) {
        int count = 0;
        if (letture != null) {
            for (LetturaExtra lettura : letture) {
                if (lettura.Fotos != null) {
                    count += lettura.Fotos.size();
                }
            }
        }
        return count;
    }

    /**
     * Returns as soon as the thread starts. When isBackgroundProcess is false, the loading dialog
     * shown here is hidden inside the thread on every path: success, a null list, or an exception.
     */
    public static void sendLettureFoto(Context context, List<Lettura> letture, boolean isBackgroundProcess) {

        if (!isBackgroundProcess) {
            UIHelper.showLoading(context, "", "Uploading Image...");
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (letture != null) {
                        Log.d("LOG_PHOTO_FTL_TRANSMISSION", "Start uploading photos");
                        // Starts empty, so the first reading always navigates down from the fixed
                        // base directory.
                        String currentPath = "";
                        FTPClient client = FTPHelper.getFTPClient();
                        try {
                        // Steps up from the login directory once to set the base for all relative
                        // paths. enterFolder climbs back to this base by counting segments, so the
                        // base must not change during the loop.
                        client.changeToParentDirectory();
                        client.setFileType(FTP.BINARY_FILE_TYPE);
                        for (Lettura lettura : letture) {
                            Log.d("LOG_PHOTO_FTL_TRANSMISSION", "Transmitting photo for LETTURA_ID = " + lettura.lettura_id);
                            String path = FTPHelper.prepareFolderPath(lettura);
                            // Keeping the returned path lets the next reading detect that it is
                            // already in the right folder.
                            currentPath = FTPHelper.enterFolder(currentPath, client, path);

                            Log.d("LOG_PHOTO_FTL_TRANSMISSION", "Transmitting photo PATH = " + path);
                            Log.d("LOG_PHOTO_FTL_TRANSMISSION", "Transmitting photo CACHE PATH = " + currentPath);

                            client.enterLocalPassiveMode();
                            if (lettura.Fotos != null) {
                                Log.d("LOG_PHOTO_FTL_TRANSMISSION", "There are " + lettura.Fotos.size() + "photos");
                                for (LetturaFoto foto : lettura.Fotos) {
                                    Log.d("LOG_PHOTO_FTL_TRANSMISSION", "opening photo");
                                    File file = AppContext.StorageEngine.getFile(context, AppConsts.STORAGE_PHOTOS_DIR, foto.nome_file);
                                    // A photo whose local file is missing is skipped, and its
                                    // inviato stays unchanged.
                                    if (file.exists()) {
                                        Log.d("LOG_PHOTO_FTL_TRANSMISSION", "photo exists");
                                        BufferedInputStream buffIn = new BufferedInputStream(new FileInputStream(file));
                                        boolean hasUploaded;
                                        try {
                                            // The remote name is the bare local file name, stored
                                            // in the reading's folder.
                                            hasUploaded = client.storeFile(foto.nome_file, buffIn);
                                        } finally {
                                            buffIn.close();
                                        }
                                        Log.d("LOG_PHOTO_FTL_TRANSMISSION", "photo SENT with result " + hasUploaded);
                                        // Only a true result from storeFile sets inviato to 1 and
                                        // saves the photo. A false result leaves the record
                                        // untouched.
                                        if (hasUploaded) {
                                            foto.inviato = 1;
                                            foto.save();
                                        }
                                    }
                                }
                            }
                        }
                        if (!isBackgroundProcess) {
                            UIHelper.hideLoading();
                        }
                        client.logout();
                        } finally {
                        client.disconnect();
                        }
                    } else if (!isBackgroundProcess) {
                        UIHelper.hideLoading();
                    }

                } catch (Exception ex) {
                    if (!isBackgroundProcess) {
                        UIHelper.hideLoading();
                    }
                    UIHelper.logException(context, ex, UIHelper.MessageTypes.None);
                    Log.i("Error........", ex.toString());
                }
            }
        });

        thread.start();
    }

    /**
     * Moves the client from currentPath to path, both taken relative to the fixed base. If the two
     * are equal, no command is sent. Otherwise it climbs one parent per segment of currentPath and
     * then descends path segment by segment, creating missing folders. Example: a 7-segment
     * currentPath causes 7 parent changes before the 7 new segments are entered.
     */
    private static String enterFolder(String currentPath, FTPClient client, String path) throws IOException {
        if (!currentPath.equals(path)) {
            // This check matters because "".split("/") yields one empty element, which would
            // otherwise climb one level above the base.
            if (currentPath.length() > 0) {
                for (int i = currentPath.split("/").length; i > 0; i--) {
                    client.changeToParentDirectory();
                }
            }
            String[] directories = path.split("/");
            for (String dir : directories) {
                tryChangeDirectoryWorking(client, dir);
            }
            currentPath = path;
        }
        return currentPath;
    }

    /**
     * Tries to enter dir. If that fails, it treats the folder as missing, creates it and enters
     * it. An IOException carrying the server's last reply is thrown if either step fails.
     */
    private static void tryChangeDirectoryWorking(FTPClient client, String dir) throws IOException {
        boolean dirExists;
        dirExists = client.changeWorkingDirectory(dir);
        if (!dirExists) {
            if (!client.makeDirectory(dir)) {
                throw new IOException("Unable to create remote directory '" + dir + "'.  error='" + client.getReplyString() + "'");
            }
            if (!client.changeWorkingDirectory(dir)) {
                throw new IOException(
                        "Unable to change into newly created remote directory '" +
                                dir + "'.  error='" + client.getReplyString() + "'");
            }
        }
    }

    /**
     * Builds the remote folder for a reading. Example: azienda_desc "Main", sede_desc "North",
     * progressivo 42 and sequenza 123456 give "foto/main_north/lav_000042/100000/20000/3000/400".
     * The last two digits of sequenza are not used, so sequences 123400 to 123499 share one
     * folder. Values wider than six digits are not truncated, so the four bucket characters then
     * come from the leading digits.
     */
    private static String prepareFolderPath(Lettura lettura) {
        String folderName = (AppContext.Dispositivo.azienda_desc + "_" + AppContext.Dispositivo.sede_desc).toLowerCase();
        String lavorazione = "lav_" + String.format("%06d", lettura.progressivo);
        String sequenza = String.format("%06d", lettura.sequenza);
        String path = String.format("%s/%s/%s/%s/%s/%s/%s",
                "foto",
                folderName,
                lavorazione,
                String.format("%s00000", sequenza.charAt(0)),
                String.format("%s0000", sequenza.charAt(1)),
                String.format("%s000", sequenza.charAt(2)),
                String.format("%s00", sequenza.charAt(3)));
        return path;
    }

    /**
     * Unlike tryChangeDirectoryWorking, this steps up one level first. After creating a missing
     * dirPath it does not enter it, so the client stays in the parent.
     */
    public static void changeWorkingDirectoryFTP(FTPClient client, String dirPath) throws IOException {

        client.changeToParentDirectory();
        boolean dirExists = client.changeWorkingDirectory(dirPath);
        if (!dirExists) {
            if (!client.makeDirectory(dirPath)) {
                throw new IOException(
                        "Unable to create remote directory '" + dirPath + "'.  error='" + client.getReplyString() + "'");
            }
        }
    }

}

/*
 * Stores app files either on external app-specific storage or under the app's data directory,
 * picking one per instance from the storage state at construction. Each public file operation
 * (create, clean, delete, write, read, find, check, get) dispatches on the usingExternalStorage
 * flag to an external or internal variant, and both variants resolve a folder path plus a file
 * name the same way. getDirectory can switch the flag to internal for the rest of the instance's
 * life. A pair of AES ciphers built from a fixed key is also kept; it is used to append
 * Base64-encoded encrypted log records and to decrypt such a file line by line into a sibling
 * file.
 */
package it.fenletec.gea5.common;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.google.common.io.CharSource;
import com.google.common.io.FileWriteMode;
import com.google.common.io.Files;
import com.google.common.io.LineProcessor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.net.util.Base64;

public class StorageEngine {

    /**
     * The encrypting and decrypting ciphers share one key and are set up once in the constructor;
     * both stay null if setup throws. doFinal leaves a cipher ready for reuse, so every encrypt or
     * decrypt call uses the same instance.
     */
    private Cipher ecipher;
    private Cipher decipher;
    /**
     * Set at construction from isExternalStorageWriteable; afterwards only getDirectory changes
     * it, and only to false.
     */
    private boolean usingExternalStorage;


    /**
     * Only the algorithm name is given, so the provider picks its default mode and padding;
     * encrypt and decrypt must agree on it to read back earlier files.
     */
    private static final String cipherTransformation = "AES";
    private static final String cipherKey = "CHANGE_ME_16BYTE";

    private SecretKeySpec key;

    public StorageEngine(){
        this.usingExternalStorage = isExternalStorageWriteable();
        // The key bytes come from getBytes() in the platform default charset; AES accepts only 16,
        // 24 or 32 bytes, otherwise init throws InvalidKeyException.
        this.key = new SecretKeySpec(cipherKey.getBytes(), cipherTransformation);
        try {
            ecipher = Cipher.getInstance(cipherTransformation);
            ecipher.init(Cipher.ENCRYPT_MODE, key);

            decipher = Cipher.getInstance(cipherTransformation);
            decipher.init(Cipher.DECRYPT_MODE, key);
        } catch(NoSuchAlgorithmException nspa){
            nspa.printStackTrace();
            ecipher = null;
            decipher = null;
        } catch(NoSuchPaddingException nspe){
            nspe.printStackTrace();
            ecipher = null;
            decipher = null;
        } catch(InvalidKeyException ike) {
            ike.printStackTrace();
            ecipher = null;
            decipher = null;
        }
    }

    /* Checks if external storage is available for read and write */
    private boolean isExternalStorageWriteable() {
        String state = Environment.getExternalStorageState();
        // Only a fully mounted medium counts as writeable; read-only and every other state give
        // false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return false;
        }
        return false;
    }

    /**
     * Dispatches on the flag fixed at construction; the external variant deletes and recreates the
     * whole tree, while the internal one keeps the folder and removes only its direct entries.
     */
    public void createAndCleanDirectory(Context c, String folderNamePath) throws IOException {
        if(usingExternalStorage)
            createAndCleanExternalDirectory(c, folderNamePath);
        else
            createAndCleanInternalDirectory(c, folderNamePath);
    }

    /**
     * Removes the whole folder tree, files and subfolders, then recreates it empty; an exception
     * during the delete is ignored and mkdirs still runs.
     */
    private void createAndCleanExternalDirectory(Context c, String folderNamePath) {
        File userDir = getExternalDirectory(c, folderNamePath);
        try {
            if (userDir.exists()) {
                deleteRecursive(userDir);
            }
        } catch(Exception ignore) {
        }
        userDir.mkdirs();
    }

    /**
     * When more than one external files directory exists, the second entry is preferred, falling
     * back to the first if it is null or unreadable; e.g. [primary, card] gives card and [primary,
     * null] gives primary. This re-checks the storage state on each call instead of using the
     * stored flag, and the single-directory call may return null.
     */
    public File getExternalDirectory(Context c, String folderNamePath) {
        File root;
        if (this.isExternalStorageWriteable()) {
            File dirStorageArray[] = c.getExternalFilesDirs(folderNamePath);
            if (dirStorageArray.length==1){
                root = dirStorageArray[0];
            } else {
                root = dirStorageArray[1];
            }
            if ( (root==null) || (!root.canRead()) ) {
                root = dirStorageArray[0];
            }
        } else {
            root = c.getExternalFilesDir(folderNamePath);
        }
        return root;
    }

    private File getInternalDirectory(Context c, String folderNamePath) {
        // Lives under the app's data directory and is created on first access, so even reads,
        // deletes and existence checks create the folder.
        File folder = new File(c.getApplicationInfo().dataDir, folderNamePath);
        if(!folder.exists())
            folder.mkdirs();
        return folder;
    }

    /**
     * Empties the folder without removing it, deleting only its direct entries; File.delete fails
     * on non-empty subdirectories, so those remain. A null listing throws inside the try and is
     * ignored.
     */
    private void createAndCleanInternalDirectory(Context c, String folderNamePath) {
        File dir = getInternalDirectory(c, folderNamePath);
        try {
            File[] files = dir.listFiles();
            for(File file : files)
                file.delete();
        } catch(Exception ignore) {
        }
    }

    /**
     * Returns the folder, created if missing; mkdirs failures are not reported.
     */
    public File createDirectoryIfNotExist(Context c, String folderNamePath) {
        if(usingExternalStorage)
            return createExternalDirectoryIfNotExist(c, folderNamePath);
        else
            return createInternalDirectoryIfNotExist(c, folderNamePath);
    }

    private File createExternalDirectoryIfNotExist(Context c, String folderNamePath) {
        File userDir = getExternalDirectory(c, folderNamePath);
        try {
            if (!userDir.exists()) {
                userDir.mkdirs();
            }
        } catch(Exception ignore) {
        }
        return userDir;
    }

    private File createInternalDirectoryIfNotExist(Context c, String folderNamePath) {
        File folder = getInternalDirectory(c, folderNamePath);
        return folder;
    }

    /**
     * Removes the folder and everything inside it on the selected storage.
     */
    public void deleteDirectory(Context c, String folderNamePath) {
        if(usingExternalStorage)
            deleteExternalDirectory(c, folderNamePath);
        else
            deleteInternalDirectory(c, folderNamePath);
    }

    private void deleteExternalDirectory(Context c, String folderNamePath) {
        File userDir = getExternalDirectory(c, folderNamePath);
        try {
            if (userDir.exists()) {
                deleteRecursive(userDir);
            }
        } catch(Exception ignore) {

        }
    }

    /**
     * Depth-first: children go before their parent because File.delete only removes empty
     * directories. listFiles returns null for a plain file, which ends the recursion; failed
     * deletes are not reported.
     */
    public static void deleteRecursive(File f) {
        File[] children = f.listFiles();
        if (children != null)
            for (File child : children)
                deleteRecursive(child);
        f.delete();
    }

    /**
     * Removes the folder itself, not only its contents; getInternalDirectory may create it just
     * before it is deleted.
     */
    private void deleteInternalDirectory(Context c, String folderNamePath) {
        File userDir = getInternalDirectory(c, folderNamePath);
        try {
            if (userDir.exists()) {
                deleteRecursive(userDir);
            }
        } catch(Exception ignore) {

        }
    }

    public void deleteFile(Context c, String directoryPath, String filename) {
        if(usingExternalStorage)
            deleteExternalFile(c, directoryPath, filename);
        else
            deleteInternalFile(c, directoryPath, filename);
    }

    /**
     * A missing file is a no-op; the result of delete is not checked.
     */
    private void deleteExternalFile(Context c, String directoryPath, String filename) {
        File dir = getExternalDirectory(c, directoryPath);
        File path = new File(dir, filename);
        if (path.exists()) {
            path.delete();
        }
    }

    private void deleteInternalFile(Context c, String directoryPath, String filename) {
        File dir = getInternalDirectory(c, directoryPath);
        File path = new File(dir, filename);
        if (path.exists()) {
            path.delete();
        }
    }

    /**
     * Returns the written file's absolute path, or an empty string if opening or writing fails; an
     * existing file of that name is overwritten.
     */
    public String writeFile(Context c, String folderNamePath, String filename, byte[] fileContents) {
        if(usingExternalStorage)
            return writeExternalFile(c, folderNamePath, filename, fileContents);
        else
            return writeInternalFile(c, folderNamePath, filename, fileContents);
    }

    public String writeExternalFile(Context c, String folderNamePath, String filename, byte[] fileContents) {
        File dir = getExternalDirectory(c, folderNamePath);
        File path = new File(dir, filename);
        try {

            // FileOutputStream truncates an existing file; the inner finally closes it even if
            // write throws, and either failure lands in the outer catch.
            FileOutputStream fos = new FileOutputStream(path);
            try {
                fos.write(fileContents);
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            Log.d("GEA_LOG_DEBUG", "FILE FAILED TO BE SAVED " + folderNamePath + " " + filename);
            return "";
        }
        return path.getAbsolutePath();
    }

    public String writeInternalFile(Context c, String folderNamePath, String filename, byte[] fileContents) {
        File dir = getInternalDirectory(c, folderNamePath);
        File path = new File(dir, filename);
        try {

            FileOutputStream fos = new FileOutputStream(path);
            try {
                fos.write(fileContents);
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            Log.d("GEA_LOG_DEBUG", "FILE FAILED TO BE SAVED " + folderNamePath + " " + filename);
            return "";
        }
        return path.getAbsolutePath();
    }

    public File findAndReadFile(Context c, String folderNamePath, final String searchSuffix) throws IOException {
        if(usingExternalStorage)
            return findAndReadExternalFile(c, folderNamePath, searchSuffix);
        else
            return findAndReadInternalFile(c, folderNamePath, searchSuffix);
    }

    /**
     * Returns the first entry whose name ends with the suffix, compared case-insensitively, or
     * null if the folder is missing or nothing matches; the file itself is not opened. listFiles
     * gives no order guarantee, so with several matches which one is returned is not defined. E.g.
     * suffix ".XML" matches "data.xml".
     */
    private File findAndReadExternalFile(Context c, String folderNamePath, final String searchSuffix) {
        File dir = getExternalDirectory(c, folderNamePath);
        File path = null;
        if (dir.exists()) {
            File files[] = dir.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String filename)
                { return filename.toLowerCase().endsWith(searchSuffix.toLowerCase()); }
            });
            if (files != null && files.length>0) {
                path = files[0];
            }
        }
        return path;
    }

    /**
     * Same matching against the internal folder; getInternalDirectory creates the folder if
     * absent, so the exists check normally passes.
     */
    private File findAndReadInternalFile(Context c, String folderNamePath, final String searchSuffix) {
        File dir = getInternalDirectory(c, folderNamePath);
        File path = null;
        if (dir.exists()) {
            File files[] = dir.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String filename)
                { return filename.toLowerCase().endsWith(searchSuffix.toLowerCase()); }
            });
            if (files != null && files.length>0) {
                path = files[0];
            }
        }
        return path;
    }

    /**
     * Returns the whole file as bytes, or null when it does not exist; read errors propagate as
     * IOException.
     */
    public byte[] readFile(Context c, String folderNamePath, String filename) throws IOException {
        if(usingExternalStorage)
            return readExternalFile(c, folderNamePath, filename);
        else
            return readInternalFile(c, folderNamePath, filename);
    }

    private byte[] readExternalFile(Context c, String folderNamePath, String filename) throws IOException {
        File dir = getExternalDirectory(c, folderNamePath);
        File file = new File(dir, filename);
        if(file.exists())
            return fileToBytes(file);
        else
            return null;
    }

    private byte[] readInternalFile(Context c, String folderNamePath, String filename) throws IOException {
        File dir = getInternalDirectory(c, folderNamePath);
        File file = new File(dir, filename);
        if(file.exists())
            return fileToBytes(file);
        else
            return null;
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1; e.g. a 2500-byte file is read
     * as 1024, 1024 and 452 bytes. The stream is closed in finally even if a read fails.
     */
    private byte[] fileToBytes(File file) throws IOException {
        FileInputStream fis = new FileInputStream(file);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int nRead;
        byte[] data = new byte[1024];

        try {
            //Read from source into buffer
            while ((nRead = fis.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }
        } finally {
            //Close all streams
            fis.close();
        }
        buffer.flush();
        return  buffer.toByteArray();
    }

    /**
     * Checks only that the path exists, which is also true for a directory of that name.
     */
    public boolean fileExists(Context c, String folderNamePath, String filename) throws IOException {
        if(usingExternalStorage)
            return fileExistsExternalFile(c, folderNamePath, filename);
        else
            return fileExistsInternalFile(c, folderNamePath, filename);
    }

    private boolean fileExistsExternalFile(Context c, String folderNamePath, String filename) {
        File dir = getExternalDirectory(c, folderNamePath);
        File file = new File(dir, filename);
        return file.exists();
    }

    private boolean fileExistsInternalFile(Context c, String folderNamePath, String filename) {
        File dir = getInternalDirectory(c, folderNamePath);
        File file = new File(dir, filename);
        return file.exists();
    }

    /**
     * Builds the File without creating or checking it, so callers must handle a missing file.
     */
    public File getFile(Context c, String folderNamePath, String filename) throws IOException {
        if(usingExternalStorage)
            return getExternalFile(c, folderNamePath, filename);
        else
            return getInternalFile(c, folderNamePath, filename);
    }

    public File getExternalFile(Context c, String folderNamePath, String filename) {
        File dir = getExternalDirectory(c, folderNamePath);
        return new File(dir, filename);
    }

    public File getInternalFile(Context c, String folderNamePath, String filename) {
        File dir = getInternalDirectory(c, folderNamePath);
        return new File(dir, filename);
    }

    /**
     * If the external lookup yields null, this instance switches to internal storage for good, so
     * every later dispatching call also goes internal.
     */
    public File getDirectory(Context c, String folderNamePath) {
        File dir = null;
        if(usingExternalStorage)
            dir = getExternalDirectory(c, folderNamePath);
        else
            dir = getInternalDirectory(c, folderNamePath);
        //external failed atempt internal
        if(dir == null && usingExternalStorage) {
            usingExternalStorage = false;
            dir = getInternalDirectory(c, folderNamePath);
        }
        return dir;
    }

    /** Encrypt string. */
    public String encrypt(String str) {
        // UTF-8 bytes are encrypted and Base64-encoded so the result can be stored as text;
        // returns null on padding, block-size or encoding errors.
        try {
            // Encode the string into bytes using utf-8
            byte[] utf8 = str.getBytes("UTF8");

            // Encrypt
            byte[] enc = ecipher.doFinal(utf8);

            // Encode bytes to base64 to get a string
            return new String(Base64.encodeBase64(enc), "UTF8");
        } catch (javax.crypto.BadPaddingException e) {
            Log.e("ENCRYPTION", "encrypt: ", e);
        } catch (IllegalBlockSizeException e) {
            Log.e("ENCRYPTION", "encrypt: ", e);
        } catch (UnsupportedEncodingException e) {
            Log.e("ENCRYPTION", "encrypt: ", e);
        }
        return null;
    }

    /** Decrypt string. */
    public String decrypt(String str) {
        // Reverses encrypt: Base64 to bytes, decrypt, then UTF-8 to text; returns null when
        // decryption throws one of the caught exceptions.
        try {
            // Decode base64 to get bytes
            byte[] dec = Base64.decodeBase64(str);

            // Decrypt
            byte[] utf8 = decipher.doFinal(dec);

            // Decode using utf-8
            return new String(utf8, "UTF8");
        } catch (javax.crypto.BadPaddingException e) {
            Log.e("ENCRYPTION", "decrypt: ", e);
        } catch (IllegalBlockSizeException e) {
            Log.e("ENCRYPTION", "decrypt: ", e);
        } catch (UnsupportedEncodingException e) {
            Log.e("ENCRYPTION", "decrypt: ", e);
        }
        return null;
    }

    public void appendTextToFile(Context ctx, String text, String fileName)
    {
        // Writes to the documents folder on external app storage, using the same directory choice
        // as getExternalDirectory and ignoring usingExternalStorage. Each record starts with a
        // newline, then epoch milliseconds, "->", the local time as yyyy-MM-dd HH-mm-ss and "--->"
        // before the text. Any failure is printed and dropped.
        try {

            File root;
            if (this.isExternalStorageWriteable()) {
                File dirStorageArray[] = ctx.getExternalFilesDirs(Environment.DIRECTORY_DOCUMENTS);
                if (dirStorageArray.length==1){
                    root = dirStorageArray[0];
                } else {
                    root = dirStorageArray[1];
                }
                if ( (root==null) || (!root.canRead()) ) {
                    root = dirStorageArray[0];
                }
            } else {
                root = ctx.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
            }

            File file = new File(root, fileName);
            if (!file.exists()) {
                file.createNewFile();
            }

            // Guava Files.append writes in the platform default charset, so readers of this file
            // must use the same one.
            Files.append("\n" + System.currentTimeMillis() + "->" + new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date()) +  "--->" + text, file, Charset.defaultCharset() );

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void appendEncryptedTextToFile(Context ctx, String text, String fileName)
    {
        // Same folder choice as appendTextToFile, but the file is fileName plus ".encrypted". The
        // leading newline is encrypted along with the record and a plain newline follows each
        // Base64 record, which lets decryptFile treat each line as one record.
        try {

            File root;
            if (this.isExternalStorageWriteable()) {
                File dirStorageArray[] = ctx.getExternalFilesDirs(Environment.DIRECTORY_DOCUMENTS);
                if (dirStorageArray.length==1){
                    root = dirStorageArray[0];
                } else {
                    root = dirStorageArray[1];
                }
                if ( (root==null) || (!root.canRead()) ) {
                    root = dirStorageArray[0];
                }
            } else {
                root = ctx.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
            }

            File file = new File(root, fileName + ".encrypted");
            if (!file.exists()) {
                file.createNewFile();
            }

            String encrypted = encrypt("\n" + System.currentTimeMillis() + "->" + new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date()) + "--->" + text);
            // encrypt returns null on failure; that record is then only logged as missing.
            if(encrypted != null)
                Files.append(encrypted + "\n", file, Charset.defaultCharset());
            else
                Log.i("ENCRYPTION", "appendEncryptedTextToFile: TRYING TO WRITE A NULL STRING!!!");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a .encrypted log into a sibling .decrypted file and returns it; any other file is
     * returned unchanged. String.replace swaps every occurrence, e.g. "app.log.encrypted" becomes
     * "app.log.decrypted".
     */
    public File decryptFile(File in) throws IOException {
        if(!in.getName().endsWith(".encrypted"))
            return in;

        final File out = new File(in.getParent(), in.getName().replace(".encrypted", ".decrypted"));
        if (!out.exists()) {
            out.createNewFile();
        }
        // Truncates any earlier output so repeated calls do not duplicate records.
        Files.asCharSink(out, Charset.defaultCharset()).write("");

        CharSource charSource = Files.asCharSource(in, Charset.defaultCharset());
        charSource.readLines(new LineProcessor<String>() {
            // Each line is decrypted on its own; lines that fail are skipped, and returning true
            // keeps reading to the end. Each decrypted record starts with its own newline, so the
            // output keeps one record per line. An appending sink is opened and closed for every
            // line.
            public boolean processLine(String line) throws IOException {
                String decrypted = decrypt(line);
                if (decrypted != null)
                    Files.asCharSink(out, Charset.defaultCharset(), FileWriteMode.APPEND).write(decrypted);
                return true;
            }
            public String getResult() {
                return null;
            }
        });

        return out;
    }

    /**
     * Same directory choice as getExternalDirectory, fixed to the documents folder where the
     * append methods write.
     */
    public File getLogDirectory(Context ctx)
    {
        File root;
        if (this.isExternalStorageWriteable()) {
            File dirStorageArray[] = ctx.getExternalFilesDirs(Environment.DIRECTORY_DOCUMENTS);
            if (dirStorageArray.length==1){
                root = dirStorageArray[0];
            } else {
                root = dirStorageArray[1];
            }
            if ( (root==null) || (!root.canRead()) ) {
                root = dirStorageArray[0];
            }
        } else {
            root = ctx.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        }
        return root;
    }

    /**
     * Same choice for AppConsts.STORAGE_PHOTOS_DIR; like getLogDirectory it ignores
     * usingExternalStorage and may return null when storage is not writeable.
     */
    public File getPhotoDirectory(Context ctx)
    {
        File root;
        if (this.isExternalStorageWriteable()) {
            File dirStorageArray[] = ctx.getExternalFilesDirs(AppConsts.STORAGE_PHOTOS_DIR);
            if (dirStorageArray.length==1){
                root = dirStorageArray[0];
            } else {
                root = dirStorageArray[1];
            }
            if ( (root==null) || (!root.canRead()) ) {
                root = dirStorageArray[0];
            }
        } else {
            root = ctx.getExternalFilesDir(AppConsts.STORAGE_PHOTOS_DIR);
        }
        return root;
    }
}

/*
 * Singleton for file tasks: deleting a file from a hidden folder under the public Downloads
 * directory, writing and reading small text files in app-private internal storage, and moving a
 * downloaded file into that storage. init must be called with a Context before any method except
 * deleteFile and getHiddenPath, which rely only on Environment and the static path.
 */
package com.lanvofen.app.helper;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;

public class FileHelper {

    private static FileHelper instance;
    private Context context;

    /**
     * Begins and ends with '/', so getHiddenPath can join it between a directory path and a bare
     * filename.
     */
    private static String hiddenPath = "/.lanvofen/.nomedia/";

    public static FileHelper getInstance() {
        if (instance == null) {
            instance = new FileHelper();
        }
        return instance;
    }

    private FileHelper() {
    }

    public void init(Context context) {
        this.context = context;
    }

    /**
     * Deletes from the public Downloads directory plus the hidden path. For example, "a.mp3"
     * becomes ".../Download/.lanvofen/.nomedia/a.mp3". A missing file is ignored.
     */
    public void deleteFile(String filename) {

        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

        File fdelete = new File(path + FileHelper.getHiddenPath(filename));

        if (fdelete.exists()) {
            Log.i("LANVOFEN", "LANVOFEN: Delete File result: " + fdelete.delete());
        }

    }

    /**
     * Writes with MODE_PRIVATE, which replaces any existing file of that name in the app's files
     * directory, and returns false instead of throwing on any error.
     */
    public boolean createFile(String filename, String fileContent) {

        boolean success = false;

        try {

            FileOutputStream fileOutputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
            fileOutputStream.write(fileContent.getBytes());
            fileOutputStream.close();

            success = true;

        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }

        return success;
    }

    /**
     * Returns null when the file is missing or cannot be read. Line breaks are dropped because
     * readLine strips them, so the content "a\nb" comes back as "ab".
     */
    public String readFile(String filename) {

        String result = null;

        try {
            InputStream inputStream = context.openFileInput(filename);

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String line = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }

                inputStream.close();
                result = stringBuilder.toString();
            }
        } catch (FileNotFoundException e) {
            Log.e("ContentValues", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("ContentValues", "Can not read file: " + e.toString());
        }

        return result;
    }


    /**
     * Points into the same directory that openFileOutput and openFileInput use, so a file moved
     * here can then be read by readFile.
     */
    public File getInternalFile(String filename) {

        return new File(context.getFilesDir() + "/" + filename);
    }


    public static String getHiddenPath(String filename) {
        return hiddenPath + filename;
    }


    public void moveFileFromDownloadsToInternalFolder(String originFileURI, String internalFilename) {


        URI originFileLocation = URI.create(originFileURI);


        File originFile = new File(originFileLocation);
        File destinationFile = getInternalFile(internalFilename);

        moveFile(originFile, destinationFile);
    }



    /**
     * Copies the bytes and then deletes the source; a failed copy keeps the source. The streams are
     * closed again in finally, which has no effect after an earlier close.
     */
    private void moveFile(File fromFile, File toFile) {

        InputStream inStream = null;
        OutputStream outStream = null;
        boolean copied = false;

        try {

            inStream = new FileInputStream(fromFile);
            outStream = new FileOutputStream(toFile);

            // Copies in 1 KB chunks; read returns -1 at end of file, which ends the loop.
            byte[] buffer = new byte[1024];

            int length;
            //copy the file content in bytes
            while ((length = inStream.read(buffer)) > 0){

                outStream.write(buffer, 0, length);

            }

            inStream.close();
            outStream.close();
            copied = true;

            //delete the original file
            if(fromFile != null)
                fromFile.delete();


        } catch(Exception e){

            e.printStackTrace();

        } finally {

            try {

                if(inStream != null)
                    inStream.close();

                if(outStream != null)
                    outStream.close();

                // copied is set only after both streams have closed without error, so the source
                // is deleted here only when the copy completed.
                if(fromFile != null && copied)
                    fromFile.delete();

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }



}

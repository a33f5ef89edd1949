/*
 * Static handlers that carry out file commands and answer them with JsCommand replies: text files
 * go through FileHelper, bundled text is read from the app's assets, and base64 images are written
 * into the shared Pictures directory. The text and delete handlers return their JsCommand for the
 * caller to send. storeBase64ImageToFile instead sends its own reply through ApiExecutor, because
 * on older Android versions the save runs only after a storage-permission callback. Most replies
 * carry the file name or a success flag first.
 */
package com.lanvofen.app.api;

import android.content.ContentValues;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import com.lanvofen.app.HypnoApplication;
import com.lanvofen.app.helper.ActivityHelper;
import com.lanvofen.app.helper.FileHelper;
import com.lanvofen.app.helper.PermisionHelper;
import com.lanvofen.app.model.JsCommand;
import com.lanvofen.app.model.NativeCommand;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.greenrobot.eventbus.EventBus;

public class FileAPI {

    /**
     * Reply is [fileName, result], with result being whatever boolean createFile returns.
     */
    public static JsCommand storeStringToFile(NativeCommand cmd) throws Exception {
        String fileName = (String) cmd.methodParameters[0];
        String content = (String) cmd.methodParameters[1];
        boolean result = FileHelper.getInstance().createFile(fileName, content);
        JsCommand jsCommand = cmd.getJsCommand();
        jsCommand.getParams().add(fileName);
        jsCommand.getParams().add(result);
        return jsCommand;
    }

    /**
     * Reply is [fileName, content], with content passed on exactly as readFile returns it.
     */
    public static JsCommand loadStringFromFile(NativeCommand cmd) throws Exception {
        String fileName = (String) cmd.methodParameters[0];
        String content = FileHelper.getInstance().readFile(fileName);

        JsCommand jsCommand = cmd.getJsCommand();
        jsCommand.getParams().add(fileName);
        jsCommand.getParams().add(content);
        return jsCommand;
    }

    /**
     * Replies [false, "NOT_FOUND"] for a missing file, [false, "PERMISSION_DENIED"] when the file
     * still exists after delete, otherwise [true]; success is judged by checking existence again,
     * not by delete's return value.
     */
    public static JsCommand deleteFile(NativeCommand cmd) throws Exception {
        String fileName = (String) cmd.methodParameters[0];
        JsCommand jsCommand = cmd.getJsCommand();
        File file = FileHelper.getInstance().getInternalFile(fileName);

        if (!file.exists()) {
            jsCommand.getParams().add(false);
            jsCommand.getParams().add("NOT_FOUND");
        } else {

            file.delete();
            if (file.exists()) {
                jsCommand.getParams().add(false);
                jsCommand.getParams().add("PERMISSION_DENIED");

            } else {
                jsCommand.getParams().add(true);
            }
        }


        return jsCommand;
    }

    /**
     * Opens the asset "name.extension", e.g. ("config", "json") opens "config.json". A missing
     * asset is logged, result stays null and the reply is [fileName, null], with the name given
     * without its extension.
     */
    public static JsCommand loadStringFromBundle(NativeCommand cmd) throws Exception {
        String fileName = (String) cmd.methodParameters[0];
        String fileExtension = (String) cmd.methodParameters[1];
        AssetManager assetManager = ActivityHelper.getInstance().getActivity().getAssets();
        InputStream inputStream;
        String result = null;
        try {
            inputStream = assetManager.open(fileName + "." + fileExtension);
            if (inputStream != null) {
                StringBuilder stringBuilder = new StringBuilder();
                BufferedReader bufferedReader = null;
                try {
                    bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                    String receiveString = "";
                    // readLine drops line terminators and nothing is added back, so "a\nb" comes
                    // back as "ab".
                    while ((receiveString = bufferedReader.readLine()) != null) {
                        stringBuilder.append(receiveString);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (bufferedReader != null) {

                            bufferedReader.close();
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // A read failure partway through still returns the lines read before it, since the
                // builder is kept.
                result = stringBuilder.toString();
            }
        } catch (IOException e) {
            Log.d(EventBus.TAG, e.getMessage());
        }


        JsCommand jsCommand = cmd.getJsCommand();
        jsCommand.getParams().add(fileName);
        jsCommand.getParams().add(result);
        return jsCommand;
    }


    /**
     * Store a base64 encoded image to the file system
     */
    public static void storeBase64ImageToFile(NativeCommand cmd) throws Exception {
        // Parameters are [fileName, data URL content, optional format]; with only two parameters
        // the format defaults to "png".
        String fileName = (String) cmd.methodParameters[0];
        String content = (String) cmd.methodParameters[1];

        String format = "png";
        if (cmd.methodParameters.length >= 3) {
            format = (String) cmd.methodParameters[2];
        }

        JsCommand jsCommand = cmd.getJsCommand();
        // A separate variable is needed because format is reassigned above and anonymous classes
        // may only capture effectively final locals.
        String finalFormat = format;
        // From Android 10 (Q) on, the image is saved at once; older versions first request storage
        // permission, saving on grant or replying [false, "PERMISSION_DENIED"] on denial.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveImage(jsCommand, content, fileName, finalFormat);
        } else {
            PermisionHelper.getInstance().requestStoragePermission(new Runnable() {
                @Override
                public void run() {
                    FileAPI.saveImage(jsCommand, content, fileName, finalFormat);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    FileAPI.readWritePermissionFailed(jsCommand);
                }
            });
        }

    }

    /**
     * Sends the reply itself, since this runs from a permission callback with no caller to return
     * to.
     */
    private static void readWritePermissionFailed(JsCommand jsCommand) {
        jsCommand.getParams().add(false);
        jsCommand.getParams().add("PERMISSION_DENIED");
        ApiExecutor.getInstance().executeCommand(jsCommand);
    }

    private static void readWritePermissionFailedGranted(JsCommand jsCommand, Bitmap bitmap, String fileName, String finalFormat, String error) {
    }

    /**
     * content must contain a comma, as in "data:image/png;base64,AAAA"; the part after the first
     * comma is decoded and written byte for byte, so the file keeps the original encoding whatever
     * its name says.
     */
    private static void saveImage(JsCommand jsCommand,
                                  String content,
                                  String fileName,
                                  String fileType
    ) {
        byte[] decodedString = Base64.decode(content.split(",")[1], Base64.DEFAULT);
        BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
        File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File imageFile = new File(picturesDir, fileName);
        String errorMessage;

        try {
            // Names that resolve outside Pictures, e.g. "../x.png", become an IOException so they
            // share the normal error reply.
            if (!isInsideDirectory(picturesDir, imageFile)) {
                throw new IOException("Invalid file name: " + fileName);
            }
            // try-with-resources closes the stream even when write throws.
            try (FileOutputStream out = new FileOutputStream(imageFile)) {
                out.write(decodedString);
                out.flush();
            }
            errorMessage = null;
        } catch (IOException e) {
            errorMessage = e.getLocalizedMessage();
            e.printStackTrace();
        }

        // Asks the media scanner to index the path so galleries can list it; the completion
        // listener only logs.
        MediaScannerConnection.scanFile(HypnoApplication.mainActivity.getApplicationContext(),
                new String[]{imageFile.getAbsolutePath()},
                null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.d("lanvofen", "onScanCompleted");
                    }
                });


        // Reply is [true] on success, or [false, message] from the caught IOException.
        jsCommand.getParams().add(errorMessage == null);
        if (errorMessage != null) {
            jsCommand.getParams().add(errorMessage);
        }
        ApiExecutor.getInstance().executeCommand(jsCommand);
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing; adding the separator keeps
     * a sibling such as "Pictures2" from matching "Pictures", and the base directory itself is not
     * counted as inside.
     */
    private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(basePath + File.separator);
    }

    /**
     * DATE_ADDED is in seconds (milliseconds / 1000) while DATE_TAKEN, set only from Android 10
     * on, stays in milliseconds.
     */
    private static ContentValues contentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/png");

        contentValues.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            contentValues.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        }
        return contentValues;
    }

    /**
     * PNG is lossless, so the quality value 100 has no effect; a null stream is skipped, and any
     * exception is printed rather than thrown.
     */
    private static void saveImageToStream(Bitmap bitmap, OutputStream outputStream) {
        if (outputStream != null) {
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public enum FileType {
        PNG, JPG
    }


}

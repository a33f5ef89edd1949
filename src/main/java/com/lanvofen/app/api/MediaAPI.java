/*
 * Handles a JavaScript request to pick and crop an image by asking for media and storage
 * permissions first. When they are granted the command goes to the main activity's gallery picker;
 * when denied, JS is answered false with "PERMISSION_DENIED".
 */
package com.lanvofen.app.api;

import com.lanvofen.app.HypnoApplication;
import com.lanvofen.app.helper.PermisionHelper;
import com.lanvofen.app.model.JsCommand;
import com.lanvofen.app.model.NativeCommand;

public class MediaAPI
{
    public void cropImageFromCameraOrGallery(final NativeCommand command)
    {

           PermisionHelper.getInstance().requestMediaAndStoragePermission(new Runnable() {
               @Override
               public void run() {
                   cropImagePermissionsGranted(command);
               }
           }, new Runnable() {
               @Override
               public void run() {
                   cropImagePermissionsDenied(command);
               }
           });

    }

    public void cropImagePermissionsGranted(NativeCommand command)
    {
        // No answer is sent here; the command travels with the request to pickFromGallery.
        HypnoApplication.mainActivity.pickFromGallery(command);
    }

    public void cropImagePermissionsDenied(NativeCommand command)
    {
        JsCommand jsCmd = command.getJsCommand();
        jsCmd.getParams().add(false);
        jsCmd.getParams().add("PERMISSION_DENIED");
        ApiExecutor.getInstance().executeCommand(jsCmd);
    }
}

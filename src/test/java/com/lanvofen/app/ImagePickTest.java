/*
 * Tests the call that lets the page pick an image from the camera or gallery through the cropper
 * library and get it back as a PNG data URI. pick sends the command and returns the intent the
 * activity started for a result. picked writes a real PNG of a chosen size, returns a cropper
 * result for it to the activity, runs the queued main-thread work and returns the reply's
 * parameters. The results show large images scaled down to 1120 pixels wide with their aspect
 * kept, small ones left as they are, and the paths for bad data, denied permissions and a
 * cancelled pick.
 */
package com.lanvofen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Base64;

import com.canhub.cropper.CropImage;
import com.canhub.cropper.CropImageActivity;
import com.canhub.cropper.CropImageOptions;
import com.lanvofen.app.host.AppHost;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;

public class ImagePickTest extends AppTest {

    private static Intent pick(AppHost host) {
        host.send(command("JsCropImageFromCameraOrGallery", "cb"));
        // Each started intent is taken once, so every pick must be answered by exactly one result
        // before the next pick.
        return shadowOf(host.activity).getNextStartedActivityForResult().intent;
    }

    /** The cropper returns this picked image. */
    private static JSONArray picked(AppHost host, Intent cropper, int width, int height) throws Exception {
        // A blank bitmap of the requested size is written as PNG to the cache, so the app reads a
        // real image file.
        File image = new File(host.app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return picked(host, cropper, image, width, height);
    }

    private static JSONArray picked(AppHost host, Intent cropper, File image, int width, int height) {
        CropImage.ActivityResult result = new CropImage.ActivityResult(null, Uri.fromFile(image), null,
                new float[8], new Rect(0, 0, width, height), 0, new Rect(0, 0, width, height), 1);
        // The result travels in the extra the cropper uses, as if the cropper activity had
        // returned it.
        shadowOf(host.activity).receiveResult(cropper, Activity.RESULT_OK, new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, result));
        // Queued main-thread work has to run before the reply exists.
        host.idle();
        return host.reply("cb").params;
    }

    private static Bitmap decode(String dataUri) {
        assertTrue(dataUri.startsWith("data:image/png;base64,"));
        // Strips the data URI prefix and decodes the base64 rest into a bitmap for checking its
        // size.
        byte[] png = Base64.decode(dataUri.substring("data:image/png;base64,".length()), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    @Test
    public void pickedImageComesBackAsAPngDataUriAtMost1120Pixels() throws Exception {
        AppHost host = AppHost.launch();
        // With both permissions granted up front, the pick starts the cropper at once without a
        // permission prompt.
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);

        Intent cropper = pick(host);
        assertEquals(CropImageActivity.class.getName(), cropper.getComponent().getClassName());
        CropImageOptions options = cropper.getBundleExtra(CropImage.CROP_IMAGE_EXTRA_BUNDLE).getParcelable(CropImage.CROP_IMAGE_EXTRA_OPTIONS);
        // The cropper is asked to offer both the gallery and the camera.
        assertTrue(options.imageSourceIncludeGallery && options.imageSourceIncludeCamera);

        // 2240x1680 is scaled by half to 1120x840, keeping the 4:3 ratio.
        JSONArray large = picked(host, cropper, 2240, 1680);
        assertEquals(true, large.get(0));
        Bitmap scaled = decode(large.getString(1));
        assertEquals(1120, scaled.getWidth());
        assertEquals(840, scaled.getHeight());

        // 300x200 is already within the limit and comes back unchanged.
        Bitmap small = decode(picked(host, pick(host), 300, 200).getString(1));
        assertEquals(300, small.getWidth());
        assertEquals(200, small.getHeight());

        ShadowBitmapFactory.setAllowInvalidImageData(false); // the device decodes only real images
        File notAnImage = new File(host.app.getCacheDir(), "notes.png");
        Files.write(notAnImage.toPath(), "not an image".getBytes());
        // Bytes that are not an image answer false with the decoding error message.
        assertEquals("[false,\"IMAGE DECODING UNSUCCESSFUL\"]", picked(host, pick(host), notAnImage, 300, 200).toString());
    }

    @Test
    public void cancelledPickAndDeniedPermissionAnswerFalse() {
        AppHost host = AppHost.launch();
        host.send(command("JsCropImageFromCameraOrGallery", "cb"));
        // Without grants, the call first asks for the camera and then for media images, in that
        // order.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES),
                Arrays.asList(shadowOf(host.activity).getLastRequestedPermission().requestedPermissions));
        host.answerPermissionRequest(false);
        // Denying answers false with PERMISSION_DENIED, and no cropper is started.
        assertEquals("[false,\"PERMISSION_DENIED\"]", host.reply("cb").params.toString());

        host.send(command("JsCropImageFromCameraOrGallery", "cb"));
        host.answerPermissionRequest(true);
        ShadowActivity.IntentForResult cropper = shadowOf(host.activity).getNextStartedActivityForResult();
        // A cancelled cropper with no data answers false with IMAGE RESULT UNSUCCESSFUL.
        shadowOf(host.activity).receiveResult(cropper.intent, Activity.RESULT_CANCELED, null);
        host.idle();
        assertEquals("[false,\"IMAGE RESULT UNSUCCESSFUL\"]", host.reply("cb").params.toString());
    }
}

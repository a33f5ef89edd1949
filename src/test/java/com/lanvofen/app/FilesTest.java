/*
 * Checks the page's calls that store, load and delete text files, read files bundled with the app,
 * and save a base64 image into the shared Pictures folder. Each answer call compares the reply's
 * parameters as JSON text.
 */
package com.lanvofen.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Environment;
import android.util.Base64;

import com.lanvofen.app.host.AppHost;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class FilesTest extends AppTest {

    /**
     * PNG bytes that the image test re-encodes into a data URI and expects back unchanged on disk.
     */
    private static final byte[] PNG = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", Base64.DEFAULT);

    @Test
    public void textFilesAreStoredLoadedAndDeleted() {
        AppHost host = AppHost.launch();
        // Storing answers the file name and true, and loading then returns the stored text.
        assertEquals("[\"notes.txt\",true]", answer(host, "JsStoreStringFile", "notes.txt", "first line"));
        assertEquals("[\"notes.txt\",\"first line\"]", answer(host, "JsLoadStringFile", "notes.txt"));

        assertEquals("[true]", answer(host, "JsDeleteFile", "notes.txt"));
        // A second delete of the same file answers false with NOT_FOUND, and loading it afterwards
        // yields null.
        assertEquals("[false,\"NOT_FOUND\"]", answer(host, "JsDeleteFile", "notes.txt"));
        assertEquals("[\"notes.txt\",null]", answer(host, "JsLoadStringFile", "notes.txt"));
    }

    @Test
    public void bundledFilesAreLoadedByNameAndExtension() {
        AppHost host = AppHost.launch();
        // A bundled file is named by base name and extension apart; a missing one answers null
        // rather than an error.
        assertEquals("[\"welcome\",\"{\\\"cards\\\":[\\\"sun\\\",\\\"moon\\\"]}\"]", answer(host, "JsLoadStringFileFromBundle", "welcome", "json"));
        assertEquals("[\"missing\",null]", answer(host, "JsLoadStringFileFromBundle", "missing", "json"));
    }

    @Test
    public void base64ImageLandsInPicturesUnderItsName() throws Exception {
        AppHost host = AppHost.launch();
        // NO_WRAP keeps the encoded data on a single line inside the data URI.
        String dataUri = "data:image/png;base64," + Base64.encodeToString(PNG, Base64.NO_WRAP);

        assertEquals("[true]", answer(host, "JsStoreBase64Image", "card.png", dataUri));
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        assertArrayEquals(PNG, Files.readAllBytes(new File(pictures, "card.png").toPath()));

        // A name that climbs out with ../ is refused with false and a message, and nothing is
        // written in the folder above Pictures.
        host.send(command("JsStoreBase64Image", "cb", "../card.png", dataUri));
        AppHost.Reply escape = host.reply("cb");
        assertEquals(false, escape.params.get(0));
        assertEquals("Invalid file name: ../card.png", escape.params.getString(1));
        assertFalse(new File(pictures.getParentFile(), "card.png").exists());
    }
}

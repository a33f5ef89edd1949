/*
 * Checks runtime permissions and, when they are missing, asks for them by posting an EventBus
 * request, then runs the caller's callbacks when the answer comes back as an event. Each request
 * method first stores its two callbacks in shared fields, then either runs the grant callback at
 * once or posts the request. onEventMainThread runs the stored grant or deny callback for any of
 * the three granted or denied event pairs. init must supply a Context before any request on
 * Android 6 or later, because every check there goes through it.
 */
package com.lanvofen.app.helper;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.lanvofen.app.model.EventType;
import com.lanvofen.app.model.MessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PermisionHelper {

    private static PermisionHelper instance;
    /**
     * Set by init; every request method calls checkSelfPermission on it from Android 6 on, so it
     * must not be null then.
     */
    private Context context;
    /**
     * Callbacks of the latest request; each request method overwrites both, even while an earlier
     * request is still waiting for its answer.
     */
    private Runnable onPermissionGranted;
    private Runnable onPermissionDenied;

    public static PermisionHelper getInstance() {
        if (instance == null) {
            instance = new PermisionHelper();
        }
        return instance;
    }

    private PermisionHelper() {
        // Registered at construction, so the singleton receives events from its first getInstance
        // call on.
        EventBus.getDefault().register(this);
    }

    public void init(Context _context) {
        context = _context;
    }

    @Subscribe
    public void onEventMainThread(MessageEvent event) {

        // Only granted versus denied matters here, not which permission the event is for, so a
        // record-audio answer runs the callbacks of a storage request if that request was the
        // latest.
        if (event.getType() == EventType.writeReadPermissionGranted) {
            // Read into a local once, so the null check and the run use the same reference even if
            // the field changes meanwhile.
            Runnable _onPermissionGranted = this.onPermissionGranted;
            if (_onPermissionGranted != null) {
                _onPermissionGranted.run();
            }
        } else if (event.getType() == EventType.writeReadPermissionDenied) {
            Runnable _onPermissionDenied = this.onPermissionDenied;
            if (_onPermissionDenied != null) {
                _onPermissionDenied.run();
            }
        } else if (event.getType() == EventType.recordAudioPermissionGranted) {
            Runnable _onPermissionGranted = this.onPermissionGranted;
            if (_onPermissionGranted != null) {
                _onPermissionGranted.run();
            }
        } else if (event.getType() == EventType.recordAudioPermissionDenied) {
            Runnable _onPermissionDenied = this.onPermissionDenied;
            if (_onPermissionDenied != null) {
                _onPermissionDenied.run();
            }
        }else if (event.getType() == EventType.mediaAndReadPermissionGranted) {
            Runnable _onPermissionGranted = this.onPermissionGranted;
            if (_onPermissionGranted != null) {
                _onPermissionGranted.run();
            }
        } else if (event.getType() == EventType.mediaAndReadPermissionDenied) {
            Runnable _onPermissionDenied = this.onPermissionDenied;
            if (_onPermissionDenied != null) {
                _onPermissionDenied.run();
            }
        }


    }

    /**
     * Callbacks are stored before checking. If already granted, the grant callback runs at once on
     * the caller's thread, so it must be non-null. Otherwise a request event is posted and the
     * outcome arrives later through onEventMainThread. Below Android 6 there are no runtime
     * permissions. From Android 13 on, legacy storage access is never granted; the media library's
     * audio is read with READ_MEDIA_AUDIO.
     */
    public void requestStoragePermission(Runnable _onPermissionGranted, Runnable _onPermissionDenied) {
        this.onPermissionGranted = _onPermissionGranted;
        this.onPermissionDenied = _onPermissionDenied;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Only READ_MEDIA_AUDIO is checked here; the write permission plays no part from
                // Android 13 on.
                if (context.checkSelfPermission(Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    _onPermissionGranted.run();
                } else {
                    EventBus.getDefault().post(new MessageEvent(EventType.requestReadWritePermission));
                }
            } else {
                // Both write and read must already be granted; if either one is missing, the
                // single request event is posted.
                if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    _onPermissionGranted.run();
                } else {
                    EventBus.getDefault().post(new MessageEvent(EventType.requestReadWritePermission));
                }
            }
        } else {
            _onPermissionGranted.run();
        }
    }

    /**
     * Needs both read storage (READ_MEDIA_IMAGES from Android 13 on) and camera. If either is
     * missing, a single combined request is posted.
     */
    public void requestMediaAndStoragePermission(Runnable _onPermissionGranted, Runnable _onPermissionDenied) {
        this.onPermissionGranted = _onPermissionGranted;
        this.onPermissionDenied = _onPermissionDenied;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On Android 13 and later, image read access replaces external storage read, and
                // the camera is still required.
                if (context.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED &&
                        context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    _onPermissionGranted.run();
                } else {
                    EventBus.getDefault().post(new MessageEvent(EventType.requestMediaAndReadPermission));
                }
            } else {
                if (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    _onPermissionGranted.run();
                } else {
                    EventBus.getDefault().post(new MessageEvent(EventType.requestMediaAndReadPermission));
                }
            }
        } else {
            _onPermissionGranted.run();
        }
    }

    /**
     * Same pattern for the microphone, with one permission check from Android 6 on; the answer
     * comes back as a record-audio event that onEventMainThread handles.
     */
    public void requestRecordAudioPermission(Runnable _onPermissionGranted, Runnable _onPermissionDenied) {
        this.onPermissionGranted = _onPermissionGranted;
        this.onPermissionDenied = _onPermissionDenied;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED) {
                // Runs on the caller's thread, so _onPermissionGranted must not be null when the
                // permission is already held; _onPermissionDenied is only stored.
                _onPermissionGranted.run();
            } else {
                EventBus.getDefault().post(new MessageEvent(EventType.requestRecordAudioPermission));
            }

        } else {
            _onPermissionGranted.run();
        }
    }

}

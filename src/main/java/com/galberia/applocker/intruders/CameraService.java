/*
 * Handles each start request once. It picks a camera from the extras, opens it, starts a preview
 * to a texture, and takes one JPEG picture. The picture callback writes the file and sets the
 * flag, then releases the camera and ends that request. Any exception on the way releases the
 * camera and ends the request instead. Every path ends with stopSelf and its own start id, so the
 * service lives only while a picture is pending.
 */
package com.galberia.applocker.intruders;

import android.app.Service;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Environment;
import android.os.IBinder;

import net.grandcentrix.tray.AppPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes one photo without showing anything and saves it in the hidden intruder folder as
 * "time:>:>:>app name:>:>:>lock.jpg", the name IntruderListFragment parses. Then it sets the
 * "new" flag for the badge on the intruder menu icon and stops. With no camera it just stops.
 */
public class CameraService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // The extra "Front_Request" defaults to false, which means the first camera.
        int cameraId = findCamera(intent.getBooleanExtra("Front_Request", false));
        if (cameraId < 0) {
            stopSelf(startId);
            return Service.START_NOT_STICKY;
        }
        // The three parts are joined by ":>:>:>" so that the list screen can split them. A missing
        // "lock" extra gives 0, and a missing app name appears as the text "null".
        final String name = System.currentTimeMillis() + ":>:>:>" + intent.getStringExtra("app_name")
                + ":>:>:>" + intent.getIntExtra("lock", 0) + ".jpg";
        Camera camera = null;
        try {
            camera = Camera.open(cameraId);
            Camera.Parameters parameters = camera.getParameters();
            // JPEG quality ranges from 0 to 100; without the extra it is 100.
            parameters.setJpegQuality(intent.getIntExtra("Quality_Mode", 100));
            camera.setParameters(parameters);
            // A picture needs a running preview, which here goes to a texture nobody shows.
            camera.setPreviewTexture(new SurfaceTexture(0));
            camera.startPreview();
            // takePicture returns at once. On success the camera is released and the service
            // stopped only inside this callback, not here.
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    savePhoto(data, name);
                    // The camera is released before stopping, so other apps can open it again.
                    camera.release();
                    // stopSelf with a start id stops the service only if no newer start request
                    // has arrived, so overlapping requests each finish their own picture.
                    stopSelf(startId);
                }
            });
        } catch (Exception e) {
            // The camera may be in use by another app.
            e.printStackTrace();
            if (camera != null)
                camera.release();
            stopSelf(startId);
        }
        // Not sticky: if the process is killed, the service is not restarted with a null intent.
        return Service.START_NOT_STICKY;
    }

    /**
     * The front camera when asked for and present, else the first one; -1 when there is none.
     */
    private int findCamera(boolean front) {
        // For example, a device with a back camera only and front asked for finds no front camera
        // in the loop and returns 0.
        int count = Camera.getNumberOfCameras();
        if (front) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < count; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                    return i;
            }
        }
        // Also the fallback when front was asked for but no camera faces front.
        return count > 0 ? 0 : -1;
    }

    private void savePhoto(byte[] jpeg, String name) {
        // The leading dot gives a folder named ".<package name>_intruders", which file browsers
        // treat as hidden.
        File dir = new File(Environment.getExternalStorageDirectory(), "." + getPackageName() + "_intruders");
        // If the folder cannot be made, opening the file throws a FileNotFoundException. That is
        // an IOException, so it is caught below and the flag stays unset.
        dir.mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(new File(dir, name));
            out.write(jpeg);
            out.close();
            // The badge flag is set only after the photo was fully written.
            new AppPreferences(getApplicationContext()).put("new", true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

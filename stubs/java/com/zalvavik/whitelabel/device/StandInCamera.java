/*
 * Stand-in for the device camera, which cannot be rebuilt here. Its "lens" is a folder,
 * <app external files>/camera: the newest picture there is the frame the camera sees now, and the
 * newest .mp4 there is what a recording captures. The QR scanner and the video recorder read
 * their frames and clips from it; everything they do with them is real.
 */
package com.zalvavik.whitelabel.device;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StandInCamera {

    private StandInCamera() {
    }

    public static File getFolder(Context context) {
        File folder = new File(context.getExternalFilesDir(null), "camera");
        folder.mkdirs();
        return folder;
    }

    /**
     * The current frame; null while nothing is in front of the camera.
     */
    public static Bitmap captureFrame(Context context) {
        File frame = newest(context, ".png", ".jpg", ".jpeg");
        if (frame == null) {
            return null;
        }
        try (InputStream in = new BufferedInputStream(new FileInputStream(frame))) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Writes the recorded clip to output; false when the camera has no clip to give.
     */
    public static boolean record(Context context, File output) throws IOException {
        File clip = newest(context, ".mp4");
        if (clip == null) {
            return false;
        }
        try (InputStream in = new FileInputStream(clip); OutputStream out = new FileOutputStream(output)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        return true;
    }

    private static File newest(Context context, String... extensions) {
        File newest = null;
        File[] files = getFolder(context).listFiles();
        if (files != null) {
            for (File file : files) {
                for (String extension : extensions) {
                    if (file.getName().toLowerCase().endsWith(extension)
                            && (newest == null || file.lastModified() >= newest.lastModified())) {
                        newest = file;
                    }
                }
            }
        }
        return newest;
    }
}

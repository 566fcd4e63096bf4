/*
 * Wraps a gallery picker and a camera picker from the multipicker library for one fragment, and
 * turns the chosen picture into a small thumbnail. The caller starts a pick with pickFromGallery
 * or takePhoto, then forwards the returned Intent to handleGalleryResult or handleCameraResult,
 * which submits it to the matching picker. The library then calls onImagesChosen with the picked
 * images. That method keeps the first image's path, builds a 160 by 160 thumbnail turned to match
 * its EXIF orientation, and stores that thumbnail as base64. It then empties the picker's Pictures
 * folder and hands the bitmap and path to the PickerCallback.
 */
package com.obromex.ubi.utils;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.kbeanie.multipicker.api.CameraImagePicker;
import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.kbeanie.multipicker.api.exceptions.PickerException;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ImagePickerHelper implements ImagePickerCallback {
    private ImagePicker imagePicker;
    private CameraImagePicker cameraImagePicker;
    /**
     * Both start empty. They hold the last chosen image's path and its base64 thumbnail until the
     * next pick or a setter replaces them.
     */
    private String originalPath = "";
    private String encodedImage = "";
    private PickerCallback listener;
    private Fragment fragment;
    private ImagePickerCallback callback = this;

    public ImagePickerHelper(Fragment fragment, PickerCallback listener) {
        this.fragment = fragment;
        this.listener = listener;
        imagePicker = new ImagePicker(fragment);
        cameraImagePicker = new CameraImagePicker(fragment);
    }


    public void pickFromGallery() {
        imagePicker.setImagePickerCallback(callback);
        imagePicker.pickImage();
    }

    public void takePhoto() {
        cameraImagePicker.setImagePickerCallback(callback);
        cameraImagePicker.pickImage();
    }

    /**
     * Pass the Intent from the fragment's activity result for a gallery pick here. If the picker
     * field is null, a new picker is built on the given fragment so the result can still be
     * submitted.
     */
    public void handleGalleryResult(Intent data, Fragment fragment) {
        if (imagePicker == null) {
            imagePicker = new ImagePicker(fragment);
        }
        imagePicker.submit(data);
    }

    public void handleCameraResult(Intent data, Fragment fragment) {
        if (cameraImagePicker == null) {
            cameraImagePicker = new CameraImagePicker(fragment);
        }
        cameraImagePicker.submit(data);
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public String getEncodedImage() {
        return encodedImage;
    }

    public void setEncodedImage(String encodedImage) {
        this.encodedImage = encodedImage;
    }

    public void setOriginalPath(String originalPath) {
        this.originalPath = originalPath;
    }

    @Override
    public void onImagesChosen(List<ChosenImage> images) {
        // Only the first image is used. A null or empty list ends the call without notifying the
        // listener.
        if (images == null || images.isEmpty()) {
            return;        }
        ChosenImage chosenImage = images.get(0);
        if (fragment == null || chosenImage == null) {
            return;
        }

        originalPath = chosenImage.getOriginalPath();
        Bitmap bmp = null;
        try {
            // The path is turned into a file URI for decoding, then cropped to 160 by 160 pixels.
            // OPTIONS_RECYCLE_INPUT lets ThumbnailUtils recycle the full decoded bitmap.
            bmp = ThumbnailUtils.extractThumbnail(MapIconUtils.decodeSampledBitmap(Uri.parse("file://" + chosenImage.getOriginalPath())),
                    160, 160, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            ExifInterface exif = new ExifInterface(chosenImage.getOriginalPath());
            // A missing tag defaults to 1, the normal orientation. Only the 90 and 180 degree
            // values are rotated; any other value leaves the thumbnail as decoded.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    bmp = MapIconUtils.rotateBitmap(bmp, 90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    bmp = MapIconUtils.rotateBitmap(bmp, 180);
                    break;
                default:
                    break;
            }
            // Encoding runs after rotation, so the stored base64 matches the bitmap later given to
            // onImageReady.
            encodedImage = UbiTextUtils.bitmapToBase64(bmp);
        }
        catch (IOException e) {
            Log.e("Modus", e.toString());
            listener.onImageError(null);
        }

        // Clear the picker's temporary files: its copies and camera photos, in the folder it saves
        // pictures to by default
        File move = null;
        // Resolves the app's external Pictures directory through the picker library. If that
        // throws, move stays null and nothing is deleted.
        try {
            move = new File(com.kbeanie.multipicker.utils.FileUtils.getExternalFilesDirectory(Environment.DIRECTORY_PICTURES, fragment.getContext()));
        } catch (PickerException e) {
            Log.e("Modus", e.toString());
        }
        if (move != null && move.isDirectory())
        {
            String[] children = move.list();
            for (int i = 0; i < children.length; i++)
            {
                // The entries are deleted first because the directory itself can only be removed
                // once it is empty.
                new File(move, children[i]).delete(); 
            }
        }
        if (move != null) {
            move.delete();
        }

        listener.onImageReady(bmp, originalPath);
    }

    @Override
    public void onError(String s) {
        // The library's error message is passed through unchanged.
        listener.onImageError(s);
    }

    public interface PickerCallback {
        void onImageReady(Bitmap bmp, String url);

        void onImageError(String message);
    }

}

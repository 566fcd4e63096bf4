/*
 * Builds the map marker bitmap for a car from a driver photo and a status string, and holds small
 * helpers that turn data into resources or pixels. The marker is built in layers: a white shape
 * and the square-cropped photo are each clipped by the marker mask with DST_IN, stacked, and then
 * drawn onto a status-coloured car background. A status badge may be added on top. Helpers pick
 * drawables, colours or labels from status, area and road statistics, load or decode photos, and
 * convert dp to pixels.
 */
package com.obromex.ubi.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obromex.dd.UBIApplication;
import com.obromex.dd.networking.model.AreaStats;
import com.obromex.dd.networking.model.RoadStats;
import com.selective.drive.R;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Map;

public class MapIconUtils {


    /**
     * Status selection is split between two kinds of matching: the background comes from an
     * exact-case switch, while the badge checks ignore case. So "Parked_With_Alert" gets the grey
     * background but still gets the alert badge.
     */
    public static Bitmap createMarkerBitmap(Bitmap avatar, String carStatus) {
        // Worked example: with a 100 px wide mask, the stacked photo is drawn 14 px right and
        // down, and the badge is drawn at x = round(0.788 × 100) = 79.
        final float overlayOffset = .14F;
        final double statusPosition = .788;

        Bitmap mask = BitmapFactory.decodeResource(UBIApplication.getAppContext().getResources(), R.drawable.marker_car_mask);

        if (avatar == null) {
            avatar = BitmapFactory.decodeResource(UBIApplication.getAppContext().getResources(), R.drawable.person_placeholder);
        }

        Bitmap seatPhoto = cropToSquare(avatar);
        // Scaling to exactly the mask size lets the later DST_IN passes line up pixel for pixel
        // with the mask.
        Bitmap photo = Bitmap.createScaledBitmap(seatPhoto, mask.getWidth(), mask.getHeight(), false);


        Bitmap background = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);

        Bitmap mutableBitmap = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas maskHack = new Canvas(mutableBitmap);
        maskHack.drawColor(Color.WHITE);
        // white shape cut by the marker mask, drawn under the photo
        maskHack.drawBitmap(mutableBitmap, 0, 0, null);
        Paint palette = new Paint();
        // DST_IN keeps the existing white pixels only where the mask is opaque. This leaves a
        // white marker-shaped silhouette that shows around the clipped photo.
        palette.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        maskHack.drawBitmap(mask, 0, 0, palette);

        // The photo needs an alpha channel so the pixels outside the mask become transparent
        // rather than black.
        photo.setHasAlpha(true);
        Canvas singleHack = new Canvas(photo);
        singleHack.drawBitmap(photo, 0, 0, null);
        Paint paletteGrey = new Paint();
        paletteGrey.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        singleHack.drawBitmap(mask, 0, 0, paletteGrey);

        // Both DST_IN passes have already used the mask, so it can be freed here. Any later draw
        // from it would fail.
        mask.recycle();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Canvas can only draw into a mutable bitmap, so the background resource must be decoded
        // as mutable.
        options.inMutable = true;
        Canvas stackHack = new Canvas(background);
        stackHack.drawBitmap(mutableBitmap, 0, 0, null);
        stackHack.drawBitmap(photo, 0, 0, null);
        Bitmap backBitmap = BitmapFactory.decodeResource(UBIApplication.getAppContext().getResources(), MapIconUtils.getMarkerDrawableRes(carStatus), options);
        Canvas canvas = new Canvas(backBitmap);
        // The offset is taken from the photo width, which equals the mask width, so the layer sits
        // inside the larger car background.
        float offset = overlayOffset * photo.getWidth();
        canvas.drawBitmap(background, offset, offset, null);

        if (carStatus.equalsIgnoreCase("parked_with_alert")) {
            canvas.drawBitmap(BitmapFactory.decodeResource(UBIApplication.getAppContext().getResources(), R.drawable.marker_status_parked_alert),
                    Math.round(statusPosition * stackHack.getWidth()), 0, null);
        } else if (carStatus.equalsIgnoreCase("waiting_for_data")) {
            canvas.drawBitmap(BitmapFactory.decodeResource(UBIApplication.getAppContext().getResources(), R.drawable.marker_status_waiting_for_data),
                    Math.round(statusPosition * stackHack.getWidth()), 0, null);
        }

        // The photo has been copied into background, so it is no longer needed.
        photo.recycle();
        return backBitmap;
    }

    /**
     * ThumbnailUtils centre-crops the image to its shorter side. For example, an 800×600 photo
     * becomes a 600×600 square from the middle.
     */
    private static Bitmap cropToSquare(Bitmap sourceBmp) {
        int dimension = Math.min(sourceBmp.getHeight(), sourceBmp.getWidth());
        return ThumbnailUtils.extractThumbnail(sourceBmp, dimension, dimension);
    }

    /**
     * Both "active" and "parked_with_alert" give the red marker. Any status not listed, including
     * a different letter case, falls to grey.
     */
    private static int getMarkerDrawableRes(String status) {
        int id;
        switch (status) {
            case ("active"):
            case ("parked_with_alert"):
                id = R.drawable.marker_car_red;
                break;
            case ("in_trip"):
                id = R.drawable.marker_car;
                break;
            case ("waiting_for_data"):
                id = R.drawable.marker_car_orange;
                break;
            default:
                id = R.drawable.marker_car_grey;
                break;
        }
        return id;
    }

    /**
     * The default label sits before the last case, but a Java switch still matches
     * "waiting_for_data" to orange. Only unlisted strings get grey.
     */
    public static int getStatusColorRes(String status) {
        int id;
        switch (status) {
            case ("active"):
            case ("parked_with_alert"):
                id = R.color.red;
                break;
            case ("in_trip"):
                id = R.color.green;
                break;
            default:
                id = R.color.gray;
                break;
            case ("waiting_for_data"):
                id = R.color.orange_alert;
                break;
        }
        return id;
    }

    public static int dpToPx(Context context, float dp) {
        // applyDimension multiplies by the display density before rounding. For example, 10 dp at
        // density 2.0 gives 20 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    public static void loadImageInto(ImageView imageView, String url) {
        // A null or empty URL sets the placeholder directly instead of going through the loader.
        // Otherwise, the same placeholder is shown while loading and on failure.
        if (TextUtils.isEmpty(url)) {
            imageView.setImageResource(R.drawable.person_placeholder);
        } else {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.person_placeholder)
                    .showImageForEmptyUri(R.drawable.person_placeholder)
                    .showImageOnFail(R.drawable.person_placeholder)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
            ImageLoader.getInstance().displayImage(url, imageView, options);
        }
    }


    public static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // With filtering on and the rotation matrix applied, the result is sized to the rotated
        // bounds. For example, 100×50 turned 90° becomes 50×100.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    public static Bitmap decodeSampledBitmap(Uri imageUri) throws FileNotFoundException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image dimensions into options. The stream is then read a
        // second time for the real decode.
        options.inJustDecodeBounds = true;
        InputStream imageStream1 = UBIApplication.getAppContext().getContentResolver().openInputStream(imageUri);
        BitmapFactory.decodeStream(imageStream1, null, options);

        int REQ_SIZE = 160;
        int width_tmp = options.outWidth, height_tmp = options.outHeight;
        int scale = 1;
        // Halves while both halves stay at least 160. For example, 1000×800 → 500×400 (scale 2) →
        // 250×200 (scale 4), then stops because 125 < 160. Scale is always a power of two.
        while (true) {
            if (width_tmp / 2 < REQ_SIZE || height_tmp / 2 < REQ_SIZE) {
                break;
            }
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }

        BitmapFactory.Options opt = new BitmapFactory.Options();
        // The scale found above becomes inSampleSize, so the 1000×800 example decodes at about
        // 250×200.
        opt.inSampleSize = scale;
        InputStream imageStream2 = UBIApplication.getAppContext().getContentResolver().openInputStream(imageUri);
        return BitmapFactory.decodeStream(imageStream2, null, opt);
    }

    public static int applyAreaStats(AreaStats areaStats, TextView textView) {
        int iconRes;
        // Ties favour urban, then suburban. For example, urban 0.4, suburban 0.4, rural 0.2 gives
        // urban. Urban 0.3, suburban 0.3, rural 0.4 fails both tests and gives rural.
        if (areaStats.getUrban() >= areaStats.getSuburban() && areaStats.getUrban() >= areaStats.getRural()) {
            textView.setText(UBIApplication.getAppContext().getString(R.string._urban));
            iconRes = R.drawable.ic_area_city;
        } else if (areaStats.getSuburban() >= areaStats.getRural() && areaStats.getSuburban() >= areaStats.getUrban()) {
            textView.setText(UBIApplication.getAppContext().getString(R.string._suburban));
            iconRes = R.drawable.ic_area_suburban;
        } else {
            textView.setText(UBIApplication.getAppContext().getString(R.string._rural));
            iconRes = R.drawable.ic_area_rural;
        }
        return iconRes;
    }

    public static int applyRoadStats(RoadStats roadStats, TextView textView) {
        Map.Entry<String, Float> finalStat = null;
        for (Map.Entry<String, Float> entry : roadStats.asMap().entrySet()) {
            // Only a strictly larger value replaces the current pick, so on equal values the entry
            // met first in the map's iteration order wins.
            if (finalStat == null || finalStat.getValue().compareTo(entry.getValue()) < 0) {
                finalStat = entry;
            }
        }

        switch (finalStat.getKey()) {
            case "highway":
                textView.setText(R.string.Dialog_score_stats_title_highway);
                return R.drawable.ic_road_highway;
            case "major":
                textView.setText(R.string.Dialog_score_stats_title_major);
                return R.drawable.ic_road_major;
            case "local":
                textView.setText(R.string.Dialog_score_stats_title_local);
                return R.drawable.ic_road_local;
            case "minor":
                textView.setText(R.string.Dialog_score_stats_title_minor);
                return R.drawable.ic_road_minor;
            case "residential":
                textView.setText(R.string.Dialog_score_stats_title_residential);
                return R.drawable.ic_road_residential;

        }
        // A winning key outside the five known road types leaves the text unchanged and returns 0
        // instead of a drawable id.
        return 0;
    }
}

/*
 * Loads each gallery image's row into images once in onCreate, shows them in a four-column grid
 * and keeps the picks in chosen, whose order is the order of taps and gives the numbers on the
 * cells. done() turns each pick into a new Result, replaced by a stamped JPEG copy from
 * watermark() when asked, fills in its size, extension and md5 digest, and returns the list to the
 * caller before closing. Result is the Parcelable carried in the returned intent.
 */
package com.jalrorix.imageselector;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrorix.tools.GlideUtil;
import com.valletix.student.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The pupil picks up to "max_select_count" images of the pad's gallery (MediaStore's images,
 * newest first): a tap numbers an image in the order chosen, a second tap takes it out; "完成"
 * returns them as "result_list" (Results with path, name, title, type, size, extension, MD5
 * digest, width, height and date). With "add_watermask" each is returned as a JPEG copy with the
 * time it was chosen stamped in its corner.
 */
public class ImageSelectorActivity extends AppCompatActivity {
    /**
     * The cursor is read by column index, so this order fixes the indices used in onCreate: 0 for
     * the path through 6 for the date.
     */
    private static final String[] COLUMNS = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.TITLE, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.WIDTH,
            MediaStore.Images.Media.HEIGHT, MediaStore.Images.Media.DATE_MODIFIED};

    /**
     * images is the whole gallery; chosen holds the same Result objects in pick order, and lookups
     * in it go by identity because Result does not override equals.
     */
    private final List<Result> images = new ArrayList<>();
    private final List<Result> chosen = new ArrayList<>();
    private int max;
    private TextView countView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_selector);
        // A missing or non-positive count is raised to 1.
        max = Math.max(1, getIntent().getIntExtra("max_select_count", 1));
        countView = findViewById(R.id.selected_count);
        try (Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, COLUMNS, null, null,
                MediaStore.Images.Media.DATE_MODIFIED + " DESC")) {
            // A null cursor leaves the grid empty; try-with-resources closes the cursor.
            while (cursor != null && cursor.moveToNext()) {
                Result image = new Result();
                image.path = cursor.getString(0);
                image.name = cursor.getString(1);
                image.title = cursor.getString(2);
                image.mediaType = cursor.getString(3);
                image.width = cursor.getInt(4);
                image.height = cursor.getInt(5);
                // The store gives seconds; times 1000 makes milliseconds, e.g. 1,600,000,000
                // becomes 1,600,000,000,000.
                image.lastModified = cursor.getLong(6) * 1000;
                images.add(image);
            }
        }
        RecyclerView grid = findViewById(R.id.image_grid);
        grid.setLayoutManager(new GridLayoutManager(this, 4));
        grid.setAdapter(new ImageAdapter());
        findViewById(R.id.done).setOnClickListener(v -> done());
        showCount();
    }

    private void showCount() {
        // With no images, the count line shows the empty message instead of chosen/max.
        countView.setText(images.isEmpty() ? getString(R.string.selector_empty) : getString(R.string.selector_count, chosen.size(), max));
    }

    private void done() {
        // New Results are built so the grid's own objects stay unchanged; url and remark stay
        // null.
        ArrayList<Result> results = new ArrayList<>();
        boolean watermark = getIntent().getBooleanExtra("add_watermask", false);
        for (Result image : chosen) {
            Result result = new Result();
            result.name = image.name;
            result.title = image.title;
            result.width = image.width;
            result.height = image.height;
            result.lastModified = image.lastModified;
            // With the watermark, the file, type, size, extension and digest all describe the new
            // copy, not the original.
            File file = watermark ? watermark(image) : new File(image.path);
            result.path = file.getAbsolutePath();
            result.mediaType = watermark ? "image/jpeg" : image.mediaType;
            result.size = String.valueOf(file.length());
            // The extension is what follows the file name's last dot, e.g. photo.v2.png gives png;
            // a name without a dot gives an empty string.
            result.extension = file.getName().contains(".") ? file.getName().substring(file.getName().lastIndexOf('.') + 1) : "";
            // The digest is null when the file can't be read.
            result.digest = md5(file);
            results.add(result);
        }
        setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("result_list", results));
        finish();
    }

    /** A JPEG copy of the image in the cache, the time stamped in its lower right corner. */
    private File watermark(Result image) {
        // If the image can't be decoded, or the copy can't be written, the original file is
        // returned instead.
        Bitmap source = BitmapFactory.decodeFile(image.path);
        if (source == null) {
            return new File(image.path);
        }
        // Decoded bitmaps can be immutable, so the text is drawn on a mutable ARGB copy.
        Bitmap bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setShadowLayer(2, 1, 1, Color.BLACK);
        // The text size is a 24th of the width, at least 12: a 1920 px wide image gets 80, and the
        // stamp's right edge and baseline sit 40 px in from the right and bottom edges.
        paint.setTextSize(Math.max(12, bitmap.getWidth() / 24f));
        paint.setTextAlign(Paint.Align.RIGHT);
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date());
        new Canvas(bitmap).drawText(stamp, bitmap.getWidth() - paint.getTextSize() / 2, bitmap.getHeight() - paint.getTextSize() / 2, paint);
        File dir = new File(getCacheDir(), "watermark");
        dir.mkdirs();
        // Only the last extension is dropped, so IMG_1.png becomes IMG_1; the time prefix
        // separates copies of one image made at different times.
        String name = image.name == null ? "image" : image.name.replaceFirst("\\.[^.]*$", "");
        File file = new File(dir, System.currentTimeMillis() + "_" + name + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return new File(image.path);
        }
        return file;
    }

    private static String md5(File file) {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // Each byte becomes two lower-case hex digits, so the digest is 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            // Any failure, including a missing file, yields null rather than an error.
            return null;
        }
    }

    private class ImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image_selector, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Result image = images.get(position);
            GlideUtil.loadImage(ImageSelectorActivity.this, image.path, holder.itemView.findViewById(R.id.image));
            TextView check = holder.itemView.findViewById(R.id.check_index);
            int index = chosen.indexOf(image);
            // Shows the pick's 1-based place in chosen, and hides the number when the image isn't
            // picked.
            check.setText(index < 0 ? "" : String.valueOf(index + 1));
            check.setVisibility(index < 0 ? View.INVISIBLE : View.VISIBLE);
            holder.itemView.setOnClickListener(v -> {
                // Removing a pick shifts the numbers of all later picks, so the whole grid is
                // refreshed; adding one only numbers this cell.
                if (chosen.remove(image)) {
                    notifyDataSetChanged();
                } else if (chosen.size() >= max) {
                    Toast.makeText(ImageSelectorActivity.this, getString(R.string.selector_max, max), Toast.LENGTH_SHORT).show();
                } else {
                    chosen.add(image);
                    notifyItemChanged(holder.getAdapterPosition());
                }
                showCount();
            });
        }

        @Override
        public int getItemCount() {
            return images.size();
        }
    }

    public static class Result implements Parcelable {
        public String path, title, url, remark, name, mediaType, size, extension, digest;
        public int width, height;
        public long lastModified;

        public Result() {
        }

        /**
         * Reads the fields in exactly the order writeToParcel writes them; a field added to one
         * must go in at the same place in the other.
         */
        protected Result(Parcel in) {
            path = in.readString();
            title = in.readString();
            url = in.readString();
            remark = in.readString();
            name = in.readString();
            mediaType = in.readString();
            size = in.readString();
            extension = in.readString();
            digest = in.readString();
            width = in.readInt();
            height = in.readInt();
            lastModified = in.readLong();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(path);
            dest.writeString(title);
            dest.writeString(url);
            dest.writeString(remark);
            dest.writeString(name);
            dest.writeString(mediaType);
            dest.writeString(size);
            dest.writeString(extension);
            dest.writeString(digest);
            dest.writeInt(width);
            dest.writeInt(height);
            dest.writeLong(lastModified);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Result> CREATOR = new Creator<Result>() {
            @Override
            public Result createFromParcel(Parcel in) {
                return new Result(in);
            }

            @Override
            public Result[] newArray(int size) {
                return new Result[size];
            }
        };
    }
}

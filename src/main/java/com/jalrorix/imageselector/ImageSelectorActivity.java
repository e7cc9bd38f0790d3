package com.jalrorix.imageselector;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * Picks up to "max_select_count" images with the system's picker and returns them as
 * "result_list" (Results with their path, size and date).
 */
public class ImageSelectorActivity extends AppCompatActivity {
    private static final int REQUEST_PICK = 1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, getIntent().getIntExtra("max_select_count", 1) > 1);
            startActivityForResult(pick, REQUEST_PICK);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        int max = getIntent().getIntExtra("max_select_count", 1);
        ArrayList<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        ArrayList<Result> results = new ArrayList<>();
        for (Uri uri : uris.subList(0, Math.min(max, uris.size()))) {
            Result result = new Result();
            result.path = uri.getPath();
            File file = new File(result.path);
            result.name = file.getName();
            result.size = String.valueOf(file.length());
            result.lastModified = file.lastModified();
            result.mediaType = "image";
            results.add(result);
        }
        setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("result_list", results));
        finish();
    }

    public static class Result implements Parcelable {
        public String path, title, url, remark, name, mediaType, size, extension, digest;
        public int width, height;
        public long lastModified;

        public Result() {
        }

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

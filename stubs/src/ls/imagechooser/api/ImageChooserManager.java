// Stand-in for the image chooser library's ImageChooserManager (types 291 = gallery,
// 294 = camera, as ChooserType's REQUEST_PICK_PICTURE / REQUEST_CAPTURE_PICTURE).
// choose(): startActivityForResult(intent, type) with ACTION_GET_CONTENT "image/*" (291) or
// MediaStore.ACTION_IMAGE_CAPTURE without EXTRA_OUTPUT (294: the camera returns its picture in
// the result). submit(requestCode, data), on a worker thread: the image is read from
// data.getData() (content:// or file:// Uri, via the ContentResolver), else from the Bitmap extra
// "data" (the camera's picture); it is copied to <external files dir, else files dir>/imagechooser/
// original_<time>.jpg and a JPEG thumbnail (longest side at most 300 px) is written beside it as
// thumbnail_<time>.jpg; then the listener's onImageChosen (thumbnail path) or onError(reason) is
// called from that worker thread. Thumbnails are always made.
package ls.imagechooser.api;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageChooserManager {
    private static final int THUMBNAIL_SIZE = 300;
    private final Activity activity;
    private final int type;
    private ImageChooserListener listener;
    private Bundle extras;

    public ImageChooserManager(Activity activity, int type, boolean shouldCreateThumbnails) {
        this.activity = activity;
        this.type = type;
    }

    public void setImageChooserListener(ImageChooserListener listener) {
        this.listener = listener;
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    /** No camera output path is kept (the picture comes back in the result), so nothing to restore. */
    public void reinitialize(String path) {
    }

    public void clearOldFiles() {
        File[] files = folder().listFiles();
        if (files != null)
            for (File f : files)
                f.delete();
    }

    public void choose() {
        Intent intent = type == 294 ? new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                : new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        if (extras != null)
            intent.putExtras(extras);
        activity.startActivityForResult(intent, type);
    }

    public void submit(int requestCode, final Intent data) {
        new Thread(() -> {
            try {
                File dir = folder();
                long time = System.currentTimeMillis();
                File original = new File(dir, "original_" + time + ".jpg");
                Bitmap picture = data == null ? null : (Bitmap) data.getParcelableExtra("data");
                if (data != null && data.getData() != null) {
                    try (InputStream in = activity.getContentResolver().openInputStream(data.getData());
                         OutputStream out = new FileOutputStream(original)) {
                        byte[] buf = new byte[8192];
                        for (int n; (n = in.read(buf)) > 0; )
                            out.write(buf, 0, n);
                    }
                } else if (picture != null) {
                    try (OutputStream out = new FileOutputStream(original)) {
                        picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    }
                } else {
                    throw new IOException("No image was returned");
                }
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(original.getPath(), o);
                o.inJustDecodeBounds = false;
                o.inSampleSize = 1;
                while (Math.max(o.outWidth, o.outHeight) / (o.inSampleSize * 2) >= THUMBNAIL_SIZE)
                    o.inSampleSize *= 2;
                Bitmap b = BitmapFactory.decodeFile(original.getPath(), o);
                if (b == null)
                    throw new IOException("The chosen file is not an image");
                float scale = Math.min(1f, (float) THUMBNAIL_SIZE / Math.max(b.getWidth(), b.getHeight()));
                Bitmap thumb = Bitmap.createScaledBitmap(b, Math.max(1, Math.round(b.getWidth() * scale)),
                        Math.max(1, Math.round(b.getHeight() * scale)), true);
                File thumbnail = new File(dir, "thumbnail_" + time + ".jpg");
                try (OutputStream out = new FileOutputStream(thumbnail)) {
                    thumb.compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
                listener.onImageChosen(new ChosenImage(thumbnail.getAbsolutePath()));
            } catch (Exception e) {
                listener.onError(e.getMessage() != null ? e.getMessage() : e.toString());
            }
        }).start();
    }

    private File folder() {
        File base = activity.getExternalFilesDir(null);
        File dir = new File(base != null ? base : activity.getFilesDir(), "imagechooser");
        dir.mkdirs();
        return dir;
    }
}

package com.jalrevex.math.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrevex.math.R;
import com.jalrevex.math.util.FileUtils;
import com.jalrevex.math.widget.ClipView;
import com.jalrevex.math.widget.HeaderSearchView;
import com.jalrevex.math.widget.JYToast;
import com.zyt.common.BaseFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crops the picked picture (the path in Callback.getAvatar) to the circle of a ClipView, saves the
 * square around it as a small JPEG and hands its file URI to Callback.setAvatar.
 */
public class AvatarFragment extends BaseFragment {

    /** Side of the saved avatar, in px. */
    private static final int AVATAR_SIZE = 200;

    private Callback mCallback;
    private ImageView mImageView;
    private ClipView mClipView;
    private Bitmap mBitmap;

    public static AvatarFragment newInstance() {
        return new AvatarFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The fragment reads the picked picture and hands back the result only through Callback,
        // so any other host is refused at once.
        if (activity instanceof Callback) {
            mCallback = (Callback) activity;
        } else {
            throw new IllegalArgumentException("The activity that contains AvatarFragment should implements AvatarFragment#Callback.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_avatar, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mImageView = findView(R.id.image);
        mClipView = findView(R.id.clip_view);
        HeaderSearchView header = findView(R.id.header);
        header.setListener(new HeaderSearchView.SimpleHeadViewListener() {
            @Override
            public void onLeftViewClick(TextView leftView, boolean enable) {
                onActivityBackPressed();
            }

            @Override
            public void onRightViewClick(TextView rightView, boolean enable) {
                saveAvatar();
            }
        });

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Decoded against the screen size, so the picture keeps at least screen resolution without
        // loading it at full size.
        mBitmap = decode(mCallback.getAvatar(), metrics.widthPixels, metrics.heightPixels);
        mImageView.setImageBitmap(mBitmap);
    }

    private void saveAvatar() {
        Bitmap avatar = crop();
        // Nothing to crop until the picture is loaded and the circle has been drawn.
        if (avatar == null) {
            return;
        }
        File file = new File(FileUtils.getCacheDir(), "avatar_" + System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            avatar.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (IOException e) {
            JYToast.makeText(getActivityContext(), R.string.update_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // A file URI, as the image loader that shows avatars expects; a new name each time so its
        // cache never shows the previous one.
        mCallback.setAvatar(Uri.fromFile(file).toString());
        mCallback.showProfileFragment(true);
    }

    /**
     * The square around the ClipView's circle, taken from the picture through the ImageView's
     * matrix and scaled to AVATAR_SIZE.
     */
    private Bitmap crop() {
        float radius = mClipView.getRadius();
        if (mBitmap == null || radius <= 0) {
            return null;
        }
        RectF rect = new RectF(mClipView.getCircleX() - radius, mClipView.getCircleY() - radius,
                mClipView.getCircleX() + radius, mClipView.getCircleY() + radius);
        Matrix inverse = new Matrix();
        // The inverse maps view coordinates back to bitmap pixels; with the picture shown at half
        // size, a circle of radius 100 covers a 400 by 400 pixel square of the bitmap.
        mImageView.getImageMatrix().invert(inverse);
        inverse.mapRect(rect);
        // Clips the square to the bitmap, so createBitmap never reads outside it; false when the
        // circle lies wholly outside the picture.
        if (!rect.intersect(0, 0, mBitmap.getWidth(), mBitmap.getHeight())) {
            return null;
        }
        // Clipping at an edge can leave a rectangle; its shorter side keeps the crop square and
        // inside the bitmap.
        int side = (int) Math.min(rect.width(), rect.height());
        if (side <= 0) {
            return null;
        }
        Bitmap square = Bitmap.createBitmap(mBitmap, (int) rect.left, (int) rect.top, side, side);
        // Filtering smooths the scaled result, whether the crop is larger or smaller than
        // AVATAR_SIZE.
        return Bitmap.createScaledBitmap(square, AVATAR_SIZE, AVATAR_SIZE, true);
    }

    /**
     * Decodes the file, halved in size while both sides stay at least as large as the screen's.
     */
    private static Bitmap decode(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass fills only outWidth and outHeight; no pixels are allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = 1;
        // Powers of two only. A 4000 by 6000 picture on a 1000 by 1500 screen: 2 gives 2000 by
        // 3000, 4 gives 1000 by 1500, 8 would be too small, so 4.
        while (options.outWidth / (options.inSampleSize * 2) >= width
                && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Must be implemented by the host activity; onAttach refuses any other.
     */
    public interface Callback {
        public String getAvatar();

        public void setAvatar(String avatar);

        public void showProfileFragment(boolean animate);
    }
}

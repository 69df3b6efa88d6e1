/*
 * Shows a payment ad as a borderless dialog: a fixed-size picture with a small close button laid
 * over its top-right corner. The constructor builds the views, and loadAd must come after it
 * because it uses the image view made there. loadAd makes a tap on the picture run the item's
 * action, then looks for the picture in the cache directory under a hash of its URL. If the file
 * is missing, loadAd downloads it on a background AsyncTask first. showImage decodes the file and
 * shows the dialog only when decoding works and the context is an Activity that is not finishing.
 */
package com.qihoo.gamecenter.sdk.pay.ad;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.qihoo.gamecenter.sdk.common.download.FileDownloader;
import com.qihoo.gamecenter.sdk.common.util.DensityUtil;
import com.qihoo.gamecenter.sdk.common.util.HashUtil;
import com.qihoo.gamecenter.sdk.hook.LogUtil;
import com.qihoo.gamecenter.sdk.social.plugin.setting.RequestUtils;
import com.qihoo.gamecenter.sdk.suspend.drawable.DrawableManager;

import java.io.File;

public class AdDialog extends Dialog {
    private ImageView adImage;
    private LinearLayout container;
    private Context context;
    protected DrawableManager resources;

    public AdDialog(Context context) {
        super(context);
        this.context = context;
        this.resources = DrawableManager.getInstance(context);
        initViews();
    }

    @SuppressLint({"RtlHardcoded"})
    private void initViews() {
        // A transparent window background leaves only the picture and the close button visible,
        // with no default dialog frame behind them.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // The Android window must get requestFeature before setContentView, which runs at the end
        // of this method; calling it later throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        FrameLayout root = new FrameLayout(this.context);
        this.container = new LinearLayout(this.context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.container.setLayoutParams(layoutParams);
        ImageView removeView = new ImageView(this.context);
        // The close button is a 25 dp square, inset 12 dp from the top and right edges, with dp
        // converted to pixels by DensityUtil.dipToPx.
        FrameLayout.LayoutParams closeLayoutParams = new FrameLayout.LayoutParams(DensityUtil.dipToPx(this.context, 25.0f), DensityUtil.dipToPx(this.context, 25.0f));
        closeLayoutParams.rightMargin = closeLayoutParams.topMargin = DensityUtil.dipToPx(this.context, 12.0f);
        // Pins the close button to the top-right corner over the image.
        closeLayoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
        removeView.setLayoutParams(closeLayoutParams);
        removeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdDialog.this.dismiss();
            }
        });
        // The picture is 310 by 230 dp, and FIT_XY stretches any image to fill that box exactly,
        // without keeping its aspect ratio.
        int totalImgW = DensityUtil.dipToPx(this.context, 310.0f);
        int totalImgH = DensityUtil.dipToPx(this.context, 230.0f);
        this.adImage = new ImageView(this.context);
        LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(totalImgW, totalImgH);
        imageLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        this.adImage.setLayoutParams(imageLayoutParams);
        this.adImage.setScaleType(ImageView.ScaleType.FIT_XY);
        this.container.addView(this.adImage, imageLayoutParams);
        // FrameLayout draws later children on top, so the close button must be added after the
        // container or the picture would cover it.
        root.addView(this.container);
        root.addView(removeView);
        // DrawableManager sets the close button's background for each view state from the three
        // resource ids given here.
        this.resources.applyStateBackground((View) removeView, 1073741898, 1073741901, 1073741898);
        setContentView(root);
    }

    public void loadAd(final AdItem item) {
        this.adImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a network connection the tap does nothing and the dialog stays open.
                if (RequestUtils.isNetworkAvailable(AdDialog.this.context)) {
                    item.handleClick(AdDialog.this.context);
                    AdDialog.this.dismiss();
                }
            }
        });
        // The file name comes only from the picture URL, so the same URL reuses the cached file
        // and skips the download on later loads.
        final String savePath = this.context.getCacheDir() + "/" + HashUtil.hash(item.picUrl);
        if (new File(savePath).exists()) {
            showImage(savePath);
            return;
        }
        final FileDownloader downloader = FileDownloader.getInstance(this.context);
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                return download((String[]) objects);
            }

            @Override
            protected void onPostExecute(Object result) {
                onDownloaded((String) result);
            }

            protected String download(String... params) {
                // The array passed to execute below puts the URL at index 0 and the save path at
                // index 1.
                String url = DensityUtil.getItem(0, params);
                String savePath = DensityUtil.getItem(1, params);
                if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(savePath)) {
                    return downloader.download(url, savePath);
                }
                // If either value is empty, no download happens and this message is the result.
                return "Url or savePath is null";
            }

            protected void onDownloaded(String result) {
                // The download result is not checked here; if no readable file exists at savePath,
                // showImage decodes nothing and the dialog stays hidden.
                AdDialog.this.showImage(savePath);
            }
        }.execute(new String[]{item.picUrl, savePath});
    }

    private void showImage(String path) {
        LogUtil.logMessage("img path:" + path);
        // createFromPath returns null when the file is missing or cannot be decoded, and in that
        // case nothing is shown.
        Drawable image = BitmapDrawable.createFromPath(path);
        if (image != null) {
            this.adImage.setImageDrawable(image);
            // A dialog needs the window of a live Activity, so any other context, or an Activity
            // that is finishing, gets no dialog.
            if ((this.context instanceof Activity) && !((Activity) this.context).isFinishing()) {
                LogUtil.log("jw", "show ad dialog...");
                show();
            }
        }
    }
}

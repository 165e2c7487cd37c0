/*
 * Screen for replacing a site picture. It opens showing the current image and description from
 * intent extras, lets the user take a photo or pick one, and then uploads it. The flow is onCreate
 * (read extras, build the queue, wire the views) → camera or picker → onActivityResult (sets
 * mFilePath) → setImage (decodes a reduced bitmap and unlocks the description) → toolbar "done" →
 * sendImage. sendImage posts a multipart request with the bitmap, description and site id. On
 * success it publishes the file path on RxBus, returns result 2002 and finishes. The request queue
 * and the decoded bitmap belong to this activity and are released in onDestroy.
 */
package com.dordatia.operator.management_toolbox.asset.pv_site.details;

import com.dordatia.operator.httpclient.CloudConfig;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.blankj.utilcode.util.UriUtils;
import com.bumptech.glide.Glide;
import com.dordatia.operator.Event.EventFilePath;
import com.dordatia.operator.R;
import com.dordatia.operator.common.CommonUtil;
import com.dordatia.operator.httpvolley.FormImage;
import com.dordatia.operator.httpvolley.PostUploadRequest;
import com.dordatia.operator.httpvolley.ResponseListener;
import com.dordatia.operator.ui.activity.BaseActivity;
import com.dordatia.operator.ui.widget.MyToolBar;
import com.dordatia.operator.ui.widget.StatusViewKitkat;
import com.google.android.material.button.MaterialButton;
import com.hwangjr.rxbus.RxBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import me.iwf.photopicker.PhotoPicker;
import me.iwf.photopicker.utils.ImageCaptureManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityImgUpload extends BaseActivity {

    /**
     * Created in onCreate and stopped and nulled in onDestroy. sendImage enqueues only while it is
     * non-null.
     */
    protected RequestQueue mDownloadQueue = null;
    @BindView(R.id.status_view)
    StatusViewKitkat mStatusView;
    @BindView(com.zeninfor.operator.googleMapChint.R.id.toolbar)
    MyToolBar mToolbar;
    @BindView(R.id.shadow_view)
    View mShadowView;
    @BindView(R.id.et_description)
    EditText mEtDescription;
    @BindView(R.id.iv_photo)
    ImageView mIvPhoto;
    /**
     * Required: onCreate finishes the activity when it is missing, so the rest of the class can
     * count on it being non-empty.
     */
    private String mSiteId;
    private String message;
    private String url;
    @BindView(R.id.pictureBtn)
    MaterialButton pictureTV;
    @BindView(R.id.albumBtn)
    MaterialButton albumTV;
    private ImageCaptureManager captureManager;
    /**
     * The decoded image that is uploaded. It is recycled before each replacement and in onDestroy
     * to free its pixel memory.
     */
    private Bitmap newBitmap;
    /**
     * Path of the image currently chosen; stays null until the camera or picker returns, and
     * sendImage refuses to upload without it.
     */
    private String mFilePath;
    /**
     * Temp file the camera writes into. It is copied to mFilePath only when the camera returns
     * RESULT_OK.
     */
    private String mCameraFilePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_img_upload2);
        ButterKnife.bind(this);

        mSiteId = getIntent().getStringExtra("siteId");
        url = getIntent().getStringExtra("url");
        message = getIntent().getStringExtra("message");

        // Checked after binding but before the queue and listeners are set up, so a screen with no
        // site id never gets a request queue.
        if (TextUtils.isEmpty(mSiteId)) {
            finish();
            return;
        }

        if (mDownloadQueue == null) {
            mDownloadQueue = Volley.newRequestQueue(this);
        }

        initViews();

        // Created after initViews. The click handlers read this field only when clicked, so the
        // order is fine.
        captureManager = new ImageCaptureManager(this);
    }

    @Override
    protected void onDestroy() {
        // The bitmap is recycled before the queue stops and super.onDestroy runs, so it is
        // released on every destroy path.
        if (newBitmap != null) {
            if (!newBitmap.isRecycled()) {
                newBitmap.recycle();
                newBitmap = null;
            }
        }

        if (mDownloadQueue != null) {
            mDownloadQueue.stop();
            mDownloadQueue = null;
        }

        super.onDestroy();
    }

    private void initViews() {
        mToolbar.setTvCenter(getString(R.string.common_site_uploadImage));

        mToolbar.setLeftBackIcon();
        mToolbar.setRightText(getString(R.string.action_done));

        mToolbar.setOnPositionClickListener(new MyToolBar.OnPositionClickListener() {
            @Override
            public void onPositionClick(View view, int position) {
                // The toolbar reports positions: 0 is the back icon and 2 is the right-hand "done"
                // text.
                if (0 == position) {
                    finish();
                } else if (2 == position) {
                    sendImage();
                }
            }
        });
        setImageZero();
        pictureTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    showCamera(captureManager);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        albumTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoPicker(captureManager);
            }
        });

    }

    private void setImageZero(){

        // With no url extra the image view stays empty; the description still shows the message
        // extra.
        if(url!=null) {
            Glide.with(this).load(url).into(mIvPhoto);
        }
        mEtDescription.setText(message);
        // Locked while the old picture is shown; setImage unlocks it once a new picture has been
        // chosen.
        mEtDescription.setEnabled(false);
    }

    private void setImage(){

        // Frees the previous bitmap before decoding the new one, so only one decoded image is held
        // at a time.
        if (newBitmap != null) {
            if (!newBitmap.isRecycled()) {
                newBitmap.recycle();
                newBitmap = null;
            }
        }

        if(TextUtils.isEmpty(mFilePath)){
            showMsg(getString(R.string.cm_select_picture));
            return;
        }
        // Decoded through CommonUtil.getSmallBitmap from the path; the uploaded bytes come from
        // this bitmap, not from the original file.
        newBitmap = CommonUtil.getSmallBitmap(mFilePath);
        mIvPhoto.setImageBitmap(newBitmap);
        mEtDescription.setEnabled(true);
    }

    private void sendImage() {

        // Trimmed, so a description made only of spaces counts as empty and stops the upload.
        final String description = mEtDescription.getText().toString().trim();

        if (TextUtils.isEmpty(description)) {
            showMsg(getString(R.string.enter_image_des_tip));
            return;
        }
        // The description is checked first. With both missing, only the description tip shows; the
        // picture tip appears once text is entered.
        if (TextUtils.isEmpty(mFilePath)) {
            showMsg(getString(R.string.cm_select_picture));
            return;
        }
        // The wait indicator is hidden again in both callbacks.
        showWaitInfo(true);

        String strUrl = CloudConfig.url("https://api.example:8443", "/site/config/picture");

        // Three multipart parts, in this order: the image under field name "file" as image/jpeg,
        // then the description and the site id as text/plain.
        List<FormImage> images = new ArrayList();

        FormImage formImage = new FormImage(newBitmap);
        formImage.setName("file");
        formImage.setFileName("image.jpg");
        formImage.setMime("image/jpeg");
        images.add(formImage);

        FormImage formParams = new FormImage();
        formParams.setDescription(description);
        formParams.setMime("text/plain");
        images.add(formParams);

        FormImage formSiteId = new FormImage();
        formSiteId.setMime("text/plain");
        formSiteId.setSiteId(mSiteId);
        images.add(formSiteId);

        PostUploadRequest uploadRequest = new PostUploadRequest(this, strUrl, images,
                new ResponseListener<String>() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showWaitInfo(false);
                        // An error with no message shows "upload failed"; any error that carries a
                        // message shows "network error".
                        if (TextUtils.isEmpty(error.getMessage())) {
                            showMsg(getString(R.string.upload_failed));
                        } else {
                            showMsg(getString(R.string.network_error));
                        }
                        error.printStackTrace();
                    }

                    @Override
                    public void onResponse(String response) {
                        showWaitInfo(false);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String str = jsonObject.toString();
                            Boolean success = jsonObject.getBoolean("success");
                            // When success is false, only the wait indicator is hidden: no message
                            // is shown and the screen stays open.
                            if (success) {
                                RxBus.get().post(new EventFilePath(mFilePath));
                                showMsg(getString(R.string.upload_success));
                                // Result 2002 tells the calling screen that a new picture was
                                // uploaded.
                                setResult(2002);
                                finish();
                            }
                        } catch (JSONException e) {
                            showMsg(getString(R.string.upload_failed));
                            e.printStackTrace();
                        }
                    }
                }
        );

        // The queue is null only after onDestroy, so a request built after destruction is dropped.
        if (mDownloadQueue != null) {
            mDownloadQueue.add(uploadRequest);
        }
    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // PhotoPicker.REQUEST_CODE is the request code passed to PhotoPicker in showPhotoPicker. Only the first path is
        // read, since the picker allows a single photo.
        if (requestCode == PhotoPicker.REQUEST_CODE) {
            // A cancelled picker returns no data, which leaves the current path and bitmap
            // unchanged.
            if(data==null) return;
            ArrayList<String> photos = data.getStringArrayListExtra("SELECTED_PHOTOS");

            String siteID=data.getStringExtra("SITE_ID");

            mFilePath=Objects.requireNonNull(photos).get(0);

            setImage();
        } else if(requestCode==1 && resultCode==RESULT_OK) {
            mFilePath=mCameraFilePath;
            setImage();
        }
    }

    private void showPhotoPicker(ImageCaptureManager captureManager) {
        this.captureManager=captureManager;
        // Limited to one photo, which is why onActivityResult reads only index 0. The picker's own
        // camera option stays available.
        PhotoPicker.builder()
                .setPhotoCount(1)//最大选择图片数量
                .setShowCamera(true)//是否显示拍照
                .setShowGif(false)//是否显示动图
                .setPreviewEnabled(true)//是否开启图片预览功能
                .setSiteId(mSiteId)
                .start(this, PhotoPicker.REQUEST_CODE);
    }

    private void showCamera(ImageCaptureManager captureManager) throws IOException {
        this.captureManager=captureManager;

        // The file is created in the default temp directory before launching, so its path is known
        // when the result comes back.
        File file = File.createTempFile("S_P",".jpg");
        mCameraFilePath=file.getPath();

        // Passes the file's URI as EXTRA_OUTPUT, so the camera writes the full image there instead
        // of returning a thumbnail in the result intent.
        startActivityForResult(new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE).putExtra(
                MediaStore.EXTRA_OUTPUT, UriUtils.file2Uri(file)), 1);
    }

}

/*
 * Shows a downscaled preview of the photo named by the "filePath" extra and uploads it as a
 * multipart POST on a Volley queue owned by the screen, together with a required description and
 * the "siteId" extra. The toolbar's position 0 closes the screen and position 2, the right-hand
 * text, starts the upload. The preview bitmap is the object handed to the file part, so it is kept
 * until onDestroy recycles it and stops the queue.
 */
package com.dordatia.operator.ui.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.dordatia.operator.Event.EventFilePath;
import com.dordatia.operator.R;
import com.dordatia.operator.common.CommonUtil;
import com.dordatia.operator.httpvolley.FormImage;
import com.dordatia.operator.httpclient.CloudConfig;
import com.dordatia.operator.httpvolley.PostUploadRequest;
import com.dordatia.operator.httpvolley.ResponseListener;
import com.dordatia.operator.ui.widget.MyToolBar;
import com.dordatia.operator.ui.widget.StatusViewKitkat;
import com.hwangjr.rxbus.RxBus;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityImgUpload extends BaseActivity {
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

    private String mFilePath;
    private String mSiteId;
    private Bitmap newBitmap;

    protected RequestQueue mDownloadQueue = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_img_upload);
        ButterKnife.bind(this);
        mFilePath = getIntent().getStringExtra("filePath");
        mSiteId = getIntent().getStringExtra("siteId");
        // Both extras are required; the return keeps initViews from running on a finishing screen
        // with no file.
        if (TextUtils.isEmpty(mFilePath) || TextUtils.isEmpty(mSiteId)) {
            finish();
            return;
        }
        // One queue per screen, stopped and cleared in onDestroy.
        if (mDownloadQueue == null) {
            mDownloadQueue = Volley.newRequestQueue(this);
        }
        initViews();
    }

    @Override
    protected void onDestroy() {
        // Recycling frees the bitmap's pixel memory right away instead of waiting for garbage
        // collection.
        if (newBitmap != null && !newBitmap.isRecycled()) {
            newBitmap.recycle();
            newBitmap = null;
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
            public void onPositionClick(View v, int position) {
                if (position == 0) {
                    finish();
                } else if (2 == position) {
                    sendImage();
                }
            }
        });

        setImage();
    }

    private void setImage() {
        // A previous bitmap is recycled first, so repeated calls hold only one.
        if (newBitmap != null && !newBitmap.isRecycled()) {
            newBitmap.recycle();
            newBitmap = null;
        }
        newBitmap = CommonUtil.getSmallBitmap(mFilePath);

        mIvPhoto.setImageBitmap(newBitmap);
    }

    private void sendImage() {
        String description = mEtDescription.getText().toString().trim();
        // A blank description shows a hint and sends nothing, before any wait indicator appears.
        if (TextUtils.isEmpty(description)) {
            showMsg(getString(R.string.enter_image_des_tip));
            return;
        }
        showWaitInfo(true);

        String requestDataUrl = CloudConfig.url("https://server.example:8443", "/site/config" + "/picture");
        List<FormImage> files = new ArrayList<>();
        // Three parts go out: the bitmap as "file" named "image.jpg", then the description and the
        // site id as plain-text parts.
        FormImage formImage = new FormImage(newBitmap);
        formImage.setName("file");
        formImage.setFileName("image.jpg");
        formImage.setMime("image/jpeg");
        files.add(formImage);

        FormImage descriptionPart = new FormImage();
        descriptionPart.setDescription(description);
        descriptionPart.setMime("text/plain");
        files.add(descriptionPart);

        FormImage siteIdPart = new FormImage();
        siteIdPart.setMime("text/plain");
        siteIdPart.setSiteId(mSiteId);
        files.add(siteIdPart);

        PostUploadRequest request = new PostUploadRequest(this, requestDataUrl, files,
                new ResponseListener<String>() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showWaitInfo(false);
                        // An error with no message is reported as an upload failure, one with a
                        // message as a network error.
                        if (TextUtils.isEmpty(error.getMessage())){
                            showMsg(getString(R.string.upload_failed));
                        }else {
                            showMsg(getString(R.string.network_error));
                        }
                        error.printStackTrace();
                    }

                    @Override
                    public void onResponse(String response) {
                        showWaitInfo(false);
                        try {
                            JSONObject json = new JSONObject(response);
                            json.toString();
                            // getBoolean throws JSONException when "success" is missing or not a
                            // boolean, which lands in the catch below.
                            Boolean flag = Boolean.valueOf(json.getBoolean("success"));
                            // Only success: true closes the screen, after posting the path on
                            // RxBus and setting result 2002. Otherwise the screen stays open, and
                            // a JSON error is logged and reported as an upload failure.
                            if (flag) {
                                RxBus.get().post(new EventFilePath(mFilePath));
                                showMsg(getString(R.string.upload_success));
                                setResult(2002);
                                finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showMsg(getString(R.string.upload_failed));
                        }

                    }
                }
        );

        // The queue is null once onDestroy has run, so a late tap sends nothing.
        if (mDownloadQueue != null) {
            mDownloadQueue.add(request);
        }
    }
}

/*
 * Looks up the five views of ActivityImgUpload by id, assigns them to its fields, and clears them
 * again on unbind. The one-argument constructor searches from the window's decor view, so the
 * layout must already be set. Each required lookup throws if its view is missing or has another
 * type. unbind clears the target first, so a second call throws IllegalStateException, and
 * afterwards the activity's view fields are null.
 */
package com.dordatia.operator.ui.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dordatia.operator.R;
import com.dordatia.operator.ui.widget.MyToolBar;
import com.dordatia.operator.ui.widget.StatusViewKitkat;

public class ActivityImgUpload_ViewBinding implements Unbinder {
    private ActivityImgUpload target;

    public ActivityImgUpload_ViewBinding(ActivityImgUpload target) {
        this(target, target.getWindow().getDecorView());
    }

    public ActivityImgUpload_ViewBinding(ActivityImgUpload target, View source) {
        this.target = target;

        target.mStatusView = Utils.findRequiredViewAsType(source, R.id.status_view, "field 'mStatusView'", StatusViewKitkat.class);
        target.mToolbar = Utils.findRequiredViewAsType(source, com.zeninfor.operator.googleMapChint.R.id.toolbar, "field 'mToolbar'", MyToolBar.class);
        target.mShadowView = Utils.findRequiredView(source, R.id.shadow_view, "field 'mShadowView'");
        target.mEtDescription = Utils.findRequiredViewAsType(source, R.id.et_description, "field 'mEtDescription'", EditText.class);
        target.mIvPhoto = Utils.findRequiredViewAsType(source, R.id.iv_photo, "field 'mIvPhoto'", ImageView.class);
    }

    @Override
    public void unbind() {
        ActivityImgUpload target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mStatusView = null;
        target.mToolbar = null;
        target.mShadowView = null;
        target.mEtDescription = null;
        target.mIvPhoto = null;
    }
}

/*
 * Binds the activity's view fields to views found by id, and clears them again. The constructor
 * looks up each id under a source view, which defaults to the window's decor view, and stores the
 * result in the matching field of the target. It fails at once if a required view is absent or has
 * the wrong type. unbind nulls those same fields and drops the target, so the binding can be
 * cleared only once.
 */
package com.dordatia.operator.management_toolbox.asset.pv_site.details;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dordatia.operator.R;
import com.dordatia.operator.ui.widget.MyToolBar;
import com.dordatia.operator.ui.widget.StatusViewKitkat;
import com.google.android.material.button.MaterialButton;

public class ActivityImgUpload_ViewBinding implements Unbinder {
    /**
     * Non-null from construction until unbind; its being null is how a second unbind is detected.
     */
    private ActivityImgUpload target;

    @Override
    public void unbind() {
        ActivityImgUpload target = this.target;
        // A second unbind call throws here instead of silently clearing fields again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // The fields cleared here must match the ones assigned in the constructor, or a view
        // reference outlives the unbind.
        target.mStatusView = null;
        target.mToolbar = null;
        target.mShadowView = null;
        target.mEtDescription = null;
        target.mIvPhoto = null;
        target.pictureTV = null;
        target.albumTV = null;
    }

    public ActivityImgUpload_ViewBinding(ActivityImgUpload target) {
        // Searches the whole window, so the layout must already be set; onCreate calls
        // setContentView before binding.
        this(target, target.getWindow().getDecorView());
    }

    public ActivityImgUpload_ViewBinding(ActivityImgUpload target, View source) {
        this.target = target;

        // Each lookup throws when the id is missing from source or the view isn't the stated
        // class. The quoted field name appears in that error.
        target.mStatusView = Utils.findRequiredViewAsType(source, R.id.status_view, "field 'mStatusView'", StatusViewKitkat.class);
        target.mToolbar = Utils.findRequiredViewAsType(source, com.zeninfor.operator.googleMapChint.R.id.toolbar, "field 'mToolbar'", MyToolBar.class);
        // mShadowView is typed as View, so only its presence is checked, not its class.
        target.mShadowView = Utils.findRequiredView(source, R.id.shadow_view, "field 'mShadowView'");
        target.mEtDescription = Utils.findRequiredViewAsType(source, R.id.et_description, "field 'mEtDescription'", EditText.class);
        target.mIvPhoto = Utils.findRequiredViewAsType(source, R.id.iv_photo, "field 'mIvPhoto'", ImageView.class);
        target.pictureTV = Utils.findRequiredViewAsType(source, R.id.pictureBtn, "field 'pictureTV'", MaterialButton.class);
        target.albumTV = Utils.findRequiredViewAsType(source, R.id.albumBtn, "field 'albumTV'", MaterialButton.class);
    }

}

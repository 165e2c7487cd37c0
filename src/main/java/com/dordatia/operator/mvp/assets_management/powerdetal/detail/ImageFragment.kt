/*
 * Shows a site picture and lets the user replace it through the parent fragment. It reads the
 * parent's PowerDetalViewModel and loads the picture URL from the observed site info with Glide.
 * It also builds an ImageCaptureManager from the host activity. The manager button builds a
 * photo-type dialog whose camera and album choices both pass that capture manager to
 * PowerDetalFragment, which does the actual capture or picking. The album choice first asks for
 * camera and storage permissions.
 */
package com.dordatia.operator.mvp.assets_management.powerdetal.detail

import android.Manifest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.bumptech.glide.Glide
import com.dordatia.operator.R
import com.dordatia.operator.dialog.SelectPhotoTypeDialog
import com.google.android.material.button.MaterialButton
import com.tbruyelle.rxpermissions2.RxPermissions
import me.iwf.photopicker.utils.ImageCaptureManager

class ImageFragment : Fragment() {

    /**
     * Replaced in each onViewCreated, so the parent always receives the manager for the current
     * view.
     */
    var captureManager: ImageCaptureManager? = null

    private lateinit var viewModel: PowerDetalViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Scoped to the parent so it is the same instance the sibling data fragment reads; with no
        // parent, the lateinit field stays unset and onViewCreated throws.
        parentFragment?.run {
            viewModel = ViewModelProviders.of(this).get(PowerDetalViewModel::class.java)
        }
        return inflater.inflate(R.layout.fragment_image, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel.getfragmentLiveData().observe(viewLifecycleOwner, Observer { value ->
            value?.run {
                siteInfo?.run {
                    // Glide.with(view) ties the request to the view, so a load still running when
                    // the view is detached is cancelled.
                    Glide.with(view).load(config?.picture)
                        .into(view.findViewById<ImageView>(R.id.image))
                }
            }
        })

        captureManager = ImageCaptureManager(parentFragment?.activity)

        view.findViewById<MaterialButton>(R.id.manager).setOnClickListener {
            SelectPhotoTypeDialog(
                SelectPhotoTypeDialog.SelectPhotoTypeDialogBuilder(
                    parentFragment?.activity,
                    object : SelectPhotoTypeDialog.OnClick {
                        // The camera choice calls the parent directly and requests no permissions
                        // here.
                        override fun onPicture() {
                            (parentFragment as? PowerDetalFragment)?.run {
                                this.showCamera(captureManager)
                            }
                        }

                        override fun onAlbum() {
                            activity?.run {
                                // RxPermissions emits a single boolean that is true only when both
                                // permissions are granted, so a denial leaves nothing to run.
                                RxPermissions(this)
                                    .request(
                                        Manifest.permission.CAMERA,
                                        Manifest.permission.READ_EXTERNAL_STORAGE
                                    )
                                    .subscribe { granted ->
                                        if (granted) {
                                            (parentFragment as? PowerDetalFragment)?.run {
                                                this.showPhotoPicker(captureManager)
                                            }
                                        }

                                    }
                            }
                        }
                    })
            )
        }
    }

    companion object {

        /**
         * Kept in the companion, so the last newInstance call sets it for every ImageFragment.
         */
        private var imageId: String? = null

        fun newInstance(id: String): ImageFragment {
            val fragment = ImageFragment()
            imageId = id
            return fragment
        }
    }
}

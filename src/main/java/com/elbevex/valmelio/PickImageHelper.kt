package com.elbevex.valmelio

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.PopupMenu
import androidx.annotation.IntDef
import androidx.fragment.app.Fragment
import com.kbeanie.multipicker.api.CameraImagePicker
import com.kbeanie.multipicker.api.ImagePicker
import com.kbeanie.multipicker.api.Picker
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback
import com.kbeanie.multipicker.api.entity.ChosenImage
import io.reactivex.Maybe
import io.reactivex.MaybeEmitter

/**
 * A helper class for picking photos from taking a picture with camera or pick a picture from gallery.
 */
class PickImageHelper {
    /**
     * The IntDef restricts annotated Int values to SOURCE_CAMERA or SOURCE_GALLERY at compile
     * time; with SOURCE retention it leaves nothing in the bytecode.
     */
    @Retention(AnnotationRetention.SOURCE)
    @IntDef(SOURCE_CAMERA, SOURCE_GALLERY)
    annotation class Source

    companion object {
        const val SOURCE_CAMERA = 0
        const val SOURCE_GALLERY = 1
    }

    /**
     * Both pickers are bound to the Activity or Fragment given to the constructor, and that host
     * must forward its onActivityResult to this helper.
     */
    private val cameraImagePicker: CameraImagePicker
    private val imagePicker: ImagePicker

    /**
     * The subscriber waiting on the picker screen last opened; a cancelled screen completes it.
     */
    private var pendingEmitter: MaybeEmitter<ChosenImage>? = null

    /**
     * Construct a helper class by an Activity.
     */
    constructor(activity: Activity) {
        this.cameraImagePicker = CameraImagePicker(activity)
        this.imagePicker = ImagePicker(activity)
    }

    /**
     * Construct a helper class by a Fragment.
     */
    constructor(fragment: Fragment) {
        this.cameraImagePicker = CameraImagePicker(fragment)
        this.imagePicker = ImagePicker(fragment)
    }

    /**
     * Open a popup menu with two options: taking a picture with camera or picking a picture from gallery.
     *
     * @return a source of ChosenImageResult,
     */
    fun openDefaultMenu(context: Context, view: View): Maybe<ChosenImageResult> {
        // A popup is shown on every subscription, not when this method is called.
        return Maybe.create<Int> { emitter ->
            PopupMenu(context, view).apply {
                // A menu click emits onSuccess first, which ends the Maybe, so the onComplete from
                // the dismissal that follows has no effect; dismissing without a click completes
                // empty.
                setOnDismissListener { emitter.onComplete() }
                setOnMenuItemClickListener { menuItem ->
                    if (menuItem.itemId == R.id.cyk_take_picture) {
                        emitter.onSuccess(SOURCE_CAMERA)
                    } else if (menuItem.itemId == R.id.cyk_pick_from_gallery) {
                        emitter.onSuccess(SOURCE_GALLERY)
                    }
                    return@setOnMenuItemClickListener false
                }
                inflate(R.menu.cyk_pick_image_menu)
            }.show()

        }.flatMap { result ->
            when (result) {
                // Only SOURCE_CAMERA and SOURCE_GALLERY are ever emitted above, so the else branch
                // yields an empty result.
                SOURCE_CAMERA -> {
                    return@flatMap takePhotoFromCamera().map {
                        ChosenImageResult(SOURCE_CAMERA, it)
                    }
                }
                SOURCE_GALLERY -> {
                    return@flatMap pickPhotoFromGallery().map {
                        ChosenImageResult(SOURCE_GALLERY, it)
                    }
                }
                else -> return@flatMap Maybe.empty<ChosenImageResult>()
            }
        }
    }

    /**
     * Take a photo from the camera.
     *
     * @return a Maybe object to receive a ChosenImage object.
     */
    fun takePhotoFromCamera(): Maybe<ChosenImage> {
        // Each subscription replaces the picker's callback, so only the latest subscriber receives
        // the result.
        return Maybe.create<ChosenImage> { emitter ->
            cameraImagePicker.setImagePickerCallback(object : ImagePickerCallback {
                override fun onImagesChosen(list: MutableList<ChosenImage>?) {
                    if (list == null || list.isEmpty()) {
                        emitter.onComplete()
                    } else {
                        // Only the first chosen image is used; a null or empty list completes
                        // without a value.
                        emitter.onSuccess(list.first())
                    }
                }

                override fun onError(errorString: String?) {
                    if (errorString != null) {
                        emitter.onError(RuntimeException(errorString))
                    }
                }
            })
            pendingEmitter = emitter
            cameraImagePicker.pickImage()
        }
    }

    /**
     * Pick a photo from the gallery.
     *
     * @return a Maybe object to receive a ChosenImage object.
     */
    fun pickPhotoFromGallery(): Maybe<ChosenImage> {
        return Maybe.create<ChosenImage> { emitter ->
            imagePicker.setImagePickerCallback(object : ImagePickerCallback {
                override fun onImagesChosen(list: MutableList<ChosenImage>?) {
                    if (list == null || list.isEmpty()) {
                        emitter.onComplete()
                    } else {
                        emitter.onSuccess(list.first())
                    }
                }

                override fun onError(errorString: String?) {
                    if (errorString != null) {
                        emitter.onError(RuntimeException(errorString))
                    }
                }
            })

            pendingEmitter = emitter
            imagePicker.pickImage()
        }
    }

    /**
     * @return true if the data is handled by this helper, otherwise return false.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Results other than RESULT_OK are not submitted and return false; a cancelled picker
        // completes its pending Maybe empty.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // gallery request
                Picker.PICK_IMAGE_DEVICE -> {
                    imagePicker.submit(data)
                    return true
                }
                // camera request
                Picker.PICK_IMAGE_CAMERA -> {
                    cameraImagePicker.submit(data)
                    return true
                }
            }
        } else if (requestCode == Picker.PICK_IMAGE_DEVICE || requestCode == Picker.PICK_IMAGE_CAMERA) {
            pendingEmitter?.onComplete()
        }
        return false
    }
}

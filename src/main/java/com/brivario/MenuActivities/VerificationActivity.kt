/*
 * Walks the user through three verification pages in a ViewPager: two camera photos and a Skype
 * address. The step header views work as tabs, and each click handler disables its own tab,
 * enables the other two and scrolls the pager. Each capture inserts a MediaStore row and has the
 * camera app write into it. onActivityResult then reads that file, uploads it through
 * Application.payment.addPhoto and shows the image on its page. When both uploads succeed, or the
 * Skype address is accepted, a flag is put into callbackIntent and set as the RESULT_OK result,
 * and the launching intent's flags mark steps already done on entry.
 */
package com.brivario.MenuActivities

import android.Manifest
import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.brivario.Application
import com.brivario.BaseActivity
import com.brivario.Components.Viewer
import com.brivario.R
import com.brivario.Utils.CheckPermissionsHelper
import com.brivario.Utils.DialogHelper
import com.brivario.Utils.UriHelper
import com.brivario.Utils.toast

class VerificationActivity : BaseActivity() {

    companion object {
        /**
         * The same two keys are read from the launching intent when the pages are built and
         * written back into callbackIntent as results, so the caller uses one name in both
         * directions.
         */
        const val IS_PHOTO_SEND = "IS_PHOTO_SEND"
        const val IS_SKYPE_SEND = "IS_SKYPE_SEND"

        /**
         * REQUEST_PERMISSIONS_CAMERA routes permission answers to onRequestPermissionsResult,
         * while CAMERA_STEP_1 and CAMERA_STEP_2 tell onActivityResult which page a photo belongs
         * to, so the three values must stay distinct.
         */
        const val REQUEST_PERMISSIONS_CAMERA = 1
        const val CAMERA_STEP_1 = 2
        const val CAMERA_STEP_2 = 3

        /**
         * Bundle key under which onSaveInstanceState stores imageCameraUri and onCreate reads it
         * back.
         */
        const val CAMERA_URI = "CAMERA_URI"
    }

    /**
     * Header tabs for the three pages; after any of their click handlers runs, exactly one is
     * disabled, and it marks the selected page.
     */
    private lateinit var step1: View
    private lateinit var step2: View
    private lateinit var step3: View

    /**
     * Assigned in makeStep1View and makeStep2View, which run when the adapter is built at the end
     * of initPagerView, so they must not be touched before that.
     */
    private lateinit var step1Content: ImageView
    private lateinit var step2Content: ImageView

    private lateinit var step1Close: ImageView
    private lateinit var step2Close: ImageView

    private lateinit var step1LoadContainer: ViewGroup
    private lateinit var step2LoadContainer: ViewGroup

    /**
     * Each page shows either its plain text or its ThirdStep text; the ThirdStep variant replaces
     * the plain one when the launching intent says that step was already sent.
     */
    private lateinit var textStep1: TextView
    private lateinit var textStep2: TextView
    lateinit var textStep3: TextView

    private lateinit var textStep1ThirdStep: TextView
    private lateinit var textStep2ThirdStep: TextView
    lateinit var textStep3ThirdStep: TextView

    /**
     * Made visible while an upload runs and hidden again on success, failure or exception.
     */
    private lateinit var progress: ViewGroup //progress bar

    /**
     * Set only by successful uploads; IS_PHOTO_SEND goes into the result only once both are true.
     */
    private var isFirstPhotoLoaded = false
    private var isSecondPhotoLoaded = false

    /**
     * Shared by both capture buttons. The most recent capture overwrites it, and onActivityResult
     * reads it to find the photo file. It is kept in the saved state, as the system may recreate
     * this activity while the camera app is open.
     */
    lateinit var imageCameraUri: Uri

    /**
     * Collects result extras across steps; each setDataToCallBackIntent call sets this same
     * instance as the result again, so a flag written earlier is kept when a later one is added.
     */
    lateinit var callbackIntent: Intent

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verification)
        // The key is present only if a capture had started before the state was saved, so on a
        // fresh start imageCameraUri stays unassigned here.
        savedInstanceState?.getParcelable<Uri>(CAMERA_URI)?.let { imageCameraUri = it }

        progress = findViewById(R.id.progress_bar)

        // Until a step completes nothing calls setResult, so leaving early returns the platform's
        // default cancelled result.
        callbackIntent = Intent()

        findViewById<View>(R.id.activity_verification_back).setOnClickListener { finish() }
        findViewById<View>(R.id.activity_verification_data_help).setOnClickListener {
            Viewer.initTextInfoDialog(this, getString(R.string.verification_rules))
        }

        initPagerView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The guard is needed because no capture may have started yet, and reading an unassigned
        // lateinit property throws.
        if (::imageCameraUri.isInitialized) outState.putParcelable(CAMERA_URI, imageCameraUri)
    }

    private fun initPagerView() {
        step1 = findViewById(R.id.activity_verification_step_1)
        step2 = findViewById(R.id.activity_verification_step_2)
        step3 = findViewById(R.id.activity_verification_step_3)
        val content = findViewById<ViewPager>(R.id.activity_verification_content)

        // Each tab handler only changes enabled states and the pager page; the pages themselves
        // keep their content.
        step1.setOnClickListener {
            step1.isEnabled = false
            step2.isEnabled = true
            step3.isEnabled = true
            content.setCurrentItem(0, true)
        }

        step2.setOnClickListener {
            step1.isEnabled = true
            step2.isEnabled = false
            step3.isEnabled = true
            content.setCurrentItem(1, true)
        }

        step3.setOnClickListener {
            step1.isEnabled = true
            step2.isEnabled = true
            step3.isEnabled = false

            content.setCurrentItem(2, true)
        }

        // When the photos were already sent, the third page opens first. The pager has no adapter
        // yet at this point, so the posted call repeats the move without animation once the
        // adapter below is attached.
        if (intent.getBooleanExtra(IS_PHOTO_SEND, false)) {
            step3.callOnClick()
            content.post {
                content.setCurrentItem(2, false)
            }
        } else {
            step1.callOnClick()
        }

        // All three pages are built eagerly here, which is what assigns the step view fields.
        // destroyItem only detaches a view while the list keeps it, so instantiateItem can add the
        // same instance again later.
        content.adapter = object : PagerAdapter() {
            val views = listOf(
                    makeStep1View(),
                    makeStep2View(),
                    makeStep3View()
            )

            // The page key returned by instantiateItem is the view itself, so identity comparison
            // is enough.
            override fun isViewFromObject(view: View, item: Any) = (view == item)
            override fun getCount() = 3
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                container.addView(views[position], ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                return views[position]
            }

            override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
                container.removeView(item as View)
            }
        }
    }

    fun makeStep1View(): View {
        val view = LayoutInflater.from(this).inflate(R.layout.verification_step_1, null, false)
        textStep1 = view.findViewById(R.id.verification_step_1_text)
        textStep1ThirdStep = view.findViewById(R.id.verification_step_1_text_third_step)
        step1LoadContainer = view.findViewById(R.id.verification_step_1_btn_container)
        step1Content = view.findViewById(R.id.verification_step_1_image)
        step1Close = view.findViewById(R.id.verification_step_1_close)
        // Returns the page to its empty state with the capture button shown. The uploaded photo
        // and the loaded flag are left as they are.
        step1Close.setOnClickListener {
            step1Content.visibility = View.GONE
            step1LoadContainer.visibility = View.VISIBLE
            step1Close.visibility = View.GONE
            textStep1.visibility = View.VISIBLE
            step1Content.setImageResource(0)
        }

        // Photos were reported as sent on entry, so the page shows its ThirdStep text in place of
        // the plain one.
        if (intent.getBooleanExtra(IS_PHOTO_SEND, false)) {
            textStep1.visibility = View.GONE
            textStep1ThirdStep.visibility = View.VISIBLE
        }

        // The permission helper gets the camera and storage permissions and reports the outcome as
        // a Boolean. Only on grant does the capture start.
        view.findViewById<View>(R.id.verification_step_1_camera).setOnClickListener {
            CheckPermissionsHelper.checkPermissions(
                    this,
                    arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    REQUEST_PERMISSIONS_CAMERA,
                    getString(R.string.permission_description_global)
            ) { granted ->
                if (granted) {
                    // Inserting a JPEG row gives a content URI that the camera app writes the full
                    // image into. It goes into the shared imageCameraUri, replacing any earlier
                    // capture's URI.
                    val values = ContentValues(1)
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")

                    imageCameraUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, imageCameraUri), CAMERA_STEP_1)
                }
            }
        }

        // Moves on by simulating a click on the next tab, so the tab states stay consistent with
        // the page.
        view.findViewById<View>(R.id.verification_step_1_next).setOnClickListener {
            step2.callOnClick()
        }

        return view
    }

    /**
     * Mirrors makeStep1View for the second photo: its own fields, request code CAMERA_STEP_2 and
     * step 3 as the next page.
     */
    fun makeStep2View(): View {
        val view = LayoutInflater.from(this).inflate(R.layout.verification_step_2, null, false)
        textStep2 = view.findViewById(R.id.verification_step_2_text)
        textStep2ThirdStep = view.findViewById(R.id.verification_step_2_text_third_step)
        step2LoadContainer = view.findViewById(R.id.verification_step_2_btn_container)
        step2Content = view.findViewById(R.id.verification_step_2_image)
        step2Close = view.findViewById(R.id.verification_step_2_close)
        step2Close.setOnClickListener {
            step2Content.visibility = View.GONE
            step2LoadContainer.visibility = View.VISIBLE
            step2Close.visibility = View.GONE
            textStep2.visibility = View.VISIBLE
            step2Content.setImageResource(0)
        }

        if (intent.getBooleanExtra(IS_PHOTO_SEND, false)) {
            textStep2.visibility = View.GONE
            textStep2ThirdStep.visibility = View.VISIBLE
        }

        view.findViewById<View>(R.id.verification_step_2_camera).setOnClickListener {
            CheckPermissionsHelper.checkPermissions(
                    this,
                    arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    REQUEST_PERMISSIONS_CAMERA,
                    getString(R.string.permission_description_camera)
            ) { granted ->
                if (granted) {
                    val values = ContentValues(1)
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")

                    imageCameraUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, imageCameraUri), CAMERA_STEP_2)
                }
            }
        }

        view.findViewById<View>(R.id.verification_step_2_next).setOnClickListener {
            step3.callOnClick()
        }
        return view
    }

    /**
     * The third page has no photo; its button opens a dialog that sends a Skype address.
     */
    fun makeStep3View(): View {
        val view = LayoutInflater.from(this).inflate(R.layout.verification_step_3, null, false)

        textStep3 = view.findViewById(R.id.verification_step_3_text)
        textStep3ThirdStep = view.findViewById(R.id.verification_step_3_text_third_step)

        // A Skype address sent earlier swaps in the Skype confirmation text when the page is
        // built.
        if (intent.getBooleanExtra(IS_SKYPE_SEND, false)) {
            textStep3.visibility = View.GONE
            textStep3ThirdStep.visibility = View.VISIBLE
            textStep3ThirdStep.text = getString(R.string.verification_third_step_skype)
        }

        view.findViewById<View>(R.id.verification_step_3_skype).setOnClickListener {
            val dialog = DialogHelper.customShowDialog(this, R.layout.dialog_send_skype, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val skypeAddress = dialog.findViewById<EditText>(R.id.dialog_send_skype_login)
            val skypeAddressConfirm = dialog.findViewById<EditText>(R.id.dialog_send_skype_login_confirm)

            dialog.findViewById<View>(R.id.dialog_send_skype_send).setOnClickListener {
                // The empty check trims, but the match check compares the raw texts, and the
                // trimmed value is sent. For example, "abc " against "abc" fails as a mismatch,
                // while "abc " twice passes and sends "abc".
                if (skypeAddress.text.toString().trim().isEmpty()) {
                    toast(dialog.context.getString(R.string.enter_skype_address))
                } else if (skypeAddress.text.toString() != skypeAddressConfirm.text.toString()) {
                    toast(dialog.context.getString(R.string.addresses_do_not_match))
                } else {
                    // On success the dialog closes, the page shows the Skype text and
                    // IS_SKYPE_SEND is set in the result. On failure the dialog stays open and
                    // nothing else changes.
                    Application.payment.changeSkype(skypeAddress.text.toString().trim()
                    ) { isSend, _ ->
                        if (isSend) {
                            toast(dialog.context.getString(R.string.skype_sent_successfull))

                            dialog.dismiss()

                            textStep3.visibility = View.GONE
                            textStep3ThirdStep.visibility = View.VISIBLE
                            textStep3ThirdStep.text = getString(R.string.verification_third_step_skype)

                            setDataToCallBackIntent(IS_SKYPE_SEND, true, callbackIntent)
                        }
                    }
                }
            }

            dialog.show()
        }
        return view
    }

    /**
     * Dispatches on request code: a successful capture uploads the photo for its page, and any
     * other result for a capture request deletes the inserted row.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == CAMERA_STEP_1 && resultCode == Activity.RESULT_OK) {
            // If reading the file or checking its size throws, the exception is logged, the progress
            // overlay is hidden again and no upload starts.
            try {
                progress.visibility = View.VISIBLE
                // The captured file is read from the content URI, passed through checkImageSize,
                // and the result is uploaded with "1" as the second argument.
                Application.payment.addPhoto(UriHelper.checkImageSize(UriHelper.getImageFileFromUri(
                        this, imageCameraUri)), "1") { isAdd, _ ->
                    if (isAdd) {
                        textStep1ThirdStep.visibility = View.GONE

                        progress.visibility = View.GONE
                        step1LoadContainer.visibility = View.GONE
                        step1Close.visibility = View.VISIBLE
                        step1Content.visibility = View.VISIBLE
                        textStep1.visibility = View.GONE

                        step1Content.setImageURI(imageCameraUri)

                        isFirstPhotoLoaded = true

                        // Whichever upload completes second sets the result, so the two photos may
                        // be taken in either order.
                        if (isFirstPhotoLoaded && isSecondPhotoLoaded) {
                            setDataToCallBackIntent(IS_PHOTO_SEND, true, callbackIntent)
                        }
                    } else {
                        progress.visibility = View.GONE
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                progress.visibility = View.GONE
            }
        } else if (requestCode == CAMERA_STEP_2 && resultCode == Activity.RESULT_OK) {
            try {
                progress.visibility = View.VISIBLE
                // Same path as the first photo, sending "2" and updating the second page's views.
                Application.payment.addPhoto(UriHelper.checkImageSize(UriHelper.getImageFileFromUri(
                        this, imageCameraUri)), "2") { isAdd, _ ->
                    if (isAdd) {
                        textStep2ThirdStep.visibility = View.GONE

                        progress.visibility = View.GONE
                        step2LoadContainer.visibility = View.GONE
                        step2Close.visibility = View.VISIBLE
                        step2Content.visibility = View.VISIBLE
                        textStep2.visibility = View.GONE

                        step2Content.setImageURI(imageCameraUri)

                        isSecondPhotoLoaded = true

                        if (isFirstPhotoLoaded && isSecondPhotoLoaded) {
                            setDataToCallBackIntent(IS_PHOTO_SEND, true, callbackIntent)
                        }
                    } else {
                        progress.visibility = View.GONE
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                progress.visibility = View.GONE
            }
        } else if (requestCode == CAMERA_STEP_1 || requestCode == CAMERA_STEP_2) {
            // The capture was cancelled, so the MediaStore row inserted for it is removed again.
            contentResolver.delete(imageCameraUri, null, null)
        }
    }

    /**
     * Puts the extra and sets the whole intent as the RESULT_OK result again. The caller receives
     * it only when this activity finishes.
     */
    fun setDataToCallBackIntent(name: String, value: Boolean, intent: Intent) {
        intent.putExtra(name, value)
        setResult(Activity.RESULT_OK, intent)
    }

    /**
     * Same as the Boolean form, for Long extras.
     */
    fun setDataToCallBackIntent(name: String, value: Long, intent: Intent) {
        intent.putExtra(name, value)
        setResult(Activity.RESULT_OK, intent)
    }

    /**
     * Only answers to the camera permission request are forwarded. The helper gets the requested
     * permissions, their grant results and the denial message text.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_PERMISSIONS_CAMERA) {
            CheckPermissionsHelper.permissionsRequest(
                    this,
                    permissions.mapTo(ArrayList<String>()) { it },
                    getString(R.string.permission_description_deny_global),
                    grantResults
            )
        }
    }
}

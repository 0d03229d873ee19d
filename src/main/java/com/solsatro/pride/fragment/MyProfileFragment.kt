/*
 * Shows the user's profile card, a per-category point summary for a chosen month and a heart count
 * in the toolbar, and lets the user replace the profile picture. All network work goes through
 * feedData, which picks a request by a mode number, runs it on the IO scheduler, and hands the
 * JSON back on the main thread to the handler for that mode. At start the profile comes from the
 * "data" argument and the default month is fetched; setMonth stores its id in monthId and triggers
 * the summary request, which pull-to-refresh and the month picker reuse. A new picture goes from
 * gallery or camera to uCrop, then a copy in Downloads, compression, a multipart upload and a
 * profile re-fetch, with the temporary copies deleted along the way.
 */
package com.solsatro.pride.fragment

import app.talralix.user.dialogs.ShowDialog
import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.afollestad.materialdialogs.LayoutMode
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.bottomsheets.BottomSheet
import com.afollestad.materialdialogs.list.listItems
import com.solsatro.pride.LoadImageUrl
import com.solsatro.pride.LocalData
import com.solsatro.pride.R
import com.solsatro.pride.adapter.SummaryAdapter
import com.solsatro.pride.json.Completed
import com.solsatro.pride.json.Months
import com.solsatro.pride.json.MyHeart
import com.solsatro.pride.json.MyProfile
import com.solsatro.pride.json.MyProfile.DataBean
import com.solsatro.pride.json.PointSummary
import com.solsatro.pride.json.PointSummary.DataBean.CategoryPointsBean
import com.solsatro.pride.rest.ApiClient
import com.solsatro.pride.rest.ApiInterface
import com.solsatro.pride.rest.ResponseApi
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.UCropFragment
import com.yalantis.ucrop.UCropFragmentCallback
import id.zelory.compressor.Compressor
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.channels.FileChannel
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import kotlinx.android.synthetic.main.fragment_my_profile.*
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * Implements UCropFragmentCallback so that crop results can arrive through onCropFinish as well as
 * through onActivityResult with UCrop.REQUEST_CROP.
 */
class MyProfileFragment : BaseFragment(), UCropFragmentCallback {

    /**
     * Request modes for feedData. They are only compared with ==, so they just need to be
     * distinct; MODE_MY_HEART is 0 and the others run from 1 to 5.
     */
    val MODE_MY_PROFILE = 1
    val MODE_UPLOAD_PROFILE = 2
    val MODE_SUMMARY_MONTH = 3
    val MODE_MONTH = 4
    val MODE_DEFAULT_MONTH = 5
    val MODE_MY_HEART = 0

    /**
     * 101 is passed to intentSetting when storage access is refused and is the only code that
     * onRequestPermissionsResult handles itself; 102 is used when asking for write access before a
     * cropped image is saved.
     */
    private val REQUEST_STORAGE_READ_ACCESS_PERMISSION = 101
    private val REQUEST_STORAGE_WRITE_ACCESS_PERMISSION = 102
    /**
     * Also passed to permission() to choose the picker: this value opens the gallery and any other
     * value opens the camera.
     */
    private val REQUEST_SELECT_PICTURE = 0x01
    private val REQUEST_TAKE_PICTURE = 0x02
    /**
     * Set by createImageFile with a "file:" prefix so that Uri.parse in onActivityResult yields a
     * file-scheme Uri; reading it before a photo file was created throws.
     */
    private lateinit var mCurrentPhotoPath: String

    /**
     * Created in initInstances over pointSummaryDataList. updateView changes that same list in
     * place and then notifies, so the list object must never be replaced.
     */
    private lateinit var summaryAdapter: SummaryAdapter
    private val pointSummaryDataList = ArrayList<CategoryPointsBean>()

    /**
     * Stays 0 until the default month arrives. Every summary request, including pull-to-refresh,
     * reads it.
     */
    private var monthId:Int = 0

    fun getMonthId(): Int {
        return monthId
    }

    fun setMonthId(monthId: Int) {
        this.monthId = monthId
    }



    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_my_profile, container, false)
    }

    /**
     * initInstances must run first, because it creates summaryAdapter and the refresh listener
     * that the summary request from setupView relies on when its response comes back.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initInstances()
        setupView()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun initInstances() {
        this.setHasOptionsMenu(true)

        // Parses the JSON that newMyProfileFragmentInstance stored under "data". If the fragment
        // has no arguments, the !! throws.
        val dataBean = getDataBean()
        setProfile(dataBean)

        activity!!.title = getString(R.string.str_my_profile)
        swipeRefreshLayout.setOnRefreshListener(pullToRefreshListener)
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(activity!!, R.color.colorAccent))

        recyclerView.layoutManager = LinearLayoutManager(activity)
        summaryAdapter = SummaryAdapter(activity!!, pointSummaryDataList)
        recyclerView.adapter = summaryAdapter


        // Tapping the picture starts the storage permission request, which leads to the gallery
        // and the crop flow.
        imgThumb.setOnClickListener {
            selectPicture()
        }

        // Fetches the month list with no progress dialog. Its response opens the picker through
        // setMonthsList.
        btnMonth.setOnClickListener {
            feedData(MODE_MONTH)
        }

        // Same endpoint as MODE_MONTH, but it shows a progress dialog and its response picks the
        // flagged default month instead of opening the picker.
        feedData(MODE_DEFAULT_MONTH)
    }

    /**
     * Also runs right after initInstances, before the default month arrives. At that point the
     * summary is requested with monthId still 0, and setMonth calls this again once the month is
     * known.
     */
    private fun setupView() {

        // Turns the refresh indicator on. The MODE_SUMMARY_MONTH branches in onNext and onError
        // turn it off with false.
        ShowDialog.refreshCompleted(swipeRefreshLayout, true)
        feedData(MODE_SUMMARY_MONTH, month = monthId)
    }

    /**
     * Pull-to-refresh asks again for the summary of whatever month is currently held in monthId.
     */
    var pullToRefreshListener: SwipeRefreshLayout.OnRefreshListener = SwipeRefreshLayout.OnRefreshListener { feedData(MODE_SUMMARY_MONTH, month = monthId) }

    private fun setProfile(myProfile: DataBean) {
        txtName!!.text = myProfile.full_name
        txtCompany!!.text = myProfile.company
        txtDivision!!.text = myProfile.division
        txtDepartment!!.text = myProfile.department

        LocalData.prefs(activity!!).edit().putString("imageurl", myProfile.user_profile_image).apply()

        // Needs the fragment's view to exist. This runs both from initInstances and from the
        // MODE_MY_PROFILE response.
        LoadImageUrl.loadCircleImage(activity!!, myProfile.user_profile_image, view!!.findViewById(R.id.imgThumb))
    }


    /**
     * textHeart is used only by MODE_MY_HEART, path only by MODE_UPLOAD_PROFILE and month only by
     * MODE_SUMMARY_MONTH. Each is read with !!, so omitting the one a mode needs throws.
     */
    private fun feedData(mode: Int, textHeart: TextView? = null, path: String? = null, month: Int? = null) {

        // A fresh service is created from ApiClient on every call.
        val apiService = ApiClient.getClient().create(ApiInterface::class.java)

        if (mode == MODE_MY_HEART) {
            responseObservable = apiService.getMyHeart()
                    .doOnError(ResponseApi.errorAction)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
        } else if (mode == MODE_MY_PROFILE) {
            responseObservable = apiService.myProfile
                    .doOnError(ResponseApi.errorAction)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
        } else if (mode == MODE_UPLOAD_PROFILE) {

            // A progress dialog is shown only for the upload and default-month modes. The matching
            // branches in onNext and onError hide it again.
            ShowDialog.showProgress(activity!!)

            val file = File(path)
            // The form part is named "file" and carries the file's own name. Its body is sent with
            // the multipart/form-data media type.
            val requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file)
            val body = MultipartBody.Part.createFormData("file", file.name, requestFile)

            responseObservable = apiService.postUploadMyImage(body)
                    .doOnError(ResponseApi.errorAction)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
        } else if (mode == MODE_SUMMARY_MONTH) {

            responseObservable = apiService.getPointSummary(month!!)
                    .doOnError(ResponseApi.errorAction)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
        } else if (mode == MODE_MONTH) {
            responseObservable = apiService.autocompleteMonths
                    .doOnError(ResponseApi.errorAction)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
        } else if (mode == MODE_DEFAULT_MONTH) {

            ShowDialog.showProgress(activity!!)

            responseObservable = apiService.autocompleteMonths
                    .doOnError(ResponseApi.errorAction)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
        }

        // The observable is wrapped in ResponseApi.errorAction, so failures reach onError below.
        // Each call overwrites subscription, so only the latest request is kept there.
        subscription = responseObservable!!.subscribe(object : rx.Observer<Response<okhttp3.ResponseBody>> {
            override fun onCompleted() {

            }

            override fun onError(e: Throwable) {

                // The per-mode cleanup mirrors onNext. After it, every mode shows the same
                // connection message.
                if (mode == MODE_SUMMARY_MONTH) {
                    val swipe = view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
                    ShowDialog.refreshCompleted(swipe, false)
                } else if (mode == MODE_UPLOAD_PROFILE) {
                    ShowDialog.hideProgress()
                } else if (mode == MODE_DEFAULT_MONTH) {
                    ShowDialog.hideProgress()
                }

                ShowDialog.showMessage(activity!!, getString(R.string.app_name), getString(R.string.str_connection), getString(R.string.str_cancel))
            }

            override fun onNext(response: Response<okhttp3.ResponseBody>) {

                if (mode == MODE_SUMMARY_MONTH) {
                    val swipe = view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
                    ShowDialog.refreshCompleted(swipe, false)
                } else if (mode == MODE_UPLOAD_PROFILE) {
                    ShowDialog.hideProgress()
                } else if (mode == MODE_DEFAULT_MONTH) {
                    ShowDialog.hideProgress()
                }

                // Non-200 responses go to ResponseApi.response. For a 200, the body is read once
                // into jsonString and parsed first as Completed to test the flag, then parsed
                // again into the type for the mode.
                if (response.code() == 200) {

                    val jsonString = response.body()!!.string()
                    val completed = gson.fromJson(jsonString, Completed::class.java)
                    if (completed.isIsCompleted) {
                        if (mode == MODE_MY_HEART) {
                            val myHeart = gson.fromJson<MyHeart>(jsonString, MyHeart::class.java)
                            textHeart!!.text = myHeart.data.heart_point.toString()
                        } else if (mode == MODE_MY_PROFILE) {
                            val myProfile = gson.fromJson<MyProfile>(jsonString, MyProfile::class.java)
                            setProfile(myProfile.data)
                        } else if (mode == MODE_UPLOAD_PROFILE) {
                            // On a successful upload the compressed file is deleted and the
                            // profile is fetched again, so setProfile shows the new image and
                            // stores its URL.
                            deleteFile(path!!)

                            feedData(MODE_MY_PROFILE)
                        } else if (mode == MODE_SUMMARY_MONTH) {
                            val pointSummary = gson.fromJson<PointSummary>(jsonString, PointSummary::class.java)
                            updateView(pointSummary)
                        } else if (mode == MODE_MONTH) {
                            val months = gson.fromJson<Months>(jsonString, Months::class.java)
                            setMonthsList(months)
                        } else if (mode == MODE_DEFAULT_MONTH) {
                            val months = gson.fromJson<Months>(jsonString, Months::class.java)
                            setMonth(months)
                        }
                    } else {
                        // If the server reports the request as not completed, the same JSON goes
                        // to ResponseApi.isCompleted for every mode.
                        ResponseApi.isCompleted(activity, gson, jsonString)
                    }
                } else {
                    ResponseApi.response(activity, gson, response)
                }
            }
        })
    }

    /**
     * Uses the first month flagged as default and then stops. If no month carries the flag,
     * monthId and the label stay unchanged and no further summary request is made.
     */
    private fun setMonth(months: Months) {

        for (item in months.data) {
            if (item.isIs_default) {
                txtMonth.text = item.name

                monthId = item.id

                // Requests the summary again, now with the default month's id instead of 0.
                setupView()
                break
            }
        }
    }

    /**
     * which is the position the user picked in the list. It indexes months.data directly,
     * because setMonthsList builds the names in that same order.
     */
    private fun setMonths(name: String, months: Months, which: Int) {
        val dataBean = months.data[which]

        // Replaces monthId, so later pull-to-refresh calls also use the chosen month.
        monthId = dataBean.id

        txtMonth.text = name
        setupView()
    }

    @SuppressLint("CheckResult")
    private fun setMonthsList(months: Months) {
        // ids is filled but never read. The selection is resolved through the index into
        // months.data.
        val names = java.util.ArrayList<String>()
        val ids = java.util.ArrayList<Int>()
        for (item in months.data) {
            ids.add(item.id)
            names.add(item.name)
        }

        // Opens a bottom-sheet list of names in the order of months.data. The callback gets the
        // picked index which and its text.
        MaterialDialog(activity!!, BottomSheet(LayoutMode.WRAP_CONTENT)).show {
            listItems(null, names) { dialog, which, text ->
                // Invoked when the user selects an item
                setMonths(text, months, which)
            }
        }
    }

    private fun updateView(item: PointSummary) {
        // Clears and refills the adapter's own list rather than assigning a new one. For example,
        // three category beans and a grand_total of 120 give three rows and the label
        // "<str_summary> 120".
        pointSummaryDataList.clear()

        val categoryPointsBeanList = item.data.categoryPoints
        pointSummaryDataList.addAll(categoryPointsBeanList)
        summaryAdapter.notifyDataSetChanged()

        txtSummary.text = (getString(R.string.str_summary) + " " + item.data.grand_total)
    }

    /**
     * The argument must be JSON for MyProfile.DataBean. A missing key or missing arguments breaks
     * setProfile right at start.
     */
    private fun getDataBean(): DataBean {
        return gson.fromJson<DataBean>(arguments!!.getString("data"), DataBean::class.java)
    }


    override fun loadingProgress(showLoader: Boolean) {

    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        activity!!.menuInflater.inflate(R.menu.menu_employee, menu)
    }

    /**
     * Runs each time the menu is prepared, and each run fetches the heart count again. The
     * TextView is passed so that the MODE_MY_HEART response can write heart_point into it.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        val globalMenuButton = menu.findItem(R.id.action_employee)

        val imgHeart = globalMenuButton.actionView.findViewById<AppCompatImageView>(R.id.imgHeart)
        val textHeart = globalMenuButton.actionView.findViewById<TextView>(R.id.txtHeart)

        feedData(MODE_MY_HEART, textHeart)

        // Tapping the heart icon fetches the count again into the same TextView.
        imgHeart.setOnClickListener { feedData(MODE_MY_HEART, textHeart) }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Consumes clicks on the heart item itself. All other items go to the superclass.
            R.id.action_employee -> true
            else -> super.onOptionsItemSelected(item)
        }
    }


    @Throws(IOException::class)
    private fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Only starts when some activity can handle ACTION_IMAGE_CAPTURE; otherwise nothing
        // happens. The authority string must match the FileProvider that is declared for the app.
        if (takePictureIntent.resolveActivity(activity!!.packageManager) != null) {
            val photoFile: File = createImageFile()
            val authority = "com.solsatro.pride.provider"
            val photoURI: Uri = FileProvider.getUriForFile(activity!!, authority, photoFile)
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
            startActivityForResult(takePictureIntent, REQUEST_TAKE_PICTURE)
        }
    }

    @Throws(IOException::class)
    private fun createImageFile(): File {

        // The name prefix has the form "JPEG_yyyyMMdd_HHmmss_". createTempFile adds a unique part
        // before ".jpg", so two shots in the same second do not collide.
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        // The photo goes to DCIM/Camera. If that directory cannot be written, createTempFile
        // throws an IOException, which startCamera ignores, and no camera opens.
        val storageDir: File = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera")
        val image: File = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",  /* suffix */
                storageDir /* directory */
        )

        mCurrentPhotoPath = "file:" + image.absolutePath
        return image
    }

    /**
     * The result of delete is ignored. The scan broadcast lets the media index drop the removed
     * file.
     */
    private fun deleteFile(photoFile: String) {
        val file = File(photoFile)
        file.delete()
        activity!!.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)))
    }

    @SuppressLint("CheckResult")
    private fun permission(requestCode: Int) {
        // Both storage permissions are asked for together. On a grant, the request code picks the
        // gallery or the camera; on refusal, intentSetting is called with the read-access code.
        rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE).subscribe { granted ->
            if (granted) {
                if (requestCode == REQUEST_SELECT_PICTURE) startGallery() else startCamera()
            } else {
                intentSetting(activity, REQUEST_STORAGE_READ_ACCESS_PERMISSION)
            }
        }
    }

    private fun selectPicture() {

        permission(REQUEST_SELECT_PICTURE)
    }

    private fun startGallery() {
        // ACTION_GET_CONTENT with CATEGORY_OPENABLE asks for images that can be opened as streams.
        // On KitKat and later, EXTRA_MIME_TYPES narrows the choice to JPEG and PNG.
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/jpeg", "image/png"))
        }
        startActivityForResult(Intent.createChooser(intent, getString(R.string.str_label_select_picture)), REQUEST_SELECT_PICTURE)
    }

    private fun startCamera() {
        try {
            // An IOException from creating the photo file is swallowed, so the camera just does
            // not open.
            dispatchTakePictureIntent()
        } catch (e: IOException) {
        }
    }

    private fun startCrop(uri: Uri) {
        // Every crop writes to the same output file, named ".jpg", in the external storage root.
        // The result comes back to this fragment with UCrop.REQUEST_CROP.
        UCrop.of(uri, Uri.fromFile(File(Environment.getExternalStorageDirectory(), ".jpg")))
                .withOptions(advancedConfig())
                .start(activity!!, this, UCrop.REQUEST_CROP)
    }

    @SuppressLint("NewApi")
    private fun advancedConfig(): UCrop.Options {
        // Output is JPEG at quality 90. The crop frame keeps a fixed ratio because freestyle is
        // off, zoom goes up to 5x, and the dimmed layer is a circle to match the round thumbnail.
        val options = UCrop.Options()
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG)
        options.setCompressionQuality(90)
        options.setHideBottomControls(false)
        options.setFreeStyleCropEnabled(false)
        options.setMaxScaleMultiplier(5f)
        options.setImageToCropBoundsAnimDuration(666)
        options.setToolbarTitle(getString(R.string.str_edit))
        options.setCircleDimmedLayer(true)
        options.setToolbarColor(ContextCompat.getColor(activity!!, R.color.colorWhite))
        options.setStatusBarColor(ContextCompat.getColor(activity!!, R.color.colorPrimaryDark))
        options.setActiveWidgetColor(ContextCompat.getColor(activity!!, R.color.colorPrimary))
        options.setToolbarWidgetColor(ContextCompat.getColor(activity!!, R.color.colorBlack))
        return options
    }

    private fun handleCropResult(result: Intent) {
        // The output Uri is null when the crop produced nothing, and the user gets a toast
        // instead.
        val resultUri = UCrop.getOutput(result)
        if (resultUri != null) {
            saveCroppedImage(resultUri)
        } else {
            Toast.makeText(activity, R.string.str_cannot_retrieve_cropped_image, Toast.LENGTH_SHORT).show()
        }
    }

    private fun saveCroppedImage(resultUri: Uri) {
        // Without write permission it only asks for it, with code 102, and stops. Nothing is
        // copied or uploaded on this pass.
        if (ContextCompat.checkSelfPermission(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            requestPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    getString(R.string.permission_read_storage_rationale),
                    REQUEST_STORAGE_WRITE_ACCESS_PERMISSION)
        } else {
            // Only file-scheme Uris are accepted, because copyFileToDownloads opens
            // croppedFileUri.path as a plain file. A copy that fails shows the same error.
            if ("file" == resultUri.scheme) {
                val path: String = try {
                    copyFileToDownloads(resultUri)
                } catch (e: IOException) {
                    ShowDialog.showToastMessage(activity!!, getString(R.string.str_unexpected_error))
                    return
                }
                uploadImage(path)
            } else {
                Toast.makeText(activity, getString(R.string.str_unexpected_error), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun copyFileToDownloads(croppedFileUri: Uri): String {
        val downloadsDirectoryPath: String = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).absolutePath
        // The name is the current millis, an underscore and the crop's last path segment. For
        // example, 1234 and "x.jpg" give "1234_x.jpg", which keeps repeated uploads from
        // overwriting each other.
        val filename = String.format("%d_%s", Calendar.getInstance().timeInMillis, croppedFileUri.lastPathSegment)
        val saveFile: File = File(downloadsDirectoryPath, filename)

        // The crop's path is opened as a plain file. Both streams are closed by use, even when the
        // copy throws.
        FileInputStream(File(croppedFileUri.path!!)).use { inStream ->
            FileOutputStream(saveFile).use { outStream ->
                val inChannel: FileChannel = inStream.getChannel()
                val outChannel: FileChannel = outStream.getChannel()
                // Copies the whole file, from offset 0 to its size, through the channels.
                inChannel.transferTo(0, inChannel.size(), outChannel)
            }
        }

        return saveFile.path
    }

    /**
     * Only the compressed version is uploaded; the Downloads copy is deleted inside compress.
     */
    private fun uploadImage(path: String) {
        val file = File(path)

        compress(file)
    }

    /**
     * Runs on the RxJava 2 schedulers, separate from the RxJava 1 ones used by feedData. On
     * success the uncompressed copy in Downloads is deleted and only the compressed file is
     * uploaded. On an error the copy is deleted too and the error is shown.
     */
    fun compress(copy:File){
        Compressor(activity)
                .compressToFileAsFlowable(copy)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe({ file ->
                    deleteFile(copy.path)

                    // The compressed file's path is passed on, and that file is deleted after a
                    // successful upload.
                    feedData(MODE_UPLOAD_PROFILE, path = file.path)
                }) { throwable ->
                    throwable.printStackTrace()
                    deleteFile(copy.path)
                    ShowDialog.showToastMessage(activity!!, getString(R.string.str_unexpected_error))
                }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Branches are tried in order. UCrop.RESULT_ERROR matches whatever the request code is,
        // and results that are cancelled or unknown fall through to the empty else.
        when {
            resultCode == Activity.RESULT_OK && requestCode == REQUEST_SELECT_PICTURE -> {
                // A gallery result without data would throw here. A result that has data but no
                // Uri gets a toast instead.
                val selectedUri = data!!.data
                if (selectedUri != null) {
                    startCrop(selectedUri)
                } else {
                    ShowDialog.showToastMessage(activity!!, getString(R.string.str_cannot_retrieve_selected_image))
                }
            }
            resultCode == Activity.RESULT_OK && requestCode == REQUEST_TAKE_PICTURE -> {
                // mCurrentPhotoPath carries the "file:" prefix, so this gives a file Uri for
                // uCrop.
                val selectedUri = Uri.parse(mCurrentPhotoPath)
                startCrop(selectedUri)

                // Adds the new photo to the media index. The completion callback is not used.
                MediaScannerConnection.scanFile(activity, arrayOf(selectedUri.path), null) { path, uri -> }
            }
            resultCode == Activity.RESULT_OK && requestCode == UCrop.REQUEST_CROP -> handleCropResult(data!!)

            resultCode == UCrop.RESULT_ERROR -> handleCropError(data!!)

            else -> {
            }
        }
    }

    private fun handleCropError(result: Intent) {
        // Shows the crop error's message when there is one and a generic error otherwise.
        val cropError = UCrop.getError(result)
        if (cropError != null) {
            Toast.makeText(activity, cropError.message, Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(activity, R.string.str_unexpected_error, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCropFinish(result: UCropFragment.UCropResult?) {
        // Used when the crop runs as a UCropFragment. A null result or missing result data throws,
        // and result codes other than OK and error are ignored.
        when (result!!.mResultCode) {
            Activity.RESULT_OK -> handleCropResult(result.mResultData!!)
            UCrop.RESULT_ERROR -> handleCropError(result.mResultData!!)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // Only the read-access code is handled here, by showing a message when the first
            // result is a grant. Every other code goes to the superclass.
            REQUEST_STORAGE_READ_ACCESS_PERMISSION ->
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ShowDialog.showMessage(activity!!, getString(R.string.app_name), getString(R.string.str_unable_data), getString(R.string.str_close))
                }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

}

/**
 * data should be the JSON of MyProfile.DataBean. It is stored under "data", where getDataBean
 * reads it back.
 */
fun newMyProfileFragmentInstance(data: String?): MyProfileFragment {
    val fragment = MyProfileFragment()
    val bundle = Bundle()
    bundle.putString("data", data)
    fragment.arguments = bundle
    return fragment
}

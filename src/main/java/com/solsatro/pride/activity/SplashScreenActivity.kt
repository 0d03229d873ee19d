/*
 * Waits about two seconds on the splash screen, then asks the server whether this app version may
 * run. The delay survives pauses: onPause cancels the pending Runnable and stores how much of the
 * wait was left, and onResume posts it again with that remainder. A confirmed version routes to
 * login or main depending on whether a token is stored. Otherwise an update dialog offers the
 * store link, and a network error offers a retry dialog. Both dialogs cannot be dismissed by
 * tapping outside them, and choosing cancel on either closes the activity.
 */
package com.solsatro.pride.activity

import android.os.Bundle
import android.os.Handler
import com.afollestad.materialdialogs.MaterialDialog
import com.google.gson.JsonObject
import com.solsatro.pride.LocalData
import com.solsatro.pride.R
import com.solsatro.pride.ReadFile
import com.solsatro.pride.json.MasterCheckVersion
import com.solsatro.pride.rest.ApiClient
import com.solsatro.pride.rest.ApiInterface
import com.solsatro.pride.rest.ResponseApi
import okhttp3.ResponseBody
import retrofit2.Response
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class SplashScreenActivity : BaseActivity() {

    lateinit var handler: Handler
    lateinit var runnable: Runnable

    /**
     * time holds the remaining delay while paused and the resume timestamp while running;
     * delay_time holds the delay last posted.
     */
    private var time: Long = 2000
    private var delay_time: Long = 0

    /**
     * A missing token reads as the empty default and sends the user to login.
     */
    private fun checkStart() {
        val prefs = LocalData.prefs(activity)
        val token = prefs.getString("token", "")
        if (token.isEmpty()) {
            ReadFile.startLoginActivity(activity)
        } else ReadFile.startMainActivity(activity)
    }

    /**
     * Retry resends the same check with the current version code.
     */
    fun dialogAgain(title: String, message: String) {
        val dialog = MaterialDialog(activity)
        dialog.title(text = title)
        dialog.message(text = message)
        dialog.cancelable(false)
        dialog.positiveButton(R.string.str_again)
        dialog.negativeButton(R.string.str_cancel)
        dialog.positiveButton {
            val code = ReadFile.getVersionCode(activity)
            feedData("Android", code)
        }
        dialog.negativeButton {
            finish()
        }
        dialog.show()
    }

    fun dialogUpdate(title: String, message: String, url: String) {
        val dialog = MaterialDialog(activity)
        dialog.title(text = title)
        dialog.message(text = message)
        dialog.cancelable(false)
        dialog.positiveButton(R.string.str_ok)
        dialog.negativeButton(R.string.str_cancel)
        dialog.positiveButton {
            ReadFile.startGooglePlay(activity, packageName, url)
        }
        dialog.negativeButton {
            finish()
        }
        dialog.show()
    }

    /**
     * Sends {"platform": platform, "code_version": code}. The result decides the next screen, or
     * which dialog appears.
     */
    fun feedData(platform: String, code: Int) {
        val ai: ApiInterface = ApiClient.getClient().create<ApiInterface>(ApiInterface::class.java)
        val json = JsonObject()
        json.addProperty("platform", platform)
        json.addProperty("code_version", code)
        responseObservable = ai.postMasterCheckVersion(json).doOnError(ResponseApi.errorAction)
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        subscription = responseObservable!!.subscribe(object : Observer<Response<ResponseBody>> {

            override fun onCompleted() {

            }

            override fun onError(e: Throwable) {
                val message = getString(R.string.app_name)
                val info = getString(R.string.str_internet)
                dialogAgain(message, info)
            }

            override fun onNext(t: Response<ResponseBody>) {
                if (t.code() == 200) {
                    val data = t.body()!!.string()
                    val json = gson.fromJson(data, MasterCheckVersion::class.java)
                    // A false flag means an update is required, and data.url supplies the store
                    // link.
                    if (json.isIsCompleted) {
                        checkStart()
                    } else {
                        val message = getString(R.string.app_name)
                        val info = getString(R.string.str_update)
                        val url = json.data.url
                        dialogUpdate(message, info, url)
                    }
                } else ResponseApi.response(activity, gson, t)
            }

        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splashscreen)
        handler = Handler()
        // The Runnable is built here but first posted in onResume, which always follows onCreate.
        runnable = Runnable {
            val code = ReadFile.getVersionCode(this)
            feedData("Android", code)
        }
    }

    /**
     * Example: on the first resume 2000 ms is posted and time becomes the resume timestamp. A
     * pause 500 ms later stores 2000 − 500 = 1500 as the remaining delay. A pause at 2500 ms
     * stores −500, so the check is not posted again.
     */
    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(runnable)
        // keep the remaining delay so the check resumes where it left off
        time = delay_time - (System.currentTimeMillis() - time)
    }

    override fun onResume() {
        super.onResume()
        // The remaining delay is saved before time is overwritten with the resume timestamp that
        // onPause measures from. A negative remaining delay means the check already ran.
        delay_time = time
        if (delay_time >= 0) handler.postDelayed(runnable, delay_time)
        time = System.currentTimeMillis()
    }
}

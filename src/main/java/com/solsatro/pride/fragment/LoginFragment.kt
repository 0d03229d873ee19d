/*
 * Logs a user in with email, password and device details. On success it either saves the user data
 * and opens the main screen or, when the server flags a required reset, requests a PIN for that
 * email. Both requests go through feedData, which fills responseObservable and subscription from
 * BaseFragment and can call itself again with the reset mode from its success branch. The host
 * activity must implement FragmentListener, because the forgot button and the reset hand-off both
 * cast to it.
 */
package com.solsatro.pride.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import app.talralix.user.dialogs.ShowDialog

import com.balysv.materialripple.MaterialRippleLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.JsonObject
import com.solsatro.pride.LocalData
import com.solsatro.pride.R
import com.solsatro.pride.ReadFile
import com.solsatro.pride.json.Completed
import com.solsatro.pride.json.Login
import com.solsatro.pride.rest.ApiClient
import com.solsatro.pride.rest.ApiInterface
import com.solsatro.pride.rest.ResponseApi

import okhttp3.ResponseBody

import retrofit2.Response

import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class LoginFragment : BaseFragment() {

    /**
     * Implemented by the host activity. onForgot is called from the forgot button, and
     * onResetPassword receives the email after a reset PIN was requested.
     */
    interface FragmentListener {
        fun onForgot()
        fun onResetPassword(email: String?)
    }

    /**
     * Mode numbers for feedData, checked once to build the request and again in the reply handler.
     */
    val MODE_LOGIN = 0
    val MODE_RESET_PASSWORD = 1

    /**
     * The device arguments are used only in MODE_LOGIN. The reset mode sends just the username to
     * the same PIN request endpoint ForgotFragment calls.
     */
    private fun feedData(mode: Int, email: String?, password: String?, device_token: String?, device_platform: String?, guid: String?) {
        ShowDialog.showProgress(activity)
        val ai = ApiClient.getClient().create(ApiInterface::class.java)
        if (mode == MODE_LOGIN) {
            val json = JsonObject()
            json.addProperty("username", email)
            json.addProperty("password", password)
            json.addProperty("device_token", device_token)
            json.addProperty("device_platform", device_platform)
            json.addProperty("guid", guid)

            // The request runs on the IO scheduler and is observed on the main thread, so the
            // handler can show dialogs and start activities.
            responseObservable = ai
                .postAccountLogin(json)
                .doOnError(ResponseApi.errorAction)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        } else if (mode == MODE_RESET_PASSWORD) {
            val json = JsonObject()
            json.addProperty("username", email)

            responseObservable = ai
                .postAccountRequestPin(json)
                .doOnError(ResponseApi.errorAction)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        }

        subscription = responseObservable.subscribe(object : Observer<Response<ResponseBody>> {
                override fun onCompleted() {}

                override fun onError(e: Throwable) {
                    ShowDialog.hideProgress()
                    ShowDialog
                        .showMessage(activity,
                            getString(R.string.app_name),
                            getString(R.string.str_connection),
                            getString(R.string.str_cancel))
                }

                override fun onNext(response: Response<ResponseBody>) {
                    ShowDialog.hideProgress()
                    if (response.code() == 200) {
                        // The body is read once into resp, and that string is parsed twice, as
                        // Completed and then as Login, because an OkHttp body cannot be read a
                        // second time.
                        val resp = response.body()!!.string()
                        val completed = gson.fromJson(resp, Completed::class.java)
                        // A 200 reply whose Completed flag is false is passed with its raw body to
                        // ResponseApi.isCompleted.
                        if (completed.isIsCompleted) {
                            if (mode == MODE_LOGIN) {
                                val data = gson.fromJson(resp, Login::class.java)
                                // A required password reset starts the PIN request flow
                                if (data.data.isIs_resetpassword)
                                    // The nested call shows its own progress dialog, since this
                                    // handler already hid the earlier one.
                                    feedData(MODE_RESET_PASSWORD, email, null, null, null, null)
                                else {
                                    // The parsed login is stored before the main screen is
                                    // started.
                                    ReadFile.setUserData(activity, data)
                                    ReadFile.startMainActivity(activity)
                                }
                            } else if (mode == MODE_RESET_PASSWORD) {
                                (activity as FragmentListener).onResetPassword(email)
                            }
                        } else ResponseApi.isCompleted(activity, gson, resp)
                    } else {
                        ResponseApi.response(activity, gson, response)
                    }
                }
            })
    }

    private fun initInstances() {
        // Hides the activity's toolbar while this screen is shown.
        activity!!.findViewById<Toolbar>(R.id.toolbar).visibility = View.GONE
    }

    private fun setupView() {
        // The label joins the localized prefix, a space and the version name, for example a prefix
        // "Version" and name "1.2" give "Version 1.2".
        requireView().findViewById<TextView>(R.id.txtVersion).text = getString(R.string.str_version) + " " + ReadFile.getVersionName(activity)

        requireView().findViewById<MaterialRippleLayout>(R.id.btnLogin)
            .setOnClickListener {
                // Email and password are sent as typed. The device token is an empty string, the
                // platform is fixed to Android and the guid comes from LocalData.getUUID.
                feedData(MODE_LOGIN, requireView().findViewById<TextInputEditText>(R.id.edtEmail).text.toString(),
                    requireView().findViewById<TextInputEditText>(R.id.edtPassword).text.toString(),
                    "",
                    "Android",
                    LocalData.getUUID())
            }

        // The forgot button only notifies the host activity, and no request is made here.
        requireView().findViewById<MaterialRippleLayout>(R.id.btnForgot)
            .setOnClickListener { (activity as FragmentListener).onForgot() }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initInstances()
        setupView()
    }
}

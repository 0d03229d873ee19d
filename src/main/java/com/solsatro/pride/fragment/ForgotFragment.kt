/*
 * Drives a two-step PIN exchange. Tapping the forgot button asks the server to send a PIN for the
 * typed username, and a successful reply reveals the OTP input. Completing the OTP posts the
 * username with that code, and a successful check hands both to the host activity through
 * FragmentListener. Both requests share feedData, which fills the responseObservable and
 * subscription fields from BaseFragment and routes replies by mode. The host activity must
 * implement FragmentListener, or the cast on success throws.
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
import com.mukesh.OtpView
import com.solsatro.pride.R
import com.solsatro.pride.json.Completed
import com.solsatro.pride.rest.ApiClient
import com.solsatro.pride.rest.ApiInterface
import com.solsatro.pride.rest.ResponseApi

import okhttp3.ResponseBody

import retrofit2.Response

import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class ForgotFragment : BaseFragment() {

    interface FragmentListener {
        fun onRequestPin(email: String?, pin: String?)
    }

    /**
     * Mode numbers for feedData. The same value picks the request to send and, in the reply
     * handler, the action to take on success.
     */
    val MODE_REQUEST_PIN = 0
    val MODE_CHECK_PIN = 1

    /**
     * Every reply path, success or error, first hides the progress dialog shown here. In
     * MODE_REQUEST_PIN the pin argument is ignored and may be null.
     */
    private fun feedData(mode: Int, email: String, pin: String?) {
        ShowDialog.showProgress(activity)
        val ai = ApiClient.getClient().create(ApiInterface::class.java)
        if (mode == MODE_CHECK_PIN) {
            val json = JsonObject()
            json.addProperty("username", email)
            json.addProperty("pin", pin)

            // The request runs on the IO scheduler and results arrive on the main thread, where
            // the observer shows dialogs and changes views.
            responseObservable = ai
                .postAccountCheckPin(json)
                .doOnError(ResponseApi.errorAction)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        } else if (mode == MODE_REQUEST_PIN) {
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
                        // The !! throws if a 200 reply carries no body.
                        val resp = response.body()!!.string()
                        val completed = gson.fromJson(resp, Completed::class.java)
                        // A 200 reply can still report failure through its Completed flag, and
                        // then the raw body goes to ResponseApi.isCompleted instead.
                        if (completed.isIsCompleted) {
                            if (mode == MODE_CHECK_PIN) {
                                (activity as FragmentListener).onRequestPin(email, pin)
                            } else if (mode == MODE_REQUEST_PIN) {
                                // The OTP view revealed here starts the check step once it is
                                // filled.
                                setShowView()
                            }
                        } else
                            ResponseApi.isCompleted(activity, gson, resp)
                    } else {
                        ResponseApi.response(activity, gson, response)
                    }
                }
            })
    }

    private fun initInstances() {
        // The !! throws if the fragment is not attached to an activity.
        activity!!.findViewById<Toolbar>(R.id.toolbar).title = ""
    }

    // Reveals the OTP entry once a PIN has been sent
    private fun setShowView() {
        requireView().findViewById<TextInputEditText>(R.id.edtUsername).clearFocus()
        requireView().findViewById<TextView>(R.id.txtMessageOtp).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.txtEnterOtp).visibility = View.VISIBLE
        requireView().findViewById<OtpView>(R.id.otpView).visibility = View.VISIBLE
    }

    private fun setupView() {
        // A filled OTP sends the trimmed username, with the entered code as the PIN.
        requireView().findViewById<OtpView>(R.id.otpView)
            .setOtpCompletionListener { otp: String? ->
                feedData(MODE_CHECK_PIN, requireView().findViewById<TextInputEditText>(R.id.edtUsername).text.toString().trim(), otp)
            }

        requireView().findViewById<MaterialRippleLayout>(R.id.btnForgot)
            .setOnClickListener {
                // Nothing is sent while the field is empty, and the value that is sent is trimmed.
                if (requireView().findViewById<TextInputEditText>(R.id.edtUsername).text.toString().isNotEmpty())
                    feedData(MODE_REQUEST_PIN, requireView().findViewById<TextInputEditText>(R.id.edtUsername).text.toString().trim(), null)
            }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_forgot, container, false)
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

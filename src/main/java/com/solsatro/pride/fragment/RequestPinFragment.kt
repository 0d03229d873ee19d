/*
 * Collects a PIN for an email passed in the arguments and checks it with the server. When the
 * OtpView reports a complete entry, setupView hands the email and code to feedData, which posts
 * them as JSON on an IO thread and handles the reply on the main thread. A confirmed result goes
 * to the hosting activity through FragmentListener, and other outcomes go to the ResponseApi
 * helpers.
 */
package com.solsatro.pride.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.Toolbar

import app.talralix.user.dialogs.ShowDialog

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

class RequestPinFragment : BaseFragment() {

    /**
     * Only mode handled by feedData.
     */
    val MODE_CHECK_PIN = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_request_pin, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initInstances()
        setupView()

    }

    private fun setupView() {
        // The key must match the one written by newRequestPinFragmentInstance, and the !! throws
        // if the fragment was created without arguments.
        val email = arguments!!.getString("email")

        val otpView = requireView().findViewById<OtpView>(R.id.otpView)
        // Fires when every OTP box is filled, so each full entry sends one request.
        otpView.setOtpCompletionListener { otp ->
            feedData(MODE_CHECK_PIN, email, otp)
        }


    }

    private fun initInstances() {
        // Clears the title of the activity's toolbar, so the activity layout must contain
        // R.id.toolbar.
        val toolbar = activity!!.findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = ""
    }


    private fun feedData(mode: Int, email: String?, pin: String?) {
        // The progress dialog shown here is hidden again on both the onError and onNext paths.
        ShowDialog.showProgress(activity)
        val ai = ApiClient.getClient().create(ApiInterface::class.java)

        if (mode == MODE_CHECK_PIN) {
            val json = JsonObject()
            json.addProperty("username", email)
            json.addProperty("pin", pin)

            // Network work runs on the IO scheduler and callbacks run on the main thread, so the
            // dialogs and the listener can touch the UI.
            responseObservable = ai.postAccountCheckPin(json)
                    .doOnError(ResponseApi.errorAction)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
        }

        subscription = responseObservable.subscribe(object : Observer<Response<ResponseBody>> {
            override fun onCompleted() {}

            override fun onError(e: Throwable) {
                ShowDialog.hideProgress()
                ShowDialog.showMessage(activity, getString(R.string.app_name), getString(R.string.str_connection), getString(R.string.str_cancel))
            }

            override fun onNext(response: Response<ResponseBody>) {
                ShowDialog.hideProgress()
                if (response.code() == 200) {
                    // The body is read into a string once, because an OkHttp ResponseBody can be
                    // consumed only once, and the same text is reused for ResponseApi.isCompleted.
                    val body = response.body()!!.string()
                    val completed = gson.fromJson(body, Completed::class.java)
                    // Only a body with isIsCompleted true reaches the activity, and the cast
                    // throws if the host does not implement FragmentListener.
                    if (completed.isIsCompleted) {
                        if (mode == MODE_CHECK_PIN) {
                            (activity as FragmentListener).onRequestPin(email, pin)
                        }
                    } else {
                        ResponseApi.isCompleted(activity, gson, body)
                    }
                } else {
                    // Any status other than 200, for example 404, is handed to
                    // ResponseApi.response with the raw response.
                    ResponseApi.response(activity, gson, response)
                }
            }
        })
    }

    interface FragmentListener {
        fun onRequestPin(email: String?, pin: String?)
    }
}

/**
 * Stores the email under the "email" key that setupView reads back, and the framework keeps these
 * arguments when it recreates the fragment.
 */
fun newRequestPinFragmentInstance(email: String?): RequestPinFragment {
    val fragment = RequestPinFragment()
    val bundle = Bundle()
    bundle.putString("email", email)
    fragment.arguments = bundle
    return fragment
}

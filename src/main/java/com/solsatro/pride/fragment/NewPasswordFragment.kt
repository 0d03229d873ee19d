/*
 * A password-reset screen that reads an email and pin from its arguments and checks that the two
 * password fields match after trimming. It then posts the username, pin and new password as a JSON
 * body through ApiInterface. The response is parsed on the main thread, and a completed Login is
 * handed to the host activity through FragmentListener. Build it with
 * newNewPasswordFragmentInstance so the arguments exist, and host it in an activity that
 * implements FragmentListener.
 */
package com.solsatro.pride.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import app.talralix.user.dialogs.ShowDialog

import com.google.gson.JsonObject
import com.solsatro.pride.R
import com.solsatro.pride.json.Completed
import com.solsatro.pride.json.Login
import com.solsatro.pride.rest.ApiClient
import com.solsatro.pride.rest.ApiInterface
import com.solsatro.pride.rest.ResponseApi

import kotlinx.android.synthetic.main.fragment_new_password.*

import okhttp3.ResponseBody

import retrofit2.Response

import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class NewPasswordFragment : BaseFragment() {
    /**
     * This is the only mode feedData handles; any other value leaves responseObservable as it was
     * before the call.
     */
    val MODE_RESET_PASSWORD = 0

    /**
     * onNext casts activity to this interface, so a host that does not implement it causes a
     * ClassCastException.
     */
    interface FragmentListener {
        fun onNewPassword(login: Login?)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_new_password, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initInstances()
        setupView()
    }

    private fun initInstances() {
    }

    private fun setupView() {

        // The !! throws if the fragment was created without arguments; getString can still return
        // null, and that null is passed on to feedData.
        val email = arguments!!.getString("email")
        val pin = arguments!!.getString("pin")

        btnSubmit.setOnClickListener {
            val newPassword = edtNewPassword.text.toString().trim()
            val repeatPassword = edtPassword.text.toString().trim()

            // Both values are trimmed first, so "abc " and "abc" match, and two empty fields also
            // match.
            if (newPassword == repeatPassword) {
                feedData(MODE_RESET_PASSWORD, email, pin, edtNewPassword.text.toString().trim())
            } else {
                ShowDialog.showMessage(activity, getString(R.string.app_name), getString(R.string.str_error_input_data), getString(
                                R.string.str_cancel
                ))
            }
        }
    }

    private fun feedData(mode: Int, email: String?, pin: String?, password: String) {

        // The progress dialog is hidden again in onError or onNext.
        ShowDialog.showProgress(activity)

        val ai = ApiClient.getClient().create(ApiInterface::class.java)

        when (mode) {
            MODE_RESET_PASSWORD -> {

                val jsonObject = JsonObject()
                jsonObject.addProperty("username", email)
                jsonObject.addProperty("pin", pin)
                jsonObject.addProperty("newPassword", password)
                // errorAction runs before an error reaches the observer; the request runs on the
                // io scheduler and results arrive on the main thread, where the dialogs are shown.
                responseObservable = ai.postAccountResetPassword(jsonObject)
                        .doOnError(ResponseApi.errorAction)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
            }
        }

        subscription = responseObservable.subscribe(object : Observer<Response<ResponseBody>> {

            override fun onCompleted() {
            }

            override fun onError(e: Throwable) {
                ShowDialog.hideProgress()
                ShowDialog.showMessage(activity, getString(R.string.app_name), getString(R.string.str_connection), getString(
                                R.string.str_cancel
                ))
            }

            override fun onNext(response: Response<ResponseBody>) {
                ShowDialog.hideProgress()
                // Only a 200 response body is parsed; any other status code goes to
                // ResponseApi.response.
                if (response.code() == 200) {
                    // The body is read once into json, then parsed twice: as Completed to test the
                    // flag, then as Login. The !! throws on a null body.
                    val json = response.body()!!.string()
                    val completed: Completed = gson.fromJson(json, Completed::class.java)
                    if (completed.isIsCompleted) {
                        if (mode == MODE_RESET_PASSWORD) {
                            val login = gson.fromJson(json, Login::class.java)
                            (activity as FragmentListener).onNewPassword(login)
                        }
                    } else {
                        ResponseApi.isCompleted(activity, gson, json)
                    }
                } else {
                    ResponseApi.response(activity, gson, response)
                }
            }
        })
    }

}

/**
 * The "email" and "pin" keys must match the keys read in setupView.
 */
fun newNewPasswordFragmentInstance(email: String?, pin: String?): NewPasswordFragment {
    val fragment = NewPasswordFragment()
    val bundle = Bundle()
    bundle.putString("email", email)
    bundle.putString("pin", pin)
    fragment.arguments = bundle
    return fragment
}

/*
 * Shows a success screen with the heart points from a vote result passed as a JSON string. A tap
 * on the layout is reported to the hosting activity through FragmentListener.onSuccess.
 */
package com.solsatro.pride.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.solsatro.pride.R
import com.solsatro.pride.json.VoteHeart

class SuccessFragment : BaseFragment() {


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_success, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initInstances uses requireView, so it must run here, after onCreateView has returned the
        // layout.
        initInstances()
        setupView()


    }

    private fun setupView() {

        val linearLayout = requireView().findViewById<LinearLayout>(R.id.linearLayout)
        // The activity must implement FragmentListener, or the cast throws on click.
        linearLayout.setOnClickListener { (activity as FragmentListener).onSuccess() }
    }

    private fun initInstances() {
        activity!!.title = ""

        val data = arguments!!.getString("data")
        val voteHeart = gson.fromJson(data, VoteHeart::class.java)

        // For a heart_point of 5 the label reads "x 5", and the !! throws if the JSON has no data
        // object.
        requireView().findViewById<TextView>(R.id.txtHeart).text = "x " + voteHeart.data!!.heart_point

    }

    interface FragmentListener {
        fun onSuccess()
    }
}

/**
 * data should be the JSON text of a VoteHeart, stored under the "data" key that initInstances
 * reads.
 */
fun newSuccessFragmentInstance(data: String?): SuccessFragment {
    val fragment = SuccessFragment()
    val bundle = Bundle()
    bundle.putString("data", data)
    fragment.arguments = bundle
    return fragment
}

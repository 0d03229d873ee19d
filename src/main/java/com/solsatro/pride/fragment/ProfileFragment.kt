/*
 * Shows one employee's profile, parsed from the JSON string that newProfileFragmentInstance stores
 * in the arguments, and lets the user give that employee a vote. The user picks a category from a
 * bottom-sheet list, adds a remark and submits, while the options menu shows the user's own heart
 * points. Every server call goes through feedData, which picks a request by mode, shows progress
 * and sends each parsed reply to the view or callback for that mode. The chosen category lives in
 * voteCategoryId between setType and the submit click.
 */
package com.solsatro.pride.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView

import app.talralix.user.dialogs.ShowDialog

import com.afollestad.materialdialogs.LayoutMode
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.bottomsheets.BottomSheet
import com.afollestad.materialdialogs.list.listItems
import com.balysv.materialripple.MaterialRippleLayout
import com.google.gson.JsonObject
import com.solsatro.pride.LoadImageUrl
import com.solsatro.pride.R
import com.solsatro.pride.json.Completed
import com.solsatro.pride.json.Employee
import com.solsatro.pride.json.MyHeart
import com.solsatro.pride.json.VoteCategory
import com.solsatro.pride.json.VoteHeart
import com.solsatro.pride.rest.ApiClient
import com.solsatro.pride.rest.ApiInterface
import com.solsatro.pride.rest.ResponseApi

import okhttp3.ResponseBody

import retrofit2.Response

import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class ProfileFragment : BaseFragment() {

    /**
     * Mode codes decide which request feedData sends and which JSON type onNext parses the reply
     * into.
     */
    val MODE_VOTE = 1
    val MODE_MY_HEART = 2
    val MODE_VOTE_CATEGORY = 0
    /**
     * Zero means no category has been picked yet; setType sets it and the submit handler refuses
     * to vote while it is still zero.
     */
    var voteCategoryId: Int = 0

    /**
     * Fills the header from a bean freshly parsed from the arguments; it reads views through
     * requireView, so it can only run once the view exists.
     */
    private fun initInstances() {
        setHasOptionsMenu(true)
        val bean = getDataBean()
        activity.setTitle(getString(R.string.str_profile))
        val txtName = requireView().findViewById<TextView>(R.id.txtName)
        txtName.setText(bean.getText())


        val txtCompany = requireView().findViewById<TextView>(R.id.txtCompany)
        txtCompany.setText(bean.getCompany())


        val txtDivision = requireView().findViewById<TextView>(R.id.txtDivision)
        txtDivision.setText(bean.getDivision())

        val txtDepartment = requireView().findViewById<TextView>(R.id.txtDepartment)
        txtDepartment.setText(bean.getDepartment())

        val imgThumb = requireView().findViewById<AppCompatImageView>(R.id.imgThumb)
        LoadImageUrl.loadCircleImage(
            activity,
            bean.getUser_profile_image(),
            imgThumb
        )
    }

    private fun setupView() {
        val btnType = requireView().findViewById<MaterialRippleLayout>(R.id.btnType)
        btnType.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Fetching categories needs no body or label, so every other argument is null; a
                // successful reply opens the bottom-sheet picker.
                feedData(MODE_VOTE_CATEGORY, null, null, null, null)
            }
        })

        val btnSubmit = requireView().findViewById<MaterialRippleLayout>(R.id.btnSubmit)
        btnSubmit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val bean = getDataBean()
                // A vote is sent only after a category has been chosen; otherwise the user gets an
                // input prompt instead of a request.
                if (voteCategoryId != 0) {
                    feedData(
                        MODE_VOTE, bean.getId(),
                        voteCategoryId,
                        requireView().findViewById<AppCompatEditText>(R.id.edtRemark).text.toString().trim(),
                        null
                    )
                } else {
                    ShowDialog.showMessage(activity,
                        getString(R.string.app_name),
                        getString(R.string.str_input)
                    )
                }
            }
        })
    }

    /**
     * Parses the "data" argument again on every call; the !! throws if the fragment was built
     * without an arguments bundle.
     */
    private fun getDataBean(): Employee.DataBean {
        val bundle = getArguments()
        val json = bundle!!.getString("data")
        return gson.fromJson(json, Employee.DataBean::class.java)
    }

    /**
     * The inflated menu_employee holds the action_employee item, whose action view has the
     * imgHeart image and the txtHeart label used below.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        activity.getMenuInflater().inflate(
            R.menu.menu_employee,
            menu
        )
    }

    /**
     * Each time the menu is prepared, heart points are fetched into txtHeart, and tapping the
     * heart image fetches them again; the label is handed through feedData so onNext can write
     * into it.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        val item = menu.findItem(R.id.action_employee)
        val img = item.getActionView()!!.findViewById<AppCompatImageView>(R.id.imgHeart)
        val txtHeart = item.getActionView()!!.findViewById<TextView>(R.id.txtHeart)
        feedData(MODE_MY_HEART,null,null,null,txtHeart)

        img.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                feedData(MODE_MY_HEART, null, null, null, txtHeart)
            }
        })
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_profile,
            container, false
        )
    }

    interface FragmentListener {
        fun onVote(voteHeart: VoteHeart)
    }


    /**
     * Labels are added in the same order as the categories, so a row index maps straight back to a
     * category. For example, categories (5,"A") and (9,"B") give rows "A","B", and picking "B"
     * passes index 1, so setType stores id 9.
     */
    private fun setCategoryList(voteCategory: VoteCategory) {
        val ids: MutableList<Int> = ArrayList()
        val items: MutableList<String> = ArrayList()
        for (bean in voteCategory.getData()) {
            ids.add(bean.getId())
            items.add(bean.getText())
        }
        MaterialDialog(activity, BottomSheet(LayoutMode.WRAP_CONTENT)).show {
            listItems(
                items = items,
                selection = { _, index, text -> setType(text, voteCategory, index) }
            )
        }
    }

    /**
     * Only some arguments matter for each mode: to_user_id, vote_category_id and remark for
     * MODE_VOTE, and txtHeart for MODE_MY_HEART. Progress is shown at once and hidden in onError
     * or onNext.
     */
    private fun feedData(
        mode: Int,
        to_user_id: String?,
        vote_category_id: Int?,
        remark: String?,
        txtHeart: TextView?
    ) {
        ShowDialog.showProgress(activity)
        val apiInterface = ApiClient.getClient().create(
            ApiInterface::class.java
        )
        if (mode == MODE_VOTE_CATEGORY) {
            // The request runs on an IO thread, but results come back on the main thread so the
            // callbacks can touch views.
            responseObservable = apiInterface.postAutocompleteVoteCategory()
                .doOnError(ResponseApi.errorAction)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        } else if (mode == MODE_VOTE) {
            // The vote body carries the target user, the chosen category and the trimmed remark as
            // JSON properties.
            val json = JsonObject()
            json.addProperty("to_user_id", to_user_id)
            json.addProperty("vote_category_id", vote_category_id)
            json.addProperty("remark", remark)
            responseObservable = apiInterface.postVoteHeart(json)
                .doOnError(ResponseApi.errorAction)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        } else if (mode == MODE_MY_HEART) {
            responseObservable = apiInterface.getMyHeart()
                .doOnError(ResponseApi.errorAction)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        }
        // Every call replaces the shared responseObservable and subscription. If an unknown mode
        // is passed, the observable left by the previous call is subscribed again.
        subscription = responseObservable
            .subscribe(object : Observer<Response<ResponseBody>> {
                override fun onCompleted() {}
                // Any transport or stream failure hides progress and shows the connection message
                // with a cancel button.
                override fun onError(e: Throwable) {
                    ShowDialog.hideProgress()
                    ShowDialog.showMessage(
                        activity,
                        getString(R.string.app_name),
                        getString(R.string.str_connection),
                        getString(R.string.str_cancel)
                    )
                }

                override fun onNext(response: Response<ResponseBody>) {
                    ShowDialog.hideProgress()
                    // Only HTTP 200 is parsed here; any other status is handed to
                    // ResponseApi.response.
                    if (response.code() == 200) {
                        // OkHttp lets a response body be read only once, so the string is kept and
                        // parsed twice: first as Completed for the flag, then as the type for this
                        // mode.
                        val json = response.body()!!.string()
                        val completed = gson.fromJson(json, Completed::class.java)
                        if (completed.isIsCompleted() == true) {
                            if (mode == MODE_VOTE_CATEGORY) {
                                val voteCategory = gson.fromJson(
                                    json, VoteCategory::class.java
                                )
                                setCategoryList(voteCategory)
                            } else if (mode == MODE_VOTE) {
                                val voteHeart = gson.fromJson(json, VoteHeart::class.java)
                                (activity as FragmentListener).onVote(voteHeart)
                            } else if (mode == MODE_MY_HEART) {
                                val myHeart = gson.fromJson(json, MyHeart::class.java)
                                // txtHeart is non-null here because every MODE_MY_HEART call
                                // passes the menu label.
                                txtHeart!!.text =  myHeart.getData().getHeart_point().toString()
                            }
                        } else {
                            // When the server reports the call as not completed, the raw JSON goes
                            // to ResponseApi.isCompleted to handle.
                            ResponseApi.isCompleted(activity, gson, json)
                        }
                    } else {
                        ResponseApi.response(activity, gson, response)
                    }
                }
            })
    }

    private fun setType(
        text: String?,
        voteCategory: VoteCategory,
        index: Int
    ) {
        // The index comes from the list built in setCategoryList from this same voteCategory, in the
        // same order, so it lines up with the stored id. For example, picking the third row reads
        // getData()[2].
        val bean: VoteCategory.DataBean = voteCategory.getData().get(index)
        // Kept for the submit handler, which sends it as vote_category_id.
        voteCategoryId = bean.getId()
        val txtType = requireView().findViewById<TextView>(R.id.txtType)
        txtType.setText(text)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        // initInstances and setupView both look up views, so they run only after the view has been
        // created.
        super.onViewCreated(view, savedInstanceState)
        initInstances()
        setupView()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The employee item is consumed by returning true, while taps on its heart image are handled
     * by the listener set in onPrepareOptionsMenu.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            R.id.action_employee -> {}
            else ->return super.onOptionsItemSelected(item)
        }
        return true
    }

}

/**
 * Stores the raw employee JSON under "data", the key getDataBean reads back and parses into
 * Employee.DataBean.
 */
fun newProfileFragmentInstance(data: String?): ProfileFragment {
    val fragment = ProfileFragment()
    val bundle = Bundle()
    bundle.putString("data", data)
    fragment.arguments = bundle
    return fragment
}

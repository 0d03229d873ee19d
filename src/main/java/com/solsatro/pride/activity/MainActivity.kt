/*
 * Hosts the home screen: a fragment container that starts with the main fragment, and a toolbar
 * whose home button opens a bottom-sheet menu instead of navigating up. Picking "my profile" or
 * "logout" in that menu runs feedData, which shows a progress dialog, calls the API off the main
 * thread and handles the reply back on it. The reply is first checked as a Completed flag before
 * any mode-specific work. Employee clicks come in through MainFragment.FragmentListener and open
 * DetailActivity with the chosen employee serialized to JSON. Each resume reloads the toolbar
 * image from the URL saved in local preferences.
 */
package com.solsatro.pride.activity

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.talralix.user.dialogs.ShowDialog
import com.afollestad.materialdialogs.LayoutMode
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.bottomsheets.BottomSheet
import com.afollestad.materialdialogs.list.listItems
import com.solsatro.pride.LoadImageUrl
import com.solsatro.pride.LocalData
import com.solsatro.pride.R
import com.solsatro.pride.fragment.MainFragment
import com.solsatro.pride.fragment.newMainFragmentInstance
import com.solsatro.pride.json.Completed
import com.solsatro.pride.json.Employee
import com.solsatro.pride.json.MyProfile
import com.solsatro.pride.rest.ApiClient
import com.solsatro.pride.rest.ApiInterface
import com.solsatro.pride.rest.ResponseApi
import okhttp3.ResponseBody
import retrofit2.Response
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class MainActivity : BaseActivity(), MainFragment.FragmentListener {

    /**
     * Mode codes for feedData; both the request chosen and the work done in onNext branch on them.
     */
    val MODE_LOGOUT: Int = 0
    val MODE_MY_PROFILE: Int = 1

    /**
     * The progress dialog shown here is hidden in both onNext and onError, so a failed or finished
     * call never leaves it on screen.
     */
    private fun feedData(mode: Int) {
        ShowDialog.showProgress(activity)
        val ai = ApiClient.getClient().create(ApiInterface::class.java)
        if (mode == MODE_LOGOUT) {
            responseObservable =
                ai.postAccountLogout().doOnError(ResponseApi.errorAction).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
        } else if (mode == MODE_MY_PROFILE) {
            responseObservable =
                ai.myProfile.doOnError(ResponseApi.errorAction).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
        }

        // onCompleted is left empty because all handling, including hiding the progress dialog,
        // happens in onNext or onError.
        subscription = responseObservable!!.subscribe(object : Observer<Response<ResponseBody>> {

            override fun onCompleted() {

            }

            override fun onError(e: Throwable) {
                ShowDialog.hideProgress()
                val title = getString(R.string.app_name)
                val message = getString(R.string.str_connection)
                val cancel = getString(R.string.str_cancel)
                ShowDialog.showMessage(activity, title, message, cancel)
            }

            override fun onNext(t: Response<ResponseBody>) {
                ShowDialog.hideProgress()
                if (t.code() == 200) {
                    // An OkHttp body can be read only once, so the text is kept in data and parsed
                    // twice: first as Completed for the flag, then as MyProfile when needed.
                    val data = t.body()!!.string()
                    val completed = gson.fromJson(data, Completed::class.java)
                    // A false flag or a non-200 code is passed to ResponseApi, so this activity
                    // only acts on confirmed success.
                    if (completed.isIsCompleted) {
                        if (mode == MODE_LOGOUT) {
                            // Local data is cleared only after the server confirms the logout.
                            LocalData.clearData(activity)
                        } else if (mode == MODE_MY_PROFILE) {
                            val json = gson.fromJson(data, MyProfile::class.java)
                            val intent = Intent(activity, DetailActivity::class.java)
                            intent.putExtra("mode", "myprofile")
                            // Only the data part of the profile is forwarded, re-serialized as the
                            // detail screen's payload.
                            intent.putExtra("data", gson.toJson(json.data))
                            startActivity(intent)
                        }
                    } else ResponseApi.isCompleted(activity, gson, data)
                } else ResponseApi.response(activity, gson, t)
            }

        })
    }

    private fun initInstances() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    private fun replaceFragments(replaceFragment: Fragment) {
        // Unlike setupHome, this adds to the back stack, so onBackPressed can pop it.
        supportFragmentManager.beginTransaction().replace(R.id.home_activity_frag_container, replaceFragment)
            .addToBackStack(null).commit()
    }

    /**
     * Menu items are matched by their text, so the labels must stay distinct; for example a
     * non-admin sees three items (profile, logout, cancel) and an admin sees four. Cancel matches
     * no branch, so choosing it runs nothing.
     */
    private fun setLogout() {
        val data = arrayListOf<String>()
        data.add(getString(R.string.str_my_profile))
        val prefs = LocalData.prefs(activity)
        if (prefs.getBoolean("admin", false)) {
            data.add(getString(R.string.str_report))
        }
        data.add(getString(R.string.str_logout))
        data.add(getString(R.string.str_cancel))

        val dialog = MaterialDialog(activity, BottomSheet(LayoutMode.WRAP_CONTENT))
        dialog.listItems(
            items = data
        ) { _, _, text ->
            if (text == getString(R.string.str_my_profile)) {
                feedData(MODE_MY_PROFILE)
            } else if (text == getString(R.string.str_report)) {
                val intent = Intent(activity, DetailActivity::class.java)
                intent.putExtra("mode", "report")
                intent.putExtra("data", "")
                startActivity(intent)
            } else if (text == getString(R.string.str_logout)) {
                feedData(MODE_LOGOUT)
            }
        }
        dialog.show()
    }

    private fun setupHome() {
        // No back-stack entry is added here, so the main fragment stays the base that back-stack
        // pops return to.
        supportFragmentManager.beginTransaction().replace(R.id.home_activity_frag_container, newMainFragmentInstance())
            .commit()
    }

    private fun setupView() {
        setupHome()
    }

    override fun onBackPressed() {
        if (supportFragmentManager.backStackEntryCount >= 1) {
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry at once, so one back
            // press returns straight to the main fragment rather than one step.
            supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        } else super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        initInstances()
        setupView()
    }

    /**
     * The position must be valid for employees, which must not be null; either fault throws here.
     */
    override fun onEmployeeViewClick(position: Int, employees: List<Employee.DataBean>?) {
        // The detail screen reads the "mode" extra to know that "data" holds one employee as JSON.
        val intent = Intent(activity, DetailActivity::class.java)
        intent.putExtra("mode", "employee")
        intent.putExtra("data", gson.toJson(employees!![position]))
        startActivity(intent)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The up arrow enabled in initInstances lands here and opens the menu.
            android.R.id.home -> {
                setLogout()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val prefs = LocalData.prefs(activity)
        // An empty default is used when no image URL has been stored.
        val url = prefs.getString("imageurl", "")
        LoadImageUrl.setToolBar(activity, url, supportActionBar)
    }
}

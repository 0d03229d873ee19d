/*
 * Shows a searchable list of employees and a heart-point count in the options menu. feedData is
 * the single network path: MODE_VIEW posts search text to the employee autocomplete call and fills
 * the list, while MODE_MY_HEART fetches heart points into textHeart. onViewCreated runs
 * initInstances to wire the refresh layout, recycler and adapter, then runs setupView to load data
 * and attach the search listeners. Pull-to-refresh runs setupView again. employeeDataList is
 * shared with the adapter and refilled in place, and the textHeart captured while preparing the
 * menu is reused by onResume.
 */
package com.solsatro.pride.fragment

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.talralix.user.dialogs.ShowDialog
import com.google.gson.JsonObject
import com.solsatro.pride.LocalData
import com.solsatro.pride.R
import com.solsatro.pride.adapter.EmployeeAdapter
import com.solsatro.pride.json.Completed
import com.solsatro.pride.json.Employee
import com.solsatro.pride.json.MyHeart
import com.solsatro.pride.rest.ApiClient
import com.solsatro.pride.rest.ApiInterface
import com.solsatro.pride.rest.ResponseApi
import okhttp3.ResponseBody
import retrofit2.Response
import rx.Observer

/**
 * The host activity must implement FragmentListener, because onEmployeeViewClick casts the
 * activity to it.
 */
class MainFragment : BaseFragment(), EmployeeAdapter.OnItemClickListener {

    /**
     * A refresh reloads the list and rebinds the search listeners, because it runs the whole of
     * setupView.
     */
    private val pullToRefreshListener: SwipeRefreshLayout.OnRefreshListener = object : SwipeRefreshLayout.OnRefreshListener {
        override fun onRefresh() {
            setupView()
        }
    }

    private lateinit var employeeAdapter: EmployeeAdapter
    private var searchWatcher: TextWatcher? = null
    /**
     * The same instance is handed to EmployeeAdapter, so updateView must mutate it rather than
     * assign a new list.
     */
    private val employeeDataList = ArrayList<Employee.DataBean>()

    /**
     * These mode values are passed to feedData, and each selects which request is built and how
     * its reply is parsed.
     */
    val MODE_MY_HEART = 1
    val MODE_VIEW = 0
    /**
     * This stays null until onPrepareOptionsMenu runs, and onResume checks for that before
     * fetching.
     */
    private var textHeart: TextView? = null


    /**
     * size and page are force-unwrapped only in MODE_VIEW, and textHeart is only read in
     * MODE_MY_HEART, so callers pass null for whichever the mode ignores.
     */
    private fun feedData(mode: Int, size: Int?, page: Int?, search: String?, textHeart: TextView?) {

        val apiService = ApiClient.getClient().create(ApiInterface::class.java)

        // Both branches do the request on the io scheduler and deliver callbacks on the main
        // thread, so the callbacks may touch views.
        if (mode == this.MODE_VIEW) {
            val jsonObject: JsonObject = JsonObject()
            // setupView passes an empty string here, and getSearch passes the typed text.
            jsonObject.addProperty("search_text", search)

            responseObservable = apiService.postAutocompleteEmployee(
                    size!!,
                    page!!,
                    jsonObject)
                    .doOnError(ResponseApi.errorAction)
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
        } else if (mode == this.MODE_MY_HEART) {
            responseObservable = apiService.getMyHeart().
                    doOnError(ResponseApi.errorAction)
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
        }

        subscription = responseObservable!!.subscribe(object : Observer<Response<ResponseBody>> {
            override fun onCompleted() {
            }

            override fun onError(e: Throwable) {
                // On failure, the refresh indicator is stopped with false before the connection
                // message is shown.
                if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout) != null) {
                    ShowDialog.refreshCompleted(requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout), false)
                }
                ShowDialog.showMessage(activity,
                        getString(R.string.app_name), getString(R.string.str_connection),
                        getString(R.string.str_cancel))
            }

            override fun onNext(response: Response<ResponseBody>) {
                if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout) != null) {
                    ShowDialog.refreshCompleted(requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout), false)
                }

                // A 200 body is read once into a string so it can be parsed twice; any other code
                // goes to ResponseApi.response.
                if (response.code() == 200) {
                    val jsonStr = response.body()!!.string()

                    // The body is first parsed as Completed only to read its flag, and the same
                    // string is then parsed into the type for the mode. If the flag is false, the
                    // raw JSON goes to ResponseApi.isCompleted instead.
                    val completed = gson.fromJson(jsonStr, Completed::class.java)
                    if (completed.isIsCompleted) {

                        if (mode == MODE_VIEW) {
                            val employee = gson.fromJson(jsonStr, Employee::class.java)
                            updateView(employee.data)
                        } else if (mode == MODE_MY_HEART) {
                            val myHeart = gson.fromJson(jsonStr, MyHeart::class.java)
                            textHeart!!.text=(myHeart.data.heart_point.toString())
                        }

                    } else {
                        ResponseApi.isCompleted(activity, gson, jsonStr)
                    }
                } else {
                    ResponseApi.response(activity, gson, response)
                }
            }
        })

    }

    /**
     * Every search asks for page 1 with size 5000, so results arrive as one page and this fragment
     * never pages.
     */
    private fun getSearch(strSearch: String) {
        feedData(MODE_VIEW, 5000, 1, strSearch, null)
    }

    /**
     * This needs the fragment's view, and it must run before setupView because updateView uses
     * employeeAdapter.
     */
    private fun initInstances() {
        setHasOptionsMenu(true)
        // The title joins the stored name and lastname with a space, for example "Ann" and "Lee"
        // give "Ann Lee". A missing pref becomes an empty string.
        activity.setTitle(LocalData.prefs(activity).getString("name", "") + " " + LocalData.prefs(activity).getString("lastname", ""))
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener(pullToRefreshListener)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setColorSchemeColors(ContextCompat.getColor(activity, R.color.colorAccent))

        requireView().findViewById<RecyclerView>(R.id.recyclerView).setLayoutManager(LinearLayoutManager(activity))
        employeeAdapter = EmployeeAdapter(activity, employeeDataList)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).setAdapter(employeeAdapter)
        employeeAdapter.setOnItemClickListener(this)

    }

    /**
     * Passing false adds the close icon at the end slot (index 2), which the touch listener in
     * setupView treats as a clear button. Passing true leaves only the magnify icon.
     */
    private fun setSearchShowHide(hideClear: Boolean) {
        if (hideClear == false) {
            activity.findViewById<AppCompatEditText>(R.id.edtSearch).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify, 0,
                    R.drawable.ic_close, 0)
        } else {
            activity.findViewById<AppCompatEditText>(R.id.edtSearch).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify, 0,
                    0, 0)
        }
    }

    /**
     * A pull-to-refresh also calls this; the earlier TextWatcher is removed before the new one is
     * added, so one edit fires one search.
     */
    private fun setupView() {
        // The refresh indicator is started with true here, and the feedData callbacks stop it with
        // false.
        ShowDialog.refreshCompleted(requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout), true)
        feedData(this.MODE_VIEW, 5000, 1, "", null)

        activity.findViewById<AppCompatEditText>(R.id.edtSearch).removeTextChangedListener(searchWatcher)
        searchWatcher = object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
            }

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
            }

            override fun afterTextChanged(editable: Editable?) {
                // A search fires only at length 0 or 3 or more. For example, "ab" sends nothing,
                // "abc" searches, and clearing to "" reloads with an empty search. An empty field
                // also hides the clear icon.
                if (editable!!.length >= 3 || editable.length == 0) getSearch(editable.toString())
                if (editable.length == 0) {
                    setSearchShowHide(true)
                } else {
                    setSearchShowHide(false)
                }
            }
        }
        activity.findViewById<AppCompatEditText>(R.id.edtSearch).addTextChangedListener(searchWatcher)

        activity.findViewById<AppCompatEditText>(R.id.edtSearch).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                var handled = false
                // The keyboard search action uses the same length rule. The listener returns true
                // only for that action, so other actions keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (v.text.length >= 3 || v.text.length == 0) getSearch(v.text.toString())
                    handled = true
                }
                return handled
            }
        })

        activity.findViewById<AppCompatEditText>(R.id.edtSearch).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_UP) {
                    // The end drawable exists only while text is present, because
                    // setSearchShowHide(false) adds it.
                    if (activity.findViewById<EditText>(R.id.edtSearch).getCompoundDrawables().get(2) != null) {
                        val x = event.rawX
                        // A tap counts as a clear when rawX is within the icon's width of the
                        // field's right edge. For example, with right 1000 and icon width 48, rawX
                        // 952 or more clears. Clearing then fires afterTextChanged with length 0,
                        // which reloads the list.
                        if (x >= activity.findViewById<EditText>(R.id.edtSearch).getRight() - activity.findViewById<EditText>(R.id.edtSearch).getCompoundDrawables().get(2).bounds.width()) {
                            activity.findViewById<AppCompatEditText>(R.id.edtSearch).text!!.clear()
                            return true
                        }
                    }
                }
                return false
            }
        })
    }

    /**
     * The shared list is cleared and refilled, then the adapter is told that everything changed.
     */
    private fun updateView(employees: List<Employee.DataBean>) {
        employeeDataList.clear()
        employeeDataList.addAll(employees)
        employeeAdapter.notifyDataSetChanged()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        activity.menuInflater.inflate(R.menu.menu_employee, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_employee, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onEmployeeViewClick(position: Int, employees: List<Employee.DataBean>?) {
        (activity as MainFragment.FragmentListener).onEmployeeViewClick(position, employees)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_employee) {
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * This fetches heart points every time the menu is prepared, and tapping the heart image
     * fetches them again into the same TextView.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        val item = menu.findItem(R.id.action_employee)
        val imgHeart = item.actionView!!.findViewById<AppCompatImageView>(R.id.imgHeart)
        textHeart = item.actionView!!.findViewById<TextView>(R.id.txtHeart)

        feedData(this.MODE_MY_HEART, null, null, null, textHeart)
        imgHeart.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                feedData(MODE_MY_HEART, null, null, null, textHeart)
            }
        })
    }

    /**
     * The count is refreshed on resume only after the menu has supplied textHeart.
     */
    override fun onResume() {
        super.onResume()
        if (textHeart != null) feedData(this.MODE_MY_HEART, null, null, null, textHeart)
    }

    /**
     * The order matters because setupView's load ends in updateView, which needs the adapter that
     * initInstances creates.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initInstances()
        setupView()
    }

    /**
     * Receives the tapped position and the adapter's list when an employee row is clicked.
     */
    interface FragmentListener {
        fun onEmployeeViewClick(position: Int, employees: List<Employee.DataBean>?)
    }
}

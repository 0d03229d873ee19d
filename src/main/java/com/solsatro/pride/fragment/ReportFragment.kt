/*
 * Builds a report request screen where the user picks a report type and a company from
 * server-supplied bottom-sheet lists, chooses start and end dates, and then asks the server to
 * export the report. feedData is the single network path: its mode picks which request is sent and
 * how a successful body is handled, either by opening a list sheet or by confirming the export.
 * The choices live in the fields reportTypeId, companyId and url, while the company name and dates
 * are read back from the labels at export time. A report type must be picked before exporting,
 * because that choice is what sets url.
 */
package com.solsatro.pride.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.talralix.user.dialogs.ShowDialog
import com.afollestad.date.month
import com.afollestad.date.year
import com.afollestad.materialdialogs.LayoutMode
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.bottomsheets.BottomSheet
import com.afollestad.materialdialogs.datetime.datePicker
import com.afollestad.materialdialogs.list.listItems
import com.google.gson.JsonObject
import com.solsatro.pride.R
import com.solsatro.pride.ReadFile
import com.solsatro.pride.json.Completed
import com.solsatro.pride.json.ReportCompany
import com.solsatro.pride.json.ReportType
import com.solsatro.pride.rest.ApiClient
import com.solsatro.pride.rest.ApiInterface
import com.solsatro.pride.rest.ResponseApi
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import kotlinx.android.synthetic.main.fragment_report.*
import okhttp3.ResponseBody
import retrofit2.Response
import rx.Observer
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class ReportFragment : BaseFragment(){

    private var monthStart : String? = null
    private var yearStart : String? = null
    private var monthTo : String? = null
    private var yearTo : String? = null
    private var reportTypeId : Int? = null
    private var companyId : Int? = null
    private var url : String? = null

    /**
     * MODE_FROM and MODE_TO tell setDate which pair of fields to fill, while MODE_TYPE,
     * MODE_COMPANY and MODE_EXPORT tell feedData which request to send; the two sets reuse the
     * values 0 and 1, so each only has meaning inside its own method.
     */
    val MODE_FROM = 0
    val MODE_TO = 1
    val MODE_TYPE = 0
    val MODE_COMPANY = 1
    val MODE_EXPORT = 2

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_report, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Views are looked up through synthetic properties, so listeners can only be attached once the
     * layout has been inflated here.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initInstances()
        setupView()
    }

    private fun initInstances() {
        activity.setTitle(getString(R.string.str_report))
    }

    private fun setupView() {
        btnReport.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                feedData(MODE_TYPE, null,null ,null,null )
            }
        })
        btnDepartment.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                feedData(MODE_COMPANY,null,null ,null,null )
            }
        })
        btnFrom.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialogSelectionDate(MODE_FROM,txtFrom)
            }
        })
        btnTo.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialogSelectionDate(MODE_TO,txtTo)
            }
        })
        btnExport.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Both ids are set only by picking from the sheets, and clear() resets them, so
                // export is refused until a type and a company have been chosen in this round.
                if(companyId != null && reportTypeId != null){
                    // The end date must not come before the start date; equal dates are accepted
                    // because the check is >=.
                    if(ReadFile.convertDate(txtTo.text.toString()).time >= ReadFile.convertDate(txtFrom.text.toString()).time){
                        // The company is sent by its label text, not by companyId, and url is the
                        // path set by setReportType.
                        feedData(MODE_EXPORT,txtCompany.text.toString(),ReadFile.convertDates(txtFrom.text.toString()),ReadFile.convertDates(txtTo.text.toString()),url)
                    }else{
                        ShowDialog.showMessage(
                            activity,
                            getString(R.string.app_name),
                            getString(R.string.str_month_year)
                        )
                    }

                }else{
                    ShowDialog.showMessage(
                        activity,
                        getString(R.string.app_name),
                        getString(R.string.str_input)
                    )
                }
            }
        })
    }

    /**
     * Resets the labels and both ids after a successful export; url and the month/year fields keep
     * their last values.
     */
    private fun clear(){
        txtFrom.text = getString(R.string.str_from)
        txtTo.text = getString(R.string.str_to)
        txtReport.text = getString(R.string.str_report_type)
        txtCompany.text = getString(R.string.str_company)
        reportTypeId = null
        companyId = null
    }


    private fun feedData(mode : Int ,company_name: String? ,start_date: String? , end_date : String? ,url: String?){
        // The progress dialog is shown before any request and is hidden in both onNext and
        // onError, so every outcome closes it.
        ShowDialog.showProgress(activity)
        val apiService = ApiClient.getClient().create(ApiInterface::class.java)
        if(mode == MODE_TYPE) {
            responseObservable =
                apiService.postAutocompleteReportType().doOnError(ResponseApi.errorAction)
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        }else if(mode == MODE_COMPANY){
            responseObservable =
                apiService.postAutocompleteReportCompany().doOnError(ResponseApi.errorAction)
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        }else if(mode == MODE_EXPORT){
            // The export request body carries the company name and both converted dates as JSON
            // string properties.
            val obj = JsonObject()
            obj.addProperty("company_name" , company_name )
            obj.addProperty("start_date" , start_date )
            obj.addProperty("end_date" , end_date )
            responseObservable =
                apiService.getReportUrl(obj, url).doOnError(ResponseApi.errorAction)
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        }

        // Because of observeOn(mainThread) the callbacks run on the UI thread, so they may update
        // labels and show dialogs directly.
        subscription = responseObservable.subscribe(object :
            Observer<Response<ResponseBody>> {
            // Nothing is needed on completion, since the progress dialog is already hidden in
            // onNext.
            override fun onCompleted() {}
            override fun onError(e: Throwable) {
                ShowDialog.hideProgress()
                ShowDialog.showMessage(activity,getString(R.string.app_name) ,getString(R.string.str_connection) ,getString(R.string.str_cancel) )
            }
            override fun onNext(response: Response<ResponseBody>) {
                ShowDialog.hideProgress()
                if (response.code() == 200) {
                    // The body is read once as a string and then parsed twice: first as Completed
                    // to check the flag, then as the mode's own type.
                    val data = response.body()!!.string()
                    val completed = gson.fromJson(data, Completed::class.java)
                    if (completed.isIsCompleted()) {
                        if(mode == MODE_TYPE){
                            val reportType :ReportType = gson.fromJson(data, ReportType::class.java)
                            setReportTypeList(reportType)
                        }else if(mode == MODE_COMPANY){
                            val reportCompany :ReportCompany = gson.fromJson(data, ReportCompany::class.java)
                            setCompanyList(reportCompany)
                        }else if(mode == MODE_EXPORT){
                            clear()
                            ShowDialog.showMessage(activity,getString(R.string.app_name) , getString(R.string.str_check_email),getString(R.string.str_ok) )
                        }
                    }else {
                        // A 200 response whose completed flag is false is passed to ResponseApi
                        // together with the raw body.
                        ResponseApi.isCompleted(activity, gson, data)
                    }
                }else {
                    // Any status other than 200 is handled by ResponseApi from the whole response.
                    ResponseApi.response(activity, gson, response)
                }
            }
        })
    }

    private fun dialogSelectionDate(mode :Int ,textView : TextView){

        // The picked Calendar is handed to setDate along with the mode and the label it should
        // fill.
        MaterialDialog(activity).show {
            datePicker { dialog, date ->
                setDate(mode ,textView ,date)
            }
        }
    }

    private fun setCompanyList(reportCompany: ReportCompany){
        val ids: ArrayList<Int> = ArrayList()
        val items: ArrayList<String> = ArrayList<String>()
        // Items are added in the same order as reportCompany.data, so the index the sheet reports
        // maps straight back into that list.
        for ( data in reportCompany.data) {
            ids.add(data.getId())
            items.add(data.getText())
        }
        MaterialDialog(activity ,BottomSheet(LayoutMode.WRAP_CONTENT)).show {
            listItems(items= items ){ _, index, text ->
                setCompanyType(text.toString() ,reportCompany, index )
            }
        }
    }

    private fun setCompanyType(text: String ,reportCompany: ReportCompany ,index :Int){
        // Looks up the id by the tapped index in the same data list the sheet was built from.
        companyId = reportCompany.data[index].id
        txtCompany.text = text
    }

    private fun setDate(mode: Int ,textView: TextView, calendar: Calendar) {
        // The label text is formatted with the device's default locale, and it is later parsed
        // back by ReadFile when exporting.
        val dateString = SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(calendar.time)
        textView.text = dateString
        if(mode == MODE_FROM) {
            // Calendar months are zero-based, so a date in March has month 2 and is stored as "3".
            monthStart = (calendar.month + 1).toString()
            yearStart = (calendar.year).toString()
        }else if(mode == MODE_TO){
            monthTo = (calendar.month + 1).toString()
            yearTo = (calendar.year).toString()
        }
    }

    private fun setReportTypeList(reportType: ReportType){
        val ids: ArrayList<Int> = ArrayList()
        val items: ArrayList<String> = ArrayList<String>()
        // As with companies, the item order matches reportType.data, so the tapped index selects
        // the matching entry.
        for ( data in reportType.data) {
            ids.add(data.getId())
            items.add(data.getText())
        }
        MaterialDialog(activity ,BottomSheet(LayoutMode.WRAP_CONTENT)).show {
            listItems(items= items ){ _, index, text ->
                setReportType(text.toString() ,reportType, index )
            }
        }
    }

    private fun setReportType(text: String ,reportType: ReportType ,index :Int){
        reportTypeId = reportType.data[index].id
        // The entry's value becomes a relative API path, e.g. a value of "sales" gives
        // "api/sales", and that path is what the export request is sent to.
        url = "api/" + reportType.data[index].value
        txtReport.text = text
    }

}

/**
 * Creates the fragment with no arguments; all of its state is filled in by user choices after the
 * view is created.
 */
fun newReportFragmentInstance(): ReportFragment {
    return ReportFragment()
}

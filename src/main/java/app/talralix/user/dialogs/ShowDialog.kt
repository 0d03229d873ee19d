/*
 * Wraps Material Dialogs and Toast calls in static helpers that need only a Context: message
 * dialogs, a short toast, one shared progress dialog, and stopping a pull-to-refresh spinner.
 * showProgress and hideProgress share the progressDialog field, so each hide acts on the most
 * recently shown progress dialog.
 */
package app.talralix.user.dialogs

import android.content.Context
import android.widget.Toast

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.solsatro.pride.R

class ShowDialog {
        companion object {

        /**
         * Holds only the latest dialog created by showProgress, so showProgress must run before
         * anything reads this lateinit field.
         */
        lateinit var progressDialog: MaterialDialog
            fun showMessage(context: Context,title: String,message: String) {
                MaterialDialog(context).show {
                    title(text = title)
                    message(text = message)
                    positiveButton(R.string.str_cancel)
                }
            }
            fun showToastMessage(context: Context, message: String) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            }
            fun showProgress(context: Context) {
                progressDialog = MaterialDialog(context)
                progressDialog.customView(R.layout.custom_progress)
                progressDialog.show()
            }
            fun hideProgress(){
                // Dismisses only while the dialog is showing, so a second hide call does nothing.
                if (progressDialog != null && progressDialog.isShowing){
                    progressDialog.dismiss()
                }
            }
            fun refreshCompleted(swipeRefreshLayout: SwipeRefreshLayout, flag: Boolean){
                swipeRefreshLayout.setRefreshing(flag)
            }
            fun showMessage(context: Context,title: String, message: String, positive : String){
                MaterialDialog(context).show {
                    title(text = title)
                    message(text = message)
                    positiveButton(text = positive)
                }
            }
        }

}

/*
 * Runs the sign-in flow in one fragment container, starting at the login fragment and moving to
 * the forgot-password, PIN-request and new-password fragments as their listener callbacks fire.
 * Each step after login is pushed on the back stack and shows the toolbar with an up arrow. One
 * back press pops the whole stack, hides the toolbar and returns to login. When a new password is
 * set, the resulting Login goes to ReadFile.setUserData before ReadFile.startMainActivity runs.
 */
package com.solsatro.pride.activity

import android.os.Bundle
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.solsatro.pride.R
import com.solsatro.pride.ReadFile
import com.solsatro.pride.fragment.ForgotFragment
import com.solsatro.pride.fragment.LoginFragment
import com.solsatro.pride.fragment.NewPasswordFragment
import com.solsatro.pride.fragment.RequestPinFragment
import com.solsatro.pride.fragment.newForgotFragmentInstance
import com.solsatro.pride.fragment.newLoginFragmentInstance
import com.solsatro.pride.fragment.newNewPasswordFragmentInstance
import com.solsatro.pride.fragment.newRequestPinFragmentInstance
import com.solsatro.pride.json.Login

class LoginActivity : BaseActivity(), LoginFragment.FragmentListener, RequestPinFragment.FragmentListener, NewPasswordFragment.FragmentListener, ForgotFragment.FragmentListener {


    private fun initInstances()
    {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // The up and home icons start hidden on the login screen; showHome turns them on for the
        // later steps.
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setDisplayShowHomeEnabled(false)

    }
    private fun replaceFragments(fragment: Fragment)
    {
        supportFragmentManager.beginTransaction().replace(R.id.home_activity_frag_container, fragment).addToBackStack(null).commit()
    }
    private fun setupView()
    {
        // The login fragment is the root and is added without a back-stack entry, so popping
        // everything lands on it.
        supportFragmentManager.beginTransaction()
            .replace(R.id.home_activity_frag_container, newLoginFragmentInstance())
            .commit()
    }
    private fun showHideHome(visible : Boolean)
    {
        supportActionBar?.setDisplayHomeAsUpEnabled(visible)
        supportActionBar?.setDisplayShowHomeEnabled(visible)
    }
    private fun showHome( visible : Boolean)
    {
        // Makes the toolbar visible again after onBackPressed has set it to GONE.
        findViewById<ViewGroup>(R.id.toolbar).visibility = View.VISIBLE
        showHideHome(visible)
    }
    override fun onBackPressed() {
        val cnt = supportFragmentManager.backStackEntryCount
        if(cnt >= 1)
        {
            // An inclusive pop with a null name removes every entry. For example, after onForgot,
            // onResetPassword and onRequestPin the count is 3, and one press returns to login.
            supportFragmentManager.popBackStack(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE)
            findViewById<ViewGroup>(R.id.toolbar).visibility = View.GONE
            showHideHome(false)
        }
        else
        {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)
        initInstances()
        setupView()
    }

    override fun onForgot() {
        replaceFragments(newForgotFragmentInstance())
        showHome(true)
    }
    override fun onResetPassword(email: String?) {
        replaceFragments(newRequestPinFragmentInstance(email))
        showHome(true)
    }

    override fun onNewPassword(login: Login?) {
        ReadFile.setUserData(activity, login)
        ReadFile.startMainActivity(activity)
    }
    override fun onRequestPin(email: String?, pin: String?) {
        replaceFragments(newNewPasswordFragmentInstance(email, pin))
        showHome(true)
    }
}

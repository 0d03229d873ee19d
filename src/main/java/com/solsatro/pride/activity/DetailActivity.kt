/*
 * Hosts one screen chosen by the "mode" string in the launch extras: an employee profile, a
 * report, or the user's own profile, with "data" passed to the two profile fragments. The first
 * fragment is placed without a back-stack entry. A vote from the profile fragment pushes a success
 * fragment on top, and that fragment's success callback closes the activity.
 */
package com.solsatro.pride.activity

import android.os.Bundle

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.solsatro.pride.R
import com.solsatro.pride.fragment.BaseFragment
import com.solsatro.pride.fragment.newMyProfileFragmentInstance
import com.solsatro.pride.fragment.newProfileFragmentInstance
import com.solsatro.pride.fragment.newReportFragmentInstance
import com.solsatro.pride.fragment.ProfileFragment
import com.solsatro.pride.fragment.SuccessFragment
import com.solsatro.pride.fragment.newSuccessFragmentInstance
import com.solsatro.pride.json.VoteHeart

class DetailActivity : BaseActivity(), ProfileFragment.FragmentListener, SuccessFragment.FragmentListener {
    private fun initInstances()
    {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

    }
    private fun replaceFragments(fragment: Fragment)
    {
        supportFragmentManager.beginTransaction().replace(R.id.home_activity_frag_container, fragment).addToBackStack(null).commit()
    }
    private fun setupHome()
    {
        // A null mode matches none of the branches below, because String?.equals returns false, so
        // the method returns and leaves the container empty.
        val mode = extras!!.getString("mode")
        val data = extras!!.getString("data")
        val frag : BaseFragment
        if(mode.equals("employee"))
        {
            frag = newProfileFragmentInstance(data!!)
        }
        else if(mode.equals("report"))
        {
            frag = newReportFragmentInstance()
        }
        else if(mode.equals("myprofile"))
        {
           frag = newMyProfileFragmentInstance(data!!)
        }
        else
        {
            return
        }
        // No addToBackStack here, so a back press on this first screen reaches super.onBackPressed
        // and leaves the activity.
        supportFragmentManager.beginTransaction()
            .replace(R.id.home_activity_frag_container, frag)
            .commit()
    }
    private fun setupView()
    {
        setupHome()
    }
    override fun onBackPressed() {
        if (supportFragmentManager.backStackEntryCount >= 1) {
            // Pops every entry, not just the top one; after a vote (one entry), back returns
            // straight to the mode's first fragment.
            supportFragmentManager.popBackStack(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE)
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)
        initInstances()
        setupView()
    }
    override fun onSuccess() {
        finish()
    }
    override fun onVote(voteHeart: VoteHeart) {
        // The VoteHeart is handed to the success fragment as a JSON string made with the inherited
        // gson.
        replaceFragments(newSuccessFragmentInstance(gson.toJson(voteHeart)))
    }
}

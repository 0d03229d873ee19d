/*
 * Creates a new MainFragment with no arguments.
 */
package com.solsatro.pride.fragment

fun newMainFragmentInstance(): MainFragment {
    return MainFragment()
}

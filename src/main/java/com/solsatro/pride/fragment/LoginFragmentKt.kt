/*
 * Supplies a top-level factory that returns a new LoginFragment with no arguments.
 */
@file:JvmName("LoginFragmentKt")

package com.solsatro.pride.fragment

fun newLoginFragmentInstance(): LoginFragment {
    return LoginFragment()
}

/*
 * Supplies a top-level factory that returns a new ForgotFragment with no arguments.
 */
@file:JvmName("ForgotFragmentKt")

package com.solsatro.pride.fragment

fun newForgotFragmentInstance(): ForgotFragment {
    return ForgotFragment()
}

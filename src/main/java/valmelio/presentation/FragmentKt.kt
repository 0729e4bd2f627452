/*
 * Gives fragments a vertical LinearLayoutManager; requireContext throws if the fragment has no
 * context.
 */
@file:JvmName("FragmentKt")

package valmelio.presentation

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

fun Fragment.createLinearLayoutManager()  =
    LinearLayoutManager(requireContext())

/*
 * Creates a new delegate that keeps a non-null fragment property in the fragment's arguments.
 */
@file:JvmName("FragmentArgumentDelegateKt")

package valmelio.properties

import androidx.fragment.app.Fragment
import kotlin.properties.ReadWriteProperty

fun <T : Any> fragmentArg(): ReadWriteProperty<Fragment, T> {
    return FragmentArgumentDelegate()
}

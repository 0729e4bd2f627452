/*
 * Property delegate that stores a fragment property in the fragment's arguments Bundle under the
 * property's name. It creates the Bundle on the first write.
 */
package valmelio.properties

import android.os.Bundle
import androidx.fragment.app.Fragment
import valmelio.os.put
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class FragmentArgumentDelegate<T : Any> : ReadWriteProperty<Fragment, T> {
    override fun getValue(thisRef: Fragment, property: KProperty<*>): T {
        val key = property.name
        // Throws when the fragment has no arguments or holds no value under the key.
        return thisRef.arguments?.get(key) as? T ?:
            throw IllegalStateException("Property ${property.name} could not be read")
    }
    
    override fun setValue(thisRef: Fragment, property: KProperty<*>, value: T) {
        (thisRef.arguments ?: Bundle().also { thisRef.arguments = it }).put(property.name, value)
    }
}

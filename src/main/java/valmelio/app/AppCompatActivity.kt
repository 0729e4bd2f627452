/*
 * Lets an activity observe LiveData with itself as the lifecycle owner, so the observer is removed
 * once the activity is destroyed.
 */
package valmelio.app

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

fun <T> AppCompatActivity.observe(liveData: LiveData<T>, observer: Observer<T>) = liveData.observe(this, observer)

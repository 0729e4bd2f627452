/*
 * Checks shared list and spinner helpers inside a bare AppCompatActivity: a diffing list adapter,
 * a plain adapter with a settable items list, and a binder that links a Spinner to a list of
 * SpinnerItem values and a stream of selections. Each adapter test calls onCreateViewHolder and
 * onBindViewHolder directly with a String holder, clicks the item view and reads the adapter's
 * itemClicks.
 */
package com.elbevex.valmelio

import android.app.Application
import android.os.Looper
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.elbevex.valmelio.adapter.AbstractListAdapter
import io.reactivex.subjects.PublishSubject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import valmelio.presentation.AbstractAdapter
import valmelio.presentation.AbstractViewHolder
import valmelio.presentation.SpinnerBinder
import valmelio.presentation.SpinnerItem

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AdaptersTest {
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    /**
     * Only serves as the parent passed to onCreateViewHolder; no holder is attached to it.
     */
    private val parent = RecyclerView(activity)

    class Holder(view: TextView) : AbstractViewHolder<String>(view) {
        override fun bind(item: String) { (itemView as TextView).text = item }
    }

    @Test
    fun listAdapterBindsItemsAndThrottlesClicks() {
        // Strings compare by value for both identity and content.
        val adapter = object : AbstractListAdapter<String, Holder>(object : DiffUtil.ItemCallback<String>() {
            override fun areItemsTheSame(oldItem: String, newItem: String) = oldItem == newItem
            override fun areContentsTheSame(oldItem: String, newItem: String) = oldItem == newItem
        }) {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(TextView(parent.context))
            override fun onBind(holder: Holder, item: String) = holder.bind(item)
        }
        // The first submitList onto an adapter with no list is applied at once by the list differ,
        // so position 1 binds banana without waiting.
        adapter.submitList(listOf("apple", "banana"))
        val clicks = adapter.itemClicks.test()
        val holder = adapter.onCreateViewHolder(parent, 0)
        adapter.onBindViewHolder(holder, 1)
        assertEquals("banana", (holder.itemView as TextView).text)
        holder.itemView.performClick()
        // Two clicks with no time between them yield a single value, the second falling inside the
        // throttle.
        holder.itemView.performClick()
        clicks.assertValues("banana")
    }

    @Test
    fun adapterRebindsOnNewItemsAndReportsClicks() {
        val adapter = object : AbstractAdapter<String, Holder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(TextView(parent.context))
        }
        // Setting items replaces the list; three items give an itemCount of 3.
        adapter.items = listOf("cat", "dog", "fish")
        assertEquals(3, adapter.itemCount)
        val holder = adapter.onCreateViewHolder(parent, 0)
        adapter.onBindViewHolder(holder, 2)
        holder.itemView.performClick()
        assertEquals("fish", (holder.itemView as TextView).text)
        // The clicked item is read back as itemClicks' current value after the click.
        assertEquals("fish", adapter.itemClicks.value)
    }

    data class Level(val name: String) : SpinnerItem {
        override fun asItemText() = "級數 $name"
        /**
         * Matches by name alone, so a new Level("B") sent on the source matches the list's second
         * entry.
         */
        override fun isEqual(other: Any) = other is Level && other.name == name
    }

    @Test
    fun spinnerBinderShowsLabelsFollowsTheSourceAndReportsChoices() {
        val levels = listOf(Level("A"), Level("B"), Level("C"))
        val spinner = Spinner(activity).also { activity.setContentView(it) }
        val source = PublishSubject.create<Level>()
        val chosen = mutableListOf<Level>()
        // Binding alone reports no choice: chosen is still empty after the first idle.
        SpinnerBinder<Level>(activity, activity).bind(spinner, levels, source) { chosen += it }
        val idle = { shadowOf(Looper.getMainLooper()).idle() }
        idle()
        // The labels are the items' asItemText.
        assertEquals("級數 B", spinner.adapter.getItem(1))
        assertEquals(emptyList<Level>(), chosen)
        // An item sent on the source selects its match in the spinner, position 1.
        source.onNext(Level("B"))
        idle()
        assertEquals(1, spinner.selectedItemPosition)
        // A selection made on the spinner itself reaches the callback once the main looper has
        // run.
        spinner.setSelection(2)
        idle()
        assertEquals(Level("C"), chosen.last())
    }
}

/*
 * Binds a Spinner both ways. It shows each item's text and moves the selection to match values
 * from an observable. It passes items the user picks to a callback. Both streams run on the main
 * thread and end when the lifecycle owner is destroyed. Selections are dropped until the
 * observable has emitted once, so the widget's initial selection is not reported as a change.
 */
package valmelio.presentation

import android.content.Context
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.jakewharton.rxbinding3.widget.itemSelections
import com.elbevex.valmelio.R
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject

class SpinnerBinder<T>(
    private val context : Context,
    private val lifeCycleOwner : LifecycleOwner) where T : SpinnerItem {
    
    /**
     * Every bind call on this binder shares this subject, so a value from any bound observable
     * opens all selection streams still waiting.
     */
    private val readySubject = PublishSubject.create<Unit>()
    
    fun bind(
        spinner: Spinner,
        items: List<T>,
        observableItem: Observable<T>,
        onValueChanged: (T) -> Unit) {
        
        // Texts keep the order of items, so a spinner position indexes items directly.
        val itemTexts = items.map { it.asItemText() }.toTypedArray()

        val adapter = ArrayAdapter(context, R.layout.cyk_simple_spinner_item, itemTexts).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        
        spinner.adapter = adapter
        // Subscriptions are disposed when the owner is destroyed
        observableItem.observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable<T>(
                AndroidLifecycleScopeProvider.from(lifeCycleOwner, Lifecycle.Event.ON_DESTROY)))
            .subscribe {selected ->
            val i = items.indexOfFirst { it.isEqual(selected) }
            // A value that matches no item leaves the selection as it is but still signals
            // readiness.
            if(i >= 0)
                spinner.setSelection(i)
            readySubject.onNext(Unit)
        }
        
        spinner
            .itemSelections()
            .skipUntil(readySubject)
            .map { i -> items[i] }
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(AutoDispose.autoDisposable<T>(
                AndroidLifecycleScopeProvider.from(lifeCycleOwner, Lifecycle.Event.ON_DESTROY)))
            .subscribe { onValueChanged(it) }
    }
}

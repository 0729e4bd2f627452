/*
 * Base RecyclerView adapter that keeps a replaceable item list, hands each row's item to its
 * holder's bind, and reports a tapped row's item through itemClicks.
 */
package valmelio.presentation

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView

abstract class AbstractAdapter<ItemType, ViewHolderType : AbstractViewHolder<ItemType>> 
    : RecyclerView.Adapter<ViewHolderType>() {
    
    var items = listOf<ItemType>()
        set(value) {
            field = value
            // Every assignment redraws all rows, even when the new list equals the old one.
            notifyDataSetChanged()
        }
    
    private val _itemClicks = MutableLiveData<ItemType>()
    val itemClicks : LiveData<ItemType> = _itemClicks
    
    override fun getItemCount(): Int {
        return items.count()
    }
    
    override fun onBindViewHolder(holder: ViewHolderType, position: Int) {
        val item = items[position]
        holder.bind(item)
        // The listener is replaced on each bind, so a recycled row reports the item it was bound
        // to last.
        holder.itemView.setOnClickListener {
            _itemClicks.value = item
        }
    }
}

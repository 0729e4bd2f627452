/*
 * Base row holder; subclasses fill their view from one item in bind.
 */
package valmelio.presentation

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class AbstractViewHolder<in ItemType>(itemView: View) 
    : RecyclerView.ViewHolder(itemView) {

    abstract fun bind(item: ItemType)
}

/*
 * Base RecyclerView list adapter that turns row taps into a stream of tapped items. Each bind sets
 * a click listener that pushes that row's item into one shared subject, then hands the holder and
 * item to the subclass's onBind.
 */
package com.elbevex.valmelio.adapter

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.TimeUnit

abstract class AbstractListAdapter<ItemType : Any, VH : RecyclerView.ViewHolder>(
    itemCallBack: DiffUtil.ItemCallback<ItemType>
) : ListAdapter<ItemType, VH>(itemCallBack) {

    private val _itemClicks: PublishSubject<ItemType> = PublishSubject.create()
    /**
     * Each read builds a new throttled Observable, so each subscriber gets its own 500 ms window
     * in which taps after the first are dropped.
     */
    val itemClicks: Observable<ItemType> get() = _itemClicks.throttleFirst(500, TimeUnit.MILLISECONDS)

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = getItem(position)
        holder.itemView.setOnClickListener { _itemClicks.onNext(item) }
        onBind(holder, item)
    }

    abstract fun onBind(holder: VH, item: ItemType)
}

/*
 * Shows the units of one book. Each cover is loaded from the app's files directory, inside a
 * folder named after the bookID. Quizlet and video links are kept in two lists matched to units by
 * position. A missing or blank entry hides that unit's button, and a tap passes the trimmed link
 * to the constructor's callback. Card taps go to the OnItemClickListener, which has to be set
 * before a card is tapped. Both the constructor and setItems clear unitSelected on every unit, so
 * all units start unselected.
 */
package com.britedor.learningmaterial.Component

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.britedor.learningmaterial.ApiManager.OnItemClickListener
import com.britedor.learningmaterial.R
import com.britedor.learningmaterial.model.UnitModel

class UnitsAdapter(
    private val bookID: Int,
    private var units: List<UnitModel>,
    private val onUrlClickListener: (url: String) -> Unit
) : RecyclerView.Adapter<UnitsAdapter.ViewHolder>() {

    /**
     * Indexed like units; either list may be shorter than units, and the getters below cover that
     * case.
     */
    private val quizlets: MutableList<String> = mutableListOf()
    private val videos: MutableList<String> = mutableListOf()

    /**
     * Sets the flag on the passed model objects themselves, so the caller's objects are changed
     * too.
     */
    init {
        for (item in units) {
            item.unitSelected = false
        }
    }

    private var mOnItemClickListener: OnItemClickListener? = null

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        private val quizletButton = itemView.findViewById<View>(R.id.quizletButton)
        private val videoButton = itemView.findViewById<View>(R.id.videoButton)
        private val imgUnitCover = itemView.findViewById<ImageView>(R.id.cover_unit_cardview)
        private val txtUnitTitle = itemView.findViewById<TextView>(R.id.text_unit_name)
        private val vUnitTitleLayout = itemView.findViewById<RelativeLayout>(R.id.btn_unit_name_overlay)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // adapterPosition is read at tap time, so it reflects the card's current place in the
            // list.
            mOnItemClickListener!!.onItemClick(v, this, adapterPosition)
        }

        fun bind(
            bookId: Int,
            unit: UnitModel,
            onUrlClick: (url: String) -> Unit,
            quizlet: String,
            video: String
        ) {

            // Nothing in this class sets unitSelected to true, so the selected background depends
            // on callers changing the models.
            if (unit.unitSelected) {
                vUnitTitleLayout.setBackgroundResource(R.drawable.bg_lesson_overlay_selected)
            } else {
                vUnitTitleLayout.setBackgroundResource(R.drawable.bg_lesson_overlay_normal)
            }

            // The path has the form filesDir/<bookId>/<unitCoverName>. createFromPath gives null
            // when the file cannot be decoded, which leaves the cover empty.
            val coverDrawable = Drawable.createFromPath(
                itemView.context.filesDir.toString() + "/" + bookId + "/" + unit.unitCoverName
            )
            imgUnitCover.setImageDrawable(coverDrawable)
            txtUnitTitle.text = unit.unitName

            // The link is already trimmed, so a whitespace-only entry also hides the button.
            quizletButton.visibility = if (quizlet.isNotEmpty()) {
                View.VISIBLE
            } else {
                View.GONE
            }
            // The handler is set even when the button is hidden, and it invokes the callback with
            // this bind's link.
            quizletButton.setOnClickListener {
                onUrlClick.invoke(quizlet)
            }

            videoButton.visibility = if (video.isNotEmpty()) {
                View.VISIBLE
            } else {
                View.GONE
            }
            videoButton.setOnClickListener {
                onUrlClick.invoke(video)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.cardview_units, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = units[position]
        holder.bind(bookID, item, onUrlClickListener, getQuizlet(position), getVideo(position))
    }

    private fun getQuizlet(position: Int) : String {
        // For example, with 3 quizlets, position 5 gets "" and its button is hidden.
        if (quizlets.size <= position) {
            return ""
        }
        return quizlets[position].trim()
    }

    private fun getVideo(position: Int) : String {
        if (videos.size <= position) {
            return ""
        }
        return videos[position].trim()
    }

    override fun getItemCount(): Int = units.size

    /**
     * Replaces both link lists and rebinds all cards so the button visibility is updated.
     */
    fun setQuizlets(quizlets: List<String>, videos: List<String>) {
        this.quizlets.clear()
        this.quizlets.addAll(quizlets)

        this.videos.clear()
        this.videos.addAll(videos)

        notifyDataSetChanged()
    }

    /**
     * Keeps the given list by reference and clears its selection flags, just as the constructor
     * does.
     */
    fun setItems(units: List<UnitModel>) {
        this.units = units
        for (item in units) {
            item.unitSelected = false
        }
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener?) {
        mOnItemClickListener = onItemClickListener
    }
}

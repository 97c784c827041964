/*
 * Shows a title above a vertical RecyclerView whose rows come from a JSONArray. The inner adapter
 * only reports the array length and forwards row creation and binding to the open createViewHolder
 * and bindViewHolder, so subclasses can change the row type by overriding that pair. The adapter
 * and the view hold the same array reference, and setDataSource replaces both and refreshes the
 * list.
 */
package com.ixnenex.octochat.views.RewardEngine

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixnenex.octochat.core.BaseView
import com.ixnenex.octochat.core.components.LabelView
import org.json.JSONArray

open class RewardListView(context: Context): BaseView(context) {

    protected lateinit  var mTitle: LabelView
    protected lateinit  var mRecyclerView: RecyclerView
    private lateinit var mAdapter: ItemAdapter

    /**
     * Read when a row is bound, so setCellBackground affects only rows bound afterwards.
     */
    private var cellBackground: Int = 0
    lateinit  var mDataSource:JSONArray

    // MARK: Override
    override fun initContext(context: Context) {
        super.initContext(context)

        // Must exist before setupRecycler, which hands this array to the adapter.
        mDataSource = JSONArray()
        cellBackground = getColor("category_background")

        // Title
        mTitle = LabelView(context).also {
            applyFont(it.label, 5, 16, getColor("text_color"))
            addView(it)
        }


        mRecyclerView = RecyclerView(context).also {
            addView(it)
        }
        setupRecycler()

        layoutViews()
    }

    private fun setupRecycler() {
        mAdapter = ItemAdapter(context)
        // The adapter keeps this same array object, which is what bindViewHolder later reads
        // through mDataSource.
        mAdapter.setItems(mDataSource)

        val lm = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        mRecyclerView.layoutManager = lm
        mRecyclerView.adapter = mAdapter
    }

    open fun layoutViews() {

        val padding = dpToPx(24)
        // UNSPECIFIED specs give the title's unconstrained height for the recycler's offset.
        mTitle.measure(0, 0)

        mTitle.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = padding
        }


        mRecyclerView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ).apply {
            // The title spans 24dp to 24dp plus its height, so this margin starts the list 4dp
            // below it.
            topMargin = mTitle.measuredHeight + padding + dpToPx(4)
        }
    }

   class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){

        /**
         * Every row view must be a BaseView, or this cast throws ClassCastException.
         */
        private val view: BaseView = itemView as BaseView

        fun getView(): BaseView {
            return view
        }
   }

    inner class ItemAdapter(private val context: Context): RecyclerView.Adapter<ItemViewHolder >() {

        private var items: JSONArray = JSONArray()

        fun setItems(parentItems: JSONArray) {
            items = parentItems
        }

        override fun getItemCount(): Int {
            return items.length()
        }

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
            this@RewardListView.bindViewHolder(holder, position)
        }

        /**
         * viewType is ignored, so the list has a single row type.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            return createViewHolder()
        }

    }

    open fun createViewHolder():ItemViewHolder {
        val itemView = FaqItemView(context)
        return ItemViewHolder(itemView)
    }
    open fun bindViewHolder(holder: ItemViewHolder, position: Int) {
        // optJSONObject yields null for an index whose entry is not a JSON object, and that null
        // is passed on to setData.
        val item = mDataSource.optJSONObject(position)
        val viewFromHolder = holder.getView()

        // Rows from an overriding createViewHolder that are not FaqItemView get no binding here.
        if (viewFromHolder is FaqItemView && position >= 0) {
            viewFromHolder.setIconHidden(false)
            viewFromHolder.setData(item)
            viewFromHolder.setBackgroundColor(cellBackground)
        }
    }

    fun setCellBackground(cellBackground: Int) {
        this.cellBackground = cellBackground
    }

    fun setDataSource(data: JSONArray) {
        mDataSource = data
        // notifyDataSetChanged rebinds every row, which also applies any changed cell background.
        mAdapter.setItems(mDataSource)
        mAdapter.notifyDataSetChanged()
    }

}

/*
 * Extends the base guide list with a category filter. A header carousel shows one toggle per
 * catalog category, and only guides in the included categories reach the list. Two sets hold the
 * state: every category id seen in the catalog, and the ids currently included. A tap updates the
 * included set and saves it through Settings. It then triggers reloadGuides, which refreshes the
 * known categories, merges the saved selection back in and runs the base reload. getItems applies
 * the filter to whatever the base class supplies.
 */
package com.cynovik.guide.twinck.fragments

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.view.SimpleDraweeView
import com.cynovik.guide.R
import com.cynovik.guide.game.Settings
import com.cynovik.guide.twinck.MainActivity
import com.cynovik.guide.twinck.MenuActivity
import com.cynovik.sdk.core.LfyMaster
import com.cynovik.sdk.core.model.LfyCatalogItem
import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.common.FlexibleItemDecoration
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem
import eu.davidea.flexibleadapter.items.IFilterable
import eu.davidea.flexibleadapter.items.IFlexible
import java.io.Serializable
import org.apache.commons.lang3.StringUtils

class GuideListFrag : com.cynovik.guide.fragment.GuideListFrag() {

    /**
     * Every category id found in the catalog so far. The code here only ever adds to it.
     */
    private val categories: MutableSet<Int> = mutableSetOf()
    /**
     * Ids whose guides are shown. getItems keeps only items in this set, and the carousel marks
     * every other category as excluded.
     */
    private val selectedCategories: MutableSet<Int> = mutableSetOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        reloadCategories()
    }

    private fun reloadCategories() {
        val catalogManager = LfyMaster.getInstance().catalogManager
        // With no catalog loaded yet, neither set is filled here. reloadGuides can fill them once
        // items exist.
        val items = catalogManager.catalogItems ?: return
        for (item in items) {
            categories.add(item.category)
        }
        loadSavedCategories()
    }

    private fun loadSavedCategories() {
        val catalogManager = LfyMaster.getInstance().catalogManager

        // Loading only adds to selectedCategories and never removes from it. Calling it again on
        // every reload therefore merges the saved ids into the current set.
        val setting = Settings.getInstance().selectedCategories
        if (setting == null) {
            // No saved selection: preselect categories shown on top, or all if there are none
            val showOnTop =
                categories.filter {
                    catalogManager.getCategory(it)?.shouldShowOnTop() == true
                }
            selectedCategories.addAll(showOnTop)
            // Example: with categories {1,2,3} and none flagged for top, the selection becomes
            // {1,2,3}. If only 2 is flagged, it becomes {2}.
            if (selectedCategories.isEmpty()) {
                selectedCategories.addAll(categories)
            }
        } else {
            selectedCategories.addAll(setting.toList())
        }
    }

    /**
     * Categories and selection are refreshed before the base reload, so the filter in getItems
     * sees them.
     */
    override fun reloadGuides() = run {
        LfyMaster.getInstance().catalogManager.catalogItems?.let {
            for (item in it) {
                if (!categories.contains(item.category)) {
                    categories.add(item.category)
                }
            }
        }
        loadSavedCategories()
        super.reloadGuides()
    }

    /**
     * Returns null when the base has no items. Otherwise it keeps only guides whose category is
     * included, so an empty selection yields an empty list.
     */
    override fun getItems(): List<LfyCatalogItem>? {
        val items = super.getItems() ?: return null
        return items.filter {
            selectedCategories.contains(it.category)
        }
    }

    override fun hideKeyboard() {
        if (mSearchView == null) {
            return
        }
        // With an empty query, the search view collapses to its icon instead of only hiding the
        // keyboard.
        if (StringUtils.isBlank(mSearchView.query)) {
            requireView().findViewById<SearchView>(R.id.search_view).isIconified = true

        } else {
            super.hideKeyboard()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both headers are scrollable and sticky headers are off, so they scroll away with the
        // list.
        mAdapter.addScrollableHeader(CategoryItem())
        mAdapter.addScrollableHeader(BannerLogoItem())
        mAdapter.setStickyHeaders(false)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.addItemDecoration(
            FlexibleItemDecoration(requireActivity())
                .withOffset(20)
                .withBottomEdge(true)
        )
        // Any host other than MainActivity makes this cast throw.
        view.findViewById<View>(R.id.btn_map).setOnClickListener {
            (requireActivity() as MainActivity).switchToMap()
        }
        view.findViewById<View>(R.id.btn_menu).setOnClickListener {
            startActivity(Intent(requireContext(), MenuActivity::class.java))
        }
    }

    /**
     * Header item holding the category carousel. It rebuilds all its toggle views from the catalog
     * on every bind.
     */
    inner class CategoryItem : AbstractFlexibleItem<RecyclerView.ViewHolder>(),
        IFilterable<Serializable> {
        override fun getLayoutRes(): Int = R.layout.layout_category_carousel

        override fun createViewHolder(
            view: View,
            adapter: FlexibleAdapter<IFlexible<*>>?
        ): RecyclerView.ViewHolder {
            return object : RecyclerView.ViewHolder(view) {}
        }

        @Suppress("UNCHECKED_CAST")
        override fun bindViewHolder(
            flexibleAdapter: FlexibleAdapter<IFlexible<*>>,
            viewHolder: RecyclerView.ViewHolder,
            position: Int,
            list: List<Any?>
        ) {
            val container = viewHolder.itemView.findViewById<LinearLayout>(R.id.container)
            // Clearing first stops repeated binds from stacking duplicate toggles.
            container.removeAllViews()
            val catalogItems = LfyMaster.getInstance().catalogManager.catalogItems
            if (catalogItems == null) {
                viewHolder.itemView.visibility = View.GONE
                return
            } else {
                viewHolder.itemView.visibility = View.VISIBLE
            }
            val categories =
                catalogItems.map { catalogItem ->
                    LfyMaster.getInstance().catalogManager.getCategory(catalogItem.category)
                }.filterNotNull().toSet()

            // With zero or one category there is nothing to choose between, so the carousel is
            // hidden.
            if (categories.size <= 1) {
                viewHolder.itemView.visibility = View.GONE
                return
            }

            val currentNightMode =
                resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            // Sorting requires the category type to be comparable and gives the toggles a fixed
            // order.
            for (category in categories.sorted()) {
                val categoryView = layoutInflater
                    .inflate(R.layout.layout_category_item, container, false)
                // A view marked selected means its category is excluded. It is shrunk to 89% and,
                // in night mode, dimmed to half opacity, while included categories show at full
                // size.
                categoryView.isSelected = !selectedCategories.contains(category.id)
                categoryView.scaleX = if (categoryView.isSelected) 0.89f else 1f
                categoryView.scaleY = if (categoryView.isSelected) 0.89f else 1f
                if (currentNightMode == Configuration.UI_MODE_NIGHT_YES) {
                    categoryView.alpha = if (categoryView.isSelected) 0.5f else 1f
                }
                val imageView = categoryView.findViewById<SimpleDraweeView>(R.id.category_image)
                imageView.setImageURI(
                    category.iconUri,
                    viewHolder.itemView.context
                )
                if (currentNightMode == Configuration.UI_MODE_NIGHT_YES) {
                    // In night mode, SRC_ATOP paints each icon solid white while keeping its
                    // transparent areas.
                    imageView.hierarchy.setActualImageColorFilter(
                        PorterDuffColorFilter(
                            Color.WHITE,
                            PorterDuff.Mode.SRC_ATOP
                        )
                    )
                }
                categoryView
                    .findViewById<TextView?>(R.id.category_title)
                    .text = category.title
                categoryView.setOnClickListener {
                    // Tapping toggles inclusion. A marked view becomes included and full size, and
                    // an included one becomes excluded and shrunk.
                    if (categoryView.isSelected) {
                        selectedCategories.add(category.id)
                        categoryView.isSelected = false
                        categoryView.scaleX = 1f
                        categoryView.scaleY = 1f
                    } else {
                        selectedCategories.remove(category.id)
                        categoryView.isSelected = true
                        categoryView.scaleX = 0.89f
                        categoryView.scaleY = 0.89f
                    }
                    if (currentNightMode == Configuration.UI_MODE_NIGHT_YES) {
                        categoryView.alpha = if (categoryView.isSelected) 0.5f else 1f
                    }
                    // The selection must be saved before reloading. reloadGuides re-adds the saved
                    // setting to selectedCategories, and an older saved value would bring back an
                    // id that was just removed.
                    Settings.getInstance().setSelectedCategories(selectedCategories)
                    // Posting runs the reload after the click has been handled.
                    categoryView.post { this@GuideListFrag.reloadGuides() }
                }
                container.addView(categoryView)
            }
        }

        override fun equals(other: Any?): Boolean {
            // Only the same instance counts as equal.
            return this === other
        }

        /**
         * Returning true keeps the carousel in the list whenever the adapter filters items for a
         * search.
         */
        override fun filter(constraint: Serializable?): Boolean = true
    }

    companion object {
        fun newInstance(): GuideListFrag {
            return GuideListFrag()
        }
    }
}

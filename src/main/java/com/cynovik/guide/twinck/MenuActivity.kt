/*
 * Lists the catalog's menu items as styled text rows and runs the action for the tapped item's
 * type. mMenus is read once in onCreate and replaced whenever the catalog manager reports an
 * update; the adapter is then told to redraw. The adapter and the click handler both index that
 * same list by position. The update subscription is disposed in onDestroy.
 */
package com.cynovik.guide.twinck

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.NavUtils
import com.cynovik.guide.BaseNavUpActivity
import com.cynovik.guide.R
import com.cynovik.guide.WebViewActivity
import com.cynovik.guide.twinck.exts.dpToPx
import com.cynovik.guide.twinck.exts.getColor
import com.cynovik.guide.util.MenuUrlUtil
import com.cynovik.sdk.core.LfyMaster
import com.cynovik.sdk.core.model.MenuItem
import com.cynovik.sdk.core.model.MenuItemType
import io.reactivex.disposables.Disposable

class MenuActivity : BaseNavUpActivity(), AdapterView.OnItemClickListener {
    /**
     * Reads mMenus on every call, so a null list gives zero rows and nothing is shown.
     */
    private val mAdapter: BaseAdapter = object : BaseAdapter() {
        override fun getCount(): Int {
            return if (mMenus != null) mMenus!!.size else 0
        }

        override fun getItem(position: Int): Any {
            // Returns the position itself rather than the MenuItem; onItemClick fetches the item
            // from mMenus.
            return position
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Recycled rows are reused as-is. New rows get the button background, 20dp horizontal
            // and 10dp vertical padding, 18sp text and the theme's primary text colour.
            val view = if (convertView != null) convertView as AppCompatTextView else {
                AppCompatTextView(this@MenuActivity).apply {
                    setBackgroundResource(R.drawable.bg_common_button)
                    setPadding(dpToPx(20), dpToPx(10), dpToPx(20), dpToPx(10))
                    textSize = 18f
                    setTextColor(theme.getColor(android.R.attr.textColorPrimary))
                    isAllCaps = true;
                }

            }
            val menuItem = if (mMenus != null) mMenus!![position] else null
            // The title is in the SDK's default locale; a null item leaves the text null.
            view.text = menuItem?.getTitle(LfyMaster.getInstance().defaultLocale)
            return view
        }
    }
    private var mMenus: List<MenuItem>? = null
    private var mObserver: Disposable? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu)
        val listView: ListView = findViewById(R.id.menu_list)
        listView.adapter = mAdapter
        listView.onItemClickListener = this
        val tvVersion = findViewById<TextView>(R.id.tvVersion)
        tvVersion.text = "1.4.0 (1026)"
        mMenus = LfyMaster.getInstance().catalogManager.menus
        // Each update replaces the whole list, and notifyDataSetChanged makes the ListView
        // recompute both row count and titles.
        mObserver = LfyMaster.getInstance().catalogManager.observeUpdates()
            .subscribe { lfyCatalogManager: LfyMaster.LfyCatalogManager ->
                mMenus = lfyCatalogManager.menus
                mAdapter.notifyDataSetChanged()
            }
    }

    override fun navUpInternal() {
        val upIntent: Intent? = NavUtils.getParentActivityIntent(this)
        // A parent activity must be declared for this activity; without one
        // getParentActivityIntent returns null and the !! throws.
        NavUtils.navigateUpTo(this, upIntent!!)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (mObserver != null) {
            mObserver!!.dispose()
        }
    }

    override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
        // The position comes from the adapter built on the same mMenus, so it is within range
        // while the list is unchanged.
        val menuItem: MenuItem? = if (mMenus != null) mMenus!![position] else null
        if (menuItem == null) return
        val title =
            menuItem.getTitle(LfyMaster.getInstance().defaultLocale)
        when (menuItem.menuType) {
            MenuItemType.REDEEM -> startActivity(
                Intent(
                    this,
                    RedeemActivity::class.java
                )
            )
            MenuItemType.BLOG -> {
                val announcementManager =
                    LfyMaster.getInstance().announcementManager
                val blogId = menuItem.blogId
                // A null blogId is looked up as 0. The web view opens only once that announcement
                // is initialized; otherwise the tap does nothing.
                if (announcementManager.isInitialized(blogId ?: 0)) {
                    startActivity(
                        WebViewActivity.createWithTitleAndUrl(
                            this,
                            title,
                            Uri.fromFile(
                                announcementManager.getAnnouncementFile(blogId ?: 0)
                            )
                                .toString(),
                            false,
                            true
                        ).putExtra(BaseNavUpActivity.EXTRA_DISABLE_NAV_UP, true)
                    )
                }
            }
            MenuItemType.URL -> {
                // MenuUrlUtil.handleUrl gets the first chance; the URL opens in WebViewActivity
                // only when handleUrl returns false.
                if (!MenuUrlUtil.handleUrl(this, menuItem.url, title)) startActivity(
                    WebViewActivity.createWithTitleAndUrl(
                        this,
                        title,
                        menuItem.url,
                        true,
                        false
                    )
                        .putExtra(BaseNavUpActivity.EXTRA_DISABLE_NAV_UP, true)
                )
            }
            MenuItemType.SCOREBOARD -> {
                MenuUrlUtil.openScoreboard(this, true, title)
            }
            MenuItemType.DELETE_CONTENT -> MenuUrlUtil.showDeleteContent(this)
            MenuItemType.LOGOUT -> MenuUrlUtil.loginOrOut(this)
            MenuItemType.RATE_APP -> MenuUrlUtil.rateApp(this)
            // Unknown menu types are ignored.
            MenuItemType.UNKNOWN -> {}
        }
    }
}

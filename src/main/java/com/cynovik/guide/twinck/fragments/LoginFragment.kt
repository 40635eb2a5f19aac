/*
 * Runs a three-page onboarding pager: page 0 shows a message, page 1 a GPS button and page 2 a
 * name and email form. Every page is built in code by an inline PagerAdapter, and a page-change
 * listener keeps the dot indicator in step with the pager. The hosting activity must implement
 * LoginActivityCallback, because every callback casts requireActivity() to it. goToNext lets the
 * host advance one page at a time, stopping at the form.
 */
package com.cynovik.guide.twinck.fragments

import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.cynovik.guide.R
import com.cynovik.guide.twinck.exts.getColor
import com.cynovik.guide.twinck.exts.hideHintOnFocus
import com.rd.PageIndicatorView
import org.apache.commons.lang3.StringUtils
import kotlin.math.roundToInt

class LoginFragment : Fragment() {
    companion object {
        fun newInstance() = LoginFragment()
        /**
         * Anchored with ^ and $, so matches() must cover the whole trimmed email, not just a part
         * of it.
         */
        private val EMAIL_REGEX = Regex("^[\\w-_\\.+]*[\\w-_\\.]\\@([\\w]+\\.)+[\\w]+[\\w]$")

        /**
         * Implemented by the host activity; if it isn't, each cast of requireActivity() throws
         * ClassCastException.
         */
        interface LoginActivityCallback {
            fun login(teamName: String, email: String)
            fun enableGps()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val density = resources.displayMetrics.density
        val view = inflater.inflate(R.layout.fragment_login, container, false)
        val indicator = view.findViewById<PageIndicatorView>(R.id.pager_indicator)
        // The count of 3 must agree with getCount and with the hard-coded page 2 checks in
        // onPageSelected and goToNext.
        indicator.count = 3
        indicator.selection = 0
        val pager = view.findViewById<ViewPager>(R.id.pager)

        pager.adapter = object : PagerAdapter() {
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val v = when (position) {
                    0 -> {
                        AppCompatTextView(ctx).apply {
                            setText(R.string.login_message)
                            // Text shrinks or grows between 12 and 28 sp in 1 sp steps so the
                            // message fits the page.
                            setAutoSizeTextTypeUniformWithConfiguration(12, 28, 1, TypedValue.COMPLEX_UNIT_SP)
                            gravity = Gravity.CENTER_HORIZONTAL
                            setTextColor(ctx.theme.getColor(android.R.attr.textColorPrimary))
                            // Converts dp to pixels, so at density 2.0 the sides get 80 px and the
                            // bottom 110 px.
                            val p = (40 * density).roundToInt()
                            val pb = (55 * density).roundToInt()
                            setPadding(p, 0, p, pb)
                        }
                    }
                    1 -> {
                        FrameLayout(ctx).apply {
                            val button = AppCompatTextView(ctx).apply {
                                setText(R.string.login_btn_gps)
                                textSize = 18f
                                setTextColor(ctx.theme.getColor(android.R.attr.textColorPrimary))
                                setBackgroundResource(R.drawable.bg_common_button)
                                val p = (27 * density).roundToInt()
                                val pv = (10 * density).roundToInt()
                                setPadding(p, pv, p, pv)

                                setOnClickListener { (requireActivity() as LoginActivityCallback).enableGps() }
                            }
                            val lp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
                                // Pins the button to the top centre of the page instead of
                                // centring it vertically.
                                gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
                            }

                            addView(button, lp)
                        }
                    }
                    else -> {
                        // attachToRoot is false because the view is added to the container once,
                        // below, for all three pages.
                        val view = inflater.inflate(R.layout.layout_login, container, false)

                        val inputName = view.findViewById<EditText>(R.id.login_name).apply { hideHintOnFocus() }
                        val inputEmail = view.findViewById<EditText>(R.id.login_email).apply { hideHintOnFocus() }

                        // Name is checked first and is required. Email is optional, and only a
                        // non-blank value is trimmed and tested. login still receives the
                        // untrimmed name and email text.
                        view.findViewById<View>(R.id.btn_continue).setOnClickListener {
                            val name = inputName.text.toString()
                            if (StringUtils.isBlank(name)) {
                                Toast.makeText(requireContext(), R.string.login_toast_name_required, Toast.LENGTH_SHORT).show()
                                return@setOnClickListener
                            }
                            val email = inputEmail.text.toString()
                            if (StringUtils.isNotBlank(email) && !email.trim().matches(EMAIL_REGEX)) {
                                Toast.makeText(requireContext(), R.string.login_toast_invalid_email, Toast.LENGTH_SHORT).show()
                                return@setOnClickListener
                            }

                            (requireActivity() as LoginActivityCallback).login(name, email)
                        }
                        view
                    }
                }

                // The pager expects instantiateItem to attach the page itself and return a key.
                // Here the key is the view, which destroyItem removes and isViewFromObject
                // compares.
                container.addView(v)
                return v
            }

            override fun getCount() = 3

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                container.removeView(obj as View)
            }

            override fun isViewFromObject(view: View, obj: Any) = view == obj
        }

        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            // Runs on every page change, whether from a swipe or from goToNext.
            override fun onPageSelected(position: Int) {
                indicator.selection = position
                // Reaching the login page also asks for GPS
                if (position == 2)
                    (requireActivity() as LoginActivityCallback).enableGps()
            }
        })

        return view
    }

    /**
     * Does nothing if the view is gone or the pager is already on page 2; otherwise it scrolls one
     * page forward with animation.
     */
    fun goToNext() {
        view?.findViewById<ViewPager>(R.id.pager)?.let {
            if (it.currentItem < 2) {
                it.setCurrentItem(it.currentItem + 1, true)
            }
        }
    }
}

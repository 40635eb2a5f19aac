/*
 * Shows the team's name, its score and a five-column grid with one cell per coupon in the game,
 * all read from the host GameBaseActivity's gameProgress. A cell shows the coupon image and opens
 * CouponActivity only if the coupon is in the team's earned set.
 */
package com.cynovik.guide.twinck.fragments

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.cynovik.guide.BaseNavUpActivity
import com.cynovik.guide.R
import com.cynovik.guide.game.CouponActivity
import com.cynovik.guide.game.GameBaseActivity
import eu.davidea.flexibleadapter.common.FlexibleItemDecoration

class ScoreboardFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_scoreboard, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Casts the host, so this fragment works only inside a GameBaseActivity. The adapter below
        // captures the progress and game read here.
        val progress = (requireActivity() as GameBaseActivity).gameProgress
        val game = progress.game

        // Reuses the name-field hint string as the label for the team name.
        view.findViewById<TextView>(R.id.team_name).text = getString(R.string.login_hint_name) + ": " + progress.teamName
        view.findViewById<TextView>(R.id.team_score).text = getString(R.string.score) + ": " + progress.teamScore

        val density = resources.displayMetrics.density
        view.findViewById<RecyclerView>(R.id.coupons_list).apply {
            // Puts a 5 dp gap between cells and below the last row; at density 3.0 that is 15 px,
            // with toInt truncating any fraction.
            addItemDecoration(FlexibleItemDecoration(requireContext()).withOffset((5 * density).toInt()).withBottomEdge(true))
            layoutManager = GridLayoutManager(requireContext(), 5)
            adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                    return object : RecyclerView.ViewHolder(SimpleDraweeView(requireContext()).apply {
                        /**
                         * An aspect ratio of 1 with the MATCH_PARENT width set below makes each
                         * cell a square filling its column.
                         */
                        aspectRatio = 1.0f
                        /**
                         * White placeholder and failure images keep unearned or unloadable cells
                         * blank. The image is fit-centred inside 8 dp rounded corners with a 2 dp
                         * white border.
                         */
                        hierarchy = GenericDraweeHierarchyBuilder(resources)
                                .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                                .setPlaceholderImage(ColorDrawable(Color.WHITE))
                                .setFailureImage(ColorDrawable(Color.WHITE))
                                .setRoundingParams(RoundingParams()
                                        .setBorder(Color.WHITE, 2 * density)
                                        .setBorderColor(Color.WHITE)
                                        .setCornersRadius(8 * density))
                                .build()
                        layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
                    }) {}
                }

                // Counts every coupon in the game, earned or not, so unearned ones still take a
                // cell.
                override fun getItemCount(): Int = game.coupons.size

                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                    // Earned status is tested with contains on earnedCoupons, so it depends on how
                    // coupons compare for equality.
                    val coupon = game.coupons[position]
                    // Holders are recycled, so the unearned branch must clear any image and click
                    // left from an earlier binding.
                    if (progress.earnedCoupons.contains(coupon)) {
                        (holder.itemView as SimpleDraweeView).setImageURI(Uri.fromFile(coupon.imageFile))
                        holder.itemView.setOnClickListener {
                            // Passes the coupon under the "extra_coupon" key and turns off nav-up
                            // on the opened screen.
                            startActivity(Intent(requireContext(), CouponActivity::class.java)
                                    .putExtra("extra_coupon", coupon)
                                    .putExtra(BaseNavUpActivity.EXTRA_DISABLE_NAV_UP, true))
                        }
                    } else {
                        (holder.itemView as SimpleDraweeView).setImageURI(null as String?)
                        holder.itemView.setOnClickListener(null)
                    }
                }
            }
        }
    }
}

/*
 * Hand-written view bindings for the product screen and its clip-player include. inflate builds
 * activity_product, and bind fills its twenty-five fields, all but the two root fields by id. The
 * product_clip_view include is handed to LayoutProductClipBinding.bind. Callers thus reach views,
 * the custom cart, video-control and add-item views included, without searching.
 */
package com.solrito.commentsoldkit.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.Guideline
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.appbar.AppBarLayout
import com.solrito.commentsoldkit.R
import com.solrito.commentsoldkit.modules.product.AddItemButton
import com.solrito.commentsoldkit.modules.product.CartMenuItemView
import com.solrito.commentsoldkit.modules.product.VideoControlMenu

/** View binding of activity_product.xml, written by hand in the shape the generator gives. */
class ActivityProductBinding private constructor(
    val root: CoordinatorLayout,
    val coordinatorLayout: CoordinatorLayout,
    val appBar: AppBarLayout,
    val productActivityToolbar: Toolbar,
    val favoriteButton: ImageButton,
    val shareButton: View,
    val removeButton: View,
    val cartMenuItem: CartMenuItemView,
    val productBannerViewpager: ViewPager2,
    val photoCount: TextView,
    val videoControlMenu: VideoControlMenu,
    val stlLayout: View,
    val productTabs: RecyclerView,
    val overallView: View,
    val productFragmentViewPager: ViewPager,
    val guidelineNarrow: Guideline,
    val guidelineWide: Guideline,
    val productClipView: LayoutProductClipBinding,
    val addItemBottomLayout: View,
    val variantInfo: TextView,
    val variantPrice: TextView,
    val variantUpdateMessage: View,
    val progressBar: View,
    val preauthSuccessIcon: View,
    val addItemButton: AddItemButton
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityProductBinding = inflate(inflater, null, false)

        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ActivityProductBinding {
            // Same attach pattern as the order history binding: the parent only shapes layout
            // params, and addView does the attaching.
            val root = inflater.inflate(R.layout.activity_product, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * with(rootView) makes each findViewById below a lookup inside this layout, and the cast
         * requires its root to be a CoordinatorLayout.
         */
        @JvmStatic
        fun bind(rootView: View): ActivityProductBinding = with(rootView) {
            // Arguments are positional and must follow the constructor's order; shareButton and
            // removeButton are both View, so swapping share_button and remove_button would still
            // compile but wire each field to the other button.
            ActivityProductBinding(
                this as CoordinatorLayout, this, findViewById(R.id.app_bar), findViewById(R.id.product_activity_toolbar),
                findViewById(R.id.favorite_button), findViewById(R.id.share_button), findViewById(R.id.remove_button),
                findViewById(R.id.cart_menu_item), findViewById(R.id.product_banner_viewpager), findViewById(R.id.photo_count),
                findViewById(R.id.video_control_menu), findViewById(R.id.stl_layout), findViewById(R.id.product_tabs),
                findViewById(R.id.overall_view), findViewById(R.id.product_fragment_view_pager), findViewById(R.id.guideline_narrow),
                findViewById(R.id.guideline_wide), LayoutProductClipBinding.bind(findViewById(R.id.product_clip_view)),
                findViewById(R.id.add_item_bottom_layout), findViewById(R.id.variant_info), findViewById(R.id.variant_price),
                findViewById(R.id.variant_update_message), findViewById(R.id.progress_bar), findViewById(R.id.preauth_success_icon),
                findViewById(R.id.add_item_button)
            )
        }
    }
}

/** View binding of layout_product_clip.xml (included as product_clip_view). */
class LayoutProductClipBinding private constructor(
    val root: View,
    val clipView: View,
    val clipPlayerView: PlayerView,
    val clipCloseButton: View,
    val clipSizeButton: View,
    val clipVolumeButton: View
) {
    companion object {
        /**
         * Looks up the clip ids inside the included view only; the root field is that include
         * itself.
         */
        @JvmStatic
        fun bind(rootView: View) = with(rootView) {
            // The generic lookup is cast to each field's type, so clip_player_view must be a
            // media3 PlayerView or this throws; the other four are plain View.
            LayoutProductClipBinding(this, findViewById(R.id.clip_view), findViewById(R.id.clip_player_view),
                findViewById(R.id.clip_close_button), findViewById(R.id.clip_size_button), findViewById(R.id.clip_volume_button))
        }
    }
}

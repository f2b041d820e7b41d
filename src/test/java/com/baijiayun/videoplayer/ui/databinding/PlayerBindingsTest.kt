/*
 * Inflates the player's generated view bindings and checks that each field points at a view in the
 * right place in the inflated hierarchy. Binding also fails, naming the resource, when a required
 * view is missing. Inflation uses the Robolectric application's LayoutInflater.
 */
package com.baijiayun.videoplayer.ui.databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerBindingsTest {

    private val inflater = LayoutInflater.from(RuntimeEnvironment.getApplication())

    @Test
    fun eachBindingBindsItsLayout() {
        val parent = FrameLayout(inflater.context)
        // The award layout's root is the parent passed in, so its children are added straight into
        // that parent.
        val award = BjyPbLayoutAwardBinding.inflate(inflater, parent)
        assertSame(parent, award.root)
        assertSame(parent, award.ivGift.parent)
        assertSame(parent, award.ivLight.parent)

        // Inflated without a parent, so the binding's root has no parent.
        val audio = BjyPbLayoutAudioPlaceholderBinding.inflate(inflater)
        assertSame(audio.audioCoverContainer, audio.audioCoverIv.parent)

        // attachToParent true adds the gift header root under the parent.
        val gift = BjyPbLayoutGiftHeaderBinding.inflate(inflater, parent, true)
        assertSame(gift.giftBgContainer, gift.tvName.parent)
        assertSame(parent, gift.root.parent)

        val error = BjyPbLayoutErrorComponentBinding.inflate(inflater)
        assertSame(error.root, error.retryBtn.parent)

        val controller = BjyPbLayoutControllerComponentBinding.inflate(inflater)
        assertSame(controller.coverPlayerControllerBottomContainer, controller.coverPlayerControllerSeekBar.parent)
        assertSame(controller.coverPlayerControllerTopContainer, controller.coverPlayerControllerShareIv.parent)
        assertSame(controller.root, controller.coverPlayerControllerSubtitleView.parent)
    }

    @Test
    fun aLayoutWithoutABoundViewIsRefusedByName() {
        val error = BjyPbLayoutErrorComponentBinding.inflate(inflater)
        // Removing error_msg_tv and binding the same root again makes the by-id lookup fail. The
        // thrown message carries the full resource name of the missing id.
        error.root.removeView(error.errorMsgTv)
        val thrown = runCatching { BjyPbLayoutErrorComponentBinding.bind(error.root) }.exceptionOrNull()
        assertEquals("Missing required view with ID: com.syvonix.lib.applet:id/error_msg_tv", thrown?.message)
    }
}

package com.calnetia

import androidx.compose.foundation.l0_2
import androidx.compose.foundation.layout.J0_2
import androidx.compose.foundation.layout.V0_2
import androidx.compose.foundation.layout.Y0_2
import androidx.compose.material.m2_2
import androidx.compose.runtime.A_2
import androidx.compose.runtime.D_2
import androidx.compose.runtime.T2_2
import androidx.compose.runtime.n_2
import androidx.compose.runtime.s_2
import androidx.compose.ui.m_2
import androidx.compose.ui.u_2

import v7.p_2

/**
 * Settings row for the account. It shows a label for a free or store account, or the e-mail
 * together with a clickable icon.
 */
internal class AccountRow(
    private val viewModel: GlobalStateViewModel,
    private val interactionSource: androidx.compose.foundation.interaction.j_2,
) : p_2 {
    /**
     * Uses its argument, which is the viewModel captured by the click handler.
     */
    private fun onIconClick(viewModel: GlobalStateViewModel) {
        viewModel.vpnController.onAccountIconClick()
    }

    @n_2
    @s_2(
        applier = "androidx.compose.ui.UiComposable",
    )
    fun composeAccountRow(
        itemScope: androidx.compose.foundation.lazy.c_2,
        composer: A_2,
        changed: Int,
    ) {
        // The body is skipped only when changed has bit 16 set and bit 1 clear, and p() returns
        // true. For example, 16 or 18 qualify, but 17 does not.
        if (((changed and 0x11) xor 16) == 0 && composer.p()) {
            composer.d0()
            return
        }
        // The u0 call here and the t0 call at the end both sit behind h0(), so keep them paired.
        if (D_2.h0()) {
            D_2.u0(
                262450356,
                changed,
                -1,
                "com.calnetia.SettingsController.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SettingsController.kt:110)",
            )
        }
        val baseModifier = u_2.m
        val itemModifier =
            J0_2.l(
                androidx.compose.foundation.layout.c1_2.h(baseModifier, 0f, 1, null),
                androidx.compose.ui.unit.h_2.w(30f),
                androidx.compose.ui.unit.h_2.w(10f),
            )
        val arrangement = androidx.compose.foundation.layout.h_2.a.l()
        val centerVertically = androidx.compose.ui.e_2.a.w()
        val interactionSource = interactionSource
        val measurePolicy = V0_2.e(arrangement, centerVertically, composer, 6)
        val compositeKeyHash = androidx.compose.runtime.u_2.j(composer, 0)
        val localMap = composer.A()
        val materializedModifier = m_2.n(composer, itemModifier)
        val uiNode = androidx.compose.ui.node.g_2.q
        val factory = uiNode.a()
        if (composer.r() == null) {
            androidx.compose.runtime.u_2.n()
        }
        // This V() pairs with the F() just before t0.
        composer.V()
        if (composer.l()) {
            composer.Z(factory)
        } else {
            composer.B()
        }
        val updater =
            T2_2.b(composer)
        T2_2.j(updater, measurePolicy, uiNode.e())
        T2_2.j(updater, localMap, uiNode.g())
        val setCompositeKeyHash = uiNode.b()
        if (updater.l() || updater.P() != compositeKeyHash) {
            updater.D(compositeKeyHash)
            updater.v0(compositeKeyHash, setCompositeKeyHash)
        }
        T2_2.j(updater, materializedModifier, uiNode.f())
        val rowScope = Y0_2.a
        // The empty check runs first, so the prefix test below never sees an empty e-mail.
        // Reordering the checks would change which label appears.
        if ("" == viewModel.email) {
            // Every s0 in these branches is closed by a matching k0 on every path, and the inner
            // groups nest inside this outer else group.
            composer.s0(34195668)
            m2_2.c(
                "Free account",
                null,
                AppColors.palette10,
                settingsTextSize(),
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                3462,
                0,
                131058,
            )
            composer.k0()
        } else {
            composer.s0(34331479)
            // Anonymous store purchasers carry an ID with this prefix instead of an e-mail.
            if (viewModel.email.startsWith("\$RCAnonymousID:")) {
                composer.s0(34388581)
                m2_2.c(
                    "Google Play account",
                    null,
                    AppColors.palette10,
                    settingsTextSize(),
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    composer,
                    3462,
                    0,
                    131058,
                )
                composer.k0()
            } else {
                composer.s0(34531646)
                // Only this branch draws the icon and wires up a click handler.
                val email = viewModel.email
                m2_2.c(
                    email,
                    null,
                    AppColors.palette10,
                    settingsTextSize(),
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    composer,
                    3456,
                    0,
                    131058,
                )
                val id = 2131165624
                val icon = f0.e_2.c(id, composer, 6)
                val interactionSource = interactionSource
                composer.s0(1124194)
                // This local shadows the property, and the handler below captures it.
                val viewModel = viewModel
                // The handler is rebuilt only when R(viewModel) is true or the stored slot equals
                // A_2.a.a(). Otherwise the stored lambda is reused.
                val invalid = composer.R(viewModel)
                var cached =
                    composer.P()
                if (invalid || cached === A_2.a.a()) {
                    // A tap ends in vpnController.onAccountIconClick() on the captured viewModel.
                    val clickHandler: () -> Unit = { onIconClick(viewModel) }
                    composer.D(clickHandler)
                    cached = clickHandler
                }
                @Suppress("UNCHECKED_CAST")
                val onClick = cached as Function0<Unit>
                composer.k0()
                l0_2.b(
                    icon,
                    null,
                    androidx.compose.foundation.B_2.c(
                        baseModifier,
                        interactionSource,
                        null,
                        false,
                        null,
                        null,
                        onClick,
                        28,
                        null,
                    ),
                    null,
                    null,
                    0.0f,
                    null,
                    composer,
                    48,
                    120,
                )
                composer.k0()
            }
            composer.k0()
        }
        composer.F()
        if (D_2.h0()) {
            D_2.t0()
        }
    }

    override fun invoke(
        p1: Any?,
        p2: Any?,
        p3: Any?,
    ): Any {
        // Wrong argument types throw ClassCastException, and any Number for changed is truncated
        // by toInt.
        composeAccountRow(p1 as androidx.compose.foundation.lazy.c_2, p2 as A_2, (p3 as Number).toInt())
        return Unit
    }
}

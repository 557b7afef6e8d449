package com.calnetia

import androidx.compose.foundation.layout.J0_2
import androidx.compose.foundation.layout.V0_2
import androidx.compose.foundation.layout.Y0_2
import androidx.compose.foundation.layout.e1_2
import androidx.compose.foundation.layout.s_2
import androidx.compose.foundation.layout.v_2
import androidx.compose.material.m2_2
import androidx.compose.runtime.A_2
import androidx.compose.runtime.D_2
import androidx.compose.runtime.T2_2
import androidx.compose.runtime.n_2
import androidx.compose.ui.u_2

import v7.q_2

/**
 * Draws one row per entry of servers, and every element read must be a Lang. The click action and
 * the selection dot depend on kind and viewModel.
 */
class ServerItemRow(
    private val servers: Array<Any?>,
    private val interactionSource: androidx.compose.foundation.interaction.j_2,
    private val kind: ServerKind,
    private val viewModel: GlobalStateViewModel,
) : q_2 {
    /**
     * Renders servers[index]. The caller's changed bits are merged into dirty, which decides
     * whether the whole body can be skipped.
     */
    @n_2
    fun drawItem(
        itemScope: androidx.compose.foundation.lazy.c_2,
        index: Int,
        composer: A_2,
        changed: Int,
    ) {
        var dirty = changed
        // These bits are filled in only when the caller left the 6-mask bits at zero: 4 when
        // r0(itemScope) is true, otherwise 2.
        if ((changed and 6) == 0) {
            dirty = changed or if (composer.r0(itemScope)) 4 else 2
        }
        // The index gets the same treatment in the 0x30 bits: 32 when f(index) is true, otherwise
        // 16.
        if ((changed and 0x30) == 0) {
            dirty = dirty or if (composer.f(index)) 32 else 16
        }
        // A skip needs bit 1 clear, bits 2, 16 and 128 set, and p() true. For example, 146 and 150
        // pass the mask test because 4 lies outside 0x93, but 147 does not.
        if ((dirty and 0x93) == 146 && composer.p()) {
            composer.d0()
            return
        }
        // The u0 call here and the t0 call at the end both sit behind h0(), so change them
        // together.
        if (D_2.h0()) {
            D_2.u0(
                -1043393750,
                dirty,
                -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:224)",
            )
        }
        // Throws if index is out of range or the element is not a Lang.
        val lang = servers[index] as Lang
        // Every s0 is closed by a k0 on every path; this one is closed by the k0 just before t0.
        composer.s0(418910772)
        val baseModifier = u_2.m
        val itemModifier =
            J0_2.l(
                androidx.compose.foundation.layout.c1_2.h(baseModifier, 0f, 1, null),
                androidx.compose.ui.unit.h_2.w(20f),
                androidx.compose.ui.unit.h_2.w(5f),
            )
        val interactionSource = interactionSource
        composer.s0(429158445)
        // Uses or rather than ||, so all three checks run every time, even after one returns true.
        val invalid =
            (composer.r0(kind) or composer.R(viewModel)) or
                composer.r0(lang)
        var cached =
            composer.P()
        // A new ServerRowClick is built only when a check reports a change or the stored slot
        // equals A_2.a.a(). Otherwise the stored handler is reused.
        if (invalid || cached === A_2.a.a()) {
            val clickHandler = ServerRowClick(kind, viewModel, lang)
            composer.D(clickHandler)
            cached = clickHandler
        }
        @Suppress("UNCHECKED_CAST")
        val onClick = cached as Function0<Unit>
        composer.k0()
        val rowModifier =
            androidx.compose.foundation.B_2.c(
                itemModifier,
                interactionSource,
                null,
                false,
                null,
                null,
                onClick,
                28,
                null,
            )
        val centerVertically = androidx.compose.ui.e_2.a.q()
        val arrangements = androidx.compose.foundation.layout.h_2.a
        val arrangement = arrangements.p()
        val measurePolicy = V0_2.e(arrangement, centerVertically, composer, 48)
        val compositeKeyHash = androidx.compose.runtime.u_2.j(composer, 0)
        val localMap = composer.A()
        val materializedModifier = androidx.compose.ui.m_2.n(composer, rowModifier)
        val uiNode = androidx.compose.ui.node.g_2.q
        val factory = uiNode.a()
        if (composer.r() == null) {
            androidx.compose.runtime.u_2.n()
        }
        // This V() pairs with the second F() below, and the column's V() pairs with the first.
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
        // The hash is written only when l() is true or when the stored value differs.
        if (updater.l() || updater.P() != compositeKeyHash) {
            updater.D(compositeKeyHash)
            updater.v0(compositeKeyHash, setCompositeKeyHash)
        }
        T2_2.j(updater, materializedModifier, uiNode.f())
        val rowScope = Y0_2.a
        val colors = androidx.compose.ui.graphics.E0_2.b
        val background1 =
            androidx.compose.ui.draw.h_2.a(
                androidx.compose.foundation.layout.c1_2.w(baseModifier, androidx.compose.ui.unit.h_2.w(18f)),
                androidx.compose.foundation.shape.o_2.k(),
            )
        val background2 =
            androidx.compose.foundation.k_2.d(
                background1,
                colors.a(),
                null,
                2,
                null,
            )
        val background3 =
            androidx.compose.ui.draw.h_2.a(
                androidx.compose.foundation.layout.c1_2.w(background2, androidx.compose.ui.unit.h_2.w(16f)),
                androidx.compose.foundation.shape.o_2.k(),
            )
        val background4 =
            androidx.compose.foundation.k_2.d(
                background3,
                colors.w(),
                null,
                2,
                null,
            )
        val alignment2 =
            androidx.compose.ui.e_2.a.m()
        val arrangement2 =
            arrangements.f()
        val columnMeasurePolicy =
            s_2.b(
                arrangement2,
                alignment2,
                composer,
                54,
            )
        val compositeKeyHash2 = androidx.compose.runtime.u_2.j(composer, 0)
        val localMap2 = composer.A()
        val materializedModifier2 = androidx.compose.ui.m_2.n(composer, background4)
        val factory2 = uiNode.a()
        if (composer.r() == null) {
            androidx.compose.runtime.u_2.n()
        }
        composer.V()
        if (composer.l()) {
            composer.Z(factory2)
        } else {
            composer.B()
        }
        val updater2 =
            T2_2.b(composer)
        T2_2.j(updater2, columnMeasurePolicy, uiNode.e())
        T2_2.j(updater2, localMap2, uiNode.g())
        val setCompositeKeyHash2 = uiNode.b()
        if (updater2.l() || updater2.P() != compositeKeyHash2) {
            updater2.D(compositeKeyHash2)
            updater2.v0(compositeKeyHash2, setCompositeKeyHash2)
        }
        T2_2.j(updater2, materializedModifier2, uiNode.f())
        val columnScope =
            v_2.a
        // A small dot marks the currently selected entry.
        if (kind == ServerKind.Protocol) {
            // Protocol rows compare against viewModel.protocol, and every other kind falls to the
            // else branch and viewModel.language.
            composer.s0(-1155129661)
            // The dot is drawn only when the ids match, so a row shows at most one.
            if (lang.id == viewModel.protocol) {
                androidx.compose.foundation.layout.l_2.a(
                    androidx.compose.foundation.k_2.d(
                        androidx.compose.ui.draw.h_2.a(
                            androidx.compose.foundation.layout.c1_2.w(baseModifier, androidx.compose.ui.unit.h_2.w(5f)),
                            androidx.compose.foundation.shape.o_2.k(),
                        ),
                        colors.a(),
                        null,
                        2,
                        null,
                    ),
                    composer,
                    0,
                )
            }
            composer.k0()
        } else {
            composer.s0(-1154779609)
            if (lang.id == viewModel.language) {
                androidx.compose.foundation.layout.l_2.a(
                    androidx.compose.foundation.k_2.d(
                        androidx.compose.ui.draw.h_2.a(
                            androidx.compose.foundation.layout.c1_2.w(baseModifier, androidx.compose.ui.unit.h_2.w(5f)),
                            androidx.compose.foundation.shape.o_2.k(),
                        ),
                        colors.a(),
                        null,
                        2,
                        null,
                    ),
                    composer,
                    0,
                )
            }
            composer.k0()
        }
        composer.F()
        e1_2.a(
            androidx.compose.foundation.layout.c1_2.B(
                baseModifier,
                androidx.compose.ui.unit.h_2.w(10f),
            ),
            composer,
            6,
        )
        m2_2.c(
            lang.langName,
            null,
            AppColors.palette10,
            androidx.compose.ui.unit.A_2.m(16),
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
        composer.F()
        composer.k0()
        if (D_2.h0()) {
            D_2.t0()
        }
    }

    override fun l(
        p1: Any?,
        p2: Any?,
        p3: Any?,
        p4: Any?,
    ): Any {
        // Wrong argument types throw ClassCastException, and any Number for the index is truncated
        // by toInt.
        drawItem(p1 as androidx.compose.foundation.lazy.c_2, (p2 as Number).toInt(), p3 as A_2, (p4 as Number).toInt())
        return Unit
    }
}

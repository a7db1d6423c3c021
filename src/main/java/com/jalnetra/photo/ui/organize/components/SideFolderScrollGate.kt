/*
 * Gates a signed edge-scroll factor against a drag position, returning either the factor or 0f.
 * Each update compares y with a turning point to infer the drag's intent direction. The factor
 * passes only after it has pointed the same way as that intent for dwellMs, or, when the drag is
 * not moving that way, after it has pointed at one edge for stationaryEdgeDwellMs. The instance
 * keeps its timers across calls, so nowMs is expected not to go backwards.
 */
package com.jalnetra.photo.ui.organize.components

/**
 * Turns jittery release position into stable side-rail movement.
 * Real scroll intent gets a short dwell after velocity first starts pointing at that edge; holding
 * the finger still on an edge gets a much longer dwell, so deliberate positioning at the current
 * scroll position does not trigger an immediate jump.
 */
class SideFolderScrollGate(
    initialY: Float?,
    private val movementThreshold: Float,
    private val dwellMs: Long = 120L,
    private val stationaryEdgeDwellMs: Long = 350L,
) {
    /**
     * Holds -1, 0 or 1: the drag direction last confirmed by a move of at least movementThreshold.
     */
    private var intent = 0
    private var turningY = initialY
    private var edgeDirection = 0
    private var edgeSince: Long? = null
    private var heldEdgeDirection = 0
    private var heldEdgeSince: Long? = null

    private fun clearHeldEdge() {
        heldEdgeDirection = 0
        heldEdgeSince = null
    }

    fun update(nowMs: Long, y: Float?, factor: Float): Float {
        // A missing or non-finite position drops both dwell timers, so the next valid sample
        // restarts the wait.
        val raw = y ?: run {
            edgeSince = null
            edgeDirection = 0
            clearHeldEdge()
            return 0f
        }
        if (raw.isNaN() || raw.isInfinite()) {
            edgeSince = null
            edgeDirection = 0
            clearHeldEdge()
            return 0f
        }
        val factorDirection = when {
            factor < 0f -> -1
            factor > 0f -> 1
            else -> 0
        }
        // Fast path once an edge timer runs in the factor's direction: with edgeSince 1000 and
        // dwellMs 120, a call at 1100 gives 0f and one at 1130 gives the factor.
        if (
            factorDirection != 0 &&
            factorDirection == edgeDirection &&
            edgeSince != null
        ) {
            clearHeldEdge()
            turningY = raw
            intent = factorDirection
            return if (nowMs - (edgeSince ?: nowMs) < dwellMs) 0f else factor
        }
        val turning = turningY ?: raw.also { turningY = it }
        val delta = raw - turning
        when {
            kotlin.math.abs(delta) >= movementThreshold -> {
                val direction = if (delta > 0f) 1 else -1
                // A reversal clears the edge timer, so the dwell starts over in the new direction.
                if (intent != direction) {
                    intent = direction
                    edgeSince = null
                    edgeDirection = 0
                }
                turningY = raw
            }
            (intent > 0 && raw > turning) || (intent < 0 && raw < turning) -> {
                // 同向继续推进，连续流式速度不得被抖动当成折返。
                turningY = raw
            }
        }
        if (factorDirection != 0 && factorDirection == intent) {
            clearHeldEdge()
            if (edgeDirection != factorDirection || edgeSince == null) {
                edgeDirection = factorDirection
                edgeSince = nowMs
            }
            val enteredAt = edgeSince ?: nowMs
            return if (nowMs - enteredAt < dwellMs) 0f else factor
        }
        edgeSince = null
        edgeDirection = 0
        // 低速（|factor| < 0.65）在手指抖动下很难和“继续朝上/下走”区分，直接忽略；
        // 静止压在边缘需持续 stationaryEdgeDwellMs 才进入同一侧贴边连续滚动。
        if (factorDirection != 0 && kotlin.math.abs(factor) >= 0.65f) {
            if (heldEdgeDirection != factorDirection || heldEdgeSince == null) {
                heldEdgeDirection = factorDirection
                heldEdgeSince = nowMs
            }
            val heldAt = heldEdgeSince ?: nowMs
            if (nowMs - heldAt < stationaryEdgeDwellMs) return 0f
            intent = factorDirection
            turningY = raw
            edgeDirection = factorDirection
            // Backdating by dwellMs lets the next call's fast path return the factor without a
            // second wait.
            edgeSince = nowMs - dwellMs
            clearHeldEdge()
            return factor
        }
        clearHeldEdge()
        return 0f
    }
}

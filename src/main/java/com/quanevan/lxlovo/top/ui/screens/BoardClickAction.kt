/*
 * Wraps onBoardClick as a no-argument callback that reports the held board's id.
 */
package com.quanevan.lxlovo.top.ui.screens

import com.quanevan.lxlovo.top.data.Board

private class BoardClickAction(
    private val onBoardClick: (Int) -> Unit,
    private val board: Board
) : () -> Unit {
    override fun invoke() {
        onBoardClick(board.id)
    }
}

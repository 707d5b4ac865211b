/*
 * Action that hands the held friend link's url to the open-url callback.
 */
package com.quanevan.lxlovo.top.ui.screens

import com.quanevan.lxlovo.top.data.FriendLink

internal class OpenFriendLinkAction(
    private val onOpenUrl: (String) -> Unit,
    private val link: FriendLink,
) : () -> Unit {
    override fun invoke() = onOpenUrl(link.url)
}

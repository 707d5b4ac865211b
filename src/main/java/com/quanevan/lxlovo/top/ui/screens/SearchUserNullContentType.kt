/*
 * Maps every user to null, so all user rows share one content type.
 */
package com.quanevan.lxlovo.top.ui.screens

import com.quanevan.lxlovo.top.data.User

// Default content type for user rows: none.
internal object SearchUserNullContentType : (User) -> Nothing? {
    override fun invoke(item: User) = null
}

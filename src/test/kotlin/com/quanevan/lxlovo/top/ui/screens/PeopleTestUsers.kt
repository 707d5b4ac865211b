package com.quanevan.lxlovo.top.ui.screens

import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.User
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking

private val peopleSerial = AtomicInteger((System.nanoTime() % 100_000).toInt())

/** Registers a new user named [prefix] plus a serial and leaves [api] logged in as that user, so a test owns its counts. */
internal fun registerPeopleUser(api: ApiClient, prefix: String): User = runBlocking {
    val name = "$prefix${peopleSerial.incrementAndGet()}"
    api.register(name, "$name@people.example", "secret123", "secret123").user
}

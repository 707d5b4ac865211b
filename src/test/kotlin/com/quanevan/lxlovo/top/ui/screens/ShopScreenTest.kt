/*
 * Runs the shop screen against the test server, with coins set per account through TestServer
 * before each client logs in. The tests buy a membership, order an official product, list a
 * product for sale, and move market orders through shipping, receipt and cancelling. dropNetwork
 * replaces the client's OkHttp instance with one whose interceptor throws while a flag holds. This
 * lets the first test see the load error before it retries. purchaseMembership is also called
 * directly, with callbacks that record the buying index, the message and whether a reload
 * happened.
 */
package com.quanevan.lxlovo.top.ui.screens

import android.app.Application
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.quanevan.lxlovo.top.TestServer
import com.quanevan.lxlovo.top.data.ApiClient
import com.quanevan.lxlovo.top.data.User
import com.quanevan.lxlovo.top.launchScreen
import com.quanevan.lxlovo.top.testApi
import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Makes [api]'s requests fail while [offline] holds, as a dropped connection would. */
internal fun dropNetwork(api: ApiClient, offline: () -> Boolean) {
    // Reflection reaches the private client field; the replacement is built from the old client,
    // so only the interceptor is added to its settings.
    val field = ApiClient::class.java.getDeclaredField("client").apply { isAccessible = true }
    val client = field.get(api) as OkHttpClient
    // offline is read on every request, so flipping the flag affects the next call without
    // rebuilding the client; the exception message is the text the screen is expected to show.
    field.set(api, client.newBuilder().addInterceptor { chain -> if (offline()) throw IOException("网络连接失败") else chain.proceed(chain.request()) }.build())
}

// Tall enough that every list shows whole, since lazy lists only compose what is on screen.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class ShopScreenTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val server = TestServer.server

    /**
     * Each call builds a new client logged in as name and reads its user id from me().
     */
    private fun login(name: String): Pair<ApiClient, Int> = testApi(context, name).let { it to runBlocking { it.me().user.id } }

    @Test
    fun loadsWithRetryThenBuysAMembershipWithCoinsUntilTheyRunOut() {
        // 300 coins pay for the first membership price and leave 我的金币 0, as asserted below.
        server.setCoins("alice", 300)
        val (api, id) = login("alice")
        var offline = true
        dropNetwork(api) { offline }
        var updated: User? = null
        val screen = launchScreen { ShopScreen(api, id, onBack = {}, onUserUpdated = { updated = it }) }
        // The first load fails through the dropped network; only after offline is cleared does 重试
        // load the shop.
        screen.waitFor("网络连接失败")
        offline = false
        screen.click("重试")
        screen.waitFor("发布商品")
        screen.click("会员")
        screen.waitFor("我的金币 300")
        screen.click("购买")
        screen.waitFor("购买成功。")
        screen.waitFor("当前会员：会员")
        assertTrue(screen.has("我的金币 0") && updated?.vipActive == true)
        // With no coins left every price is disabled, so nothing more can be bought.
        val buttons = screen.nodes().filter { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == "购买" } == true }
        // There are four 购买 buttons, one per price shown. Disabled is looked for up the parent
        // chain, since the text node itself need not carry it.
        assertEquals(4, buttons.size)
        assertTrue(buttons.all { b -> generateSequence(b) { it.parent }.any { SemanticsProperties.Disabled in it.config } })
    }

    @Test
    fun aRefusedPurchaseShowsTheReasonEndsTheBuyingAndKeepsTheShop() = runBlocking {
        // With 10 coins the first price of the first tier is refused by the server.
        server.setCoins("bob", 10)
        val (api, _) = login("bob")
        val price = api.shop().tiers.first().prices.first()
        var buying = -1
        var message: String? = null
        var reloaded = false
        // The fourth, fifth and sixth arguments receive the buying index, the message and the
        // reload. After the refusal, buying is reset to 0, the message starts with 金币不足, and no
        // reload happens.
        purchaseMembership(price, api, {}, { buying = it }, { message = it }, { reloaded = true }, {}, {})
        assertEquals(0, buying)
        assertTrue(message.orEmpty().startsWith("金币不足") && !reloaded)
    }

    @Test
    fun ordersAProductWithTheBuyerDetailsItAsksFor() {
        // 1000 coins are enough for the product; the first 确认下单, sent without buyer details, is
        // refused with a prompt for the recipient's name.
        server.setCoins("alice", 1000)
        val (api, id) = login("alice")
        val screen = launchScreen { ShopScreen(api, id, onBack = {}, onUserUpdated = {}) }
        screen.waitFor("发布商品")
        screen.click("官方")
        screen.click("lxlovo 纪念 T 恤")
        screen.click("确认下单")
        screen.waitFor("请填写收货人姓名。")
        screen.type("收货人姓名", "张三")
        screen.type("联系电话", "13800000000")
        screen.type("收货地址", "北京市海淀区")
        screen.type("备注", "L 码")
        screen.click("确认下单")
        screen.waitFor("下单成功，金币已托管。")
        screen.waitFor("200 金币")
        assertTrue(screen.has("lxlovo 纪念 T 恤 ×1") && screen.has("待发货"))
    }

    @Test
    fun listsAProductForSale() {
        val (api, id) = login("bob")
        val title = "蓝牙耳机${System.nanoTime() % 100000}"
        val screen = launchScreen { ShopScreen(api, id, onBack = {}, onUserUpdated = {}) }
        screen.waitFor("发布商品")
        screen.click("发布商品")
        screen.type("商品标题", title)
        screen.type("商品描述", "九成新")
        screen.type("价格（金币）", "60")
        // Submitting sends the product for review; the check below reads the market through the
        // API to confirm the listing carries this seller's id.
        screen.click("提交审核")
        screen.waitFor("商品已提交 AI 审核。")
        screen.waitFor(title)
        assertTrue(runBlocking { api.shop() }.market.any { it.title == title && it.sellerId == id })
    }

    @Test
    fun anOrderIsShippedAndReceivedAndAnotherCancelled() {
        val title = "订单测试${System.nanoTime() % 100000}"
        // Known starting balances make the numbers exact. Each order of the 40-coin product takes
        // 40 from alice: 500 → 460 → 420.
        server.setCoins("bob", 0)
        server.setCoins("alice", 500)
        val (bob, bobId) = login("bob")
        runBlocking { bob.createMarketProduct(title, "", 40, 5, "", false, false, false) }
        val productId = runBlocking { bob.shop() }.market.first { it.title == title }.id
        val (alice, aliceId) = login("alice")
        runBlocking { alice.marketOrder(productId, 1, "", "", "", "") }

        // Only the login matters here; the returned client and id are discarded, and the earlier
        // bob client drives the screen.
        login("bob")
        val seller = launchScreen { ShopScreen(bob, bobId, onBack = {}, onUserUpdated = {}) }
        seller.waitFor("发布商品")
        seller.click("订单")
        seller.waitFor(title)
        seller.click("发货")
        seller.waitFor("已发货")

        login("alice")
        runBlocking { alice.marketOrder(productId, 1, "", "", "", "") }
        val buyer = launchScreen { ShopScreen(alice, aliceId, onBack = {}, onUserUpdated = {}) }
        buyer.waitFor("发布商品")
        buyer.click("订单")
        buyer.waitFor("420 金币")
        buyer.click("确认收货")
        buyer.waitFor("已完成")
        // The newest order, still unshipped, is the first to offer cancelling.
        buyer.click("取消订单")
        buyer.waitFor("已取消")
        // Cancelling the unshipped order returns its 40 coins, taking alice from 420 back to 460.
        buyer.waitFor("460 金币")
        login("bob")
        // Only the received order paid out, so bob goes from 0 to 40; the cancelled order added
        // nothing.
        assertEquals(40, runBlocking { bob.me() }.user.coins)
    }
}

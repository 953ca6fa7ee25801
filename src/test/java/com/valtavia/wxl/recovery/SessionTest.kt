/*
 * Checks the reply handling shared by ProActivity and ProV4Fragment pages, using QuotaActivity and
 * the pages of MainActivity. Each case sets up the stored session in Share or the server's
 * behaviour, then opens a page and waits for the outcome. The outcomes checked are a cleared
 * session and a jump to login, a quiet reset, a toast with the server's msg, a dismissed loading
 * dialog, and a reply dropped after the page closes. Some tests hold replies back with a
 * Semaphore, so each page's loading dialog can be seen showing before its reply is let through.
 */
package com.valtavia.wxl.recovery

import android.content.Intent
import android.os.Looper
import com.valtavia.wxl.recovery.base.ProV4Fragment
import com.valtavia.wxl.recovery.base.Share
import com.valtavia.wxl.recovery.ui.login.LoginActivity
import com.valtavia.wxl.recovery.ui.login.WebViewActivity
import com.valtavia.wxl.recovery.ui.main.MainFragment
import com.valtavia.wxl.recovery.ui.main.activity.QuotaActivity
import com.valtavia.wxl.recovery.weight.NoScrollViewPager
import com.wt.weiutils.weight.LoadingDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.Semaphore

/**
 * The reply handling shared by every page, through a ProActivity page (QuotaActivity) and a
 * ProV4Fragment page (MainActivity's home MainFragment, and its delivery tab).
 */
class SessionTest : AppTest() {

    /**
     * Each call builds a new page. The loop tests pass these functions so that both page kinds run
     * the same checks.
     */
    private fun main() = start(MainActivity::class.java)
    private fun quota() = start(QuotaActivity::class.java)

    @Test
    fun anUnknownTokenEndsTheSessionAndOpensLogin() {
        for (page in listOf(::main, ::quota)) {
            // The server knows no such token, while uid 1 gives the stored session something else
            // to clear.
            Share.saveToken(app, "not-a-session")
            Share.saveUid(app, 1)
            // a page below whose own request (the agreement) needs no session
            val below = start(WebViewActivity::class.java, Intent(app, WebViewActivity::class.java).putExtra("type", "16"))
            val activity = page()
            waitFor("session cleared") { Share.getToken(app) == "" }
            assertEquals(0, Share.getUid(app))
            assertTrue(activity.isFinishing && below.isFinishing)
            // The page that received the reply is the one that starts LoginActivity.
            assertEquals(LoginActivity::class.java.name, started(activity))
        }
    }

    @Test
    fun theMissingTokenReplyClearsTheSessionQuietly() {
        for (page in listOf(::main, ::quota)) {
            // Only a uid is stored here, and the page's reply clears it without leaving the page
            // or starting another one.
            Share.saveUid(app, 1)
            val activity = page()
            waitFor("uid cleared") { Share.getUid(app) == 0 }
            assertFalse(activity.isFinishing)
            assertNull(shadowOf(activity).nextStartedActivity)
        }
        // The quiet reset must not show the connection-failure toast either.
        assertFalse(ShadowToast.showedToast("网络连接失败，请稍后再试"))
    }

    @Test
    fun aRefusalToastsTheServersMsg() {
        // A fragment's request refused by the server: collector 3 has nothing waiting to deliver.
        val home = logInToMain("13800000003", "abc123")
        home.click(R.id.linear_daijiaohuo)
        home.click(R.id.text_jiao)
        // The server's refusal msg is shown as the toast, and the page stays open.
        waitForToast("暂无待交货的物品")
        assertFalse(home.isFinishing)
    }

    @Test
    fun aFailedConnectionDismissesTheLoadingDialogAndToasts() {
        Share.saveToken(app, "any")
        // With the server stopped, every request fails at the connection.
        server.stop()
        val home = main()
        val fragment = home.supportFragmentManager.fragments.first { it is MainFragment } as MainFragment
        waitForToast("网络连接超时，请检查网络!")
        // The fragment's loading dialog is dismissed after the failure, not left on screen.
        assertFalse(fragment.loadingDialog.isShowing)

        ShadowToast.reset()
        quota()
        // QuotaActivity shows its LoadingDialog while its request is pending.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog is LoadingDialog)
        waitForToast("网络连接超时，请检查网络!")
        assertFalse(dialog.isShowing)
    }

    @Test
    fun aReplyThatIsNotJsonIsAFailureNotACrash() {
        login()
        // With no permits, replies wait until the test releases one. That lets each page's dialog
        // be checked while it is still showing.
        val replies = Semaphore(0)
        answerEveryCall("<html><body>error code 502</body></html>", replies)
        // each tab page of MainActivity: its dialog goes, nothing else changes
        val home = main()
        for (i in 0..3) {
            // Each tab change makes the page for that tab send its own request.
            home.findViewById<NoScrollViewPager>(R.id.viewpager).currentItem = i
            idle(0)
            // The resumed ProV4Fragment is the page for the current tab.
            val page = home.supportFragmentManager.fragments.first { it is ProV4Fragment && it.isResumed } as ProV4Fragment
            assertTrue(page.loadingDialog.isShowing)
            replies.release()
            waitFor("page $i answered") { !page.loadingDialog.isShowing }
        }
        // a ProActivity page: the failure is told
        quota()
        val dialog = ShadowDialog.getLatestDialog()
        replies.release()
        // ProActivity pages show a toast when a reply cannot be parsed. The fragment pages above
        // only dismissed their dialog.
        waitForToast("提交失败，请稍后再试")
        assertFalse(dialog.isShowing)
    }

    @Test
    fun aReplyThatArrivesAfterThePageIsClosedIsDropped() {
        login()
        val replies = Semaphore(0)
        answerEveryCall("""{"code":0,"msg":"稍后再试"}""", replies)
        for (page in listOf(MainActivity::class.java, QuotaActivity::class.java)) {
            // The page is destroyed before its reply is let through.
            Robolectric.buildActivity(page).setup().pause().stop().destroy()
            replies.release()
            val end = System.currentTimeMillis() + 10000
            // Waits up to ten seconds for the reply to post work to the main looper, then runs
            // that work. A toast would appear at this point if the reply were not dropped.
            while (shadowOf(Looper.getMainLooper()).isIdle && System.currentTimeMillis() < end) Thread.sleep(10)
            idle(0)
        }
        assertFalse(ShadowToast.showedToast("稍后再试"))
    }
}

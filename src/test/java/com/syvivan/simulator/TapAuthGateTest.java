/*
 * Tests the AuthEntryView cover that keeps the WebView hidden until a TapTap login and a
 * compliance check allow play. The tests cover its status texts, how consent is asked for and
 * remembered, each failure path, the slow-login notice, and how play is withdrawn on network loss
 * or logout. Every test starts from AppTest.reset's defaults and sets the outcome through the
 * TapTap classes' static answer methods before clicking login.
 */
package com.syvivan.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.login.TapTapLogin;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

public class TapAuthGateTest extends AppTest {
    @Test
    public void coverShowsItsControls() throws Exception {
        launch();
        assertEquals("登录 TapTap，进入校园\n游戏进度保存在本机", status());
        assertEquals("TapTap 登录", cover.login.getText().toString());
        assertTrue(cover.login.isEnabled());
        assertFalse(cover.consent.isChecked());
        // The consent text carries two clickable spans; privacyNoticeAndPolicyLinks opens the
        // notice with the second one.
        assertEquals(2, links().length);
        // The cover's exit button takes the same flush-then-finish path as back.
        labelled(cover, "退出游戏").performClick();
        assertEquals("window.AndroidGameRuntime&&AndroidGameRuntime.flush();", lastScript());
        answerScript();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void consentIsAskedSavedAndRemembered() throws Exception {
        launch();
        // Without consent the click is refused, and no account is signed in.
        cover.login.performClick();
        idle();
        assertEquals("请先阅读并同意隐私与认证说明。", status());
        assertNull(TapTapLogin.getCurrentTapAccount());

        // Consent is saved under tap-consent-v1 in the activity's private preferences, even though
        // compliance then refused play with 9002.
        login(9002);
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean("tap-consent-v1", false));
        assertEquals("你取消了实名认证，完成认证后才能进入游戏。", status());
        controller.pause().stop().destroy();

        // After relaunch the saved consent reappears checked and the cover is gone with no click,
        // so a stored consent lets the gate reach play by itself at start.
        TapTapLogin.logout();
        TapTapCompliance.answer(500);
        launch();
        assertTrue(cover.consent.isChecked());
        assertEquals(View.GONE, cover.getVisibility());
    }

    @Test
    public void authenticationReachesPlayOrSaysWhy() throws Exception {
        launch();
        login(500);
        assertEquals("player-a", TapTapLogin.getCurrentTapAccount().getOpenId());
        assertEquals(View.GONE, cover.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertTrue(lastScript().contains("setActive(true)"));
    }

    @Test
    public void failuresKeepTheGateShut() throws Exception {
        launch();
        // online(false) keeps INTERNET without VALIDATED, and that already counts as offline.
        Device.online(false);
        login(500);
        assertEquals("需要联网完成 TapTap 认证，请连接网络后重试。", status());

        Device.online(true);
        // The init failure's code, 401, appears in the message.
        TapTapSdk.failNextInit(401);
        login(500);
        assertEquals("认证服务暂时不可用（401）。请检查网络；若持续出现，请联系开发者检查应用配置。", status());

        TapTapLogin.answerNext(TapTapLogin.Answer.FAIL, "player-a");
        login(500);
        assertEquals("TapTap 登录未完成，请检查网络及后台登录配置后重试。", status());

        TapTapLogin.answerNext(TapTapLogin.Answer.CANCEL, "player-a");
        login(500);
        assertEquals("已取消认证。完成认证后才能进入游戏。", status());

        // A sign-in with an empty openId is treated as having no identity.
        TapTapLogin.answerNext(TapTapLogin.Answer.SIGN_IN, "");
        login(500);
        assertEquals("未取得认证身份，请重新认证。", status());

        TapTapLogin.answerNext(TapTapLogin.Answer.SIGN_IN, "player-a");
        TapTapCompliance.answer(500);
        // The network goes offline after the click but before the queued work runs. The check sits
        // in that queued work, so play is still refused and both views stay as before login.
        cover.login.performClick();
        Device.online(false);
        idle();
        assertEquals("认证尚未完成，请联网重试。", status());
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertEquals(View.INVISIBLE, webView.getVisibility());
    }

    @Test
    public void complianceResultsSayWhyAndStaleOnesAreIgnored() throws Exception {
        launch();
        // After 9002 the cover stays up, and a later 500 from report() leaves the status
        // unchanged. Each row is a code, the text it shows and whether login stays enabled; 1030,
        // 1100 and 1050 disable it. The rows are reported one after another on the same cover.
        login(9002);
        TapTapCompliance.report(500);
        idle();
        assertEquals("你取消了实名认证，完成认证后才能进入游戏。", status());
        assertEquals(View.VISIBLE, cover.getVisibility());
        String[][] results = {
                {"1000", "认证已退出，请重新认证后继续游戏。", "true"},
                {"1030", "当前不在允许游玩的时间段内，进度已保留，请在允许时段再来。", "false"},
                {"1100", "当前账号不符合本游戏的可玩年龄要求。", "false"},
                {"1050", "本次可玩时间已结束，进度已保留。", "false"},
                {"9002", "你取消了实名认证，完成认证后才能进入游戏。", "true"},
                {"1200", "认证未通过（1200），请检查网络或稍后重试。", "true"},
                {"1001", "请重新登录 TapTap 并完成认证。", "true"},
        };
        for (String[] result : results) {
            TapTapCompliance.report(Integer.parseInt(result[0]));
            idle();
            assertEquals(result[1], status());
            // The code is passed as the assertion message, so a failure names the row.
            assertEquals(result[0], Boolean.parseBoolean(result[2]), cover.login.isEnabled());
        }
        assertNull(TapTapLogin.getCurrentTapAccount());
    }

    @Test
    public void slowAuthenticationGetsANotice() throws Exception {
        launch();
        // NONE leaves login unanswered, and the button is disabled while waiting. The waiting text
        // holds through 44 seconds and is replaced by the slow-connection notice at 45.
        TapTapLogin.answerNext(TapTapLogin.Answer.NONE, "player-a");
        login(500);
        assertEquals("正在确认 TapTap 身份…", status());
        assertFalse(cover.login.isEnabled());
        after(44);
        assertEquals("正在确认 TapTap 身份…", status());
        after(1);
        assertEquals("认证连接耗时较长，请检查网络。也可以退出游戏后重试，已有进度会保留。", status());
    }

    @Test
    public void lostInternetOrAccountSendsThePlayerBack() throws Exception {
        launch();
        login(500);
        // Device.online notifies no one, so the capabilities without VALIDATED are also handed to
        // each registered NetworkCallback, as a real change would be.
        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities unvalidated = ShadowNetworkCapabilities.newInstance();
        shadowOf(unvalidated).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), unvalidated);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(network).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(network.getActiveNetwork(), unvalidated);
        }
        idle();
        assertEquals("网络连接已断开，进度已保留。联网后请重新认证。", status());
        assertEquals(View.INVISIBLE, webView.getVisibility());

        Device.online(true);
        login(500);
        assertEquals(View.GONE, cover.getVisibility());
        // The logout happens while paused and is noticed on resume, which puts the cover back up.
        controller.pause();
        TapTapLogin.logout();
        controller.resume();
        idle();
        assertEquals("TapTap 登录已失效，请重新登录并完成认证。", status());
        assertEquals(View.VISIBLE, cover.getVisibility());
    }

    @Test
    public void privacyNoticeAndPolicyLinks() throws Exception {
        launch();
        // The second span opens the privacy notice; one of its buttons starts an ACTION_VIEW
        // intent for the app's privacy page.
        links()[1].onClick(cover);
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        labelled(notice.getWindow().getDecorView(), "阅读完整隐私政策").performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://campus-game.example/privacy.html", browser.getDataString());

        // checkActivities(true) makes startActivity throw when no activity resolves the intent, so
        // the TapTap link falls back to a dialog that shows its address as text.
        shadowOf(activity.getApplication()).checkActivities(true);
        labelled(notice.getWindow().getDecorView(), "TapTap 隐私政策").performClick();
        AlertDialog fallback = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = fallback.findViewById(android.R.id.message);
        assertEquals("请使用浏览器打开隐私政策：\nhttps://developer.taptap.cn/docs/sdk/start/agreement/", message.getText().toString());
    }

    /**
     * The spans are read from the consent label's Spanned text, whose label the helper labelled()
     * finds by exact match.
     */
    private ClickableSpan[] links() {
        Spanned terms = (Spanned) labelled(cover, "我已阅读并同意《隐私政策》及认证说明").getText();
        return terms.getSpans(0, terms.length(), ClickableSpan.class);
    }
}

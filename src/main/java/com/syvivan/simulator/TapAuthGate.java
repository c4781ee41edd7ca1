/*
 * Shows a full-screen cover over the activity that blocks play until the user has consented,
 * logged in with TapTap and passed the TapTap compliance check. A tap or a saved consent calls
 * begin(), which checks the network, initializes the SDK at most once per process, then calls
 * login(); login success starts the compliance check, whose result arrives in complianceCallback.
 * Every SDK and network callback posts to the main-thread handler and re-checks the disposed flag,
 * the request generation and the PlayAccess stage before acting. render() syncs the cover, button
 * and checkbox with that state and notifies the activity. dispose() must run at teardown to
 * unregister the network, init and compliance callbacks.
 */
package com.syvivan.simulator;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.taptap.sdk.achievement.options.TapTapAchievementOptions;
import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.compliance.TapTapComplianceCallback;
import com.taptap.sdk.compliance.option.TapTapComplianceOptions;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.core.TapTapSdkOptions;
import com.taptap.sdk.initializer.api.TapInitCallback;
import com.taptap.sdk.kit.internal.callback.TapTapCallback;
import com.taptap.sdk.kit.internal.exception.TapTapException;
import com.taptap.sdk.login.TapTapAccount;
import com.taptap.sdk.login.TapTapLogin;

import java.util.Map;

/** Play entry and age-gate for TapTap authentication. */
final class TapAuthGate {
    /**
     * Static, so it outlives this gate; once set, a later begin() in the same process skips SDK
     * init and goes straight to login.
     */
    private static boolean sdkReady;

    /**
     * Set only by dispose(); render() and every posted callback check it so nothing touches views
     * or the SDK after teardown.
     */
    private boolean disposed;
    /**
     * True only between addInitCallback and removeInitListener, so the init callback is removed at
     * most once.
     */
    private boolean initListening;
    /**
     * The compliance callback is registered lazily on the first login, and dispose() unregisters
     * it only when this is set.
     */
    private boolean callbackRegistered;
    /**
     * Generation counter raised by begin, fail, dispose and rejected compliance results. Login
     * callbacks compare against the value captured at call time: a login started at 3 whose
     * onSuccess arrives after a fail raised it to 4 is dropped.
     */
    private int request;
    /**
     * Status text shown by render(); each state change writes it before rendering.
     */
    private String message = "登录 TapTap，进入校园\n游戏进度保存在本机";

    private final MainActivity activity;
    private final AuthEntryView cover;
    private final Button start;
    private final TextView status;
    private final CheckBox consent;
    private final PlayAccess access = new PlayAccess();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ConnectivityManager network;
    /**
     * Posted 45 seconds after begin; it only replaces the status text while still busy and does
     * not cancel the attempt.
     */
    private final Runnable slowConnection = () -> {
        if (!disposed && access.busy()) {
            message = "认证连接耗时较长，请检查网络。也可以退出游戏后重试，已有进度会保留。";
            render();
        }
    };
    /**
     * Network callbacks run off the main thread, so check() posts to the handler. It only revokes
     * access already granted; an attempt still in progress is not failed here.
     */
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        private void check() {
            handler.post(() -> {
                if (!disposed && access.allowed() && !online()) {
                    fail("网络连接已断开，进度已保留。联网后请重新认证。");
                }
            });
        }

        @Override public void onLost(Network ignored) { check(); }
        @Override public void onCapabilitiesChanged(Network ignored, NetworkCapabilities capabilities) { check(); }
    };
    /**
     * Both results are ignored unless the stage is still INITIALIZING, so a late result after fail
     * or dispose has no effect.
     */
    private final TapInitCallback initCallback = new TapInitCallback() {
        @Override public void onInitSuccess() {
            handler.post(() -> {
                if (!disposed && access.stage() == PlayAccess.Stage.INITIALIZING) {
                    sdkReady = true;
                    removeInitListener();
                    login(request);
                }
            });
        }

        @Override public void onInitFail(int code, String ignored) {
            handler.post(() -> {
                if (!disposed && access.stage() == PlayAccess.Stage.INITIALIZING) {
                    removeInitListener();
                    fail("认证服务暂时不可用（" + code + "）。请检查网络；若持续出现，请联系开发者检查应用配置。");
                }
            });
        }
    };

    private final TapTapComplianceCallback complianceCallback = new TapTapComplianceCallback() {
        @Override public void onComplianceResult(int result, Map<String, ?> ignored) {
            handler.post(() -> {
                if (disposed) return;
                // Result 500 is the pass case, but it is turned into a failure when offline or
                // when the SDK holds no current account.
                if (result == 500 && (!online() || TapTapLogin.getCurrentTapAccount() == null)) {
                    fail("认证尚未完成，请联网重试。");
                    return;
                }
                // PlayAccess decides whether this result is accepted; when it returns false the
                // result is dropped and the message stays unchanged.
                if (!access.compliance(result)) return;
                if (result == 500) {
                    message = "认证通过";
                    render();
                    return;
                }
                // Every accepted non-pass result bumps the generation so any pending login
                // callback is ignored.
                request++;
                switch (result) {
                    case 1001 -> {
                        // Logging out makes the next attempt ask for a fresh TapTap login.
                        TapTapLogin.logout();
                        message = "请重新登录 TapTap 并完成认证。";
                    }
                    case 1000 -> message = "认证已退出，请重新认证后继续游戏。";
                    case 1030 -> message = "当前不在允许游玩的时间段内，进度已保留，请在允许时段再来。";
                    case 1100 -> message = "当前账号不符合本游戏的可玩年龄要求。";
                    case 1050 -> message = "本次可玩时间已结束，进度已保留。";
                    case 9002 -> message = "你取消了实名认证，完成认证后才能进入游戏。";
                    default -> message = "认证未通过（" + result + "），请检查网络或稍后重试。";
                }
                render();
                // Runs after render(), which enables the button whenever nothing is busy, so for
                // time window, age and playtime results the button stays disabled until a later
                // render.
                if (result == 1030 || result == 1050 || result == 1100) start.setEnabled(false);
            });
        }
    };

    TapAuthGate(MainActivity activity) {
        this.activity = activity;
        network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        cover = new AuthEntryView(
                activity,
                () -> openPolicy("https://campus-game.example/privacy.html"),
                this::showPrivacy,
                activity::exitSafely
        );
        status = cover.status;
        consent = cover.consent;
        // Consent is read from a versioned key, so a returning user who agreed earlier starts with
        // the box checked.
        consent.setChecked(activity.getPreferences(Context.MODE_PRIVATE)
                .getBoolean("tap-consent-v1", false));
        start = cover.login;
        // Consent is saved only when the user taps login with the box checked; an unchecked tap
        // just shows a prompt.
        start.setOnClickListener(view -> {
            if (!consent.isChecked()) {
                message = "请先阅读并同意隐私与认证说明。";
                render();
                return;
            }
            activity.getPreferences(Context.MODE_PRIVATE)
                    .edit().putBoolean("tap-consent-v1", true).apply();
            begin();
        });
        // Added on top of the existing content, so the cover hides the game until allowed() turns
        // true.
        activity.addContentView(cover, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        ViewCompat.setOnApplyWindowInsetsListener(cover, (view, windowInsets) -> {
            // Keep content clear of system bars and display cutouts.
            Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            // Padding the cover by the combined system bar and cutout insets keeps its controls
            // reachable.
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return windowInsets;
        });
        ViewCompat.requestApplyInsets(cover);
        // Registered before any attempt; dispose() is the only place it is unregistered.
        network.registerDefaultNetworkCallback(networkCallback);
        render();
        // Consent already given: start authentication without another tap.
        if (consent.isChecked()) handler.post(this::begin);
    }

    /**
     * True only when PlayAccess allows play and the gate has not been disposed; this is what hides
     * the cover.
     */
    boolean allowed() { return access.allowed() && !disposed; }

    /**
     * Both INTERNET and VALIDATED are required, so a network without verified internet access
     * counts as offline; a null capabilities object, for example with no active network, also
     * returns false.
     */
    private boolean online() {
        NetworkCapabilities capabilities = network.getNetworkCapabilities(network.getActiveNetwork());
        return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    private void render() {
        if (disposed) return;
        // The slow-connection hint is cancelled once nothing is pending.
        if (!access.busy()) handler.removeCallbacks(slowConnection);
        cover.setVisibility(allowed() ? View.GONE : View.VISIBLE);
        status.setText(message);
        start.setEnabled(!access.busy());
        start.setText(access.busy() ? "正在认证…" : "TapTap 登录");
        consent.setEnabled(!access.busy());
        // The activity is notified on every render, not only when allowed() changes.
        activity.authChanged();
    }

    /**
     * Bumping the generation and blocking access make any pending init or login result stale.
     */
    private void fail(String value) {
        request++;
        access.block();
        message = value;
        render();
    }

    private void removeInitListener() {
        if (initListening) {
            TapTapSdk.removeInitCallback(initCallback);
            initListening = false;
        }
    }

    /**
     * These guards make repeated taps and the constructor's posted call harmless while an attempt
     * is running.
     */
    private void begin() {
        if (disposed || access.busy() || !consent.isChecked()) return;
        // When offline, the attempt fails at once instead of starting the SDK.
        if (!online()) {
            fail("需要联网完成 TapTap 认证，请连接网络后重试。");
            return;
        }
        request++;
        handler.removeCallbacks(slowConnection);
        // The hint timer restarts for each attempt, so only the latest one can trigger it.
        handler.postDelayed(slowConnection, 45_000L);
        if (sdkReady) {
            login(request);
            return;
        }

        // The stage must be INITIALIZING before init, because initCallback acts only in that
        // stage.
        access.move(PlayAccess.Stage.INITIALIZING);
        message = "正在连接认证服务…";
        render();
        TapTapSdkOptions options = new TapTapSdkOptions(
                activity.getString(R.string.tap_client_id),
                activity.getString(R.string.tap_client_token),
                0
        );
        options.setScreenOrientation(0);
        options.setEnableLog(false);
        // The flag is set before adding the callback, so removeInitListener can undo it even if
        // the result arrives immediately.
        initListening = true;
        TapTapSdk.addInitCallback(initCallback);
        TapTapSdk.init(activity, options, new TapTapComplianceOptions(false, false), new TapTapAchievementOptions(false));
    }

    /**
     * current is the generation captured by the caller; a newer begin or fail makes the call a
     * no-op.
     */
    private void login(int current) {
        if (disposed || current != request) return;
        if (!callbackRegistered) {
            TapTapCompliance.registerComplianceCallback(complianceCallback);
            callbackRegistered = true;
        }

        access.move(PlayAccess.Stage.LOGIN);
        message = "正在确认 TapTap 身份…";
        render();
        TapTapLogin.loginWithScopes(activity, new String[] { "basic_info" },
                new TapTapCallback<TapTapAccount>() {
                    @Override public void onSuccess(TapTapAccount account) {
                        handler.post(() -> {
                            // The stage check also drops a success that arrives after the flow
                            // left LOGIN.
                            if (disposed || current != request || access.stage() != PlayAccess.Stage.LOGIN) return;
                            // An open id is required because compliance startup is keyed by it; a
                            // null or empty id fails the attempt.
                            if (account == null || account.getOpenId() == null || account.getOpenId().isEmpty()) {
                                fail("未取得认证身份，请重新认证。");
                                return;
                            }
                            access.move(PlayAccess.Stage.CHECKING);
                            message = "正在确认实名认证与可玩时间…";
                            render();
                            // The outcome arrives asynchronously in complianceCallback.
                            TapTapCompliance.startup(activity, account.getOpenId());
                        });
                    }

                    @Override public void onFail(TapTapException ignored) {
                        handler.post(() -> {
                            if (disposed || current != request) return;
                            fail("TapTap 登录未完成，请检查网络及后台登录配置后重试。");
                        });
                    }

                    @Override public void onCancel() {
                        handler.post(() -> {
                            if (disposed || current != request) return;
                            fail("已取消认证。完成认证后才能进入游戏。");
                        });
                    }
                });
    }

    /**
     * Only the hint timer is removed; it is not reposted on resume.
     */
    void onPause() { handler.removeCallbacks(slowConnection); }

    void onResume() {
        // On return, access that was granted is revoked when the SDK no longer holds a current
        // account.
        if (disposed || !allowed() || TapTapLogin.getCurrentTapAccount() != null) return;
        fail("TapTap 登录已失效，请重新登录并完成认证。");
    }

    /**
     * disposed is set first so tasks already posted bail out, then all handler messages and
     * callbacks are removed; the gate cannot be reused afterwards.
     */
    void dispose() {
        disposed = true;
        request++;
        access.block();
        handler.removeCallbacksAndMessages(null);
        network.unregisterNetworkCallback(networkCallback);
        removeInitListener();
        if (callbackRegistered) TapTapCompliance.unregisterComplianceCallback(complianceCallback);
    }

    /**
     * Builds the notice dialog in code with the cover's label, button and dp helpers so it matches
     * the cover's styling.
     */
    private void showPrivacy() {
        ScrollView scroll = new ScrollView(activity);
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(cover.dp(24), cover.dp(24), cover.dp(24), cover.dp(8));
        TextView title = cover.label("隐私与认证说明", 20, AuthEntryView.INK);
        title.setGravity(Gravity.START);
        column.addView(title);
        TextView body = cover.label(
                "本游戏的剧情进度、玩家设定和结局记录保存在本机。TapTap 认证不创建新的游戏存档，也不上传这些剧情记录。\n\n"
                        + "为完成实名认证与防沉迷，本应用接入易玩（上海）网络科技有限公司提供的 TapTap SDK，使用基本账号标识、认证结果及防沉迷所需的游玩信息。SDK 会按其隐私政策处理系统版本、设备型号、CPU、内存、网络类型、AndroidID 等信息，用于身份认证、兼容性及服务运行。实名资料在 TapTap 的认证界面填写，本游戏不自行收集身份证号码。\n\n"
                        + "拒绝认证将无法进入游戏；可随时退出。清除应用数据或卸载可能删除本地存档。TapTap 账号与认证信息的管理方式见其隐私政策。\n\n"
                        + "达成成就时，本应用向 TapTap 上报对应成就编号及解锁状态，用于在 TapTap 账号下记录和展示成就；不会上传完整剧情存档或聊天内容。\n\n"
                        + "个人开发者：阿青\n联系邮箱：developer@mail.example",
                14,
                AuthEntryView.MUTED
        );
        body.setGravity(Gravity.START);
        body.setPadding(0, cover.dp(18), 0, cover.dp(16));
        column.addView(body);
        Button policy = cover.action(activity, "阅读完整隐私政策", true);
        policy.setOnClickListener(view -> openPolicy("https://campus-game.example/privacy.html"));
        column.addView(policy, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Button tapPolicy = cover.action(activity, "TapTap 隐私政策", false);
        tapPolicy.setOnClickListener(view -> openPolicy("https://developer.taptap.cn/docs/sdk/start/agreement/"));
        column.addView(tapPolicy, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        scroll.addView(column);
        AlertDialog dialog = new AlertDialog.Builder(activity, R.style.AuthNoticeDialog)
                .setView(scroll)
                .setPositiveButton("返回", null)
                .create();
        dialog.show();
        // The background is set after show(), and only when a window exists.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(
                    cover.surface(Color.rgb(29, 38, 33), Color.rgb(60, 72, 62), 22)
            );
        }
    }

    /**
     * If no app can handle the link, a dialog shows the address so the user can open it in a
     * browser.
     */
    private void openPolicy(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            new AlertDialog.Builder(activity, R.style.AuthNoticeDialog).setMessage("请使用浏览器打开隐私政策：\n" + url)
                    .setPositiveButton("返回", null).show();
        }
    }
}

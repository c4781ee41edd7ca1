/*
 * Builds a full-screen sign-in screen entirely in code. It has a gradient backdrop and a
 * width-capped scrolling column holding the titles, a panel with a status line, a primary login
 * button and a consent checkbox with two tappable links, and a secondary exit button. Only the
 * exit button and the two links are wired here, to the Runnables passed in. The status, login and
 * consent fields are left for outside code to set text on, attach a listener to and read. The
 * label, action, surface and dp helpers supply the shared styling and convert dp to pixels.
 */
package com.syvivan.simulator;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class AuthEntryView extends FrameLayout {
    static final int INK = Color.rgb(221, 224, 215);
    static final int MUTED = Color.rgb(164, 175, 165);
    static final int ACCENT = Color.rgb(135, 145, 129);
    final TextView status;
    final Button login;
    final CheckBox consent;

    AuthEntryView(Context context, Runnable openPolicy, Runnable openNotice, Runnable exitGame) {
        super(context);
        // Being clickable and focusable makes this overlay consume touches and focus, so taps on
        // empty areas do not reach views behind it.
        setClickable(true);
        setFocusable(true);
        setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{Color.rgb(39, 46, 41), Color.rgb(23, 30, 27), Color.rgb(12, 17, 18)}));

        ScrollView scroller = new ScrollView(context);
        // Fill-viewport lets the inner layout stretch to the screen height, which is what lets its
        // CENTER_VERTICAL gravity centre short content instead of pinning it to the top.
        scroller.setFillViewport(true);
        scroller.setClipToPadding(false);
        scroller.setVerticalScrollBarEnabled(false);
        scroller.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        // Caps the content column at 460dp wide.
        FrameLayout column = new FrameLayout(context) {
            @Override protected void onMeasure(int width, int height) {
                // Example: a 1080px-wide screen at density 3 gives dp(460) = 1380, so the column
                // uses 1080. A 2000px screen at density 2 gives 920, and Gravity.CENTER on the
                // outer view centres that 920px column.
                int preferred = Math.min(MeasureSpec.getSize(width), dp(460));
                super.onMeasure(MeasureSpec.makeMeasureSpec(preferred, MeasureSpec.EXACTLY), height);
            }
        };
        column.addView(scroller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(dp(28), dp(36), dp(28), dp(24));
        scroller.addView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        TextView kicker = label("ABNORMAL CAMPUS", 11, MUTED);
        kicker.setLetterSpacing(0.24f);
        layout.addView(kicker, spaced(0, 18));

        TextView title = label("异常校园", 38, INK);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        title.setLetterSpacing(0.1f);
        layout.addView(title, spaced(0, 0));

        TextView simulator = label("模拟器", 32, Color.rgb(187, 195, 184));
        simulator.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        simulator.setLetterSpacing(0.22f);
        layout.addView(simulator, spaced(4, 22));

        View rule = new View(context);
        rule.setBackgroundColor(Color.rgb(101, 116, 103));
        LinearLayout.LayoutParams ruleParams = new LinearLayout.LayoutParams(dp(36), dp(1));
        ruleParams.gravity = Gravity.CENTER_HORIZONTAL;
        ruleParams.bottomMargin = dp(42);
        layout.addView(rule, ruleParams);

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(20), dp(24), dp(20), dp(16));
        panel.setBackground(surface(Color.rgb(29, 38, 33), Color.rgb(60, 72, 62), 22));
        layout.addView(panel, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Starts empty. The polite live region makes accessibility services announce each later
        // text change without interrupting current speech.
        status = label("", 14, MUTED);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        panel.addView(status, spaced(0, 18));

        // No click listener is set here, so the owner of this view must attach the login handler
        // through this field.
        login = action(context, "TapTap 登录", true);
        panel.addView(login, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout legal = new LinearLayout(context);
        legal.setGravity(Gravity.CENTER_VERTICAL);
        // The checkbox has no listener of its own; callers read its checked state through the
        // consent field.
        consent = new CheckBox(context);
        consent.setContentDescription("同意隐私政策及认证说明");
        // A ColorStateList takes the first matching state set, so checked boxes get ACCENT and the
        // empty set catches every other state.
        consent.setButtonTintList(new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_checked}, new int[]{}},
                new int[]{ACCENT, Color.rgb(111, 127, 114)}));
        consent.setMinWidth(dp(48));
        consent.setMinHeight(dp(48));
        legal.addView(consent, new LinearLayout.LayoutParams(dp(48), LayoutParams.WRAP_CONTENT));
        TextView terms = label("", 12, MUTED);
        terms.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        terms.setMinHeight(dp(48));
        SpannableString legalText = new SpannableString("我已阅读并同意《隐私政策》及认证说明");
        link(legalText, "《隐私政策》", openPolicy);
        link(legalText, "认证说明", openNotice);
        terms.setText(legalText);
        // ClickableSpan.onClick only fires when the TextView has LinkMovementMethod. The
        // transparent highlight hides the tint that would otherwise flash over a tapped link.
        terms.setMovementMethod(LinkMovementMethod.getInstance());
        terms.setHighlightColor(Color.TRANSPARENT);
        // Zero width with weight 1 lets the terms text take whatever width the 48dp checkbox
        // leaves.
        legal.addView(terms, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        panel.addView(legal, spaced(10, 0));

        Button exit = action(context, "退出游戏", false);
        // Leaves through the supplied Runnable, so this view holds no reference to the activity.
        exit.setOnClickListener(view -> exitGame.run());
        layout.addView(exit, spaced(14, 0));
    }

    /**
     * Links only the first occurrence of text. The text must appear in value, because indexOf
     * returns -1 otherwise and setSpan rejects a negative start. updateDrawState replaces the
     * default link colour with underlined INK.
     */
    private void link(SpannableString value, String text, Runnable action) {
        int start = value.toString().indexOf(text);
        value.setSpan(new ClickableSpan() {
            @Override public void onClick(View view) { action.run(); }
            @Override public void updateDrawState(TextPaint paint) {
                paint.setColor(INK);
                paint.setUnderlineText(true);
            }
        }, start, start + text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Full-width, content-height params with top and bottom margins given in dp. For example,
     * spaced(4, 22) at density 2 gives margins of 8px and 44px.
     */
    private LinearLayout.LayoutParams spaced(int topDp, int bottomDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(0, dp(topDp), 0, dp(bottomDp));
        return params;
    }

    /**
     * setTextSize(int) is read as sp. Font padding is turned off so the stacked titles sit
     * tightly, and each wrapped line gets 5dp of extra spacing with a multiplier of 1.
     */
    TextView label(String value, int spSize, int color) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(spSize);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER);
        view.setIncludeFontPadding(false);
        view.setLineSpacing(dp(5), 1);
        return view;
    }

    /**
     * Primary buttons get an ACCENT fill with a translucent stroke and dark text. Secondary
     * buttons get a transparent face and MUTED text. Both get a 52dp minimum height and 12dp
     * padding.
     */
    Button action(Context context, String value, boolean primary) {
        Button button = new Button(context);
        button.setText(value);
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setLetterSpacing(0.04f);
        button.setMinHeight(dp(52));
        button.setMinimumHeight(dp(52));
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(dp(12), dp(12), dp(12), dp(12));
        // Removing the state list animator drops the theme's press elevation. Clearing the
        // background tint stops the theme from recolouring the custom drawable set below.
        button.setStateListAnimator(null);
        button.setBackgroundTintList(null);
        // Alpha 0x22 is 34 of 255, about 13% opacity, for the press ripple.
        ColorStateList ripple = ColorStateList.valueOf(0x227F9984);
        GradientDrawable face = surface(primary ? ACCENT : Color.TRANSPARENT, primary ? 0x55B1BBA9 : Color.TRANSPARENT, 12);
        button.setBackground(new RippleDrawable(ripple, face, null));
        // The negated state_enabled entry comes first, so a disabled button of either kind shows
        // the grey colour before the default entry can match.
        button.setTextColor(new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_enabled}, new int[]{}},
                new int[]{Color.rgb(74, 83, 74), primary ? Color.rgb(16, 23, 20) : MUTED}));
        return button;
    }

    /**
     * Rounded fill with an optional 1dp border. A transparent stroke colour skips the border
     * entirely, which is how secondary buttons end up borderless.
     */
    GradientDrawable surface(int fill, int stroke, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radiusDp));
        if (stroke != Color.TRANSPARENT) drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    /**
     * Rounds to the nearest pixel. For example, 28dp at density 2.75 gives 77.
     */
    int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}

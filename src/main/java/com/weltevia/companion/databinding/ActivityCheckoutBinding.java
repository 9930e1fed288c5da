package com.weltevia.companion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;

import com.weltevia.companion.R;

/**
 * Holds the toolbar, the progress bar and the checkout WebView; bind throws rather than leave any field null.
 */
public final class ActivityCheckoutBinding implements ViewBinding {
@NonNull
private final LinearLayout rootView;

@NonNull
public final ProgressBar progressBar;

@NonNull
public final MaterialToolbar toolbar;

@NonNull
public final WebView webviewCheckout;

private ActivityCheckoutBinding(@NonNull LinearLayout rootView, @NonNull ProgressBar progressBar,
    @NonNull MaterialToolbar toolbar, @NonNull WebView webviewCheckout) {
    this.rootView = rootView;
    this.progressBar = progressBar;
    this.toolbar = toolbar;
    this.webviewCheckout = webviewCheckout;
}

@Override
@NonNull
public LinearLayout getRoot() {
    return rootView;
}

@NonNull
public static ActivityCheckoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
}

@NonNull
public static ActivityCheckoutBinding inflate(@NonNull LayoutInflater inflater,
    @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_checkout, parent, false);
    if (attachToParent) {
        parent.addView(root);
    }
    return bind(root);
}

@NonNull
public static ActivityCheckoutBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first missing view.
    int id;
    missingId: {
        id = R.id.progress_bar;
        ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
        if (progressBar == null) {
            break missingId;
        }

        id = R.id.toolbar;
        MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
        if (toolbar == null) {
            break missingId;
        }

        id = R.id.webview_checkout;
        WebView webviewCheckout = ViewBindings.findChildViewById(rootView, id);
        if (webviewCheckout == null) {
            break missingId;
        }

        return new ActivityCheckoutBinding((LinearLayout) rootView, progressBar, toolbar,
            webviewCheckout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
}
}

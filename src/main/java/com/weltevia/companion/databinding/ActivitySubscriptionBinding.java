package com.weltevia.companion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;

import com.weltevia.companion.R;

/**
 * Holds the toolbar, the current plan line, the plan list, the billing button, the progress bar and the error text; bind throws rather than leave any field null.
 */
public final class ActivitySubscriptionBinding implements ViewBinding {
@NonNull
private final LinearLayout rootView;

@NonNull
public final Button buttonManageStripe;

@NonNull
public final ProgressBar progressBar;

@NonNull
public final RecyclerView recyclerPlans;

@NonNull
public final TextView textCurrentPlan;

@NonNull
public final TextView textError;

@NonNull
public final MaterialToolbar toolbar;

private ActivitySubscriptionBinding(@NonNull LinearLayout rootView,
    @NonNull Button buttonManageStripe, @NonNull ProgressBar progressBar,
    @NonNull RecyclerView recyclerPlans, @NonNull TextView textCurrentPlan,
    @NonNull TextView textError, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.buttonManageStripe = buttonManageStripe;
    this.progressBar = progressBar;
    this.recyclerPlans = recyclerPlans;
    this.textCurrentPlan = textCurrentPlan;
    this.textError = textError;
    this.toolbar = toolbar;
}

@Override
@NonNull
public LinearLayout getRoot() {
    return rootView;
}

@NonNull
public static ActivitySubscriptionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
}

@NonNull
public static ActivitySubscriptionBinding inflate(@NonNull LayoutInflater inflater,
    @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_subscription, parent, false);
    if (attachToParent) {
        parent.addView(root);
    }
    return bind(root);
}

@NonNull
public static ActivitySubscriptionBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first missing view.
    int id;
    missingId: {
        id = R.id.button_manage_stripe;
        Button buttonManageStripe = ViewBindings.findChildViewById(rootView, id);
        if (buttonManageStripe == null) {
            break missingId;
        }

        id = R.id.progress_bar;
        ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
        if (progressBar == null) {
            break missingId;
        }

        id = R.id.recycler_plans;
        RecyclerView recyclerPlans = ViewBindings.findChildViewById(rootView, id);
        if (recyclerPlans == null) {
            break missingId;
        }

        id = R.id.text_current_plan;
        TextView textCurrentPlan = ViewBindings.findChildViewById(rootView, id);
        if (textCurrentPlan == null) {
            break missingId;
        }

        id = R.id.text_error;
        TextView textError = ViewBindings.findChildViewById(rootView, id);
        if (textError == null) {
            break missingId;
        }

        id = R.id.toolbar;
        MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
        if (toolbar == null) {
            break missingId;
        }

        return new ActivitySubscriptionBinding((LinearLayout) rootView, buttonManageStripe,
            progressBar, recyclerPlans, textCurrentPlan, textError, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
}
}

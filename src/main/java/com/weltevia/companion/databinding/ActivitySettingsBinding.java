package com.weltevia.companion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;

import com.weltevia.companion.R;

/**
 * Holds the toolbar, the signed-in line and the two buttons; bind throws rather than leave any field null.
 */
public final class ActivitySettingsBinding implements ViewBinding {
@NonNull
private final LinearLayout rootView;

@NonNull
public final Button buttonSignOut;

@NonNull
public final Button buttonSubscription;

@NonNull
public final TextView textSignedInAs;

@NonNull
public final MaterialToolbar toolbar;

private ActivitySettingsBinding(@NonNull LinearLayout rootView, @NonNull Button buttonSignOut,
    @NonNull Button buttonSubscription, @NonNull TextView textSignedInAs,
    @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.buttonSignOut = buttonSignOut;
    this.buttonSubscription = buttonSubscription;
    this.textSignedInAs = textSignedInAs;
    this.toolbar = toolbar;
}

@Override
@NonNull
public LinearLayout getRoot() {
    return rootView;
}

@NonNull
public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
}

@NonNull
public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
    @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
        parent.addView(root);
    }
    return bind(root);
}

@NonNull
public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first missing view.
    int id;
    missingId: {
        id = R.id.button_sign_out;
        Button buttonSignOut = ViewBindings.findChildViewById(rootView, id);
        if (buttonSignOut == null) {
            break missingId;
        }

        id = R.id.button_subscription;
        Button buttonSubscription = ViewBindings.findChildViewById(rootView, id);
        if (buttonSubscription == null) {
            break missingId;
        }

        id = R.id.text_signed_in_as;
        TextView textSignedInAs = ViewBindings.findChildViewById(rootView, id);
        if (textSignedInAs == null) {
            break missingId;
        }

        id = R.id.toolbar;
        MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
        if (toolbar == null) {
            break missingId;
        }

        return new ActivitySettingsBinding((LinearLayout) rootView, buttonSignOut,
            buttonSubscription, textSignedInAs, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
}
}

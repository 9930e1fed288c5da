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
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import com.weltevia.companion.R;

/**
 * Holds the toolbar, the three step panels and the navigation buttons; bind throws rather than leave any field null.
 */
public final class ActivityOnboardingBinding implements ViewBinding {
@NonNull
private final LinearLayout rootView;

@NonNull
public final Button buttonGoogleSignIn;

@NonNull
public final Button buttonOpenAistudio;

@NonNull
public final Button buttonPasteApiKey;

@NonNull
public final Button buttonPrimary;

@NonNull
public final Button buttonRequestPermissions;

@NonNull
public final Button buttonSecondary;

@NonNull
public final Button buttonSkip;

@NonNull
public final TextInputEditText editApiKey;

@NonNull
public final TextInputLayout inputLayoutApiKey;

@NonNull
public final LinearLayout panelApiKey;

@NonNull
public final LinearLayout panelPermissions;

@NonNull
public final LinearLayout panelWelcome;

@NonNull
public final TextView stepIndicator;

@NonNull
public final MaterialToolbar toolbar;

private ActivityOnboardingBinding(@NonNull LinearLayout rootView,
    @NonNull Button buttonGoogleSignIn, @NonNull Button buttonOpenAistudio,
    @NonNull Button buttonPasteApiKey, @NonNull Button buttonPrimary,
    @NonNull Button buttonRequestPermissions, @NonNull Button buttonSecondary,
    @NonNull Button buttonSkip, @NonNull TextInputEditText editApiKey,
    @NonNull TextInputLayout inputLayoutApiKey, @NonNull LinearLayout panelApiKey,
    @NonNull LinearLayout panelPermissions, @NonNull LinearLayout panelWelcome,
    @NonNull TextView stepIndicator, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.buttonGoogleSignIn = buttonGoogleSignIn;
    this.buttonOpenAistudio = buttonOpenAistudio;
    this.buttonPasteApiKey = buttonPasteApiKey;
    this.buttonPrimary = buttonPrimary;
    this.buttonRequestPermissions = buttonRequestPermissions;
    this.buttonSecondary = buttonSecondary;
    this.buttonSkip = buttonSkip;
    this.editApiKey = editApiKey;
    this.inputLayoutApiKey = inputLayoutApiKey;
    this.panelApiKey = panelApiKey;
    this.panelPermissions = panelPermissions;
    this.panelWelcome = panelWelcome;
    this.stepIndicator = stepIndicator;
    this.toolbar = toolbar;
}

@Override
@NonNull
public LinearLayout getRoot() {
    return rootView;
}

@NonNull
public static ActivityOnboardingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
}

@NonNull
public static ActivityOnboardingBinding inflate(@NonNull LayoutInflater inflater,
    @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_onboarding, parent, false);
    if (attachToParent) {
        parent.addView(root);
    }
    return bind(root);
}

@NonNull
public static ActivityOnboardingBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first missing view.
    int id;
    missingId: {
        id = R.id.button_google_sign_in;
        Button buttonGoogleSignIn = ViewBindings.findChildViewById(rootView, id);
        if (buttonGoogleSignIn == null) {
            break missingId;
        }

        id = R.id.button_open_aistudio;
        Button buttonOpenAistudio = ViewBindings.findChildViewById(rootView, id);
        if (buttonOpenAistudio == null) {
            break missingId;
        }

        id = R.id.button_paste_api_key;
        Button buttonPasteApiKey = ViewBindings.findChildViewById(rootView, id);
        if (buttonPasteApiKey == null) {
            break missingId;
        }

        id = R.id.button_primary;
        Button buttonPrimary = ViewBindings.findChildViewById(rootView, id);
        if (buttonPrimary == null) {
            break missingId;
        }

        id = R.id.button_request_permissions;
        Button buttonRequestPermissions = ViewBindings.findChildViewById(rootView, id);
        if (buttonRequestPermissions == null) {
            break missingId;
        }

        id = R.id.button_secondary;
        Button buttonSecondary = ViewBindings.findChildViewById(rootView, id);
        if (buttonSecondary == null) {
            break missingId;
        }

        id = R.id.button_skip;
        Button buttonSkip = ViewBindings.findChildViewById(rootView, id);
        if (buttonSkip == null) {
            break missingId;
        }

        id = R.id.edit_api_key;
        TextInputEditText editApiKey = ViewBindings.findChildViewById(rootView, id);
        if (editApiKey == null) {
            break missingId;
        }

        id = R.id.input_layout_api_key;
        TextInputLayout inputLayoutApiKey = ViewBindings.findChildViewById(rootView, id);
        if (inputLayoutApiKey == null) {
            break missingId;
        }

        id = R.id.panel_api_key;
        LinearLayout panelApiKey = ViewBindings.findChildViewById(rootView, id);
        if (panelApiKey == null) {
            break missingId;
        }

        id = R.id.panel_permissions;
        LinearLayout panelPermissions = ViewBindings.findChildViewById(rootView, id);
        if (panelPermissions == null) {
            break missingId;
        }

        id = R.id.panel_welcome;
        LinearLayout panelWelcome = ViewBindings.findChildViewById(rootView, id);
        if (panelWelcome == null) {
            break missingId;
        }

        id = R.id.step_indicator;
        TextView stepIndicator = ViewBindings.findChildViewById(rootView, id);
        if (stepIndicator == null) {
            break missingId;
        }

        id = R.id.toolbar;
        MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
        if (toolbar == null) {
            break missingId;
        }

        return new ActivityOnboardingBinding((LinearLayout) rootView, buttonGoogleSignIn,
            buttonOpenAistudio, buttonPasteApiKey, buttonPrimary, buttonRequestPermissions,
            buttonSecondary, buttonSkip, editApiKey, inputLayoutApiKey, panelApiKey,
            panelPermissions, panelWelcome, stepIndicator, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
}
}

package com.weltevia.companion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.weltevia.companion.R;

/**
 * Holds the main screen's status, transcript and session controls; bind throws rather than leave any field null.
 */
public final class ActivityMainConnectedBinding implements ViewBinding {
@NonNull
private final LinearLayout rootView;

@NonNull
public final ProgressBar audioLevel;

@NonNull
public final Button buttonPressToTalk;

@NonNull
public final Button buttonSettings;

@NonNull
public final Button buttonStop;

@NonNull
public final Button buttonTestAudio;

@NonNull
public final ScrollView scrollTranscript;

@NonNull
public final TextView textStatus;

@NonNull
public final TextView textSubscriptionStatus;

@NonNull
public final TextView textTranscript;

@NonNull
public final TextView textUserInfo;

private ActivityMainConnectedBinding(@NonNull LinearLayout rootView,
    @NonNull ProgressBar audioLevel, @NonNull Button buttonPressToTalk,
    @NonNull Button buttonSettings, @NonNull Button buttonStop, @NonNull Button buttonTestAudio,
    @NonNull ScrollView scrollTranscript, @NonNull TextView textStatus,
    @NonNull TextView textSubscriptionStatus, @NonNull TextView textTranscript,
    @NonNull TextView textUserInfo) {
    this.rootView = rootView;
    this.audioLevel = audioLevel;
    this.buttonPressToTalk = buttonPressToTalk;
    this.buttonSettings = buttonSettings;
    this.buttonStop = buttonStop;
    this.buttonTestAudio = buttonTestAudio;
    this.scrollTranscript = scrollTranscript;
    this.textStatus = textStatus;
    this.textSubscriptionStatus = textSubscriptionStatus;
    this.textTranscript = textTranscript;
    this.textUserInfo = textUserInfo;
}

@Override
@NonNull
public LinearLayout getRoot() {
    return rootView;
}

@NonNull
public static ActivityMainConnectedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
}

@NonNull
public static ActivityMainConnectedBinding inflate(@NonNull LayoutInflater inflater,
    @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_main_connected, parent, false);
    if (attachToParent) {
        parent.addView(root);
    }
    return bind(root);
}

@NonNull
public static ActivityMainConnectedBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first missing view.
    int id;
    missingId: {
        id = R.id.audio_level;
        ProgressBar audioLevel = ViewBindings.findChildViewById(rootView, id);
        if (audioLevel == null) {
            break missingId;
        }

        id = R.id.button_press_to_talk;
        Button buttonPressToTalk = ViewBindings.findChildViewById(rootView, id);
        if (buttonPressToTalk == null) {
            break missingId;
        }

        id = R.id.button_settings;
        Button buttonSettings = ViewBindings.findChildViewById(rootView, id);
        if (buttonSettings == null) {
            break missingId;
        }

        id = R.id.button_stop;
        Button buttonStop = ViewBindings.findChildViewById(rootView, id);
        if (buttonStop == null) {
            break missingId;
        }

        id = R.id.button_test_audio;
        Button buttonTestAudio = ViewBindings.findChildViewById(rootView, id);
        if (buttonTestAudio == null) {
            break missingId;
        }

        id = R.id.scroll_transcript;
        ScrollView scrollTranscript = ViewBindings.findChildViewById(rootView, id);
        if (scrollTranscript == null) {
            break missingId;
        }

        id = R.id.text_status;
        TextView textStatus = ViewBindings.findChildViewById(rootView, id);
        if (textStatus == null) {
            break missingId;
        }

        id = R.id.text_subscription_status;
        TextView textSubscriptionStatus = ViewBindings.findChildViewById(rootView, id);
        if (textSubscriptionStatus == null) {
            break missingId;
        }

        id = R.id.text_transcript;
        TextView textTranscript = ViewBindings.findChildViewById(rootView, id);
        if (textTranscript == null) {
            break missingId;
        }

        id = R.id.text_user_info;
        TextView textUserInfo = ViewBindings.findChildViewById(rootView, id);
        if (textUserInfo == null) {
            break missingId;
        }

        return new ActivityMainConnectedBinding((LinearLayout) rootView, audioLevel,
            buttonPressToTalk, buttonSettings, buttonStop, buttonTestAudio, scrollTranscript,
            textStatus, textSubscriptionStatus, textTranscript, textUserInfo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
}
}

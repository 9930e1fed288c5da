/*
 * Binds the item_plan layout's views to typed fields. inflate builds the view tree from that
 * layout and passes it to bind. bind looks up the four text views by ID under the root card and
 * builds the binding. The root view serves as both rootView and cardPlan. A missing child view
 * ends binding with an exception naming its resource ID.
 */
package com.weltevia.companion.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.weltevia.companion.R;

public final class ItemPlanBinding implements ViewBinding {
@NonNull
private final MaterialCardView rootView;

@NonNull
public final MaterialCardView cardPlan;

@NonNull
public final TextView textPlanBadge;

@NonNull
public final TextView textPlanDescription;

@NonNull
public final TextView textPlanName;

@NonNull
public final TextView textPlanPrice;

private ItemPlanBinding(@NonNull MaterialCardView rootView, @NonNull MaterialCardView cardPlan,
    @NonNull TextView textPlanBadge, @NonNull TextView textPlanDescription,
    @NonNull TextView textPlanName, @NonNull TextView textPlanPrice) {
    this.rootView = rootView;
    this.cardPlan = cardPlan;
    this.textPlanBadge = textPlanBadge;
    this.textPlanDescription = textPlanDescription;
    this.textPlanName = textPlanName;
    this.textPlanPrice = textPlanPrice;
}

@Override
@NonNull
public MaterialCardView getRoot() {
    return rootView;
}

@NonNull
public static ItemPlanBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater cannot resolve the root's layout params against a container,
    // and nothing is attached.
    return inflate(inflater, null, false);
}

@NonNull
public static ItemPlanBinding inflate(@NonNull LayoutInflater inflater,
    @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attaching off so that the root, not the parent, is returned. When attaching is
    // requested, the root is added afterwards, which needs a non-null parent.
    View root = inflater.inflate(R.layout.item_plan, parent, false);
    if (attachToParent) {
        parent.addView(root);
    }
    return bind(root);
}

@NonNull
public static ItemPlanBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first missing view.
    int id;
    missingId: {
        // The root is cast directly, so a root that is not a MaterialCardView causes a
        // ClassCastException here.
        MaterialCardView cardPlan = (MaterialCardView) rootView;

        // Setting id before each lookup keeps the ID of the view that failed. The checks run in
        // the order badge, description, name, price.
        id = R.id.text_plan_badge;
        TextView textPlanBadge = ViewBindings.findChildViewById(rootView, id);
        if (textPlanBadge == null) {
            break missingId;
        }

        id = R.id.text_plan_description;
        TextView textPlanDescription = ViewBindings.findChildViewById(rootView, id);
        if (textPlanDescription == null) {
            break missingId;
        }

        id = R.id.text_plan_name;
        TextView textPlanName = ViewBindings.findChildViewById(rootView, id);
        if (textPlanName == null) {
            break missingId;
        }

        id = R.id.text_plan_price;
        TextView textPlanPrice = ViewBindings.findChildViewById(rootView, id);
        if (textPlanPrice == null) {
            break missingId;
        }

        return new ItemPlanBinding((MaterialCardView) rootView, cardPlan, textPlanBadge,
            textPlanDescription, textPlanName, textPlanPrice);
    }
    // Turns the numeric ID into its full resource name for a readable message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
}
}

package com.ralrorix.android.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralrorix.android.R;
import com.ralrorix.android.activity.BaseActivity;
import com.ralrorix.android.utils.IntentHelper;
import com.ralrorix.android.utils.PreferenceManager;

/**
 * Card inviting the user to go premium. Its texts come from the layout; premium users do not see
 * it.
 */
public class PremiumPromoHolder extends RecyclerView.ViewHolder {

    private TextView tvAction;

    private PremiumPromoHolder(View view) {
        super(view);
        tvAction = view.findViewById(R.id.tv_action);
    }

    public static PremiumPromoHolder create(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.holder_premium_promo, parent, false);
        return new PremiumPromoHolder(view);
    }

    /**
     * The context must be a BaseActivity, because the premium screen is opened from it. Signed-out
     * users are sent to sign in first, as on the other premium cards.
     */
    public void bind(Context context) {
        if (PreferenceManager.getPremiumState()) {
            itemView.setVisibility(View.GONE);
        } else {
            itemView.setVisibility(View.VISIBLE);
        }
        tvAction.setOnClickListener(view -> {
            if (PreferenceManager.isUserLoggedIn()) {
                if (!PreferenceManager.getPremiumState()) {
                    IntentHelper.openPremiumScreen((BaseActivity) context, "Album");
                }
            } else {
                IntentHelper.openSignInScreen(context);
            }
        });
    }
}

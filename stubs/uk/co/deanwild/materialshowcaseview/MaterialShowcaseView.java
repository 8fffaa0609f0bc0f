// Stand-in for the MaterialShowcaseView library (not available here): Builder.show() lays a dark
// semi-transparent overlay with the title, the content text and a dismiss button over the
// activity's window; clicking the button removes it. The target and shape padding are kept but
// no spotlight is drawn.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MaterialShowcaseView extends FrameLayout {
    private static final int DEFAULT_MASK_COLOUR = 0xDD000000;

    private View target;
    private int shapePadding;
    private CharSequence titleText;
    private CharSequence contentText;
    private CharSequence dismissText;
    private int maskColour = DEFAULT_MASK_COLOUR;

    public MaterialShowcaseView(Context context) {
        super(context);
    }

    private void build() {
        setBackgroundColor(maskColour);
        setClickable(true); // the overlay swallows touches meant for the views below
        int pad = dp(24);

        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        column.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(getContext());
        title.setText(titleText);
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setGravity(Gravity.CENTER);
        column.addView(title);

        TextView content = new TextView(getContext());
        content.setText(contentText);
        content.setTextColor(0xFFEEEEEE);
        content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        content.setGravity(Gravity.CENTER);
        content.setPadding(0, dp(12), 0, dp(12));
        column.addView(content);

        Button dismiss = new Button(getContext());
        dismiss.setText(dismissText);
        dismiss.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewGroup parent = (ViewGroup) getParent();
                if (parent != null) {
                    parent.removeView(MaterialShowcaseView.this);
                }
            }
        });
        column.addView(dismiss, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        addView(column, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public static class Builder {
        private final Activity activity;
        private final MaterialShowcaseView view;

        public Builder(Activity activity) {
            this.activity = activity;
            this.view = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            view.target = target;
            return this;
        }

        public Builder setShapePadding(int padding) {
            view.shapePadding = padding;
            return this;
        }

        public Builder setDismissText(CharSequence text) {
            view.dismissText = text;
            return this;
        }

        public Builder setContentText(CharSequence text) {
            view.contentText = text;
            return this;
        }

        public Builder setTitleText(CharSequence text) {
            view.titleText = text;
            return this;
        }

        /** A colour value (ARGB) for the overlay, used as given. */
        public Builder setMaskColour(int colour) {
            view.maskColour = colour;
            return this;
        }

        /** Adds the overlay to the activity's decor view; does nothing if the activity is gone. */
        public MaterialShowcaseView show() {
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return view;
            }
            // The overlay appears at once; the MaterialShowcaseView library fades its showcase in
            // by default, and this stub has no animation.
            view.build();
            ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
            decor.addView(view, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return view;
        }
    }
}

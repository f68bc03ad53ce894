/*
 * A single-column ListView backed by one ArrayAdapter of SimpleCards. add, remove and getCard pass
 * straight through to that adapter. Each getView inflates the card's own layout, casts its root to
 * CardItemView, calls build and then plays the slide-in animation if SWING_BOTTOM_IN is set.
 */
package com.peldavan.materialList.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.peldavan.materialList.cards.SimpleCard;
import com.peldavan.materialList.model.CardItemView;
import com.peldavan.materialList.sampleCards.R;

/**
 * A list of cards: each card is shown by the item view at the root of its layout.
 */
public class MaterialStaggeredGridView extends ListView implements IMaterialView {

    private final MaterialListAdapter adapter;
    private CardAnimation cardAnimation;

    public MaterialStaggeredGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        adapter = new MaterialListAdapter(context);
        setAdapter(adapter);
        // With a null divider, rows touch unless the card layouts add their own margins.
        setDivider(null);
    }

    @Override
    public void setCardAnimation(CardAnimation animation) {
        cardAnimation = animation;
    }

    @Override
    public MaterialListAdapter getAdapter() {
        return adapter;
    }

    public void add(SimpleCard card) {
        adapter.add(card);
    }

    public void remove(SimpleCard card) {
        adapter.remove(card);
    }

    public SimpleCard getCard(int position) {
        return adapter.getItem(position);
    }

    /**
     * Needed after a card's fields change in place, because ArrayAdapter already notifies on add
     * and remove.
     */
    public void notifyDataSetChanged() {
        adapter.notifyDataSetChanged();
    }

    public class MaterialListAdapter extends ArrayAdapter<SimpleCard> {

        MaterialListAdapter(Context context) {
            // Resource 0 is never inflated, because getView inflates each card's own layout.
            super(context, 0);
        }

        @Override
        @SuppressWarnings("unchecked")
        public View getView(int position, View convertView, ViewGroup parent) {
            SimpleCard card = getItem(position);
            // convertView is ignored, so every call inflates a fresh view. That lets each row use
            // a different layout without view types. The cast throws if the layout's root is not a
            // CardItemView.
            CardItemView<SimpleCard> view = (CardItemView<SimpleCard>) LayoutInflater.from(getContext())
                    .inflate(card.getLayout(), parent, false);
            view.build(card);
            if (cardAnimation == CardAnimation.SWING_BOTTOM_IN) {
                // The animation is loaded and started on every getView, so a card scrolled back
                // into view plays it again.
                view.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.abc_slide_in_bottom));
            }
            return view;
        }
    }
}

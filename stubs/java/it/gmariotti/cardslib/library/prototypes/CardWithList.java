/*
 * Stand-in for the card library's CardWithList: a card whose header and rows the subclass builds;
 * each row is inflated from getChildLayoutId(), bound in a(ListObject, View) and sends its taps to
 * its own listener.
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.List;

public abstract class CardWithList extends Card {
    private List<ListObject> children;

    public CardWithList(Context context) {
        super(context);
    }

    /** Builds the header, the card's settings and its rows. */
    public void A() {
        header = initCardHeader();
        initCard();
        children = initChildren();
    }

    protected abstract CardHeader initCardHeader();

    protected abstract void initCard();

    protected abstract List<ListObject> initChildren();

    public abstract View a(ListObject object, View convertView);

    public abstract int getChildLayoutId();

    @Override
    public void fill(ViewGroup cardView) {
        super.fill(cardView);
        for (final ListObject child : children) {
            View row = a(child, LayoutInflater.from(getContext()).inflate(getChildLayoutId(), cardView, false));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (child.listener != null) {
                        child.listener.a(child);
                    }
                }
            });
            // Rows are added straight to the card view after the header, not into a list view
            // inside the card as in the library.
            cardView.addView(row);
        }
    }

    public static class ListObject {
        private OnItemClickListener listener;

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }
    }

    /** A row of the given card. */
    public static class DefaultListObject extends ListObject {
        /**
         * The parent card is ignored here; the library's list object keeps it.
         */
        public DefaultListObject(Card parentCard) {
        }
    }

    public interface OnItemClickListener {
        void a(ListObject object);
    }
}

/*
 * Stand-in for the card library's Card (no registry serves the library): a card with an optional
 * header, built into a CardViewNative. Only the members that the app calls.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Card {
    private final Context context;
    protected CardHeader header;
    // Whether the card itself, beside its rows, takes taps.
    protected boolean clickable = true;

    public Card(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void a(boolean clickable) {
        this.clickable = clickable;
    }

    /** Inflates the card's views into the card view. */
    public void fill(ViewGroup cardView) {
        cardView.setClickable(clickable);
        // Only the header is built here; the library's card also shows inner content and a
        // thumbnail.
        if (header != null) {
            View view = LayoutInflater.from(context).inflate(header.layoutId, cardView, false);
            header.a(view);
            cardView.addView(view);
        }
    }
}

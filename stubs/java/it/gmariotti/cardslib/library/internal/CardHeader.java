/*
 * Stand-in for the card library's CardHeader: a header layout that the subclass binds in a(View).
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;

public abstract class CardHeader {
    final int layoutId;
    protected String mTitle;

    public CardHeader(Context context, int layoutId) {
        // The context is ignored; the library's header keeps it.
        this.layoutId = layoutId;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /** Binds the inflated header layout. */
    public abstract void a(View view);
}

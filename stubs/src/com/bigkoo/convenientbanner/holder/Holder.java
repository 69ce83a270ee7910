// Stand-in for the ConvenientBanner library: only the members this app calls; a plain ViewPager
// banner.
package com.bigkoo.convenientbanner.holder;

import android.content.Context;
import android.view.View;

/**
 * Makes and fills the view of one banner page.
 */
public interface Holder<T> {

    /** Creates the page's view. */
    View createView(Context context);

    /** Shows data, the item at position, in the view from createView. */
    void updateUI(Context context, int position, T data);
}

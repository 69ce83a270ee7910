// Stand-in for the ConvenientBanner library: only the members this app calls; a plain ViewPager
// banner.
package com.bigkoo.convenientbanner.holder;

/**
 * Gives the banner a new Holder for each page it builds.
 */
public interface CBViewHolderCreator<H extends Holder<?>> {

    H createHolder();
}

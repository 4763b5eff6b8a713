// Stand-in for PageIndicatorView's AnimationType: how the selected dot moves to a new page.
package com.rd.animation.type;

/**
 * The library's enum has more types, such as WORM and SLIDE.
 */
public enum AnimationType {
    /** The selected dot jumps to the new page at once. */
    NONE,
    /** The selected dot slides to the new page while dropping in from the top. */
    DROP
}

/*
 * Declares the guide's pages, each a header string, a subhead string and an image drawable;
 * declaration order is page order, and all three use the same image.
 */
package flipboard.activities

import flipboard.app.R

/** The onboarding guide's pages, in order. */
enum class GuidePage(val headerTextResId: Int, val subheadTextResId: Int, val imageDrawableResId: Int) {
    FOLLOW(R.string.guide_follow_header, R.string.guide_follow_subhead, R.drawable.guide_page_image),
    FLIP(R.string.guide_flip_header, R.string.guide_flip_subhead, R.drawable.guide_page_image),
    SAVE(R.string.guide_save_header, R.string.guide_save_subhead, R.drawable.guide_page_image)
}

package com.rd.pageindicatorview;

public final class R {
  private R() {}

  public static final class attr {
    /**
     * Duration in milliseconds of each animation bounce
     */
    public static final int piv_animationDuration = 2130968985;
    /**
     * Animation type of pager view. Use one of the static attributes  as input
     */
    public static final int piv_animationType = 2130968986;
    /**
     * Enable PageIndicatorView visibility when only one page is presented. Use one of the static attributes  as input
     */
    public static final int piv_autoVisibility = 2130968987;
    /**
     * Number of pager total items
     */
    public static final int piv_count = 2130968988;
    /**
     * Enables dynamic count depending on position in ViewPager. Use one of the static attributes as input
     */
    public static final int piv_dynamicCount = 2130968989;
    /**
     * Enables animation during scroll of ViewPager
     */
    public static final int piv_interactiveAnimation = 2130968990;
    /**
     * Horizontal or Vertical orientation for the indicators
     */
    public static final int piv_orientation = 2130968991;
    /**
     * Padding between indicator items
     */
    public static final int piv_padding = 2130968992;
    /**
     * Indicator reference radius
     */
    public static final int piv_radius = 2130968993;
    /**
     * This property is used for displaying indicators from left to right or opposite
     */
    public static final int piv_rtl_mode = 2130968994;
    /**
     * Set scale factor between [0f - 1f] for scale animation
     */
    public static final int piv_scaleFactor = 2130968995;
    /**
     * ID of Pager item position which is always selected
     */
    public static final int piv_select = 2130968996;
    /**
     * ARGB Color of the selected pager item
     */
    public static final int piv_selectedColor = 2130968997;
    /**
     * Float value of stroke width between [0 - VALUE] depending on your indicator radius
     */
    public static final int piv_strokeWidth = 2130968998;
    /**
     * ARGB Color of the unselected pager items
     */
    public static final int piv_unselectedColor = 2130968999;
    /**
     * ViewPager ID
     */
    public static final int piv_viewPager = 2130969000;

    private attr() {}
  }

  public static final class id {
    public static final int auto = 2131296323;
    public static final int color = 2131296376;
    public static final int drop = 2131296436;
    public static final int fill = 2131296482;
    public static final int horizontal = 2131296498;
    public static final int none = 2131296582;
    public static final int off = 2131296588;
    public static final int on = 2131296589;
    public static final int scale = 2131296633;
    public static final int slide = 2131296662;
    public static final int swap = 2131296690;
    public static final int thinWorm = 2131296778;
    public static final int vertical = 2131296830;
    public static final int worm = 2131296854;

    private id() {}
  }

  public static final class styleable {
    /**
     * Index of each attribute within the PageIndicatorView array
     */
    public static final int PageIndicatorView_piv_animationDuration = 0;
    public static final int PageIndicatorView_piv_animationType = 1;
    public static final int PageIndicatorView_piv_autoVisibility = 2;
    public static final int PageIndicatorView_piv_count = 3;
    public static final int PageIndicatorView_piv_dynamicCount = 4;
    public static final int PageIndicatorView_piv_interactiveAnimation = 5;
    public static final int PageIndicatorView_piv_orientation = 6;
    public static final int PageIndicatorView_piv_padding = 7;
    public static final int PageIndicatorView_piv_radius = 8;
    public static final int PageIndicatorView_piv_rtl_mode = 9;
    public static final int PageIndicatorView_piv_scaleFactor = 10;
    public static final int PageIndicatorView_piv_select = 11;
    public static final int PageIndicatorView_piv_selectedColor = 12;
    public static final int PageIndicatorView_piv_strokeWidth = 13;
    public static final int PageIndicatorView_piv_unselectedColor = 14;
    public static final int PageIndicatorView_piv_viewPager = 15;
    /**
     * Attributes that can be used with a PageIndicatorView.
     * <p>
     * Includes the following attributes:</p>
     * <table>
    <colgroup align="left" />
    <colgroup align="left" />
    <tr><th>Attribute</th><th>Description</th></tr>
    <tr><td><code>{@link #PageIndicatorView_piv_animationDuration Duration in milliseconds of each animation bounce}</code></td><td></td></tr>
    <tr><td><code>{@link #PageIndicatorView_piv_animationType Animation type of pager view}</code></td><td></td></tr>
    <tr><td><code>{@link #PageIndicatorView_piv_autoVisibility Enable PageIndicatorView visibility when only one page is presented}</code></td><td></td></tr>
    <tr><td><code>{@link #PageIndicatorView_piv_count Number of pager total items}</code></td><td></td></tr>
    <tr><td><code>{@link #PageIndicatorView_piv_dynamicCount Enables dynamic count depending on position in ViewPager}</code></td><td></td></tr>
    <tr><td><code>{@link #PageIndicatorView_piv_interactiveAnimation Enables animation during scroll of ViewPager}</code></td><td></td></tr>
    <tr><td><code>{@link #PageIndicatorView_piv_orientation Horizontal or Vertical orientation for the indicators}</code></td><td></td></tr>
    <tr><td><code>{@link #PageIndicatorView_piv_padding Padding between indicator items}</code></td><td></td></tr>
    <tr><td><code>{@link #PageIndicatorView_piv_radius Indicator reference radius}</code></td><td></td></tr>
    <tr><td><code>{@link #PageIndicatorView_piv_rtl_mode This property is used for displaying indicators from left to right or opposite}</code></td><td></td></tr>
    <tr><td><code>{@link #PageIndicatorView_piv_scaleFactor Set scale factor between [0f - 1f] for scale animation}</code></td><td></td></tr>
    <tr><td><code>{@link #PageIndicatorView_piv_select ID of Pager item position which is always selected}</code></td><td></td></tr>
    <tr><td><code>{@link #PageIndicatorView_piv_selectedColor ARGB Color of the selected pager item}</code></td><td></td></tr>
    <tr><td><code>{@link #PageIndicatorView_piv_strokeWidth Float value of stroke width between [0 - VALUE] depending on your indicator radius}</code></td><td></td></tr>
    <tr><td><code>{@link #PageIndicatorView_piv_unselectedColor ARGB Color of the unselected pager items}</code></td><td></td></tr>
    <tr><td><code>{@link #PageIndicatorView_piv_viewPager ViewPager ID}</code></td><td></td></tr>
    </table>
     *
     * @see #PageIndicatorView_piv_animationDuration
     * @see #PageIndicatorView_piv_animationType
     * @see #PageIndicatorView_piv_autoVisibility
     * @see #PageIndicatorView_piv_count
     * @see #PageIndicatorView_piv_dynamicCount
     * @see #PageIndicatorView_piv_interactiveAnimation
     * @see #PageIndicatorView_piv_orientation
     * @see #PageIndicatorView_piv_padding
     * @see #PageIndicatorView_piv_radius
     * @see #PageIndicatorView_piv_rtl_mode
     * @see #PageIndicatorView_piv_scaleFactor
     * @see #PageIndicatorView_piv_select
     * @see #PageIndicatorView_piv_selectedColor
     * @see #PageIndicatorView_piv_strokeWidth
     * @see #PageIndicatorView_piv_unselectedColor
     * @see #PageIndicatorView_piv_viewPager
     */
    public static final int[] PageIndicatorView = {
      0x7f040199, 0x7f04019a, 0x7f04019b, 0x7f04019c,
      0x7f04019d, 0x7f04019e, 0x7f04019f, 0x7f0401a0,
      0x7f0401a1, 0x7f0401a2, 0x7f0401a3, 0x7f0401a4,
      0x7f0401a5, 0x7f0401a6, 0x7f0401a7, 0x7f0401a8
    };

    private styleable() {}
  }
}

/*
 * Checks CreatorAbsScrollView, the pager view creator, inside a MainActivity started with given
 * parms. It covers page list building, actions run when a page appears, edge drags, pager moves
 * driven by device status, and how a resize of the root layout reaches the tabs, the pager and its
 * pages. Each test starts a fresh activity and builds pagers into its root layout. It then drives
 * ViewPager and the main looper by hand and reads the pager's fields or the saved config.
 */
package com.mivenex.ViewCreator;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

import com.flyco.tablayout.SlidingTabLayout;
import com.mivenex.Activity.MainActivity;
import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PagerTest {
    MainActivity act;
    MyRelativeLayout layout;
    View menu;

    /**
     * The root layout is the first child of the content frame. Its last child is treated as the
     * side menu that leftMenu drags show and hide.
     */
    void start(String parms) {
        act = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("parms", parms)).setup().get();
        layout = (MyRelativeLayout) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
        menu = layout.getChildAt(layout.getChildCount() - 1);
    }

    /** Builds a pager node into the started activity's layout, as ConfigActivity does. */
    CreatorAbsScrollView build(int vid, String json, String widget) {
        // The creator joins its view id's list before create, so lookups by id and bindings
        // between pagers can find it. Each pager gets a 300 by 400 frame at scale 1.
        CreatorAbsScrollView c = (CreatorAbsScrollView) ViewHelper.newViewCreator("AbsScrollView", new TreeNode(widget));
        ViewHelper.getViewList(vid).add(c);
        c.create(vid, layout, new TreeNode(json), new Rect(0, 0, 300, 400), 1f);
        return c;
    }

    static final String PAGE = "{'type':'AbsScrollView'}";

    /**
     * For example, pages(3) gives 'items':[P,P,P], with P the plain page, ready to embed in an
     * outer object.
     */
    static String pages(int n) {
        StringBuilder s = new StringBuilder("'items':[" + PAGE);
        for (int i = 1; i < n; i++) s.append(",").append(PAGE);
        return s.append("]").toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mainScreenShowsTabsAndPicksPages() {
        // tabidx '1' selects the second of the two tabs.
        start("{'tabidx':'1'}");
        SlidingTabLayout tabs = act.findViewById(R.id.tl_1);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Fan", tabs.getTitleView(0).getText().toString());
        assertEquals("Settings", tabs.getTitleView(1).getText().toString());
        assertEquals(1, tabs.getCurrentTab());

        // Four items are given, but the unknown type Nope is dropped, leaving three pages. defidx
        // 2 picks the last page, and rate 0.5 halves the first page's width while the others keep
        // 1.
        CreatorAbsScrollView p = build(ViewHelper.getViewId(),
                "{'defidx':'2','items':[{'type':'AbsScrollView','rate':'0.5'},{'type':'Nope'},"
                        + PAGE + "," + PAGE + "]}", "{}");
        assertEquals(3, p._pagerAdapter.getCount());
        assertEquals(2, p._pager.getCurrentItem());
        assertEquals(0.5f, p._pagerAdapter.getPageWidth(0), 0);
        assertEquals(1f, p._pagerAdapter.getPageWidth(1), 0);
    }

    @Test
    public void didAppearRunsOncePerPageAndBindMovesTheOtherPager() {
        start("{}");
        // Device t1 is current with an empty MAC. The flip action, a BleDebug command, writes
        // config.setting.btble, which the test reads to see whether flip ran.
        DataHelper.setcfg("tid", "t1");
        DataHelper.setcfg("devs.t1.btmac", "");
        int vid = ViewHelper.getViewId();
        String flip = "{'actions':{'flip':{'cmd':'BleDebug','check':'blesw'}}}";
        CreatorAbsScrollView p = build(vid, "{'bind':'other','items':[" + PAGE + ",{'type':'AbsScrollView','didAppear':'flip'},"
                + "{'type':'AbsScrollView','new_vid':'1','didAppear':'flip'}]}", flip);
        // other gets its id only after p is built, so p's bind to 'other' is resolved when p's
        // page changes, not at build time.
        CreatorAbsScrollView other = build(vid, "{" + pages(3) + "}", "{}");
        other.setId("other");
        assertEquals("1", DataHelper.getcfg("config.setting.btble"));
        // Showing page 2 runs its didAppear and moves the bound pager to the same index. Coming
        // back to page 2 later must leave the setting at 0.
        p._pager.setCurrentItem(2);
        assertEquals("0", DataHelper.getcfg("config.setting.btble"));
        assertEquals(2, other._pager.getCurrentItem());
        p._pager.setCurrentItem(1);
        p._pager.setCurrentItem(2);
        assertEquals("0", DataHelper.getcfg("config.setting.btble"));
    }

    /**
     * Calls ViewPager's private setScrollState with each state in turn, using ViewPager's codes (1
     * dragging, 2 settling, 0 idle), to fake a drag without touch events.
     */
    static void scroll(ViewPager pager, int... states) throws Exception {
        Method m = ViewPager.class.getDeclaredMethod("setScrollState", int.class);
        m.setAccessible(true);
        for (int s : states) m.invoke(pager, s);
    }

    @Test
    public void dragReleasedAtAnEdgeRunsItsAction() throws Exception {
        start("{}");
        String flip = "{'cmd':'BleDebug','check':'blesw'}";
        CreatorAbsScrollView p = build(ViewHelper.getViewId(),
                "{'rightPush':'1','rightAction':" + flip + ",'leftMenu':'1'," + pages(3) + "}", "{}");
        // On the last page, a drag that ends idle without settling counts as a push past the right
        // edge and runs rightAction. A drag that settles runs nothing.
        p._pager.setCurrentItem(2);
        scroll(p._pager, 1, 0);
        assertEquals("1", DataHelper.getcfg("config.setting.btble"));
        scroll(p._pager, 1, 2, 0);
        assertEquals("1", DataHelper.getcfg("config.setting.btble"));

        // On page 0 with leftMenu, an edge drag shows the menu and the next drag hides it.
        p._pager.setCurrentItem(0);
        scroll(p._pager, 1, 0);
        assertEquals(View.VISIBLE, menu.getVisibility());
        scroll(p._pager, 1);
        assertEquals(View.GONE, menu.getVisibility());

        // With leftPush and leftMenu both set, the edge drag runs leftAction and the menu stays
        // hidden.
        CreatorAbsScrollView left = build(ViewHelper.getViewId(),
                "{'leftPush':'1','leftAction':" + flip + ",'leftMenu':'1'," + pages(2) + "}", "{}");
        scroll(left._pager, 1, 0);
        assertEquals("0", DataHelper.getcfg("config.setting.btble"));
        assertEquals(View.GONE, menu.getVisibility());
    }

    @Test
    public void deviceStatusMovesThePager() {
        start("{}");
        // Each status key names the page to show: dorlock 1, engon 2, engoff 0, trunkidx 3, dor_l
        // 4, dor_r 5.
        CreatorAbsScrollView p = build(ViewHelper.getViewId(), "{'dorlock':'1','engon':'2','engoff':'0','trunkidx':'3',"
                + "'dor_l':'4','dor_r':'5'," + pages(6) + "}", "{}");
        TreeNode tab = new TreeNode("{'sys_tabidx':'3'}");
        // Before any device is current, a sys_tabidx of 3 is expected to leave the pager on page
        // 0. The same node moves it to 3 at the end.
        p.updateField(tab);
        assertEquals(0, p._pager.getCurrentItem());

        DataHelper.setcfg("tid", "t1");
        DataHelper.setcfg("devs.t1.lloc.dorst", "1");
        p.updateField(new TreeNode());
        assertEquals(1, p._pager.getCurrentItem());
        // A page chosen by hand survives an update whose status is unchanged. Each step below sets
        // one key, for example eng 1, which shows page 2 (engon).
        p._pager.setCurrentItem(5);
        p.updateField(new TreeNode());
        assertEquals(5, p._pager.getCurrentItem());
        // Each row holds a status key, its new value and the expected page. dor_lb and dor_rf land
        // on the dor_l and dor_r pages.
        String[][] steps = {{"eng", "1", "2"}, {"eng", "0", "0"}, {"trunk", "1", "3"}, {"dor_lb", "1", "4"}, {"dor_rf", "1", "5"}};
        for (String[] s : steps) {
            DataHelper.setcfg("devs.t1.lloc." + s[0], s[1]);
            p.updateField(new TreeNode());
            assertEquals(s[0], Integer.parseInt(s[2]), p._pager.getCurrentItem());
        }
        p.updateField(tab);
        assertEquals(3, p._pager.getCurrentItem());
    }

    @Test
    public void resizeRelaysTheTabsPagerAndPages() {
        start("{}");
        layout.setLayoutParams(new FrameLayout.LayoutParams(200, 300));
        idle();
        View tabs = act.findViewById(R.id.tl_1);
        ViewPager pager = null;
        for (int i = 0; i < layout.getChildCount(); i++)
            if (layout.getChildAt(i) instanceof ViewPager) pager = (ViewPager) layout.getChildAt(i);
        // The pager is expected to start 42 dp below the top, converted at display density, so its
        // height and its first page's _ih are 300 minus that.
        int top = Math.round(42 * act.getResources().getDisplayMetrics().density);
        assertEquals(200, tabs.getLayoutParams().width);
        assertEquals(200, pager.getLayoutParams().width);
        assertEquals(300 - top, pager.getLayoutParams().height);
        assertEquals(300 - top, ((MyRelativeLayout) pager.getChildAt(0))._ih);
    }
}

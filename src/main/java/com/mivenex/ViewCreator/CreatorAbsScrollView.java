/*
 * Builds a paged container from a configuration tree: each entry under "items" becomes a child
 * view creator hosted in its own page layout, and all pages are built up front and handed to a
 * ViewPager, optionally under a sliding tab strip. create lays out the strip and pager inside the
 * inset box from initSize, fills the lists pageview, pageitems and pagevid page by page, then
 * wires the adapter, the initial page and the listeners. Page selection runs checkLoad, which
 * fires a page's didAppear action once, and can pass the tab index to a bound view. updateField
 * moves the pager to configured pages when lloc values in the current device tree switch on,
 * comparing against states kept from the previous call; onResize recomputes the same layout.
 */
package com.mivenex.ViewCreator;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.flyco.tablayout.SlidingTabLayout;
import com.mivenex.Activity.MainActivity;
import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

import java.util.ArrayList;
import java.util.List;

public class CreatorAbsScrollView extends IViewCreator {
        ViewPager _pager;
        PagerAdapter _pagerAdapter;
        View _baseView  = null;
        SlidingTabLayout _tabs;
        boolean _canscroll = true;
        /**
         * pageitems, pagevid and pageview gain one entry each for every page created in create, so
         * index i in all three refers to the same page.
         */
        ArrayList<TreeNode> pageitems = new ArrayList<>();
        ArrayList<Integer> pagevid = new ArrayList<>();
        ArrayList<MyRelativeLayout> pageview;
        /**
         * True only when canscroll is present and not "0"; MyViewPager reads it, and while it is
         * true swipes do not move pages, though setCurrentItem still does.
         */
        boolean _touch;
        public CreatorAbsScrollView() {
            super();
        }

        @Override
        public int create(int vid, MyRelativeLayout parent, TreeNode node, Rect rect, float scale) {
            TreeNode root =node.node("items");
            ArrayList<TreeNode> items = new ArrayList<>();
            Rect frm = new Rect();
            _baseView = null;
            super.create(vid, parent, node, rect, scale);
            _vidx = vid;
            _trans = parent.trans();
            _prect = new Rect(rect);
            _node  = node;
            _parent = parent;
            initSize();
            _pager  = new MyViewPager(parent.getContext());
            RelativeLayout.LayoutParams lp = null;
            RelativeLayout.LayoutParams vp;
            float top = 0;
            if(!_node.get("canscroll").isEmpty())
                _touch = (!_node.get("canscroll").equals("0"));
            else
                _touch = false;
            // A non-empty tabs value puts a tab strip 42 dp tall at the top of the box and moves
            // the pager below it. Example: it = 10, top = 120 px, ih = 800 gives the strip
            // topMargin 10 and height 120, and the pager topMargin 130 and height 680.
            if(! _node.get("tabs").isEmpty()){
                _baseView = ConfigActivity.topActivity().getLayoutInflater().inflate(R.layout.layout_tab_sliding, null);
                _tabs = _baseView.findViewById(R.id.tl_1);
                // Only the exact value "0" turns equal tab spacing off; an empty or any other
                // value turns it on.
                if(_node.get("spaceequal").equals("0"))
                    _tabs.setTabSpaceEqual(false);
                else
                    _tabs.setTabSpaceEqual(true);
                top = DensityUtil.dip2px(parent.getContext(), 42);
                lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                lp.leftMargin = (int)il;
                lp.topMargin  = (int)it;
                lp.width  = (int)iw;
                lp.height = (int)top;
                vp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                vp.leftMargin = (int)il;
                vp.topMargin  = (int)(it+top);
                vp.width  = (int)iw;
                vp.height = (int)(ih-top);
            }else {
                vp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                vp.leftMargin = (int)il;
                vp.topMargin  = (int)it;
                vp.width  = (int) iw;
                vp.height = (int) ih;
            }
            pageview = new ArrayList<>();

            List<IViewCreator> lst = ViewHelper.getViewList(_vidx);
            // Index of the first page whose entry has didAppear, or -1 when no page has one.
            int firstAppear = -1;
            int vid1 = _vidx;
            ArrayList<String> keys = root.enumerator(-14);

            // Pages are numbered in creation order, so an entry whose type yields no creator is
            // skipped and later pages move down one; defidx, tabidx and the page indexes read in
            // updateField all use this numbering.
            for(String k:keys) {
                TreeNode sub = root.node(k);
                final IViewCreator o = ViewHelper.newViewCreator(sub.get("type"), _widget);
                if (o == null) continue;
                o.setId(sub.get("id"));
                // With new_vid "1", the page gets its own view id and list. pagevid, like pageitems,
                // gains an entry for every created page.
                if(sub.get("new_vid").equals("1")){
                    vid1  = ViewHelper.getViewId();
                    lst  = ViewHelper.getViewListForce(vid1);
                }else{
                    lst  = ViewHelper.getViewList(_vidx);
                    vid1 = _vidx;
                }
                pagevid.add(vid1);
                // pageitems.size() taken before this page is appended equals the new page's index.
                if(firstAppear < 0 && sub.has("didAppear")) firstAppear = pageitems.size();
                // Clears the load flag so checkLoad fires this page's didAppear at most once from
                // now on.
                sub.set("sys_page_load", "0");
                // Each page layout is as wide as the box and as tall as the box minus the strip,
                // while _vw and _vh keep the full w and h.
                MyRelativeLayout v = new MyRelativeLayout(parent.getContext());
                v._iw = (int) iw;
                v._ih = (int) (ih-top);
                v._vw = w;
                v._vh = h;
                v._ctrl = ((MyRelativeLayout)_parent)._ctrl;
                RelativeLayout.LayoutParams lpp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                lpp.leftMargin = 0;
                lpp.topMargin  = 0;
                lpp.width  = (int) iw;
                lpp.height = (int) (ih-top);
                v.setLayoutParams(lpp);
                // The child creator gets a rect at the page origin spanning _vw by _vh, in page
                // coordinates rather than the parent's.
                frm.set(0, 0, (int) v._vw, (int) v._vh);
                // The child is registered in the page's view list before it is built.
                lst.add(o);
                o.create(vid1, v, sub, frm, scale);
                // The translated title is what getPageTitle returns, which is what the tab strip
                // shows.
                v.setTitle(Lang.get(sub.get("title")));
                pageview.add(v);
                pageitems.add(sub);
            }
            // All pages already exist, so instantiateItem only attaches a page that has no parent
            // yet and destroyItem leaves it attached; because the page view itself is returned as
            // the key, isViewFromObject compares identity.
            _pagerAdapter = new PagerAdapter() {
                @Override
                public int getCount() {
                    return pageview.size();
                }
                @Override
                public Object instantiateItem(ViewGroup container, final int position) {
                    if(pageview.get(position).getParent() == null)
                        container.addView(pageview.get(position));
                    return pageview.get(position);
                }
                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                }
                @Override
                public boolean isViewFromObject(View view, Object object) {
                    return view == object;
                }
                @Override
                public CharSequence getPageTitle(int position) {
                    return pageview.get(position).title();
                }
                @Override
                public float getPageWidth(int position){
                    // A rate above 0.001 sets the page's share of the pager width, so rate 0.5
                    // shows the page at half width; zero or missing gives a full-width page.
                    if(pageitems.size() > position) {
                        float w = pageitems.get(position).getFloat("rate");
                        if (w > 0.001) return w;
                    }
                    return 1.0f;
                }
            };
            _pager.setAdapter(_pagerAdapter);
            // Runs before the initial page is chosen, so the first didAppear page loads at once
            // even if another page is shown first.
            if(firstAppear >= 0)
                checkLoad(firstAppear);
            // A defidx above 0 wins; otherwise the controller's tabidx parameter, when present,
            // picks the page. The page listener is attached only afterwards, so this first choice
            // runs neither checkLoad nor the bind update.
            if(_node.getInt("defidx") > 0)
                _pager.setCurrentItem(_node.getInt("defidx"));
            else {
                if (!((MyRelativeLayout) _parent)._ctrl.getParms("tabidx").isEmpty())
                    _pager.setCurrentItem(((MyRelativeLayout) _parent)._ctrl.getParmsInt("tabidx"));
            }
            // The strip is linked after the adapter and initial item are set, so it picks up the
            // titles and the current position.
            if(_baseView != null){
                _tabs.setViewPager(_pager);
                parent.addView(_baseView, lp);
            }
            _pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }
                @Override
                public void onPageSelected(int position) {
                    // checkLoad uses the pager's current item, while the bound view is sent the
                    // reported position.
                    int cur = _pager.getCurrentItem();
                    checkLoad(cur);
                    if(!_node.get("bind").isEmpty()){
                        // The bound view is looked up only in this creator's own view list, not in
                        // lists made for new_vid pages.
                        IViewCreator c = ViewHelper.getCreator(_vidx, _node.get("bind"));
                        if(c != null) {
                            TreeNode one = new TreeNode();
                            one.set("sys_tabidx", position + "");
                            c.updateField(one);
                        }
                    }
                }
                @Override
                public void onPageScrollStateChanged(int state) {
                    // The last drag or settle is kept until idle resets it. Reaching idle straight
                    // from a drag means the drag released without the pager settling, which is
                    // treated as a push against the first or last page.
                    switch (state){
                        case ViewPager.SCROLL_STATE_DRAGGING:
                            _pagerstatus = ViewPager.SCROLL_STATE_DRAGGING;
                            // Starting a drag closes the main menu.
                            MainActivity._mainAct.closeMenu();
                            break;
                        case ViewPager.SCROLL_STATE_SETTLING:
                            _pagerstatus = ViewPager.SCROLL_STATE_SETTLING;
                            break;
                        case ViewPager.SCROLL_STATE_IDLE:
                            if(_pagerstatus == ViewPager.SCROLL_STATE_SETTLING){
                                // settled by the pager itself, no edge action
                            }
                            else if(_pagerstatus == ViewPager.SCROLL_STATE_DRAGGING){ // if Moving
                                // Example with 3 pages: releasing a drag on page 2 with rightPush
                                // "1" runs rightAction. With a single page, index 0 is also the
                                // last page, so only the right branch can match, since the left
                                // one needs more than one page.
                                if(_pager.getCurrentItem() == _pagerAdapter.getCount()-1  && _node.get("rightPush").equals("1"))
                                    CmdHelper.viewAction(_vidx, _widget, _node.node("rightAction"), null, _trans);
                                else if(_pager.getCurrentItem() == 0 && _pagerAdapter.getCount() > 1) {
                                    if(_node.get("leftPush").equals("1"))
                                        CmdHelper.viewAction(_vidx, _widget, _node.node("leftAction"), null, _trans);
                                    else if(_node.get("leftMenu").equals("1"))
                                        ConfigActivity._mainAct.openMenu();
                                }
                            }
                            // Back to idle, so the next idle without a fresh drag or settle
                            // triggers nothing.
                            _pagerstatus = ViewPager.SCROLL_STATE_IDLE;
                            break;
                    }
                }
            });
            parent.addView(_pager, vp);
            return (int) ih;
        }
    /**
     * Fires the page's didAppear action through ctrlAction with that page's view id, then marks
     * sys_page_load "1" so later selections of the same page do nothing; an empty action only sets
     * the flag.
     */
    protected void checkLoad(int i) {
        if(pageitems.get(i).has("didAppear") && pageitems.get(i).get("sys_page_load").equals("0") && pageitems.size() > i) {
            pageitems.get(i).set("sys_page_load", "1");
            String act = pageitems.get(i).get("didAppear");
            if (!act.isEmpty())
                CmdHelper.ctrlAction(_widget, act, pagevid.get(i), "");
        }
    }
     /**
      * Last non-idle scroll state seen; its starting value 0 equals SCROLL_STATE_IDLE, so nothing
      * fires before the first drag.
      */
     int _pagerstatus;

        /**
         * An inner class, so each pager reads the _touch of the creator that built it.
         */
        public class MyViewPager extends ViewPager{
            public MyViewPager(Context context) {
                super(context);
            }
            public MyViewPager(Context context, AttributeSet attrs) {
                super(context, attrs);
            }
            @Override
            public boolean dispatchTouchEvent(MotionEvent ev) {
                return super.dispatchTouchEvent(ev);
            }
            @Override
            protected boolean canScroll(View v, boolean checkV, int dx, int x, int y){
                Log.i("viewpager", v.getClass().getName());
                if(v.getClass().getName().equals("com.baidu.mapapi.map.MapView")){
                    return true;
                }
                if(v.getClass().getName().equals("com.mivenex.ViewCreator.CreatorAbsScrollView$MyViewPager")){
                    return _touch;
                }
                if(v.getClass().getName().equals("com.amap.api.maps.MapView")){
                    return true;
                }
                if(v.getClass().getName().equals("com.amap.api.maps.SupportMapFragment")){
                    return true;
                }
                if(v.getClass().getName().equals("com.google.android.gms.maps.MapView")){
                    return true;
                }
                if(v.getClass().getName().equals("com.google.android.gms.maps.SupportMapFragment")){
                    return true;
                }
                if(v.getClass().getName().equals("com.mivenex.ViewCreator.CreatorAbsScrollView2$MyViewPager")){
                    return true;
                }
                return false;
            }

            @Override
            public boolean onTouchEvent(MotionEvent ev) {
                // With _touch set the event goes back unhandled and skips ViewPager's paging, so
                // the pager does not move.
                if(_touch) return false;
                return super.onTouchEvent(ev);
            }
        }
    @Override
    public void onResize() {
        initSize();
        RelativeLayout.LayoutParams lp = null;
        RelativeLayout.LayoutParams vp;
        float top = 0;
        if(_baseView != null) {
            top=  DensityUtil.dip2px(_parent.getContext(), 42);
            lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            lp.leftMargin = (int) il;
            lp.topMargin = (int) it;
            lp.width = (int) iw;
            lp.height = (int) top;
            vp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            vp.leftMargin = (int) il;
            vp.topMargin = (int) (it + top);
            vp.width = (int) iw;
            vp.height = (int) (ih - top);
            _baseView.setLayoutParams(lp);
        }else{
            vp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            vp.leftMargin = (int)il;
            vp.topMargin  = (int) it;
            vp.width  = (int) iw;
            vp.height = (int) ih;
        }
        _pager.setLayoutParams(vp);
        // Only the pages' size fields are refreshed here; their layout params stay as set in
        // create.
        for(MyRelativeLayout v : pageview){
            v._iw = (int) iw;
            v._ih = (int) (ih-top);
            v._vw = w;
            v._vh = h;
        }
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public boolean setField(TreeNode variables) {
        return true;
    }

    public String steng = "";
    public String sttrunk = "";
    public String stdor = "";
    public String stdorl = "";
    public String stdorr = "";
    @Override
    public boolean updateField(TreeNode data){
        TreeNode dev = UtilsField.curdev();
        if(dev == null) return true;
        if(!_node.get("dorlock").isEmpty()){
            if(dev.get("lloc.dorst").equals("1") && !stdor.equals("1")){
                if(_pager.getCurrentItem() != _node.getInt("dorlock"))
                    _pager.setCurrentItem(_node.getInt("dorlock"));
            }
        }
        if(!_node.get("engon").isEmpty()){
            if(dev.get("lloc.eng").equals("1") && !steng.equals("1")){
                if(_pager.getCurrentItem() != _node.getInt("engon"))
                    _pager.setCurrentItem(_node.getInt("engon"));
            }
            else if(dev.get("lloc.eng").equals("0") && steng.equals("1")){
                if(_pager.getCurrentItem() != _node.getInt("engoff"))
                    _pager.setCurrentItem(_node.getInt("engoff"));
            }
        }
        if(!_node.get("trunkidx").isEmpty()){
            if(dev.get("lloc.trunk").equals("1") && !sttrunk.equals("1")){
                if(_pager.getCurrentItem() != _node.getInt("trunkidx"))
                    _pager.setCurrentItem(_node.getInt("trunkidx"));
            }
        }
        if(!_node.get("dor_l").isEmpty()){
            // Either left door value at "1" counts as open, and the merged state is kept in
            // stdorl; the right side works the same way through stdorr.
            if((dev.get("lloc.dor_lf").equals("1") || dev.get("lloc.dor_lb").equals("1")) && !stdorl.equals("1")){
                if(_pager.getCurrentItem() != _node.getInt("dor_l"))
                    _pager.setCurrentItem(_node.getInt("dor_l"));
            }
        }
        if(!_node.get("dor_r").isEmpty()){
            if((dev.get("lloc.dor_rf").equals("1") || dev.get("lloc.dor_rb").equals("1")) && !stdorr.equals("1")){
                if(_pager.getCurrentItem() != _node.getInt("dor_r"))
                    _pager.setCurrentItem(_node.getInt("dor_r"));
            }
        }
        // States are stored only after every comparison, so each check above sees the values from
        // the previous call.
        sttrunk = dev.get("lloc.trunk");
        steng   = dev.get("lloc.eng");
        stdor   = dev.get("lloc.dorst");
        stdorl  = (dev.get("lloc.dor_lf").equals("1") || dev.get("lloc.dor_lb").equals("1")) ? "1" : "0" ;
        stdorr  = (dev.get("lloc.dor_rf").equals("1") || dev.get("lloc.dor_rb").equals("1")) ? "1" : "0" ;
        // A tab index sent by a bound view is applied last and overrides any lloc jump made in
        // this call.
        if(!data.get("sys_tabidx").isEmpty()){
            _pager.setCurrentItem(data.getInt("sys_tabidx"));
        }
        return true;
    }

    @Override
    public boolean verify() {
        return false;
    }
}

/*
 * Pager adapter whose pages are fragments. When a page leaves, its fragment is detached and kept
 * in an LRU cache keyed by its tag instead of being removed. instantiateItem takes a fragment back
 * out of the cache and reattaches it, or creates one through getItem. When the cache overflows,
 * the evicted fragment is removed inside the open transaction. All changes of one update go into a
 * single transaction that finishUpdate commits and executes at once.
 */
package com.jalrevex.math.widget;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.LruCache;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * 可以缓存的PagerAdapter
 * <p/>
 */
public abstract class CacheFragmentPagerAdapter extends PagerAdapter {
    private static final String TAG = "CachePagerAdapter";
    private static final boolean DEBUG = false;
    private final FragmentManager mFragmentManager;
    /**
     * Opened by instantiateItem or destroyItem and closed by finishUpdate; the cache's eviction
     * hook adds removals to it, so it must be open whenever the cache evicts.
     */
    private FragmentTransaction mCurTransaction = null;

    /**
     * The fragment whose menu and user-visible hint are on; other pages have them off.
     */
    private Fragment mCurrentPrimaryItem = null;

    private final FragmentCache mFragmentCache;

    /**
     * Number of detached fragments kept before the least recently used one is removed.
     */
    private static final int DEFAULT_CACHE_SIZE = 5;

    public CacheFragmentPagerAdapter(FragmentManager fm, int maxSize) {
        mFragmentManager = fm;
        mFragmentCache = new FragmentCache(maxSize);
    }

    public CacheFragmentPagerAdapter(FragmentManager fm) {
        this(fm, DEFAULT_CACHE_SIZE);
    }

    @Override
    public void startUpdate(ViewGroup container) {
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        final long itemId = getItemId(position);
        // Do we already have this fragment?
        String name = makeFragmentName(container.getId(), itemId);

        // 从缓存中取出，避免其被移除
        mFragmentCache.remove(name);
        // The cache removal above fires entryRemoved with evicted false and no new value, so the
        // fragment leaves the cache without being removed from the manager.
        Fragment fragment = mFragmentManager.findFragmentByTag(name);

        if (fragment != null) {
            // A detached fragment the manager still knows is reattached instead of recreated.
            mCurTransaction.attach(fragment);
        } else {
            // 没有查找到，则新创建一个fragment
            fragment = getItem(position);
            // Tagged by the same itemId name it is looked up and uncached by above.
            mCurTransaction.add(container.getId(), fragment, name);
        }
        // New and reattached pages start hidden; setPrimaryItem turns on the one shown.
        if (fragment != mCurrentPrimaryItem) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }

        return fragment;
    }

    public abstract String makeFragmentName(int viewId, int index);

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        Fragment fragment = (Fragment) object;
        String tag = fragment.getTag();
        // 存放Fragment到缓存中
        if (tag == null)
            tag = makeFragmentName(container.getId(), position);
        // A null tag is rebuilt with an int position, which selects the abstract
        // makeFragmentName(int, int) overload, not the long one used when adding. A put into a
        // full cache evicts the oldest entry, and that fragment is removed in the current
        // transaction. The fragment here is only detached, keeping its state for reuse.
        mFragmentCache.put(tag, fragment);
        mCurTransaction.detach(fragment);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }
            mCurrentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            // Committing allows state loss, so a commit after the host saved its state is not
            // rejected; executePendingTransactions then applies the transaction before this call
            // returns.
            mCurTransaction.commitAllowingStateLoss();
            mCurTransaction = null;
            mFragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        View fragmentView = ((Fragment) object).getView();
        Object v = view;
        // Walks up from the pager's child view; a match means the fragment's root view is that
        // view or one of its ancestors. The walk ends when a parent is not a View, and a fragment
        // without a view never matches.
        while (v instanceof View) {
            if (v == fragmentView)
                return true;
            v = ((View) v).getParent();
        }
        return false;
    }

    @Override
    public Parcelable saveState() {
        // No page state is saved, and restoreState ignores its input, so nothing is restored after
        // recreation.
        return null;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    /**
     * Return a unique identifier for the item at the given position.
     * <p/>
     * <p>The default implementation returns the given position.
     * Subclasses should override this method if the positions of items can change.</p>
     *
     * @param position Position within this adapter
     * @return Unique identifier for the item at position
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * 返回指定的Fragment
     *
     * @param position 位置
     * @return Fragment实例
     */
    public abstract Fragment getItem(int position);

    public String makeFragmentName(int viewId, long id) {
        return "android:switcher:" + viewId + ":" + id;
    }

    private class FragmentCache extends LruCache<String, Fragment> {

        public FragmentCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected void entryRemoved(boolean evicted, String key, Fragment oldValue, Fragment newValue) {
            // Removing an entry, or putting the same fragment again under its key, leaves the
            // fragment alone; only eviction or replacement by a different fragment removes the old
            // one.
            if (evicted || (newValue != null && oldValue != newValue)) {
                // 被淘汰或被替换时，将旧的Fragment从容器中移除
                mCurTransaction.remove(oldValue);
            }
        }
    }
}

/*
 * Backs a list view with rows that a text prefix can narrow, and draws each row either as an item
 * or as a section header. Add, insert, remove, sort and clear edit whichever list is current under
 * one lock, then notify unless notifications were switched off. Once a filter pass from
 * getFilter() has run, the full set lives in mOriginalValues and mObjects holds only the last
 * published result, which getCount, getItem and getView read. A FilterComparator decides what
 * matches; with no comparator or an empty prefix, a pass publishes every row.
 */
package com.jalrevex.math.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.zyt.common.util.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class PinnedHeaderAdapter<T> extends BaseAdapter implements Filterable {
    /**
     * getView compares getItemViewType against these two kinds. BaseAdapter's default
     * getItemViewType returns 0, so section rows appear only when a subclass overrides it to
     * return VIEW_TYPE_SECTION.
     */
    public static final int VIEW_TYPE_ITEM = 0;
    public static final int VIEW_TYPE_SECTION = 1;
    /**
     * Stays null until the first filter pass after a clear. From then on, every mutation goes here
     * and shows in mObjects only after the next filter publishes.
     */
    private ArrayList<T> mOriginalValues;
    /**
     * The rows on screen; each filter pass replaces this list outright with the list that pass
     * built.
     */
    private List<T> mObjects = Lists.newArrayList();
    /**
     * Guards both lists against the filter's worker thread, which copies them inside
     * performFiltering.
     */
    private final Object mLock = new Object();
    private PinnedHeaderFilter mFilter;
    private boolean mNotifyOnChange = true;
    private FilterComparator<T> mFilterComparator;

    public void add(T object) {
        synchronized (mLock) {
            if (mOriginalValues != null) {
                mOriginalValues.add(object);
            } else {
                mObjects.add(object);
            }
        }
        if (mNotifyOnChange) {
            notifyDataSetChanged();
        }
    }

    public void addAll(Collection<? extends T> collection) {
        synchronized (mLock) {
            if (mOriginalValues != null) {
                mOriginalValues.addAll(collection);
            } else {
                mObjects.addAll(collection);
            }
        }
        if (mNotifyOnChange) {
            notifyDataSetChanged();
        }
    }

    public void addAll(T... items) {
        synchronized (mLock) {
            if (mOriginalValues != null) {
                Collections.addAll(mOriginalValues, items);
            } else {
                Collections.addAll(mObjects, items);
            }
        }
        if (mNotifyOnChange) {
            notifyDataSetChanged();
        }
    }

    /**
     * Once a filter has run, the index counts in the unfiltered list, so it can differ from a
     * position given to getView.
     */
    public void insert(T object, int index) {
        synchronized (mLock) {
            if (mOriginalValues != null) {
                mOriginalValues.add(index, object);
            } else {
                mObjects.add(index, object);
            }
        }
        if (mNotifyOnChange) {
            notifyDataSetChanged();
        }
    }

    /**
     * Removes only the first element equal to the argument; an absent object leaves the list as it
     * was but still notifies.
     */
    public void remove(T object) {
        synchronized (mLock) {
            if (mOriginalValues != null) {
                mOriginalValues.remove(object);
            } else {
                mObjects.remove(object);
            }
        }
        if (mNotifyOnChange) {
            notifyDataSetChanged();
        }
    }

    public void clear() {
        synchronized (mLock) {
            // A clear also ends the filtered view, so the rows added next are shown.
            mOriginalValues = null;
            mObjects.clear();
        }
        if (mNotifyOnChange) {
            notifyDataSetChanged();
        }
    }

    public void sort(Comparator<? super T> comparator) {
        synchronized (mLock) {
            if (mOriginalValues != null) {
                Collections.sort(mOriginalValues, comparator);
            } else {
                Collections.sort(mObjects, comparator);
            }
        }
        if (mNotifyOnChange) {
            notifyDataSetChanged();
        }
    }

    /**
     * Every notify, from a mutator or from a caller, turns auto-notify back on, so
     * setNotifyOnChange(false) only batches the edits made before the next notify.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        mNotifyOnChange = true;
    }

    public void setNotifyOnChange(boolean notifyOnChange) {
        mNotifyOnChange = notifyOnChange;
    }

    @Override
    public int getCount() {
        return mObjects.size();
    }

    @Override
    public T getItem(int position) {
        return mObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position in the shown list, so it changes whenever a filter pass or
        // an edit moves a row.
        return position;
    }

    /**
     * Searches only the shown rows by equals, so an item the current filter hides gives -1.
     */
    public int getPosition(T item) {
        return mObjects.indexOf(item);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == VIEW_TYPE_SECTION) {
            return getSectionView(position, convertView, parent);
        } else {
            return getItemView(position, convertView, parent);
        }
    }

    protected abstract View getItemView(int position, View convertView, ViewGroup parent);

    protected abstract View getSectionView(int position, View convertView, ViewGroup parent);

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new PinnedHeaderFilter();
        }
        return mFilter;
    }

    public void setFilterComparator(FilterComparator<T> filterComparator) {
        mFilterComparator = filterComparator;
    }

    private class PinnedHeaderFilter extends Filter {

        /**
         * Runs on the Filter's worker thread. The first pass copies the shown list into
         * mOriginalValues, so every later pass starts from the full set. Example: with originals
         * [a, b, c] and prefix "x", upper-cased to "X", a comparator that accepts a and c yields
         * [a, c] with count 2.
         */
        @Override protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();
            if (mOriginalValues == null) {
                synchronized (mLock) {
                    mOriginalValues = new ArrayList<T>(mObjects);
                }
            }

            if (prefix == null || prefix.length() == 0 || mFilterComparator == null) {
                ArrayList<T> list;
                synchronized (mLock) {
                    list = new ArrayList<T>(mOriginalValues);
                }
                results.values = list;
                results.count = list.size();
            } else {
                String prefixString = prefix.toString().toUpperCase();
                ArrayList<T> values;
                synchronized (mLock) {
                    values = new ArrayList<T>(mOriginalValues);
                }

                final int count = values.size();
                final ArrayList<T> newValues = new ArrayList<T>();
                for (int i = 0; i < count; i++) {
                    T value = values.get(i);
                    // The comparator also receives the rows accepted so far, so its answer can
                    // depend on what the result already holds.
                    if (mFilterComparator.compare(newValues, value, prefixString)) {
                        newValues.add(value);
                    }
                }
                // A final call with a null item lets the comparator complete the filtered list.
                mFilterComparator.compare(newValues, null, prefixString);

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override protected void publishResults(CharSequence constraint, FilterResults results) {
            // An empty result invalidates the view instead of only reporting a change.
            mObjects = (List<T>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }

    }

    /**
     * Returns whether value joins newValues, given the upper-cased prefix; on the closing call
     * value is null and the return is ignored.
     */
    public interface FilterComparator<T> {
        public boolean compare(List<T> newValues, T value, String constraint);
    }
}

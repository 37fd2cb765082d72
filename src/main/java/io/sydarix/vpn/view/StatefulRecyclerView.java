/*
 * Extends RecyclerView with an optional empty view and an optional progress bar whose visibility
 * follows one of three states. Setting or swapping the adapter moves a data observer from the old
 * adapter to the new one. That observer re-checks the item count on change, insert and remove.
 * startLoading shows the progress bar until stopLoading or the next observed data change picks
 * Empty or Normal from the item count.
 */
package io.sydarix.vpn.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

public class StatefulRecyclerView extends RecyclerView {

    /**
     * Visibility is only updated on the next state change, so set these views before the adapter
     * for them to start in the right state.
     */
    public void setEmptyView(@Nullable View emptyView) {
        this.emptyView = emptyView;
    }

    @Nullable
    private View emptyView;

    public void setLoadingView(@Nullable ProgressBar loadingView) {
        this.loadingView = loadingView;
    }

    @Nullable
    private ProgressBar loadingView;


    public enum State {
        Normal,
        Loading,
        Empty
    }

    private State mState;

    public StatefulRecyclerView(Context context) {
        super(context);
    }

    public StatefulRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StatefulRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        // The observer is detached from the previous adapter first, so that adapter's changes no
        // longer drive this view's state.
        Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(observer);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }

        checkIfEmpty();
    }

    @Override
    public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
        Adapter oldAdapter = getAdapter();
        if (oldAdapter != null) {
            oldAdapter.unregisterAdapterDataObserver(observer);
        }
        super.swapAdapter(adapter, removeAndRecycleExistingViews);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }

        checkIfEmpty();
    }

    private void checkIfEmpty() {
        // A null adapter counts as Normal, so both views are hidden. Only an attached adapter with
        // zero items shows the empty view.
        if (getAdapter() != null && getAdapter().getItemCount() == 0) {
            setState(State.Empty);
        } else {
            setState(State.Normal);
        }
    }

    public void startLoading() {
        setState(State.Loading);
    }

    public void stopLoading() {
        if (getAdapter() != null && getAdapter().getItemCount() == 0) {
            setState(State.Empty);
        } else {
            setState(State.Normal);
        }
    }

    private void setState(State state) {
        // Each view is visible only in its own state and gone otherwise, so Normal hides both.
        mState = state;
        if (emptyView != null) {
            emptyView.setVisibility(mState == State.Empty ? VISIBLE : GONE);
        }
        if (loadingView != null) {
            loadingView.setVisibility(mState == State.Loading ? VISIBLE : GONE);
        }
    }

    /**
     * Item-change and move callbacks are not overridden because they keep the item count. Inserts
     * and removals end any Loading state.
     */
    private final AdapterDataObserver observer = new AdapterDataObserver() {

        @Override
        public void onChanged() {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            checkIfEmpty();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            checkIfEmpty();
        }
    };

}

/*
 * Lists cities for a RecyclerView with an optional recent section on top. When any recent city
 * exists, rows run: a recent header, the recent cities, an all header, then every city; with no
 * recent cities only the plain city rows appear. getItemCount, getItemViewType and
 * getServerForPosition must agree on this layout, and updateRecentDynamic edits mRecent with
 * matching insert, move and remove notifications.
 */
package io.sydarix.vpn.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.sydarix.vpn.R;
import io.sydarix.vpn.model.City;

import java.util.ArrayList;
import java.util.List;

public class RecentCityAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_SERVER = 0, VIEW_TYPE_HEADER = 1;

    private List<City> mServers = new ArrayList<>();
    private List<City> mRecent = new ArrayList<>();
    private CitySelectedListener mSelectionListener;

    private Context mContext;

    protected Context getContext() {
        return mContext;
    }

    public RecentCityAdapter(Context context, CitySelectedListener listener) {
        mContext = context;
        mSelectionListener = listener;
    }

    public List<City> getServers() {
        return mServers;
    }

    public void update(List<City> servers, List<City> recent) {
        mRecent.clear();
        mRecent.addAll(recent);
        mServers.clear();
        mServers.addAll(servers);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Two extra rows for the headers, e.g. 2 recent and 5 cities give 2 + 2 + 5 = 9 rows.
        return mRecent.size() > 0 ? mRecent.size() + 1 + 1 + mServers.size() : mServers.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case VIEW_TYPE_SERVER: {
                holder = ServerViewHolder.construct(parent, mSelectionListener);
                break;
            }
            case VIEW_TYPE_HEADER: {
                holder = HeaderHolder.construct(parent);
                break;
            }
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == VIEW_TYPE_HEADER) {
            ((HeaderHolder) holder).mTitle.setText(position == 0 ? R.string.recent_caps : R.string.all_caps);
        } else if (getItemViewType(position) == VIEW_TYPE_SERVER) {
            ((ServerViewHolder) holder).setServer(getServerForPosition(position), mContext);
        }
    }

    private City getServerForPosition(int position) {
        // With 2 recent: positions 1 and 2 map to mRecent 0 and 1, and position 4 maps to mServers
        // 4 - 2 - 2 = 0.
        return mRecent.size() > 0 ? (position < mRecent.size() + 1 ? mRecent.get(position - 1) : mServers.get(position - mRecent.size() - 2)) : mServers.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Headers sit at 0 and just after the last recent row, e.g. position 3 when there are 2
        // recent cities.
        return mRecent.size() > 0 && (position == 0 || position == mRecent.size() + 1) ? VIEW_TYPE_HEADER : VIEW_TYPE_SERVER;
    }

    /**
     * For a move, old.indexOf and gospel.indexOf, each plus one for the recent header, give the
     * start and end rows.
     */
    public void updateRecentDynamic(City added, List<City> old, List<City> gospel) {
        // First recent city: the recent header, the city row and the all header all appear, so
        // positions 0, 1 and 2 are inserted.
        if (old.size() == 0) {
            mRecent.add(added);
            notifyItemInserted(0);
            notifyItemInserted(1);
            notifyItemInserted(2);
        } else if (old.contains(added)) {
            mRecent.remove(added);
            mRecent.add(0, added);
            notifyItemMoved(old.indexOf(added)+1, gospel.indexOf(added)+1);
        } else {
            // A new city goes to the top at row 1, then the list is trimmed to three; with three
            // already shown, the fourth is removed and its row 4 is notified.
            mRecent.add(0, added);
            notifyItemInserted(1);
            while (mRecent.size() > 3) {
                mRecent.remove(mRecent.size() - 1);
                notifyItemRemoved(mRecent.size() + 1);
            }
        }
    }

    private static class HeaderHolder extends RecyclerView.ViewHolder {

        private TextView mTitle;

        public static HeaderHolder construct(ViewGroup intoParent) {
            View v = LayoutInflater.from(intoParent.getContext()).inflate(R.layout.row_header, intoParent, false);
            HeaderHolder vh = new HeaderHolder(v, (TextView)v.findViewById(R.id.row_header_title_text));
            return vh;
        }

        public HeaderHolder(View itemView, TextView title) {
            super(itemView);
            mTitle = title;
        }

    }

}

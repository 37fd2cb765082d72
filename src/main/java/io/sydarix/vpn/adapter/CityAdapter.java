/*
 * Holds an ordered list of cities and binds each one to a ServerViewHolder row for a RecyclerView,
 * passing the selection listener into every row it creates. Callers either replace the whole list
 * through update, or apply removals and then insertions through updateDynamic, which takes insert
 * positions from the gospel list.
 */
package io.sydarix.vpn.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import io.sydarix.vpn.model.City;
import io.sydarix.vpn.model.Server;

import java.util.ArrayList;
import java.util.List;

public class CityAdapter extends RecyclerView.Adapter<ServerViewHolder> {

    private List<City> mCities = new ArrayList<>();
    private CitySelectedListener mSelectionListener;

    protected CitySelectedListener getSelectionListener() {
        return mSelectionListener;
    }

    private Context mContext;

    protected Context getContext() {
        return mContext;
    }

    public CityAdapter(Context context, CitySelectedListener listener) {
        mContext = context;
        mSelectionListener = listener;
    }

    /**
     * Copies the given items into the adapter's own list, so later adds or removes on the caller's
     * list do not change the rows; every row is then rebound.
     */
    public void update(List<City> servers) {
        mCities.clear();
        mCities.addAll(servers);
        notifyDataSetChanged();
    }

    public void updateSelectedServer(Server s) {

    }

    /**
     * Removals run first so that positions match the shrunk list; each added city is then inserted
     * at its index in gospel, e.g. a city at gospel index 2 lands at row 2.
     */
    public void updateDynamic(List<City> added, List<City> removed, List<City> gospel) {
        if (removed != null && removed.size() > 0) {
            for (City s : removed) {
                int index = mCities.indexOf(s);
                mCities.remove(index);
                notifyItemRemoved(index);
            }
        }
        if (added != null && added.size() > 0) {
            for (City s : added) {
                int index = gospel.indexOf(s);
                mCities.add(index, s);
                notifyItemInserted(index);
            }
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ServerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return ServerViewHolder.construct(parent, mSelectionListener);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ServerViewHolder holder, int position) {
        holder.setServer(mCities.get(position), mContext);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mCities.size();
    }

    public List<City> getCities() {
        return mCities;
    }

}

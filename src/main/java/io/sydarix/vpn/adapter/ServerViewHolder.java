/*
 * Binds one city to a list row: title, flag, favourite icon, connected marker, selected background
 * and a marker for a usable super server. The holder remembers the bound city so the row click,
 * wired in construct, and the favourite button, handled in onClick, act on whatever city the row
 * currently shows. Connected and selected state come from the shared VPNManager at bind time.
 */
package io.sydarix.vpn.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import io.sydarix.vpn.R;
import io.sydarix.vpn.VPNApplication;
import io.sydarix.vpn.model.City;
import io.sydarix.vpn.net.VPNManager;

import org.apache.commons.lang3.text.WordUtils;

public class ServerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public TextView mTitle;
    public ImageView mFlag, mStatus, mSuper;
    public ImageButton mFaveButton;

    /**
     * Set only by setServer; null until the first non-null bind.
     */
    private City mCity;

    public static ServerViewHolder construct(ViewGroup intoParent, final CitySelectedListener clickListener) {
        View v = LayoutInflater.from(intoParent.getContext()).inflate(R.layout.row_server, intoParent, false);
        final ServerViewHolder vh = new ServerViewHolder(v,
                (TextView)v.findViewById(R.id.row_server_title_text),
                (ImageView)v.findViewById(R.id.row_server_flag_image),
                (ImageButton)v.findViewById(R.id.row_server_fave_button),
                (ImageView)v.findViewById(R.id.row_server_connected_image),
                (ImageView)v.findViewById(R.id.row_server_super_image));
        // The listener reads vh.getCity() at click time, so a recycled holder reports its latest
        // city.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.citySelected(vh.getCity());
                }
            }
        });
        return vh;
    }

    public ServerViewHolder(View itemView, TextView title, ImageView flag, ImageButton faveButton, ImageView status, ImageView isSuper) {
        super(itemView);

        mTitle = title;
        mFlag = flag;

        mFaveButton = faveButton;
        // The holder itself handles favourite taps; onClick checks the view identity to tell them
        // apart.
        mFaveButton.setOnClickListener(this);

        mStatus = status;
        mSuper = isSuper;
    }

    public City getCity() {
        return mCity;
    }

    public void setServer(City server, Context c) {
        // A null city leaves the row's previous contents and mCity unchanged.
        if (server != null) {
            mCity = server;

            mTitle.setText(WordUtils.capitalize(server.city));

            if (server.canUseWithPlan()) {
                mTitle.setTextColor(ContextCompat.getColor(c, R.color.color_white_text));
            } else {
                mTitle.setTextColor(ContextCompat.getColor(c, R.color.color_light_grey_text));
            }

            mFlag.setImageResource(server.flagImage(c));

            mFaveButton.setImageResource(server.isFavourite() ? R.drawable.fave_on : R.drawable.fave_off);

            // INVISIBLE keeps the marker's space so the row layout stays fixed, while the super
            // marker below uses GONE and frees its space.
            mStatus.setVisibility(VPNManager.getShared().isCityConnected(server) ? View.VISIBLE : View.INVISIBLE);

            if (VPNManager.getShared().isCitySelected(mCity)) {
                itemView.setBackgroundColor(ContextCompat.getColor(c, R.color.colorServerListSelected));
            } else {
                itemView.setBackgroundColor(ContextCompat.getColor(c, R.color.colorServerListBackground));
            }

            mSuper.setVisibility(server.hasUsableSuperServer() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mFaveButton) {
            City s = getCity();
            if (s != null) {
                // The icon is set from isFavourite after the toggle, so it shows whatever state
                // the data proxy left.
                VPNApplication.getDataProxy().toggleFavourite(s);
                mFaveButton.setImageResource(s.isFavourite() ? R.drawable.fave_on : R.drawable.fave_off);
            }
        }
    }
}

/*
 * Extends the city list for search results: each row shows a title and a country subtitle, both
 * highlighted where they match the current search term. The term is stored before the list is
 * replaced so the full rebind that follows uses it, and every row holder is a
 * ServerSearchViewHolder so binding can cast to it.
 */
package io.sydarix.vpn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import io.sydarix.vpn.R;
import io.sydarix.vpn.model.City;
import io.sydarix.vpn.util.StyleUtil;

import java.util.List;

import org.apache.commons.lang3.text.WordUtils;

public class CitySearchAdapter extends CityAdapter {

	private String mSearchTerm;

	public CitySearchAdapter(Context context, CitySelectedListener listener) {
		super(context, listener);
	}

	/**
	 * The term is set first because update triggers notifyDataSetChanged, and rows bound after
	 * that read mSearchTerm.
	 */
	public void update(List<City> servers, String searchTerm) {
		mSearchTerm = searchTerm;
		update(servers);
	}

    @Override
    public ServerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return ServerSearchViewHolder.construct(parent, getSelectionListener());
    }

    /**
     * The cast holds because onCreateViewHolder here only ever builds ServerSearchViewHolder
     * instances.
     */
    @Override
    public void onBindViewHolder(ServerViewHolder holder, int position) {
		((ServerSearchViewHolder)holder).setServer(getCities().get(position), mSearchTerm, getContext());
    }

    public static class ServerSearchViewHolder extends ServerViewHolder {

        public TextView mSubtitle;

        /**
         * Inflates the search row layout and wires a row click that reports the holder's current
         * city; the favourite button gets its listener in the base constructor.
         */
        public static ServerSearchViewHolder construct(ViewGroup intoParent, final CitySelectedListener clickListener) {
            View v = LayoutInflater.from(intoParent.getContext()).inflate(R.layout.row_server_search, intoParent, false);
            final ServerSearchViewHolder vh = new ServerSearchViewHolder(v,
                    (TextView)v.findViewById(R.id.row_server_title_text),
                    (TextView)v.findViewById(R.id.row_server_subtitle_text),
					(ImageView)v.findViewById(R.id.row_server_flag_image),
					(ImageButton)v.findViewById(R.id.row_server_fave_button),
					(ImageView)v.findViewById(R.id.row_server_connected_image),
					(ImageView)v.findViewById(R.id.row_server_super_image));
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

        public ServerSearchViewHolder(View itemView, TextView title, TextView subtitle, ImageView flag, ImageButton faveButton, ImageView status, ImageView isSuper) {
            super(itemView, title, flag, faveButton, status, isSuper);
            mSubtitle = subtitle;
        }

        /**
         * The base call binds flag, favourite, status and background and sets a plain title, which
         * is then replaced by a highlighted one; usable cities get the bold style and others the
         * disabled bold style.
         */
        public void setServer(City server, String searchTerm, Context c) {
            super.setServer(server, c);

            if (server.canUseWithPlan()) {
                mTitle.setText(StyleUtil.createHighlightedString(WordUtils.capitalize(server.city), searchTerm,
                        R.style.server_row_title_text_appearance_Bold, c, true));
            } else {
                mTitle.setText(StyleUtil.createHighlightedString(WordUtils.capitalize(server.city), searchTerm,
                        R.style.server_row_title_text_appearance_disabled_Bold, c, true));
            }

            mSubtitle.setText(StyleUtil.createHighlightedString(server.getCountryName(), searchTerm, R.style.server_row_subtitle_text_appearance_Bold, c, true));
        }

    }

}

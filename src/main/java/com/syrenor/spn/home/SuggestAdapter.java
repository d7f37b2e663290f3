/*
 * Turns SearchSuggestList's live suggestion list into rows. A suggestion's score becomes the view
 * type, which picks one of four holders. Web holders get two click listeners wired once at
 * creation, while the other holders set their own listener in bind. The count and the items are
 * read straight from the list on each call, so the list must be notified after each change.
 */
package com.syrenor.spn.home;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.syrenor.spn.suggest.SearchSuggestion;

public final class SuggestAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    final SearchSuggestList list;

    SuggestAdapter(SearchSuggestList list) {
        super();
        this.list = list;
    }

    @Override
    public int getItemViewType(int position) {
        // The score doubles as the view type: 1 is a video card, 2 a video strip, 3 a square card,
        // and any other value a web row. An empty list yields 0, though RecyclerView asks for no
        // type while the count is 0.
        return SearchSuggestList.getSuggestions(this.list) == null || !(SearchSuggestList.getSuggestions(this.list).size() > 0) ? 0 : SearchSuggestList.getSuggestions(this.list).get(position).getScore();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 1: {
                return (RecyclerView.ViewHolder) SearchSuggestList.VideoSuggestHolder.factory.create(this.list.getContext());
            }
            case 2: {
                return (RecyclerView.ViewHolder) SearchSuggestList.VideoListHolder.factory.create(this.list.getContext());
            }
            case 3: {
                return (RecyclerView.ViewHolder) SearchSuggestList.SquareSuggestHolder.factory.create(this.list.getContext());
            }
        }
        // The listeners are attached once per holder and read the holder's current suggestion at
        // tap time, so they stay correct after recycling.
        final SearchSuggestList.WebSuggestHolder holder = SearchSuggestList.WebSuggestHolder.factory.create(this.list.getContext());

        holder.getArrowView().setOnClickListener(new FillClickListener(holder, this));
        holder.getRoot().setOnClickListener(new ItemClickListener(holder, this));

        return (RecyclerView.ViewHolder)holder;


    }

    @Override
    public int getItemCount() {
        return SearchSuggestList.getSuggestions(this.list).size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SearchSuggestList.VideoSuggestHolder) {
            SearchSuggestList.VideoSuggestHolder videoSuggestHolder = (SearchSuggestList.VideoSuggestHolder) holder;
            // A null search word is passed as "" to the rows that report it.
            videoSuggestHolder.bind(SearchSuggestList.getSuggestions(list).get(position),SearchSuggestList.getSearchWord(list)==null?"":SearchSuggestList.getSearchWord(list));
        } else if (holder instanceof SearchSuggestList.VideoListHolder) {
            SearchSuggestList.VideoListHolder videoListHolder = (SearchSuggestList.VideoListHolder) holder;
            videoListHolder.bind(SearchSuggestList.getSuggestions(list).get(position),SearchSuggestList.getSearchWord(list)==null?"":SearchSuggestList.getSearchWord(list));
        }else if (holder instanceof SearchSuggestList.SquareSuggestHolder) {
            SearchSuggestList.SquareSuggestHolder squareSuggestHolder = (SearchSuggestList.SquareSuggestHolder) holder;
            squareSuggestHolder.bind(SearchSuggestList.getSuggestions(list).get(position),SearchSuggestList.getSearchWord(list)==null?"":SearchSuggestList.getSearchWord(list));
        }
        else if (holder instanceof SearchSuggestList.WebSuggestHolder) {
            SearchSuggestList.WebSuggestHolder webSuggestHolder = (SearchSuggestList.WebSuggestHolder) holder;
            webSuggestHolder.bind(SearchSuggestList.getSuggestions(list).get(position));
            // Position 0 is the typed-word row in lists built by updateSuggestions, so its arrow
            // is hidden; compact mode hides the arrow on every web row.
            if (this.list.isCompact() || position == 0) {
                webSuggestHolder.getArrowView().setVisibility(View.GONE);
            }
        }
    }
}

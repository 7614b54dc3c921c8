/*
 * Gives DiffUtil the old and new card lists, so it can work out inserts, removals and moves by id
 * and rebind only the cards whose image URLs changed.
 */
package com.obroria.jelly.swipe;

import androidx.recyclerview.widget.DiffUtil;

import com.obroria.jelly.model.Spot;

import java.util.List;
import java.util.Objects;

/**
 * Diff between two spot lists: the same id is the same card, and its content is unchanged while
 * both image URLs are.
 */
public class SpotDiffCallback extends DiffUtil.Callback {

    private final List<Spot> oldList;
    private final List<Spot> newList;

    public SpotDiffCallback(List<Spot> oldList, List<Spot> newList) {
        this.oldList = oldList;
        this.newList = newList;
    }

    @Override
    public int getOldListSize() {
        return oldList.size();
    }

    @Override
    public int getNewListSize() {
        return newList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldPosition, int newPosition) {
        // getId unboxes to int, so ids are compared by value; a Spot built with a null id throws
        // here.
        return Objects.equals(oldList.get(oldPosition).getId(), newList.get(newPosition).getId());
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        Spot oldSpot = oldList.get(oldPosition);
        Spot newSpot = newList.get(newPosition);
        // Objects.equals lets two null URLs count as equal.
        return Objects.equals(oldSpot.getUrl(), newSpot.getUrl())
                && Objects.equals(oldSpot.getThumbUrl(), newSpot.getThumbUrl());
    }
}

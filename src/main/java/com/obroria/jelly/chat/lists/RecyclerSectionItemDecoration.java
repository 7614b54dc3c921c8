package com.obroria.jelly.chat.lists;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obroria.jelly.R;

/**
 * Section headers for a list, e.g. the first letter of each name. Rows where the callback says a
 * section starts get headerOffset pixels of space above them, and the header (the
 * item_section_header layout) is drawn in that space. When sticky, the header of the first
 * visible row also stays pinned at the top while its rows scroll under it.
 */
public class RecyclerSectionItemDecoration extends RecyclerView.ItemDecoration {

    private final int headerOffset;
    private final boolean sticky;
    private SectionCallback sectionCallback;

    private View headerView;
    private TextView header;

    public RecyclerSectionItemDecoration(int headerHeight, boolean sticky) {
        this.headerOffset = headerHeight;
        this.sticky = sticky;
    }

    /**
     * The callback answers for the list the adapter shows, so it is replaced with each new list.
     */
    public void setSectionCallback(SectionCallback sectionCallback) {
        this.sectionCallback = sectionCallback;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        int position = parent.getChildAdapterPosition(view);
        if (sectionCallback != null && position != RecyclerView.NO_POSITION && sectionCallback.isSection(position)) {
            outRect.top = headerOffset;
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        if (sectionCallback == null) {
            return;
        }

        if (headerView == null) {
            headerView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_section_header, parent, false);
            header = headerView.findViewById(R.id.section_header);
        }

        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) {
                continue;
            }

            boolean isSection = sectionCallback.isSection(position);
            boolean pinned = sticky && i == 0;
            if (isSection || pinned) {
                header.setText(sectionCallback.getSectionHeader(position));
                fixLayoutSize(headerView, parent);

                int top = child.getTop() - headerOffset;
                if (pinned) {
                    top = Math.max(0, top);
                }
                drawHeader(c, top);
            }
        }
    }

    private void drawHeader(Canvas c, int top) {
        c.save();
        c.translate(0, top);
        headerView.draw(c);
        c.restore();
    }

    /**
     * The header is never attached to the list, so it is measured and laid out here: the list's
     * width and headerOffset high.
     */
    private void fixLayoutSize(View view, RecyclerView parent) {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(headerOffset, View.MeasureSpec.EXACTLY);
        view.measure(widthSpec, heightSpec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    public interface SectionCallback {

        boolean isSection(int position);

        CharSequence getSectionHeader(int position);
    }
}

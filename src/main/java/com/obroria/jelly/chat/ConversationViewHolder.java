/*
 * Caches the views of one inflated message row, so binding sets fields directly instead of
 * searching the view tree each time. The layout holds views for all three placements, and the
 * adapter shows one and hides the others.
 */
package com.obroria.jelly.chat;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.obroria.jelly.R;

public class ConversationViewHolder extends RecyclerView.ViewHolder {
    /**
     * Root layouts of the three placements. Only one is visible after a bind.
     */
    LinearLayout centerMsgLayout;
    LinearLayout leftMsgLayout;
    LinearLayout rightMsgLayout;
    TextView centerMsgTextView;
    TextView centerDateTextView;
    TextView leftMsgTextView;
    TextView rightMsgTextView;
    /**
     * On the left, this text view is also the date container that a long press reveals.
     */
    TextView leftMessageDate;
    TextView rightMessageDate;
    /**
     * Bubble backgrounds that get a corner shape and a color tint.
     */
    LinearLayout leftBubble;
    LinearLayout rightBubble;
    LinearLayout rightDateContainer;
    ImageView chatCenterIcon;
    /**
     * Status icon, set only on right-side rows to show sent, delivered or read.
     */
    ImageView iconMessage;
    ImageView leftImgPreview;
    ImageView rightImgPreview;
    ImageView rightPlayIcon;
    ImageView leftPlayIcon;
    /**
     * Hidden on every bind. Videos show a thumbnail in the image preview instead.
     */
    VideoView leftVideoPreview;
    VideoView rightVideoPreview;

    public ConversationViewHolder(View itemView) {
        super(itemView);
        // Every view is looked up by id from the same item_message layout, so an id missing there
        // leaves that field null.
        if (itemView != null) {
            centerMsgLayout = itemView.findViewById(R.id.chat_center_msg_layout);
            leftMsgLayout = itemView.findViewById(R.id.chat_left_msg_layout);
            rightMsgLayout = itemView.findViewById(R.id.chat_right_msg_layout);
            centerMsgTextView = itemView.findViewById(R.id.chat_center_msg_text_view);
            centerDateTextView = itemView.findViewById(R.id.chat_center_date_text_view);
            leftMsgTextView = itemView.findViewById(R.id.chat_left_msg_text_view);
            rightMsgTextView = itemView.findViewById(R.id.chat_right_msg_text_view);
            leftMessageDate = itemView.findViewById(R.id.leftMessageDate);
            rightMessageDate = itemView.findViewById(R.id.rightMessageDate);
            leftBubble = itemView.findViewById(R.id.leftBubble);
            rightBubble = itemView.findViewById(R.id.rightBubble);
            rightDateContainer = itemView.findViewById(R.id.rightDateContainer);
            chatCenterIcon = itemView.findViewById(R.id.chat_center_icon);
            iconMessage = itemView.findViewById(R.id.iconMessage);
            leftImgPreview = itemView.findViewById(R.id.leftImgPreview);
            rightImgPreview = itemView.findViewById(R.id.rightImgPreview);
            rightPlayIcon = itemView.findViewById(R.id.rightPlayIcon);
            leftPlayIcon = itemView.findViewById(R.id.leftPlayIcon);
            leftVideoPreview = itemView.findViewById(R.id.leftVideoPreview);
            rightVideoPreview = itemView.findViewById(R.id.rightVideoPreview);
        }
    }
}

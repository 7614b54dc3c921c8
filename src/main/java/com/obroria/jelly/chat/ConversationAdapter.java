/*
 * Binds chat messages to reused RecyclerView rows. Each row is drawn as a centered announcement,
 * as a left bubble for the friend's messages, or as a right bubble for the user's own.
 * onBindViewHolder chooses the side by comparing the sender with friendId, then shapes and tints
 * the bubble. It then hands that side's views to a draw method for the message type: image, video,
 * location or gift, with plain text as the default. Rows are recycled, so every path sets the
 * visibility of each view it uses instead of relying on layout defaults. Bubble colors, the
 * friend's name and the delivery and read times come in through setters and are read at bind time.
 */
package com.obroria.jelly.chat;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Base64;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.emoji.text.EmojiCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obroria.jelly.R;
import com.obroria.jelly.model.BubbleColorModel;
import com.obroria.jelly.model.MessageModel;
import com.obroria.jelly.utils.BaseActivity;
import com.obroria.jelly.utils.Const;
import com.obroria.jelly.utils.FullImageSlideActivity;
import com.obroria.jelly.utils.FullScreenVideoActivity;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class ConversationAdapter extends ListAdapter<MessageModel, ConversationViewHolder> {
    /**
     * Serves as the context for Glide loads, resources, color lookups and starting the full-screen
     * and map activities.
     */
    private BaseActivity mCurrentActivity;
    /**
     * One formatter for every date shown in a row. It is built once in the constructor and not
     * rebuilt when the locale or time zone later changes.
     */
    private SimpleDateFormat sdf;
    /**
     * Tint for the user's own bubbles, set by setBubbleColor. It is null until then, and
     * paintBubble reads it on every right-side bind, so the setter must run before such rows bind.
     */
    private BubbleColorModel bubbleColor;
    /**
     * Tint for the friend's bubbles, set by setFriendBubbleColor. It has the same
     * must-be-set-first rule as bubbleColor.
     */
    private BubbleColorModel friendBubbleColor;
    /**
     * A message whose sender equals this id is drawn on the left. Every other non-announcement
     * message is drawn on the right.
     */
    private Integer friendId;
    private String friendName;
    /**
     * Compared with each message's sending date to pick the status icon. Null means no delivery is
     * known, so only the single check can appear unless readingDate applies.
     */
    private Long receivingDate;
    private Long readingDate;

    /**
     * Captures the device's current time zone and the locale from the activity's configuration.
     * The pattern gives an abbreviated month, a dot, the day, then 12-hour time with an AM/PM
     * marker.
     */
    public ConversationAdapter(BaseActivity currentActivity, Integer friendId) {
        super(DIFF_CALLBACK);
        mCurrentActivity = currentActivity;
        this.friendId = friendId;
        TimeZone timeZone = Calendar.getInstance().getTimeZone();
        Locale currentLocale = currentActivity.getResources().getConfiguration().locale;
        sdf = new SimpleDateFormat("MMM.dd h:mm a", currentLocale);
        sdf.setTimeZone(timeZone);
    }

    @Override
    public ConversationViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        return new ConversationViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message, parent, false));
    }

    @Override
    public void onBindViewHolder(ConversationViewHolder holder, int i) {
        MessageModel item = getItem(i);
        // Type is checked before sender, so announcements always land in the center whoever sent
        // them. getType must be non-null here, or equals throws.
        if (item.getType().equals("announcement")) {
            drawAnnouncement(item,
                    holder.centerMsgLayout,
                    holder.chatCenterIcon,
                    holder.centerMsgTextView,
                    holder.centerDateTextView,
                    holder.leftMsgLayout,
                    holder.rightMsgLayout);
        } else {
            // Integer.equals compares values, so a boxed id outside the small cached range still
            // matches.
            if (item.getSenderId().equals(friendId)) {
                drawText(item,
                        holder.leftMsgLayout,
                        holder.leftMessageDate,
                        holder.leftMsgTextView,
                        holder.leftMessageDate,
                        holder.rightMsgLayout,
                        holder.centerMsgLayout);

                // Level picks which corner of the bubble is squared off. Any value other than 0, 1
                // or 2 keeps whatever background the recycled view already had.
                switch (item.getLevel()) {
                    case 1: {
                        holder.leftBubble.setBackgroundResource(R.drawable.shape_rectangle_left_no_corner);
                        break;
                    }
                    case 2: {
                        holder.leftBubble.setBackgroundResource(R.drawable.shape_rectangle_top_left_no_corner);
                        break;
                    }
                    case 0: {
                        holder.leftBubble.setBackgroundResource(R.drawable.shape_rectangle_bottom_left_no_corner);
                        break;
                    }
                }

                // The tint is applied after the background is chosen because setBackgroundResource
                // installs a new drawable, which would drop a filter set earlier.
                paintBubble(holder.leftBubble, friendBubbleColor);
                // The left side passes leftMessageDate as the date container, so a long press
                // reveals the date text itself.
                setLayoutClick(holder.leftMsgLayout, holder.leftMessageDate);

                // drawText has already set the caption text and its 10dp margins, so these methods
                // only switch previews and adjust the caption layout.
                switch (item.getType()) {
                    case "image": {
                        drawImage(item,
                                holder.leftVideoPreview,
                                holder.leftImgPreview,
                                holder.leftPlayIcon,
                                holder.leftMsgTextView);
                        break;
                    }
                    case "video": {
                        drawVideo(item,
                                holder.leftVideoPreview,
                                holder.leftImgPreview,
                                holder.leftPlayIcon,
                                holder.leftMsgTextView);
                        break;
                    }
                    case "location": {
                        drawLocation(item,
                                holder.leftVideoPreview,
                                holder.leftImgPreview,
                                holder.leftPlayIcon,
                                holder.leftMsgTextView);
                        break;
                    }
                    case "gift": {
                        drawGift(item,
                                holder.leftVideoPreview,
                                holder.leftImgPreview,
                                holder.leftPlayIcon,
                                holder.leftMsgTextView);
                        break;
                    }
                    // Plain text must hide every preview explicitly, since this row may last have
                    // shown an image or video.
                    default: {
                        holder.leftPlayIcon.setVisibility(View.GONE);
                        holder.leftImgPreview.setVisibility(View.GONE);
                        holder.leftVideoPreview.setVisibility(View.GONE);
                        holder.leftMsgTextView.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                // On the right, the date text goes into rightMessageDate while visibility is
                // toggled on rightDateContainer.
                drawText(item,
                        holder.rightMsgLayout,
                        holder.rightDateContainer,
                        holder.rightMsgTextView,
                        holder.rightMessageDate,
                        holder.leftMsgLayout,
                        holder.centerMsgLayout);
                // Status icon: read, delivered or only sent
                if (this.readingDate != null && this.readingDate >= item.getSendingDate()) {
                    // Read takes precedence over delivered. With readingDate 1000 and sendingDate
                    // 900, the double check is tinted with the read color even if receivingDate is
                    // null.
                    holder.iconMessage.setImageResource(R.drawable.ic_done_all_black_24dp);
                    holder.iconMessage.setColorFilter(ContextCompat.getColor(mCurrentActivity, R.color.read_chat_message), PorterDuff.Mode.SRC_IN);
                } else {
                    // Example: readingDate null, receivingDate 950, sendingDate 900 gives a double
                    // check in the disabled color. With sendingDate 1000 instead, it falls through
                    // to the single check.
                    if (this.receivingDate != null && this.receivingDate >= item.getSendingDate()) {
                        holder.iconMessage.setImageResource(R.drawable.ic_done_all_black_24dp);
                        holder.iconMessage.setColorFilter(ContextCompat.getColor(mCurrentActivity, R.color.disable), PorterDuff.Mode.SRC_IN);
                    } else {
                        holder.iconMessage.setImageResource(R.drawable.ic_check_black_24dp);
                        holder.iconMessage.setColorFilter(ContextCompat.getColor(mCurrentActivity, R.color.disable), PorterDuff.Mode.SRC_IN);
                    }
                }

                // This mirrors the left-side mapping with right-hand shapes. Unlisted levels again
                // leave the previous background in place.
                switch (item.getLevel()) {
                    case 1: {
                        holder.rightBubble.setBackgroundResource(R.drawable.shape_rectangle_right_no_corner);
                        break;
                    }
                    case 2: {
                        holder.rightBubble.setBackgroundResource(R.drawable.shape_rectangle_top_right_no_corner);
                        break;
                    }
                    case 0: {
                        holder.rightBubble.setBackgroundResource(R.drawable.shape_rectangle_bottom_right_no_corner);
                        break;
                    }
                }

                paintBubble(holder.rightBubble, bubbleColor);
                setLayoutClick(holder.rightMsgLayout, holder.rightDateContainer);

                // Each media method gets only the right-side views, leaving the left side as
                // drawText already hid it.
                switch (item.getType()) {
                    case "image": {
                        drawImage(item,
                                holder.rightVideoPreview,
                                holder.rightImgPreview,
                                holder.rightPlayIcon,
                                holder.rightMsgTextView);
                        break;
                    }
                    case "video": {
                        drawVideo(item,
                                holder.rightVideoPreview,
                                holder.rightImgPreview,
                                holder.rightPlayIcon,
                                holder.rightMsgTextView);
                        break;
                    }
                    case "location": {
                        drawLocation(item,
                                holder.rightVideoPreview,
                                holder.rightImgPreview,
                                holder.rightPlayIcon,
                                holder.rightMsgTextView);
                        break;
                    }
                    case "gift": {
                        drawGift(item,
                                holder.rightVideoPreview,
                                holder.rightImgPreview,
                                holder.rightPlayIcon,
                                holder.rightMsgTextView);
                        break;
                    }
                    // Reset for plain text, so previews from an earlier bind of this holder do not
                    // remain.
                    default: {
                        holder.rightImgPreview.setVisibility(View.GONE);
                        holder.rightVideoPreview.setVisibility(View.GONE);
                        holder.rightMsgTextView.setVisibility(View.VISIBLE);
                        holder.rightPlayIcon.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Used only as the SENDER_NAME extra when a friend's image or video is opened.
     */
    public void setFriendName(String name) {
        this.friendName = name;
    }

    /**
     * Only stores the time. Rows already on screen keep their icons until they are rebound.
     */
    public void setReceivingDate(Long date) {
        this.receivingDate = date;
    }

    /**
     * Same as setReceivingDate: no rebind is triggered here.
     */
    public void setReadingDate(Long date) {
        this.readingDate = date;
    }

    /**
     * The result is cached, so the JSON is parsed once rather than on every bind.
     */
    public void setBubbleColor(boolean enableColor, String color) {
        bubbleColor = getBubbleColor(enableColor, false, color);
    }

    public void setFriendBubbleColor(boolean enableColor, String color) {
        friendBubbleColor = getBubbleColor(enableColor, true, color);
    }

    /**
     * Returns a parsed color model when coloring is enabled and a value is given. In every other
     * case, including a failed parse, it returns a fixed default, and the friend's default differs
     * from the user's.
     */
    private BubbleColorModel getBubbleColor(boolean enableColor, boolean friendBubble, String color) {
        BubbleColorModel bubbleColorModel;
        if (enableColor && color != null) {
            try {
                // Jackson expects JSON matching BubbleColorModel. Malformed or mismatched input
                // raises a JsonProcessingException, which is an IOException, so it takes the
                // fallback below.
                bubbleColorModel = new ObjectMapper().readValue(color, BubbleColorModel.class);
            } catch (IOException e) {
                if (friendBubble) {
                    bubbleColorModel = new BubbleColorModel("#808080");
                } else {
                    bubbleColorModel = new BubbleColorModel("#0ad885");
                }
            }
        } else {
            if (friendBubble) {
                bubbleColorModel = new BubbleColorModel("#808080");
            } else {
                bubbleColorModel = new BubbleColorModel("#0ad885");
            }
        }
        return bubbleColorModel;
    }

    /**
     * A new listener is set on every bind, replacing the one from the holder's previous item. The
     * revealed date stays visible until a later bind with showDate false hides it again.
     */
    private void setLayoutClick(LinearLayout msgLayout, View dateContainer) {
        msgLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                dateContainer.setVisibility(View.VISIBLE);
                // Returning false reports the long click as not handled, so the press is not
                // consumed by this listener.
                return false;
            }
        });
    }

    /**
     * Shows the center layout and hides both side layouts, since a recycled row may have been a
     * bubble.
     */
    private void drawAnnouncement(MessageModel item,
                                  LinearLayout centerMsgLayout,
                                  ImageView chatCenterIcon,
                                  TextView centerMsgTextView,
                                  TextView centerDateTextView,
                                  LinearLayout leftMsgLayout,
                                  LinearLayout rightMsgLayout) {
        centerMsgLayout.setVisibility(View.VISIBLE);
        int elementVisibility = View.GONE;
        // Four known call markers are replaced by localized strings and get an icon and a
        // timestamp. Null text matches none of them because the literal is the receiver of equals.
        if ("answered_videocall".equals(item.getText())) {
            chatCenterIcon.setImageResource(R.drawable.ic_video_call_black_24dp);
            elementVisibility = View.VISIBLE;
            centerMsgTextView.setText(mCurrentActivity.getResources().getString(R.string.answered_videocall));
            centerDateTextView.setText(sdf.format(item.getSendingDate()));
        } else if ("missed_videocall".equals(item.getText())) {
            chatCenterIcon.setImageResource(R.drawable.ic_missed_video_call_black_24dp);
            elementVisibility = View.VISIBLE;
            centerMsgTextView.setText(mCurrentActivity.getResources().getString(R.string.missed_videocall));
            centerDateTextView.setText(sdf.format(item.getSendingDate()));
        } else if ("answered_call".equals(item.getText())) {
            chatCenterIcon.setImageResource(R.drawable.ic_phone_callback_black_24dp);
            elementVisibility = View.VISIBLE;
            centerMsgTextView.setText(mCurrentActivity.getResources().getString(R.string.answered_call));
            centerDateTextView.setText(sdf.format(item.getSendingDate()));
        } else if ("missed_call".equals(item.getText())) {
            chatCenterIcon.setImageResource(R.drawable.ic_phone_missed_black_24dp);
            elementVisibility = View.VISIBLE;
            centerMsgTextView.setText(mCurrentActivity.getResources().getString(R.string.missed_call));
            centerDateTextView.setText(sdf.format(item.getSendingDate()));
        } else {
            // Any other announcement text is shown as is through EmojiCompat, with the icon and
            // date left hidden.
            centerMsgTextView.setText(EmojiCompat.get().process(item.getText()));
        }
        chatCenterIcon.setVisibility(elementVisibility);
        centerDateTextView.setVisibility(elementVisibility);
        leftMsgLayout.setVisibility(View.GONE);
        rightMsgLayout.setVisibility(View.GONE);
    }

    private void paintBubble(LinearLayout layout, BubbleColorModel bubbleColorModel) {
        // mutate gives this view its own drawable state. Without it, the filter could spread to
        // other views sharing the same background resource. MULTIPLY darkens the shape's pixels by
        // the color, and Color.parseColor throws on a string it cannot parse.
        layout
                .getBackground()
                .mutate()
                .setColorFilter(Color.parseColor(bubbleColorModel.getBackgroundColor()), PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Shows the chosen side, fills in the text and formatted date, and hides the other two
     * layouts. dateContainer and dateView may be the same view.
     */
    private void drawText(MessageModel item,
                          LinearLayout msgLayout,
                          View dateContainer,
                          TextView msgTextView,
                          TextView dateView,
                          LinearLayout anotherMsgLayout1,
                          LinearLayout anotherMsgLayout2) {
        msgLayout.setVisibility(View.VISIBLE);
        // New params are built on every bind so an earlier media layout does not carry over. The
        // media methods run afterwards and replace the top margin with 0 to tuck the caption under
        // the preview.
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ll.setMargins(dp(10), dp(10), dp(10), dp(10));
        msgTextView.setLayoutParams(ll);
        msgTextView.setText(EmojiCompat.get().process(item.getText()));
        dateView.setText(sdf.format(item.getSendingDate()));
        anotherMsgLayout1.setVisibility(View.GONE);
        // getShowDate is unboxed here, so it must be non-null.
        if (!item.getShowDate()) {
            dateContainer.setVisibility(View.GONE);
        } else {
            dateContainer.setVisibility(View.VISIBLE);
        }
        anotherMsgLayout2.setVisibility(View.GONE);
    }

    /**
     * Converts density-independent pixels to rounded pixels. At density 1.5, dp(10) is 15 px and
     * dp(135) is 202.5, which rounds to 203.
     */
    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, value,
                mCurrentActivity.getResources().getDisplayMetrics()
        ));
    }

    private void drawVideo(final MessageModel item,
                           final VideoView videoPreviewView,
                           final ImageView imgPreviewView,
                           final ImageView playIcon,
                           TextView msgTextView) {
        imgPreviewView.setVisibility(View.VISIBLE);
        playIcon.setVisibility(View.VISIBLE);
        // The thumbnail is inline Base64 in the message, not fetched by URL. Wide thumbnails get a
        // fixed 200dp width and portrait or square ones a fixed 200dp height, with the other side
        // wrapping. The load is tied to the view, so rebinding a recycled view cancels an older
        // one.
        Glide
                .with(mCurrentActivity)
                .asDrawable()
                .load(Base64.decode(item.getThumb(), Base64.DEFAULT))
                .into(new DrawableImageViewTarget(imgPreviewView) {
                    @Override
                    public void onResourceReady(Drawable resource,
                                                Transition<? super Drawable> transition) {
                        if (resource.getIntrinsicWidth() > resource.getIntrinsicHeight()) {
                            imgPreviewView.getLayoutParams().width = dp(200);
                            imgPreviewView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        } else {
                            imgPreviewView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                            imgPreviewView.getLayoutParams().height = dp(200);
                        }
                        imgPreviewView.requestLayout();
                        imgPreviewView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        imgPreviewView.setImageDrawable(resource);
                    }
                });
        videoPreviewView.setVisibility(View.GONE);
        // The video itself is not played inline. Tapping the thumbnail opens the full-screen
        // player with the message key, labelled with the friend's name or the localized "you".
        imgPreviewView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent fullscreen_video = new Intent(mCurrentActivity, FullScreenVideoActivity.class);
                fullscreen_video.putExtra("VIDEO_KEY", item.getKey());
                fullscreen_video.putExtra("SENDER_NAME", item.getSenderId().equals(friendId) ? friendName : mCurrentActivity.getResources().getString(R.string.you));
                mCurrentActivity.startActivity(fullscreen_video);
            }
        });
        // A video with empty text hides the caption. getText must be non-null, or isEmpty throws.
        if (item.getText().isEmpty()) {
            msgTextView.setVisibility(View.GONE);
        } else {
            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ll.setMargins(dp(10), dp(0), dp(10), dp(10));
            msgTextView.setLayoutParams(ll);
            msgTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the inline Base64 thumbnail without a play icon. Tapping it opens the full-screen
     * image slider for this message's key.
     */
    private void drawImage(final MessageModel item,
                           final VideoView videoPreviewView,
                           final ImageView imgPreviewView,
                           final ImageView playIcon,
                           TextView msgTextView) {
        imgPreviewView.setVisibility(View.VISIBLE);
        playIcon.setVisibility(View.GONE);
        videoPreviewView.setVisibility(View.GONE);
        Glide
                .with(mCurrentActivity)
                .asDrawable()
                .load(Base64.decode(item.getThumb(), Base64.DEFAULT))
                .into(new DrawableImageViewTarget(imgPreviewView) {
                    @Override
                    public void onResourceReady(Drawable resource,
                                                Transition<? super Drawable> transition) {
                        // Example: a 400×300 thumbnail is wider than tall, so width becomes 200dp
                        // and height wraps. A 300×300 square takes the other branch, with height
                        // 200dp and width wrapping.
                        if (resource.getIntrinsicWidth() > resource.getIntrinsicHeight()) {
                            imgPreviewView.getLayoutParams().width = dp(200);
                            imgPreviewView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        } else {
                            imgPreviewView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                            imgPreviewView.getLayoutParams().height = dp(200);
                        }
                        imgPreviewView.requestLayout();
                        imgPreviewView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        imgPreviewView.setImageDrawable(resource);
                    }
                });
        // The caption margins are set only when there is text. Otherwise the view is simply
        // hidden.
        if (item.getText().isEmpty()) {
            msgTextView.setVisibility(View.GONE);
        } else {
            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ll.setMargins(dp(10), dp(0), dp(10), dp(10));
            msgTextView.setLayoutParams(ll);
            msgTextView.setVisibility(View.VISIBLE);
        }
        imgPreviewView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent fullscreen_image = new Intent(mCurrentActivity, FullImageSlideActivity.class);
                fullscreen_image.putExtra("IMAGE_KEY", item.getKey());
                fullscreen_image.putExtra("SENDER_NAME", item.getSenderId().equals(friendId) ? friendName : mCurrentActivity.getResources().getString(R.string.you));
                mCurrentActivity.startActivity(fullscreen_image);
            }
        });
    }

    /**
     * Loads a static map image for the message's coordinates. Tapping it sends an ACTION_VIEW geo:
     * intent with the same coordinates as both position and query, so a map app drops a pin there.
     */
    private void drawLocation(final MessageModel item,
                              final VideoView videoPreviewView,
                              final ImageView imgPreviewView,
                              final ImageView playIcon,
                              TextView msgTextView) {
        imgPreviewView.setVisibility(View.VISIBLE);
        playIcon.setVisibility(View.GONE);
        videoPreviewView.setVisibility(View.GONE);
        // The coordinates string is inserted unchanged into the query, and Glide loads it with the
        // view's own scale and size.
        Glide
                .with(mCurrentActivity)
                .load(String.format("https://maps.googleapis.com/maps/api/staticmap?zoom=16&size=200x200&maptype=roadmap&markers=color:red|%s&key=YOUR_API_KEY", item.getLocation().getCoordinates()))
                .into(imgPreviewView);
        if (item.getText().isEmpty()) {
            msgTextView.setVisibility(View.GONE);
        } else {
            LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ll.setMargins(dp(10), dp(0), dp(10), dp(10));
            msgTextView.setLayoutParams(ll);
            msgTextView.setVisibility(View.VISIBLE);
        }
        imgPreviewView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(String.format("geo:%s?q=%s",
                                item.getLocation().getCoordinates(),
                                item.getLocation().getCoordinates())));
                mCurrentActivity.startActivity(intent);
            }
        });
    }

    /**
     * Gifts load by gift id through Const.GIFTS_STATIC and always show without a caption or a tap
     * action.
     */
    private void drawGift(final MessageModel item,
                          final VideoView videoPreviewView,
                          final ImageView imgPreviewView,
                          final ImageView playIcon,
                          TextView msgTextView) {
        imgPreviewView.setVisibility(View.VISIBLE);
        playIcon.setVisibility(View.GONE);
        videoPreviewView.setVisibility(View.GONE);
        Glide
                .with(mCurrentActivity)
                .asDrawable()
                .load(String.format(Const.GIFTS_STATIC, item.getGift()))
                .into(new DrawableImageViewTarget(imgPreviewView) {
                    @Override
                    public void onResourceReady(Drawable resource,
                                                Transition<? super Drawable> transition) {
                        // Both branches set the same size, so a gift always ends up 135dp square
                        // whatever its shape, fitted inside by FIT_CENTER.
                        if (resource.getIntrinsicWidth() > resource.getIntrinsicHeight()) {
                            imgPreviewView.getLayoutParams().width = dp(135);
                            imgPreviewView.getLayoutParams().height = dp(135);
                        } else {
                            imgPreviewView.getLayoutParams().width = dp(135);
                            imgPreviewView.getLayoutParams().height = dp(135);
                        }
                        imgPreviewView.requestLayout();
                        imgPreviewView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        imgPreviewView.setImageDrawable(resource);
                    }
                });
        msgTextView.setVisibility(View.GONE);
        // Clears any image, video or location listener left on this recycled view.
        imgPreviewView.setOnClickListener(null);
    }

    /**
     * The ListAdapter uses this to match old and new items by id and to decide which matched rows
     * to rebind.
     */
    public static final DiffUtil.ItemCallback<MessageModel> DIFF_CALLBACK = new DiffUtil.ItemCallback<MessageModel>() {
        @Override
        public boolean areItemsTheSame(@NonNull MessageModel oldItem, @NonNull MessageModel newItem) {
            // getId must be non-null on the old item, or equals throws.
            return oldItem.getId().equals(newItem.getId());
        }

        @Override
        public boolean areContentsTheSame(@NonNull MessageModel oldItem,
                                          @NonNull MessageModel newItem) {
            // Only showDate and level are compared. An item whose text, type or other fields
            // change under the same id counts as unchanged and is not rebound.
            if (!oldItem.getShowDate().equals(newItem.getShowDate()))
                return false;
            if (!oldItem.getLevel().equals(newItem.getLevel()))
                return false;
            return true;
        }
    };
}

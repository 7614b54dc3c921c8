/*
 * Lists conversations, one row per LastMessageModel, in the shared BaseProfileViewHolder with the
 * item_chats_list layout. submitList copies the list, and DIFF_CALLBACK matches rows by id and
 * rebinds one only when its dates, unread count, photo URL or presence status differ. Binding
 * turns the last message into an optional type icon and a preview text, formats its sending time
 * and shows the unread badge; for messages sent by profileId it also shows sent, delivered or read
 * ticks. The partner's name, photo and presence-coloured border come last. The date formats are
 * built once in the constructor and reused on every bind.
 */
package com.obroria.jelly.chat.lists;

import android.graphics.PorterDuff;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.emoji.text.EmojiCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.obroria.jelly.R;
import com.obroria.jelly.model.LastMessageModel;
import com.obroria.jelly.model.PresenceModel;
import com.obroria.jelly.model.ProfileModel;
import com.obroria.jelly.utils.BaseActivity;
import com.obroria.jelly.utils.Functions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ChatListAdapter extends ListAdapter<LastMessageModel, BaseProfileViewHolder> {
    /**
     * sdfToday gives a clock time such as 3:05 PM; sdfDefault gives the month abbreviation, a
     * two-digit day and the year.
     */
    private SimpleDateFormat sdfToday;
    private SimpleDateFormat sdfDefault;
    protected BaseActivity mCurrentActivity;
    /**
     * Compared with each message's sender id to decide whether the delivery ticks are shown.
     */
    protected Integer profileId;

    public ChatListAdapter(BaseActivity currentActivity, Integer profileId) {
        super(DIFF_CALLBACK);
        this.mCurrentActivity = currentActivity;
        this.profileId = profileId;

        final Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();
        // The locale comes from the activity's resource configuration, so month names and AM/PM
        // markers follow the app's language; the zone is the device default read through Calendar.
        Locale locale = mCurrentActivity.getResources().getConfiguration().locale;

        sdfToday = new SimpleDateFormat("h:mm a", locale);
        sdfToday.setTimeZone(tz);
        sdfDefault = new SimpleDateFormat("MMM dd, yyyy", locale);

    }

    public static final DiffUtil.ItemCallback<LastMessageModel> DIFF_CALLBACK = new DiffUtil.ItemCallback<LastMessageModel>() {
        @Override
        public boolean areItemsTheSame(LastMessageModel oldModel, LastMessageModel newModel) {
            // Conversations are matched by id, which must be non-null because equals is called on
            // it.
            return oldModel.getId().equals(newModel.getId());
        }

        @Override
        public boolean areContentsTheSame(LastMessageModel oldModel, LastMessageModel newModel) {

            // The sending date is compared with equals, so the old one must be non-null; the other
            // fields map null to 0 or to the empty string, so null and 0 or empty count as equal.
            // Any difference returns false and rebinds the row, while a change only in fields not
            // checked here, such as the text or type, is treated as no change.
            if (!oldModel.getSendingDate().equals(newModel.getSendingDate()))
                return false;

            int oldUnread = oldModel.getUnreadMessages() != null ? oldModel.getUnreadMessages() : 0;
            int newUnread = newModel.getUnreadMessages() != null ? newModel.getUnreadMessages() : 0;
            if (oldUnread != newUnread)
                return false;

            // Example: an old receiving date of null and a new one of 0 both become 0 and compare
            // equal; null and 1500 differ and return false.
            long oldDate = oldModel.getReceivingDate() != null ? oldModel.getReceivingDate() : 0;
            long newDate = newModel.getReceivingDate() != null ? newModel.getReceivingDate() : 0;
            if (oldDate != newDate)
                return false;

            oldDate = oldModel.getReadingDate() != null ? oldModel.getReadingDate() : 0;
            newDate = newModel.getReadingDate() != null ? newModel.getReadingDate() : 0;
            if (oldDate != newDate)
                return false;

            String oldValue = oldModel.getProfile() != null && oldModel.getProfile().getMedia() != null &&
                         oldModel.getProfile().getMedia().getUrls() != null &&
                         oldModel.getProfile().getMedia().getUrls().getMedium() != null
                             ? oldModel.getProfile().getMedia().getUrls().getMedium() : "";


            String newValue  = newModel.getProfile() != null && newModel.getProfile().getMedia() != null &&
                    newModel.getProfile().getMedia().getUrls() != null &&
                    newModel.getProfile().getMedia().getUrls().getMedium() != null
                    ? newModel.getProfile().getMedia().getUrls().getMedium() : "";

            if (!oldValue.equals(newValue)) {
                return false;
            }

            // A null presence and a presence with a null status both become the empty string.
            oldValue = oldModel.getPresence() != null && oldModel.getPresence().getStatus() != null
                    ? oldModel.getPresence().getStatus() : "";
            newValue = newModel.getPresence() != null && newModel.getPresence().getStatus() != null
                    ? newModel.getPresence().getStatus() : "";
            if (!oldValue.equals(newValue)) {
                return false;
            }

            return true;
        }

        @Nullable
        @Override
        public Object getChangePayload(@NonNull LastMessageModel oldItem, @NonNull LastMessageModel newItem) {
            // The inherited default returns null, so a changed row is rebound in full rather than
            // with a partial payload.
            return super.getChangePayload(oldItem, newItem);
        }


    };
    /**
     * Copying gives ListAdapter a new list instance, which it needs in order to diff a list the
     * caller changed and resubmitted; null empties the adapter.
     */
    public void submitList(List<LastMessageModel> list) {
        super.submitList(list != null ? new ArrayList<>(list) : null);
    }


    @NonNull
    @Override
    public BaseProfileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chats_list, parent, false);
        return new BaseProfileViewHolder(v);
    }

    /**
     * The icon is made visible here and hidden again by getMessageIcon's default branches, so a
     * recycled row never keeps a stale icon.
     */
    private void setIcon(ImageView icon, int drawableId) {
        icon.setVisibility(View.VISIBLE);
        icon.setImageResource(drawableId);
    }

    /**
     * A switch on a null String throws NullPointerException, so getType() must be non-null, and
     * for announcements getText() must be too. Four types get a media icon; announcements pick a
     * call icon by their text, and any other value hides the icon.
     */
    private void getMessageIcon(BaseProfileViewHolder holder, LastMessageModel lastMessage) {
        switch (lastMessage.getType()) {
            case "image":
                setIcon(holder.iconMessage, R.drawable.ic_photo_camera_black_24dp);
                break;
            case "location":
                setIcon(holder.iconMessage, R.drawable.ic_place_black_24dp);
                break;
            case "gift":
                setIcon(holder.iconMessage, R.drawable.ic_card_giftcard_black_24dp);
                break;
            case "video":
                setIcon(holder.iconMessage, R.drawable.ic_videocam_black_24dp);
                break;
            case "announcement":
                switch (lastMessage.getText()) {
                    case "missed_call":
                        setIcon(holder.iconMessage, R.drawable.ic_phone_missed_black_24dp);
                        break;
                    case "missed_videocall":
                        setIcon(holder.iconMessage, R.drawable.ic_missed_video_call_black_24dp);
                        break;
                    case "answered_call":
                        setIcon(holder.iconMessage, R.drawable.ic_phone_callback_black_24dp);
                        break;
                    case "answered_videocall":
                        setIcon(holder.iconMessage, R.drawable.ic_video_call_black_24dp);
                        break;
                    default:
                        holder.iconMessage.setVisibility(View.GONE);
                }
                break;
            default:
                holder.iconMessage.setVisibility(View.GONE);
        }
    }

    /**
     * Media messages show their caption, or a localised label when the text is null or only
     * whitespace; announcements with a known call key are replaced by their localised string.
     */
    private String getContent(LastMessageModel lastMessage) {

        switch (lastMessage.getType()) {
            case "image":
                // For example, an image with text of two spaces trims to empty and yields the
                // photo string, while text "hi" is returned unchanged.
                return lastMessage.getText() == null || lastMessage.getText().trim().isEmpty() ? mCurrentActivity.getResources().getString(R.string.photo) : lastMessage.getText();
            case "location":
                return lastMessage.getText() == null || lastMessage.getText().trim().isEmpty() ? mCurrentActivity.getResources().getString(R.string.location) : lastMessage.getText();
            case "gift":
                return lastMessage.getText() == null || lastMessage.getText().trim().isEmpty() ? mCurrentActivity.getResources().getString(R.string.gift) : lastMessage.getText();
            case "video":
                return lastMessage.getText() == null || lastMessage.getText().trim().isEmpty() ? mCurrentActivity.getResources().getString(R.string.video) : lastMessage.getText();
            case "announcement":

                switch (lastMessage.getText()) {
                    case "missed_call":
                        return mCurrentActivity.getResources().getString(R.string.missed_call);
                    case "missed_videocall":
                        return mCurrentActivity.getResources().getString(R.string.missed_videocall);
                    case "answered_call":
                        return mCurrentActivity.getResources().getString(R.string.answered_call);
                    case "answered_videocall":
                        return mCurrentActivity.getResources().getString(R.string.answered_videocall);
                }
                // unknown announcements fall through and show the raw text
            default:
                return lastMessage.getText();
        }
    }

    @Override
    public void onBindViewHolder(@NonNull BaseProfileViewHolder holder, int position) {
        // The preview goes through EmojiCompat, whose get() requires EmojiCompat to have been
        // initialised first.
        LastMessageModel lastMessage = getItem(position);

        // message icon
        getMessageIcon(holder, lastMessage);

        // content last message
        holder.lastMessage.setText(EmojiCompat.get().process(getContent(lastMessage)));

        // tag the row and image with the profile
        holder.rowContainer.setTag(lastMessage.getProfile());
        holder.imageContainer.setTag(lastMessage.getProfile());

        // Show the time for today's messages, the date otherwise.
        if (DateUtils.isToday(lastMessage.getSendingDate())) {
            // isToday checks against the device's current day, so a message sent earlier today
            // shows as a time such as 9:41 AM, and an older one shows as month, day and year.
            holder.date.setText(sdfToday.format(lastMessage.getSendingDate()));
        } else {
            holder.date.setText(sdfDefault.format(lastMessage.getSendingDate()));
        }

        // Unread messages
        if (lastMessage.getUnreadMessages() != null && lastMessage.getUnreadMessages() > 0 ) {

            // Concatenating with the empty string turns the Integer count into text; passing it to
            // setText directly would select the overload that takes a resource id.
            holder.unread.setText(lastMessage.getUnreadMessages() + "");
            holder.unread.setVisibility(View.VISIBLE);
        } else {
            // A null or zero count hides the badge.
            holder.unread.setVisibility(View.GONE);
        }

        // status message
        if (lastMessage.getSenderId().equals(profileId)) {
            // getSenderId() must be non-null, since equals is called on it.
            holder.statusMessage.setVisibility(View.VISIBLE);

            // Read wins over delivered. A reading date at or after the sending date gives the
            // double tick in the read colour; a receiving date at or after it gives the double
            // tick in the disable colour; otherwise a single tick shows. Example: sent 1000,
            // received 1500, read null gives the grey double tick, and a reading date of 1200
            // turns it to the read colour.
            if (lastMessage.getReadingDate() != null && lastMessage.getReadingDate() >= lastMessage.getSendingDate()) {

                holder.statusMessage.setImageResource(R.drawable.ic_done_all_black_24dp);
                // Each branch sets both the image and the filter, so a recycled row never keeps
                // the previous colour.
                holder.statusMessage.setColorFilter(ContextCompat.getColor(mCurrentActivity, R.color.read_chat_message), PorterDuff.Mode.SRC_IN);
            } else if (lastMessage.getReceivingDate() != null && lastMessage.getReceivingDate() >= lastMessage.getSendingDate()) {

                holder.statusMessage.setImageResource(R.drawable.ic_done_all_black_24dp);
                holder.statusMessage.setColorFilter(ContextCompat.getColor(mCurrentActivity, R.color.disable), PorterDuff.Mode.SRC_IN);

            } else {

                holder.statusMessage.setImageResource(R.drawable.ic_check_black_24dp);
                holder.statusMessage.setColorFilter(ContextCompat.getColor(mCurrentActivity, R.color.disable), PorterDuff.Mode.SRC_IN);

            }

        } else {
            holder.statusMessage.setVisibility(View.GONE);
        }

        if (lastMessage.getProfile() != null) {
            ProfileModel profile = lastMessage.getProfile();
            holder.fullName.setText(
                    Functions.makeDisplayName(profile.getDisplayName(), profile.getFullName(), profile.getAge(), new Date(profile.getBirthDateTimestamp())));
            // The previous load is cancelled and the placeholder set first, so a recycled row
            // never shows the previous profile's photo while loading or when no URL exists.
            Glide.with(mCurrentActivity).clear(holder.profileImage);
            holder.profileImage.setImageResource(R.drawable.ic_close_white);

            if (lastMessage.getProfile().getMedia() != null && lastMessage.getProfile().getMedia().getUrls() != null
                    && lastMessage.getProfile().getMedia().getUrls().getMedium() != null) {

                // The error drawable matches the placeholder, so a failed load looks like a row
                // without a photo; DiskCacheStrategy.ALL caches both the downloaded and the
                // resized image.
                RequestOptions options = new RequestOptions()
                    .error(R.drawable.ic_close_white)
                    .diskCacheStrategy(DiskCacheStrategy.ALL);

                Glide.with(mCurrentActivity).load(lastMessage.getProfile().getMedia().getUrls().getMedium())
                    .apply(options)
                     .into(holder.profileImage);
            }

            // set profile image border color
            holder.profileImage.setBorderColor(ContextCompat.getColor(mCurrentActivity, R.color.presence_default));
            // The default border is set first and replaced only for online, idle or offline, so a
            // missing presence or any other calculated status keeps the default colour.
            if (lastMessage.getPresence()!= null) {

                PresenceModel presence = lastMessage.getPresence();

                // set profile image border color
                if ("online".equals(presence.getCalculatedStatus())) {
                    holder.profileImage.setBorderColor(ContextCompat.getColor(mCurrentActivity, R.color.presence_online));
                } else if ("idle".equals(presence.getCalculatedStatus())) {
                    holder.profileImage.setBorderColor(ContextCompat.getColor(mCurrentActivity, R.color.presence_idle));
                } else if ("offline".equals(presence.getCalculatedStatus())) {
                    holder.profileImage.setBorderColor(ContextCompat.getColor(mCurrentActivity, R.color.presence_offline));
                }
            }
        } else {
            // A row without a profile keeps nothing of the conversation it showed before.
            holder.fullName.setText("");
            Glide.with(mCurrentActivity).clear(holder.profileImage);
            holder.profileImage.setImageResource(R.drawable.ic_close_white);
            holder.profileImage.setBorderColor(ContextCompat.getColor(mCurrentActivity, R.color.presence_default));
        }

    }
}
